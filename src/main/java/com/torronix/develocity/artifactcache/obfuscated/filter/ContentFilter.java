package com.torronix.develocity.artifactcache.obfuscated.filter;

import java.nio.file.Path;

/**
 * Decides whether content was used by recent builds, based on the file journal a tool's build side writes.
 * <p>
 * Scanners consult it at store time, so content the builds no longer use is left out of the next image.
 */
public interface ContentFilter {

    /**
     * Whether the builds used the given path.
     *
     * @param absolutePath the absolute path of a file or directory
     * @return {@code true} if the path should be stored
     */
    boolean accepts(Path absolutePath);

    /**
     * Whether the builds used content inside the given module directory of the Gradle dependency cache
     * ({@code modules-2/files-2.1/<group>/<module>/<version>/}).
     * <p>
     * Filters that know nothing of that layout answer as for any other path.
     *
     * @param absolutePath the absolute path of the module directory
     * @return {@code true} if the module directory should be stored
     */
    default boolean acceptsModuleDirectory(Path absolutePath) {
        return accepts(absolutePath);
    }
}
