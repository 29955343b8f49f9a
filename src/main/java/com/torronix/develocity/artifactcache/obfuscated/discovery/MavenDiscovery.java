/*
 * Describes Maven content under two roots: the local repository gets a dependency definition, and
 * the m2 directory gets a wrapper definition. Whether a content filter is present decides the
 * dependency glob: every file with an extension when a filter exists, otherwise only ".pom" files.
 * Snapshot-aware handling is used only when snapshots are requested and a filter exists. In that
 * mode, unpublished snapshot directories are rejected and bookkeeping files are kept inside
 * snapshot directories; otherwise snapshots are excluded altogether.
 */
package com.torronix.develocity.artifactcache.obfuscated.discovery;

import com.linecorp.armeria.internal.shaded.guava.collect.ImmutableMap;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentRoot;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentRootType;
import com.torronix.develocity.artifactcache.obfuscated.definitions.FilterFactory;
import com.torronix.develocity.artifactcache.obfuscated.definitions.MavenContent;
import com.torronix.develocity.artifactcache.obfuscated.filter.ContentFilter;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.maven.MavenContentFilters;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Discovers Maven content relevant for artifact caching.
 */
public class MavenDiscovery extends AbstractContentScanner {

    private final ContentRoot m2Root;
    private final ContentRoot repositoryRoot;
    private final Optional<ContentFilter> contentFilter;

    /**
     * Read only by dependencyDefinition; it has effect only together with a present content
     * filter.
     */
    private final boolean includeSnapshots;

    /**
     * Defaults to leaving snapshot dependencies out.
     */
    public MavenDiscovery(Path mavenM2, Path mavenRepository, ConsoleLogger consoleLogger) {
        this(mavenM2, mavenRepository, consoleLogger, false);
    }

    public MavenDiscovery(Path mavenM2, Path mavenRepository, ConsoleLogger consoleLogger, boolean includeSnapshotDependencies) {
        // The filter is derived from the m2 directory.
        this(mavenM2, mavenRepository, consoleLogger, includeSnapshotDependencies, MavenContentFilters.forMavenM2(mavenM2));
    }

    /**
     * Package-private so a filter can be supplied directly rather than derived from the m2
     * directory.
     */
    MavenDiscovery(
            Path mavenM2,
            Path mavenRepository,
            ConsoleLogger consoleLogger,
            boolean includeSnapshotDependencies,
            Optional<ContentFilter> mavenContentFilter
    ) {
        super(ContentRootType.BuiltInRootType.MAVEN_M2.getToolName(), consoleLogger);
        this.m2Root = ContentRoot.forMavenM2(mavenM2);
        this.repositoryRoot = ContentRoot.forMavenRepository(mavenRepository);
        this.contentFilter = mavenContentFilter;
        this.includeSnapshots = includeSnapshotDependencies;

        // In this case useSnapshotFilter will be false, so snapshots are excluded despite the
        // request.
        if (includeSnapshotDependencies && mavenContentFilter.isEmpty()) {
            consoleLogger.warn("Snapshot dependencies requested but file journal is not present; snapshots will not be cached. Ensure the Develocity Maven extension is loaded to enable the file journal.");
        }
    }

    @Override
    Map<ContentRoot, List<ContentDefinition>> collectDefinitions() {
        // The builder keeps insertion order, so repository definitions come before the m2 wrapper
        // definition.
        return ImmutableMap.<ContentRoot, List<ContentDefinition>>builder()
                .put(repositoryRoot, List.of(dependencyDefinition()))
                .put(m2Root, List.of(wrapperDefinition()))
                .build();
    }

    private ContentDefinition wrapperDefinition() {
        // Matches directories two levels below wrapper/dists.
        final ContentDefinition definition = ContentDefinition.of(MavenContent.MAVEN_WRAPPER_DISTRIBUTION, "wrapper/dists/*/*/");
        return contentFilter
                .map(filter -> definition.withAcceptanceFilter((elementType, path, relativePath) -> filter.accepts(path.toAbsolutePath())))
                .orElse(definition);
    }

    private ContentDefinition dependencyDefinition() {
        // Use snapshot-aware filtering only when snapshots are wanted and a content filter is present.
        final boolean useSnapshotFilter = includeSnapshots && contentFilter.isPresent();

        // Without a content filter only .pom files are matched.
        final ContentDefinition definition = ContentDefinition.of(
                MavenContent.MAVEN_DEPENDENCY,
                contentFilter.isPresent() ? "**/*.*" : "**/*.pom",
                useSnapshotFilter
                        ? new SnapshotAwareFilterFactory(FilterFactory.ACCEPT_ALL)
                        : FilterFactory.ACCEPT_ALL
        ).withExclusions(spec -> {
            // The predicate holds only for files whose parent directory name does not end in
            // "-SNAPSHOT". For example, com/x/1.0/_remote.repositories is excluded while
            // com/x/1.0-SNAPSHOT/_remote.repositories is not.
            if (useSnapshotFilter) {
                // Outside snapshot version directories, exclude the repository bookkeeping files.
                spec.addFileMatcher(
                        PathMatchers.FileMatcher.ofPath(file -> !file.getParent().getFileName().toString().endsWith("-SNAPSHOT"), fileSpec ->
                                fileSpec.withFileNames(
                                        "_remote.repositories",
                                        "resolver-status.properties"
                                )
                        )
                );
            } else {
                // Without snapshot-aware filtering, these two file names are excluded in every
                // directory.
                spec.addFileNames("_remote.repositories", "resolver-status.properties");
            }
        }).withMatchParentDirectory()
                // Snapshots are excluded only when the snapshot-aware filter is not used.
                .withSnapshotExclusionIf(!useSnapshotFilter);

        // With no filter, the definition keeps the ".pom" glob and has no acceptance filter.
        return contentFilter
                .map(filter -> definition.withAcceptanceFilter(useSnapshotFilter
                        ? filterSnapshotsAware(filter) : filterByPath(filter)))
                .orElse(definition);
    }

    private static AcceptanceFilter filterByPath(ContentFilter filter) {
        // The matched path is made absolute before the filter sees it, the same way as in the
        // wrapper definition.
        return (elementType, path, relativePath) -> filter.accepts(path.toAbsolutePath());
    }

    /**
     * Accepts the files the content filter accepts, except files in snapshot directories
     * that contain a {@code maven-metadata-local.xml} file.
     */
    private static AcceptanceFilter filterSnapshotsAware(
            ContentFilter source
    ) {
        // Remember the last snapshot directory we checked so we don't hit the same metadata
        // file repeatedly when the walk processes a bunch of files from the directory.
        final AtomicReference<Map.Entry<Path, Boolean>> lastCheckedSnapshotDir = new AtomicReference<>();

        // The unpublished-snapshot check runs first, so such files are rejected even when the
        // content filter would accept them.
        return (elementType, fileToCache, relativePath) -> {
            if (isUnpublishedSnapshot(fileToCache, lastCheckedSnapshotDir)) {
                return false;
            }

            return source.accepts(fileToCache.toAbsolutePath());
        };
    }

    /**
     * For repo/com/x/1.0-SNAPSHOT/x.jar, the parent "1.0-SNAPSHOT" is not cached, so the code
     * checks whether maven-metadata-local.xml exists there. If it does, the result is true and the
     * file is rejected. The answer is cached, so the next file in that directory skips the
     * file-system lookup. Only one directory is remembered, and non-snapshot parents never replace
     * it.
     */
    private static boolean isUnpublishedSnapshot(Path pathToCache, AtomicReference<Map.Entry<Path, Boolean>> lastCheckedSnapshotDir) {
        final Path parent = pathToCache.getParent();
        // A path without a parent cannot sit in a snapshot directory.
        if (parent == null) {
            return false;
        }
        final Map.Entry<Path, Boolean> lastChecked = lastCheckedSnapshotDir.get();
        if (lastChecked != null && lastChecked.getKey().equals(parent)) {
            return lastChecked.getValue();
        }
        final Path parentName = parent.getFileName();
        if (null == parentName || !parentName.toString().endsWith("-SNAPSHOT")) {
            // Only check directory ending with -SNAPSHOT.
            return false;
        }
        // Only results for snapshot directories reach the cache.
        final boolean result = Files.exists(parent.resolve("maven-metadata-local.xml"));
        lastCheckedSnapshotDir.set(Map.entry(parent, result));
        return result;
    }
}
