package com.torronix.develocity.artifactcache.obfuscated.definitions;

import java.util.List;

/**
 * Union of all {@link ContentSelector}s to be archived.
 *
 * @param selectors the file selectors describing which content to include in the archive
 */
public record ContentSelectors(List<ContentSelector> selectors) {}
