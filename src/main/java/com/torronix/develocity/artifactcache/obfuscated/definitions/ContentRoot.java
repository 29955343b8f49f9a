/*
 * Names a directory to archive, together with its root type and an optional discriminator that
 * separates the cache keys of roots that share a type. Each factory method fixes a BuiltInRootType
 * for one tool. Cypress and Playwright add the host platform as the discriminator, and the Gradle
 * workspace uses its normalized path. The compact constructor rejects an empty discriminator, so
 * absence must be written as Optional.empty().
 */
package com.torronix.develocity.artifactcache.obfuscated.definitions;

import com.torronix.develocity.artifactcache.obfuscated.archive.PathNormalizer;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentRootType.BuiltInRootType;

import java.nio.file.Path;
import java.util.Optional;

/**
 * The root of content to be archived for the artifact cache.
 *
 * @param type the type of content root to determine matching content elements
 * @param path path to the root of the directory forming the content root
 * @param cacheKeyDiscriminator optional, non-empty value distinguishing cache keys of roots of the same type
 */
public record ContentRoot(ContentRootType type, Path path, Optional<String> cacheKeyDiscriminator) {

    public ContentRoot {
        // The filter keeps only an empty string, so this is true just for Optional.of(""). A null
        // Optional would throw a NullPointerException here.
        if (cacheKeyDiscriminator.filter(String::isEmpty).isPresent()) {
            throw new IllegalArgumentException("A content root's cache key discriminator must not be empty; " +
                    "use Optional.empty() when there is none");
        }
    }

    public ContentRoot(ContentRootType type, Path path) {
        this(type, path, Optional.empty());
    }

    public static ContentRoot forGradleUserHome(Path gradleUserHome) {
        return new ContentRoot(BuiltInRootType.GRADLE_USER_HOME, gradleUserHome);
    }

    public static ContentRoot forMavenM2(Path mavenM2Path) {
        return new ContentRoot(BuiltInRootType.MAVEN_M2, mavenM2Path);
    }

    public static ContentRoot forMavenRepository(Path mavenRepositoryPath) {
        return new ContentRoot(BuiltInRootType.MAVEN_REPOSITORY, mavenRepositoryPath);
    }

    public static ContentRoot forNpmCache(Path npmUserHome) {
        return new ContentRoot(BuiltInRootType.NPM_CACHE, npmUserHome);
    }

    public static ContentRoot forPipCache(Path pipCacheHome) {
        return new ContentRoot(BuiltInRootType.PIP_CACHE, pipCacheHome);
    }

    public static ContentRoot forCypressCache(Path cypressCacheFolder, String hostPlatform) {
        // Optional.of throws on a null platform, and an empty platform fails the constructor
        // check.
        return new ContentRoot(BuiltInRootType.CYPRESS_CACHE, cypressCacheFolder, Optional.of(hostPlatform));
    }

    public static ContentRoot forPlaywright(Path playwrightRegistry, String hostPlatform) {
        return new ContentRoot(BuiltInRootType.PLAYWRIGHT, playwrightRegistry, Optional.of(hostPlatform));
    }

    public static ContentRoot forSonar(Path sonarUserHome) {
        return new ContentRoot(BuiltInRootType.SONAR, sonarUserHome);
    }

    public static ContentRoot forGradleWorkspace(Path workspacePath) {
        return new ContentRoot(ContentRootType.WorkspaceRootType.GRADLE_PROJECT_WORKSPACE,
                workspacePath, Optional.of(PathNormalizer.normalize(workspacePath)));
    }


    /**
     * Returns the same value as the record accessor type().
     */
    public ContentRootType getType() {
        return type;
    }

    public Path getPath() {
        return path;
    }
}
