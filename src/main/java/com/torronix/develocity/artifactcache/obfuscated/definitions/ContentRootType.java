/*
 * Describes each kind of content root by four things: a tool name, a display name, whether it can
 * store a manifest, and the element types that may appear under it. Two enums implement the sealed
 * interface. BuiltInRootType covers tool homes and caches, and WorkspaceRootType covers a Gradle
 * project workspace. Both constructors wrap an EnumSet argument in an unmodifiable view, so
 * callers of getContentElementTypes cannot change the set an enum constant holds. Immutable sets
 * such as those from Set.of are kept as they are.
 */
package com.torronix.develocity.artifactcache.obfuscated.definitions;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Type of content in a content root.
 */
public sealed interface ContentRootType permits ContentRootType.BuiltInRootType, ContentRootType.WorkspaceRootType {

    String getToolName();

    String getDisplayName();

    boolean canStoreManifest();

    /**
     * The enum constants meet this through Enum.name(), which lets code that holds only the
     * interface read the constant's name.
     */
    String name();

    /**
     * @return content element types associated with this content root.
     */
    Set<? extends ContentElementType> getContentElementTypes();

    enum BuiltInRootType implements ContentRootType {

        /**
         * Whatever set GradleContent.getAllTypes returns is wrapped only if it is an EnumSet.
         * Otherwise it is stored as given.
         */
        GRADLE_USER_HOME("Gradle", "Gradle home", GradleContent.getAllTypes()),

        MAVEN_M2("Maven", "Maven home", Set.of(MavenContent.MAVEN_WRAPPER_DISTRIBUTION)),

        /**
         * MAVEN_REPOSITORY and CYPRESS_CACHE are the only built-in types that pass false. Every
         * other constant uses the three-argument constructor and so can store a manifest.
         */
        MAVEN_REPOSITORY("Maven", "Maven repository", Set.of(MavenContent.MAVEN_DEPENDENCY), false),

        NPM_CACHE("npm", "npm home", EnumSet.allOf(NpmContent.class)),

        PIP_CACHE("pip", "pip home", EnumSet.allOf(PipContent.class)),

        PLAYWRIGHT("Playwright", "Playwright browsers", EnumSet.allOf(PlaywrightContent.class)),

        SONAR("Sonar", "SonarQube home", EnumSet.allOf(SonarContent.class)),

        CYPRESS_CACHE("Cypress", "Cypress binary cache", EnumSet.allOf(CypressContent.class), false);

        private final String toolName;
        private final String displayName;
        private final boolean canStoreManifest;
        private final Set<? extends ContentElementType> contentElementTypes;

        /**
         * Sets canStoreManifest to true when the constant does not specify it.
         */
        BuiltInRootType(String toolName, String displayName, Set<? extends ContentElementType> contentElementTypes) {
            this(toolName, displayName, contentElementTypes, true);
        }

        BuiltInRootType(String toolName, String displayName, Set<? extends ContentElementType> contentElementTypes, boolean canStoreManifest) {
            this.toolName = toolName;
            this.displayName = displayName;
            this.canStoreManifest = canStoreManifest;
            // EnumSet is mutable, so it is exposed only through an unmodifiable view. Any other
            // set is stored by reference.
            this.contentElementTypes = contentElementTypes instanceof EnumSet<? extends ContentElementType>
                    ? Collections.unmodifiableSet(contentElementTypes)
                    : contentElementTypes;
        }

        @Override
        public String getToolName() {
            return toolName;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        @Override
        public boolean canStoreManifest() {
            return canStoreManifest;
        }

        @Override
        public Set<? extends ContentElementType> getContentElementTypes() {
            return contentElementTypes;
        }

    }

    /**
     * Type of content in a workspace root.
     */
    enum WorkspaceRootType implements ContentRootType {

        /**
         * The only workspace type. It holds every LocalProjectContent element and cannot store a
         * manifest.
         */
        GRADLE_PROJECT_WORKSPACE("Gradle", "Gradle project workspace", EnumSet.allOf(LocalProjectContent.class), false);

        private final String toolName;
        private final String displayName;
        private final Set<? extends ContentElementType> contentElementTypes;
        private final boolean canStoreManifest;

        /**
         * Unlike BuiltInRootType, this enum has no constructor that defaults canStoreManifest, so
         * each constant must state it.
         */
        WorkspaceRootType(String toolName,
                          String displayName,
                          Set<? extends ContentElementType> contentElementTypes,
                          boolean canStoreManifest) {
            this.toolName = toolName;
            this.displayName = displayName;
            this.contentElementTypes = contentElementTypes instanceof EnumSet<? extends ContentElementType>
                    ? Collections.unmodifiableSet(contentElementTypes)
                    : contentElementTypes;
            this.canStoreManifest = canStoreManifest;
        }

        @Override
        public String getToolName() {
            return toolName;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        @Override
        public boolean canStoreManifest() {
            return canStoreManifest;
        }

        @Override
        public Set<? extends ContentElementType> getContentElementTypes() {
            return contentElementTypes;
        }

    }
}
