/*
 * Merges the selectors of several content sources into one result by calling each source's
 * collectContent in list order and keeping every selector, duplicates included.
 */
package com.torronix.develocity.artifactcache.obfuscated.discovery;

import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentSelector;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentSelectors;
import java.util.Collection;
import java.util.List;

public record CompositeContentSource(List<ContentSource> sources) implements ContentSource {

    @Override
    public ContentSelectors collectContent() {
        // Stream.toList gives an unmodifiable list, and an empty sources list yields an empty
        // selectors list.
        List<ContentSelector> selectors = sources().stream()
            .map(ContentSource::collectContent)
            .map(ContentSelectors::selectors)
            .flatMap(Collection::stream)
            .toList();
        return new ContentSelectors(selectors);
    }
}
