package com.torronix.develocity.artifactcache.obfuscated.discovery;

import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentElementType;
import java.nio.file.Path;

/**
 * Interface for filters that determine whether a file or directory matching a glob pattern
 * within a content root should be accepted as a selector.
 */
public interface AcceptanceFilter {

    /**
     * Determines whether an element should be accepted as a selector.
     *
     * @param elementType the type of content element being processed
     * @param path the path of the matched element
     * @param relativePath the path of the matched element relative to the content root
     * @return {@code true} if this element should be included as a selector, {@code false} otherwise
     */
    boolean accept(ContentElementType elementType, Path path, Path relativePath);

}
