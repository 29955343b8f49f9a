package com.torronix.develocity.artifactcache.obfuscated.discovery;

import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentRoot;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentSelectors;
import com.torronix.develocity.artifactcache.obfuscated.discovery.PathMatchers.ElementMatchers;
import com.torronix.develocity.artifactcache.obfuscated.events.ScanRootEvent;
import com.torronix.develocity.artifactcache.obfuscated.events.ScanToolEvent;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Base class for all scanners capable of identifying content inside a content
 * root and responsible to collect content matching a predefined set of definitions.
 * <p>
 * Based on the given {@link ContentDefinition}, this scanner abstract class walks
 * the respective {@link ContentRoot} and collects content elements.
 */
abstract class AbstractContentScanner implements ContentSource {
    /**
     * Tool name for telemetry purposes.
     */
    private final String toolName;
    private final ConsoleLogger consoleLogger;

    AbstractContentScanner(String toolName, ConsoleLogger consoleLogger) {
        this.toolName = toolName;
        this.consoleLogger = consoleLogger;
    }

    protected ConsoleLogger getConsoleLogger() {
        return consoleLogger;
    }

    /**
     * Collects a map of content roots to content definitions that should be scanned.
     */
    abstract Map<ContentRoot, List<ContentDefinition>> collectDefinitions();

    /**
     * Override point for tool-specific global exclusions.
     * <p>
     * These exclusions are applied to all content elements found by this scanner.
     * <p>
     * Defaults to the {@link DefaultExclusions#getDefaultExclusions()}, but tools may
     * override this to return {@link ElementMatchers#empty()} if they need to include
     * files matched by the default exclusions in their captured content.
     *
     * @return the global exclusion matchers to apply
     */
    protected ElementMatchers getGlobalExclusions() {
        return DefaultExclusions.getDefaultExclusions();
    }

    @Override
    public ContentSelectors collectContent() {
        // The event begins before scanning so its timing covers the whole
        // doFindArtifactCacheContent call. Its fields are filled and committed only when
        // shouldCommit() is true.
        ScanToolEvent toolEvent = new ScanToolEvent();
        toolEvent.begin();
        ContentSelectors content = doFindArtifactCacheContent();

        if (toolEvent.shouldCommit()) {
            toolEvent.toolName = toolName;
            toolEvent.elementCount = content.selectors().size();
            toolEvent.commit();
        }

        // Per-element output is produced only in verbose mode, since it logs one line per
        // selector.
        if (consoleLogger.isVerbose()) {
            content.selectors().forEach(elem -> consoleLogger.debugFormatted("- %s: %s", elem.getElementType(), elem.getRelativePath()));
            consoleLogger.debugFormatted("Found %s content elements", content.selectors().size());
        }
        return content;
    }

    /**
     * Runs a full scan on every call. Nothing is cached between calls.
     */
    protected ContentSelectors doFindArtifactCacheContent() {
        Map<ContentRoot, List<ContentDefinition>> rootDefinitions = this.collectDefinitions();
        ElementMatchers globalExclusion = getGlobalExclusions();
        // A single mutable list is shared by every root and definition, and the file visitors
        // append to it in place.
        ContentSelectors contentSelectors = new ContentSelectors(new ArrayList<>());
        this.scanRoots(rootDefinitions, contentSelectors, globalExclusion);
        return contentSelectors;
    }

    /**
     * Scans the roots for the given element definitions.
     */
    final void scanRoots(Map<ContentRoot, List<ContentDefinition>> contentDefinitions, ContentSelectors artifactCacheContent, ElementMatchers globalExclusion) {
        // Selector order follows the map's iteration order, then the order of each definition
        // list. A root with N definitions is walked N times, once per definition.
        contentDefinitions.forEach((contentRoot, definitions) -> {
            consoleLogger.debugFormatted("Searching for %s content in %s", contentRoot.getType().getDisplayName(), contentRoot.getPath());
            definitions.forEach(definition -> scanRoot(contentRoot, definition, artifactCacheContent, globalExclusion));
        });
    }

    /**
     * Scans the given root for the given element definition.
     */
    private static void scanRoot(ContentRoot contentRoot, ContentDefinition definition, ContentSelectors artifactCacheContent, ElementMatchers globalExclusion) {
        try {
            ScanRootEvent scanRootEvent = new ScanRootEvent();
            scanRootEvent.begin();

            // The list is shared across walks, so the size before the walk is taken. The
            // difference is the count for this definition only; for example, 12 before and 15
            // after records 3.
            int before = artifactCacheContent.selectors().size();

            ContentFileVisitor fileVisitor = new ContentFileVisitor(definition, artifactCacheContent, contentRoot, globalExclusion);
            // This overload of walkFileTree does not follow symbolic links.
            Files.walkFileTree(contentRoot.getPath(), fileVisitor);

            if (scanRootEvent.shouldCommit()) {
                scanRootEvent.rootPath = contentRoot.getPath().toString();
                scanRootEvent.elementType = definition.getElementType().getName();
                scanRootEvent.globPattern = definition.getGlobPattern();
                scanRootEvent.mutableContent = definition.getMutableContent().isMutable();
                scanRootEvent.matchParentDirectory = definition.isMatchParentDirectory();
                scanRootEvent.elementCount = artifactCacheContent.selectors().size() - before;
                scanRootEvent.visitResult = fileVisitor.getVisitResult();
                scanRootEvent.commit();
            }
        } catch (IOException e) {
            // Wrapped unchecked so it can leave the forEach lambdas. It aborts the remaining
            // definitions and roots of this scan.
            throw new UncheckedIOException(e);
        }
    }

}
