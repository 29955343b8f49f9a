package com.torronix.develocity.artifactcache.obfuscated.definitions;

import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import java.util.EnumSet;
import java.util.Locale;

/**
 * Top-level content categories searched for under the Gradle User Home directory (`~/.gradle/`).
 */
public enum GradleContent implements ContentElementType.CacheElement {
    // Paths are relative to the Gradle User Home

    GRADLE_DEPENDENCY_ACCESSORS("caches/[1-9]*/dependencies-accessors/"),
    /**
     * The [1-9]* segment matches any directory directly under caches/ whose name starts with a
     * digit from 1 to 9. The second argument sets refreshSupported, which isManifest reports.
     */
    GRADLE_FILE_HASHES("caches/[1-9]*/fileHashes", true),
    GRADLE_GENERATED_JARS("caches/[1-9]*/generated-gradle-jars/"),
    GRADLE_GROOVY_DSL("caches/[1-9]*/groovy-dsl/"),
    GRADLE_KOTLIN_DSL("caches/[1-9]*/kotlin-dsl/"),
    GRADLE_TRANSFORMS("caches/[1-9]*/transforms/"),
    GRADLE_WORKER_MAIN("caches/[1-9]*/workerMain/"),
    GRADLE_BUILD_CACHE("caches/build-cache-1/"),
    GRADLE_JARS("caches/jars-9/"),
    GRADLE_MODULES_FILES("caches/modules-2/files-2.1/"),
    GRADLE_MODULES_METADATA("caches/modules-2/metadata-2.", true),
    GRADLE_MODULES_RESOURCES("caches/modules-2/resources-2.1"),
    GRADLE_JDKS("jdks/", true),
    GRADLE_NATIVE("native", true),
    GRADLE_NOTIFICATIONS("notifications"),
    GRADLE_WRAPPER("wrapper/dists/");

    /**
     * Environment variable used to explicitly specify which Gradle User Home content types to scan.
     * <p>
     * The value is interpreted as a binary number (with the required prefix {@code 0b}). Each digit corresponds to a specific
     * content category. Bits correspond to the ordinals of {@link GradleContent} entries, with the least-significant bit
     * corresponding to the first ordinal.
     * <p>
     * Example: to look for content in {@code GRADLE_BUILD_CACHE} ({@code 0b1000_0000}):
     * <pre>{@code
     * DEVELOCITY_ARTIFACT_CACHE_INCLUDE_GRADLE_CONTENT=0b1000_0000
     * }</pre>
     */
    public static final String INCLUDE_GRADLE_CONTENT_ENV_VAR = "DEVELOCITY_ARTIFACT_CACHE_INCLUDE_GRADLE_CONTENT";

    /**
     * getStorageKind consults only this set. Any type not listed here reports SETUP_CACHE_ENTRY,
     * including types such as GRADLE_TRANSFORMS that are in neither set.
     */
    private static final EnumSet<GradleContent> artifactCacheTypes = EnumSet.of(
        GRADLE_JDKS,
        GRADLE_MODULES_FILES,
        GRADLE_MODULES_METADATA,
        GRADLE_MODULES_RESOURCES,
        GRADLE_WRAPPER
    );

    /**
     * Used only by getSetupCacheTypes and getArtifactAndSetupTypes. Storage kind does not depend
     * on membership here.
     */
    private static final EnumSet<GradleContent> setupCacheTypes = EnumSet.of(
        GRADLE_DEPENDENCY_ACCESSORS,
        GRADLE_FILE_HASHES,
        GRADLE_GENERATED_JARS,
        GRADLE_GROOVY_DSL,
        GRADLE_KOTLIN_DSL
    );


    /**
     * Bit mask for this content type, based on its enum ordinal.
     * <p>
     * The least-significant bit corresponds to ordinal 0 and is the right-most digit in
     * the binary representation.
     */
    private final long bitMask;

    private final String slug;
    private final String prefix;

    private final boolean refreshSupported;

    GradleContent(String prefixMatcher) {
        this(prefixMatcher, false);
    }

    GradleContent(String prefixMatcher, boolean refreshSupported) {
        this.prefix = prefixMatcher;
        // The mask is derived from the ordinal. GRADLE_DEPENDENCY_ACCESSORS (ordinal 0) gets 0b1
        // and GRADLE_BUILD_CACHE (ordinal 7) gets 0b1000_0000. Reordering or inserting constants
        // shifts every bit, which changes what existing INCLUDE_GRADLE_CONTENT_ENV_VAR values
        // select. A long has 64 bits, and Java masks the shift distance, so ordinal 64 would wrap
        // back to 0b1.
        this.bitMask = 1L << ordinal();
        this.slug = name().toLowerCase(Locale.ROOT).replace("_", "-");
        this.refreshSupported = refreshSupported;
    }

    @Override
    public String getName() {
        return slug;
    }

    @Override
    public String getPathPrefix() {
        return prefix;
    }

    @Override
    public ContentEntryKind getStorageKind() {
        return artifactCacheTypes.contains(this) ? ContentEntryKind.ARTIFACT_CACHE_ENTRY : ContentEntryKind.SETUP_CACHE_ENTRY;
    }

    @Override
    public boolean isManifest() {
        return refreshSupported;
    }

    /**
     * Throws IllegalArgumentException when the value lacks the 0b prefix. Throws
     * NumberFormatException for non-binary digits, for more than 64 digits, or for "0b" with no
     * digits. Bits beyond the last ordinal are ignored, and a mask of 0 logs and returns an empty
     * set.
     */
    public static EnumSet<GradleContent> fromMask(String mask, ConsoleLogger consoleLogger) {
        EnumSet<GradleContent> set = toContentSet(parseBitMask(mask));
        consoleLogger.lifecycle("Locating content types in Gradle User Home: " + set);
        return set;
    }

    /**
     * Returns the same set instance that getStorageKind consults, not a copy.
     */
    public static EnumSet<GradleContent> getArtifactCacheTypes() {
        return artifactCacheTypes;
    }

    public static EnumSet<GradleContent> getSetupCacheTypes() {
        return setupCacheTypes;
    }

    public static EnumSet<GradleContent> getAllTypes() {
        // Builds a new set on every call.
        return EnumSet.allOf(GradleContent.class);
    }

    public static EnumSet<GradleContent> getArtifactAndSetupTypes() {
        // Copies first, so the union of 10 types is a fresh set and neither static set is
        // modified.
        EnumSet<GradleContent> set = EnumSet.copyOf(artifactCacheTypes);
        set.addAll(setupCacheTypes);
        return set;
    }

    private static long parseBitMask(String mask) {
        // Normalisation accepts surrounding whitespace, an upper-case prefix and underscores, so "
        // 0B1000_0000 " becomes "0b10000000".
        final String s = mask.trim().toLowerCase(Locale.ROOT).replace("_", "");
        if (s.startsWith("0b")) {
            return Long.parseUnsignedLong(s.substring(2), 2);
        } else {
            throw new IllegalArgumentException(String.format("Invalid value for %s: %s", INCLUDE_GRADLE_CONTENT_ENV_VAR, mask));
        }
    }

    private static EnumSet<GradleContent> toContentSet(long mask) {
        EnumSet<GradleContent> set = EnumSet.noneOf(GradleContent.class);
        for (GradleContent value : values()) {
            // A type is included when its bit is set. For example, 0b1000_0001 selects
            // GRADLE_DEPENDENCY_ACCESSORS and GRADLE_BUILD_CACHE.
            if ((mask & value.bitMask) != 0) {
                set.add(value);
            }
        }
        return set;
    }

}
