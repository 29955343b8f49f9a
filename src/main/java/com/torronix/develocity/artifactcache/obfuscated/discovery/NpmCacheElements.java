package com.torronix.develocity.artifactcache.obfuscated.discovery;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentRoot;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentRootType;
import com.torronix.develocity.artifactcache.obfuscated.definitions.FilterFactory;
import com.torronix.develocity.artifactcache.obfuscated.definitions.NpmContent;
import com.torronix.develocity.artifactcache.obfuscated.filter.ContentFilter;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.npm.NpmContentFilter;
import com.torronix.develocity.artifactcache.obfuscated.npm.NpmIndexFilterFactory;

/**
 * Declares the npm cache content to store: content files four directory levels below
 * _cacache/content-v2 and the _cacache/index-v5 tree, both under one cache root. The constructor
 * builds an optional tarball filter and an optional index filter from the cache directory, and a
 * filter factory from the two. collectDefinitions attaches whichever of these exist and falls back
 * to unfiltered definitions when they are absent.
 */
public class NpmCacheElements extends AbstractContentScanner {
    private final ContentRoot cacheLocation;
    private final Optional<NpmContentFilter> contentFilter;
    private final Optional<NpmContentFilter> indexFilter;
    private final Optional<FilterFactory> filterFactory;

    public NpmCacheElements(Path npmUserCache, ConsoleLogger consoleLogger) {
        super(ContentRootType.BuiltInRootType.NPM_CACHE.getToolName(), consoleLogger);
        this.cacheLocation = ContentRoot.forNpmCache(npmUserCache);
        // Both filters are optional; the factory receives them as they are and may itself be
        // empty.
        this.contentFilter = NpmContentFilter.createTarballFilter(npmUserCache, consoleLogger);
        this.indexFilter = NpmContentFilter.createIndexFilter(npmUserCache, consoleLogger);
        this.filterFactory = NpmIndexFilterFactory.create(contentFilter, indexFilter);
    }

    @Override
    Map<ContentRoot, List<ContentDefinition>> collectDefinitions() {
        // With a tarball filter, each matched content file is kept through isStoredContent;
        // without one every match of the glob is kept.
        ContentDefinition npmContentCache = contentFilter.map(filter ->
            ContentDefinition.of(NpmContent.NPM_CONTENT_V2, "_cacache/content-v2/*/*/*/*")
                .withAcceptanceFilter((e, fullPath, relativePath) ->
                    isStoredContent(filter, fullPath.toAbsolutePath())
                ))
            .orElseGet(() -> ContentDefinition.of(NpmContent.NPM_CONTENT_V2, "_cacache/content-v2/*/*/*/*"));

        // The index tree gets the factory, which builds a filter per element directory;
        // mutable-content matching is switched off for this definition in both branches.
        ContentDefinition indexDefinition = filterFactory.map(factory ->
                ContentDefinition.of(NpmContent.NPM_INDEX_V5, "_cacache/index-v5/", factory)
            )
            .orElseGet(() -> ContentDefinition.of(NpmContent.NPM_INDEX_V5, "_cacache/index-v5/"))
            .withoutMutableContentMatching();

        return Map.of(cacheLocation, List.of(npmContentCache, indexDefinition));
    }

    /**
     * Only called when a tarball filter exists; e.g. a file rejected by the tarball filter but
     * accepted by the index filter is still stored.
     */
    private boolean isStoredContent(ContentFilter tarballContentFilter, Path absolutePath) {
        if (tarballContentFilter.accepts(absolutePath)) {
            return true;
        }

        // otherwise defer to the index filter, accepting when there is none
        return indexFilter.map(filter -> filter.accepts(absolutePath)).orElse(true);
    }
}
