package com.torronix.develocity.artifactcache.obfuscated.discovery;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentRoot;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentRootType;
import com.torronix.develocity.artifactcache.obfuscated.definitions.PipContent;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.pip.PipContentFilter;

/**
 * Declares three pip cache areas under the pip cache home, http-v2, http and wheels, each matched
 * recursively, as separate content definitions under one root. When a pip content filter can be
 * built from the cache home, each definition keeps only the files that filter accepts; otherwise
 * every match is kept.
 */
public class PipCacheElements extends AbstractContentScanner {
    private final ContentRoot cacheLocation;
    private final Optional<PipContentFilter> contentFilter;

    public PipCacheElements(Path pipCacheHome, ConsoleLogger consoleLogger) {
        super(ContentRootType.BuiltInRootType.PIP_CACHE.getToolName(), consoleLogger);
        this.cacheLocation = ContentRoot.forPipCache(pipCacheHome);
        // The filter is built once here and shared by all three definitions.
        this.contentFilter = PipContentFilter.create(pipCacheHome, consoleLogger);
    }

    @Override
    Map<ContentRoot, List<ContentDefinition>> collectDefinitions() {
        ContentDefinition httpV2Content = createElement(PipContent.PIP_HTTP_V2, "http-v2/**");
        ContentDefinition httpContent = createElement(PipContent.PIP_HTTP, "http/**");
        ContentDefinition wheelContent = createElement(PipContent.PIP_WHEELS, "wheels/**");
        return Map.of(cacheLocation, List.of(httpV2Content, httpContent, wheelContent));
    }

    private ContentDefinition createElement(PipContent elementType, String glob) {
        ContentDefinition contentDefinition = ContentDefinition.of(elementType, glob);
        // The filter is given the absolute form of the full path; the element type and relative
        // path are ignored.
        return contentFilter.map(filter -> contentDefinition.withAcceptanceFilter((e, fullPath, relativePath) -> filter.accepts(fullPath.toAbsolutePath())))
            .orElse(contentDefinition);
    }
}
