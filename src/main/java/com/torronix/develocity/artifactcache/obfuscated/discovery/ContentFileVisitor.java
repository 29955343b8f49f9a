package com.torronix.develocity.artifactcache.obfuscated.discovery;

import static com.torronix.develocity.artifactcache.obfuscated.definitions.PathMatchers.glob;

import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentRoot;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentSelector;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentSelectors;
import com.torronix.develocity.artifactcache.obfuscated.discovery.PathMatchers.DirectoryMatcher;
import com.torronix.develocity.artifactcache.obfuscated.discovery.PathMatchers.ElementMatchers;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Walks a content root for one {@link ContentDefinition} and appends a {@link ContentSelector} for every content
 * element it finds.
 * <p>
 * The glob pattern is matched against the path relative to the root. A pattern ending in {@code /} selects
 * directories, any other pattern selects files. A selected directory is a single element, so its subtree is not
 * walked any further. With {@link ContentDefinition#isMatchParentDirectory()}, a selected file stands for its parent
 * directory, which becomes the element.
 */
final class ContentFileVisitor extends SimpleFileVisitor<Path> {

    private static final String COMPLETED = "COMPLETED";
    private static final String ROOT_NOT_FOUND = "ROOT_NOT_FOUND";

    private final ContentDefinition definition;
    private final ContentSelectors contentSelectors;
    private final ContentRoot contentRoot;
    private final ElementMatchers exclusions;
    private final PathMatcher globMatcher;
    private final boolean selectsDirectories;

    /**
     * Matchers for the pattern's segments before the first {@code **}, one per directory level.
     */
    private final List<PathMatcher> leadingSegmentMatchers = new ArrayList<>();
    private final boolean matchesAnyDepth;
    private final int segmentCount;

    private String visitResult = COMPLETED;

    ContentFileVisitor(ContentDefinition definition, ContentSelectors contentSelectors, ContentRoot contentRoot, ElementMatchers globalExclusion) {
        this.definition = definition;
        this.contentSelectors = contentSelectors;
        this.contentRoot = contentRoot;
        // The merged exclusions also go into every selector, so archiving leaves out the same
        // paths that the scan left out.
        this.exclusions = definition.getExclusionsSpec()
            .map(PathMatchers::build)
            .map(own -> own.merge(globalExclusion))
            .orElse(globalExclusion);
        this.globMatcher = glob(definition.getGlobPattern());
        this.selectsDirectories = definition.getGlobPattern().endsWith("/");

        String[] segments = definition.getGlobPattern().split("/");
        int leading = 0;
        while (leading < segments.length && !segments[leading].contains("**")) {
            leadingSegmentMatchers.add(glob(segments[leading]));
            leading++;
        }
        this.matchesAnyDepth = leading < segments.length;
        this.segmentCount = segments.length;
    }

    /**
     * How the walk ended, for the scan event: {@code COMPLETED}, or {@code ROOT_NOT_FOUND} when the root does not
     * exist.
     */
    String getVisitResult() {
        return visitResult;
    }

    @Override
    public FileVisitResult preVisitDirectory(Path directory, BasicFileAttributes attrs) {
        // The root itself is never an element, and the exclusions are meant for what lies below
        // it.
        if (directory.equals(contentRoot.getPath())) {
            return FileVisitResult.CONTINUE;
        }
        if (isExcludedDirectory(directory)) {
            return FileVisitResult.SKIP_SUBTREE;
        }
        Path relativePath = contentRoot.getPath().relativize(directory);
        if (selectsDirectories && globMatcher.matches(relativePath)) {
            // The element covers the whole subtree, whether it is accepted or not.
            if (accepts(directory, relativePath)) {
                addSelector(directory, relativePath);
            }
            return FileVisitResult.SKIP_SUBTREE;
        }
        // Without this, every definition would walk the whole root, e.g. all of ~/.gradle for
        // "jdks/*/".
        return mayHoldMatches(relativePath) ? FileVisitResult.CONTINUE : FileVisitResult.SKIP_SUBTREE;
    }

    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
        if (selectsDirectories || isExcludedFile(file)) {
            return FileVisitResult.CONTINUE;
        }
        Path relativePath = contentRoot.getPath().relativize(file);
        if (!globMatcher.matches(relativePath) || !accepts(file, relativePath)) {
            // A rejected file does not decide for its parent, so its siblings are still visited.
            return FileVisitResult.CONTINUE;
        }
        if (definition.isMatchParentDirectory()) {
            // The parent directory is the element, so the rest of it needs no visit.
            Path parent = file.getParent();
            addSelector(parent, contentRoot.getPath().relativize(parent));
            return FileVisitResult.SKIP_SIBLINGS;
        }
        addSelector(file, relativePath);
        return FileVisitResult.CONTINUE;
    }

    /**
     * No scanner checks that its root exists, so a missing root ends the walk with nothing found instead of failing the
     * scan. Any other failure still fails it.
     */
    @Override
    public FileVisitResult visitFileFailed(Path file, IOException exception) throws IOException {
        if (exception instanceof NoSuchFileException && file.equals(contentRoot.getPath())) {
            visitResult = ROOT_NOT_FOUND;
            return FileVisitResult.TERMINATE;
        }
        throw exception;
    }

    /**
     * Directories matched by the exclusions or by the definition's exclude-subtree matcher are not walked, e.g.
     * {@code -SNAPSHOT} versions or source trees.
     */
    private boolean isExcludedDirectory(Path directory) {
        return matches(exclusions.directoryMatcher(), directory) || matches(definition.getExcludeSubtreeMatcher(), directory);
    }

    private static boolean matches(Optional<DirectoryMatcher> matcher, Path directory) {
        return matcher.map(m -> m.test(directory)).orElse(false);
    }

    private boolean isExcludedFile(Path file) {
        return exclusions.fileMatcher().map(m -> m.test(file)).orElse(false);
    }

    /**
     * Without an acceptance filter, every match is accepted. Filters get the matched path itself, also when the parent
     * directory becomes the element.
     */
    private boolean accepts(Path path, Path relativePath) {
        return definition.getAcceptanceFilter()
            .map(filter -> filter.accept(definition.getElementType(), path, relativePath))
            .orElse(true);
    }

    /**
     * Each name of the directory must match the pattern's segment at the same depth, up to the first {@code **}, which
     * matches at any depth. Without one, nothing can match at or below the pattern's own depth.
     */
    private boolean mayHoldMatches(Path relativeDirectory) {
        int depth = relativeDirectory.getNameCount();
        if (!matchesAnyDepth && depth >= segmentCount) {
            return false;
        }
        for (int i = 0; i < depth && i < leadingSegmentMatchers.size(); i++) {
            if (!leadingSegmentMatchers.get(i).matches(relativeDirectory.getName(i))) {
                return false;
            }
        }
        return true;
    }

    private void addSelector(Path element, Path relativePath) {
        contentSelectors.selectors().add(new ContentSelector(
            contentRoot,
            definition.getElementType(),
            relativePath,
            exclusions,
            definition.getMutableContent(),
            // The archive filter is made per element, e.g. a snapshot filter for its version
            // directory.
            definition.getArchiveContentFilter().createFilter(element),
            definition.getSkipSubtreeMatcher()));
    }
}
