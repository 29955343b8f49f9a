/*
 * Finds Gradle content in a Gradle user home in two scan passes that share one selector list. The
 * first pass covers Groovy DSL, Kotlin DSL and transforms. The relative paths it selects become a
 * root set, stored in projectRoots, but only when a content filter exists. The second pass builds
 * the remaining definitions, and several of them read projectRoots through applyProjectFilter, so
 * that field must be assigned before cacheDefinitions runs. Each definition's glob is checked
 * against its type's path prefix, and the definition is kept only if its type is among the
 * included content types.
 */
package com.torronix.develocity.artifactcache.obfuscated.discovery;

import com.torronix.develocity.artifactcache.cli.util.ElementKeys;
import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentRoot;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentRootType;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentSelector;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentSelectors;
import com.torronix.develocity.artifactcache.obfuscated.definitions.FilterFactory;
import com.torronix.develocity.artifactcache.obfuscated.definitions.GradleContent;
import com.torronix.develocity.artifactcache.obfuscated.filter.ContentFilter;
import com.torronix.develocity.artifactcache.obfuscated.gradle.GradleCacheFilters;
import com.torronix.develocity.artifactcache.obfuscated.gradle.RootSet;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.checks.Preconditions;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Discovers Gradle content in the Gradle User Home directory (whole {@code GRADLE_USER_HOME} directory, not only {@code caches/}).
 */
public class GradleUserHomeDiscovery extends AbstractContentScanner {

    /**
     * Root shared by every definition of both passes; each definition map has this as its single
     * key.
     */
    private final ContentRoot contentRoot;
    /**
     * Decides which definitions addDefinition keeps; it is fixed at construction and the same set
     * applies to both passes.
     */
    private final EnumSet<GradleContent> includedContentTypes;
    /**
     * Present only when the factory found content filtering enabled and a filter could be built;
     * when it is empty, every filter helper returns definitions unchanged.
     */
    private final Optional<ContentFilter> contentFilter;

    // Set during the first scan pass; empty when there is no content filter or no project roots were found
    private Optional<RootSet> projectRoots;

    /**
     * Chooses the content types in this order: an explicit mask wins; otherwise the artifacts flag
     * gives artifact and setup types; otherwise the standard content flag gives artifact cache
     * types; otherwise only setup types are used.
     */
    public static GradleUserHomeDiscovery create(Path gradleUserHome, CacheFeatures cacheFeatures, @Nullable String includeContentMask, ConsoleLogger consoleLogger) {
        // When content filtering is disabled, the user home is never consulted for a filter.
        final Optional<ContentFilter> contentFilter = cacheFeatures.isContentFilterEnabled()
                ? GradleCacheFilters.forGradleUserHome(gradleUserHome)
                : Optional.empty();

        if (includeContentMask != null) {
            return new GradleUserHomeDiscovery(
                    gradleUserHome,
                    consoleLogger,
                    contentFilter,
                    GradleContent.fromMask(includeContentMask, consoleLogger));
        }
        return new GradleUserHomeDiscovery(
                gradleUserHome,
                consoleLogger,
                contentFilter,
                cacheFeatures.includesArtifacts()
                        ? GradleContent.getArtifactAndSetupTypes()
                        : cacheFeatures.includesStandardContent() ? GradleContent.getArtifactCacheTypes() : GradleContent.getSetupCacheTypes());
    }

    /**
     * Takes an explicit filter and type set so callers can bypass the feature-based selection done
     * in create.
     */
    public GradleUserHomeDiscovery(Path gradleUserHome, ConsoleLogger consoleLogger, Optional<ContentFilter> contentFilter, EnumSet<GradleContent> includedContentTypes) {
        super(ContentRootType.BuiltInRootType.GRADLE_USER_HOME.getToolName(), consoleLogger);
        this.contentRoot = ContentRoot.forGradleUserHome(gradleUserHome);
        this.contentFilter = contentFilter;
        this.includedContentTypes = includedContentTypes;
    }

    @Override
    protected ContentSelectors doFindArtifactCacheContent() {
        // Exclusions are computed once and passed to both passes, so they stay consistent.
        PathMatchers.ElementMatchers exclusions = getGlobalExclusions();

        // First pass: definitions whose results determine the project roots
        ContentSelectors contentSelectors = new ContentSelectors(new ArrayList<>());
        // The second pass appends to this same contentSelectors list, so the result holds
        // first-pass selectors followed by second-pass ones.
        scanRoots(userHomeDefinitions(), contentSelectors, exclusions);

        // Derive the project roots from the content found so far
        this.projectRoots = contentFilter.flatMap(filter ->
                projectRootSet(contentSelectors.selectors()));

        // Second pass: remaining definitions, some of them filtered by the derived project roots
        scanRoots(cacheDefinitions(), contentSelectors, exclusions);

        // When both passes match nothing, an empty ContentSelectors is returned.
        return contentSelectors;
    }

    /**
     * Not used since we override doFindArtifactCacheContent directly.
     */
    @Override
    Map<ContentRoot, List<ContentDefinition>> collectDefinitions() {
        throw new UnsupportedOperationException("We override doFindArtifactCacheContent so this method should not be called.");
    }

    /**
     * Its definitions carry no project filter, since they are the input from which projectRoots is
     * derived.
     */
    private Map<ContentRoot, List<ContentDefinition>> userHomeDefinitions() {
        final List<ContentDefinition> contentDefinitions = new ArrayList<>();

        // Must be collected before project discovery.
        addGroovyDslDefinitions(contentDefinitions);
        addKotlinDslDefinitions(contentDefinitions);
        addTransformsDefinitions(contentDefinitions);

        // The map is immutable and holds one entry, even when no definition was added.
        return Map.of(contentRoot, contentDefinitions);
    }

    /**
     * Wrapper, generated jars, worker main, notifications and file hashes use applyProjectFilter;
     * calling this before projectRoots is assigned would leave that field unset when those lambdas
     * run.
     */
    private Map<ContentRoot, List<ContentDefinition>> cacheDefinitions() {
        final List<ContentDefinition> contentDefinitions = new ArrayList<>();

        addJdkDefinitions(contentDefinitions);
        addWrapperDefinitions(contentDefinitions);
        addModulesFilesDefinitions(contentDefinitions);
        addModulesMetadataDefinitions(contentDefinitions);
        addModulesResourcesDefinitions(contentDefinitions);
        addGeneratedJarsDefinitions(contentDefinitions);
        addWorkerMainDefinitions(contentDefinitions);
        addNativeDefinitions(contentDefinitions);
        addNotificationsDefinitions(contentDefinitions);
        addDependencyAccessorsDefinitions(contentDefinitions);
        addJarsDefinitions(contentDefinitions);
        addFileHashesDefinitions(contentDefinitions);
        addBuildCacheDefinitions(contentDefinitions);

        return Map.of(contentRoot, contentDefinitions);
    }

    /**
     * Maps the relative paths of the elements to root keys, dropping paths without one.
     * Empty when no root key was found.
     */
    private static Optional<RootSet> projectRootSet(List<ContentSelector> elements) {
        // The relative paths are mapped through rootKeyOf, nulls are dropped, and the keys are
        // deduplicated into a set. An empty set is turned into Optional.empty by the filter step.
        // For example, if no selector yields a root key, there are no project roots and project
        // filtering is skipped.
        return Optional.of(elements.stream()
                .map(ContentSelector::getRelativePath)
                .map(ElementKeys::rootKeyOf)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet()))
                .filter(Predicate.not(Set::isEmpty))
                .map(RootSet::new);
    }

    private void addJdkDefinitions(List<ContentDefinition> contentDefinitions) {
        addDefinition(contentDefinitions, GradleContent.GRADLE_JDKS, "jdks/*/");
    }

    private void addWrapperDefinitions(List<ContentDefinition> contentDefinitions) {
        // Applies the project filter first, then excludes files ending in ".lck".
        addDefinition(contentDefinitions, GradleContent.GRADLE_WRAPPER, "wrapper/dists/*/",
                definition -> applyProjectFilter(definition).withExclusions(spec -> {
                    spec.addFileSuffixes(".lck");
                }));
    }

    private void addModulesFilesDefinitions(List<ContentDefinition> contentDefinitions) {
        // Adds the snapshot exclusion before the module-directory filter, so the filter only sees
        // non-excluded entries.
        addDefinition(contentDefinitions, GradleContent.GRADLE_MODULES_FILES, "caches/modules-2/files-2.1/*/*/*/",
                definition -> applyGradleFilter(definition.withSnapshotExclusion()));
    }

    private void addModulesMetadataDefinitions(List<ContentDefinition> contentDefinitions) {
        // This definition gets no content filter; snapshot directories are excluded by name suffix
        // instead.
        addDefinition(contentDefinitions, GradleContent.GRADLE_MODULES_METADATA, "caches/modules-2/metadata-2.*/",
                definition -> definition.withExclusions(spec -> spec.addDirectorySuffixes("-SNAPSHOT"))
                        .withoutMutableContentMatching());
    }

    private void addModulesResourcesDefinitions(List<ContentDefinition> contentDefinitions) {
        addDefinition(contentDefinitions, GradleContent.GRADLE_MODULES_RESOURCES, "caches/modules-2/resources-2.1/");
    }

    private void addGeneratedJarsDefinitions(List<ContentDefinition> contentDefinitions) {
        // The "[1-9]*" segment matches cache directories whose name starts with a digit from 1 to
        // 9.
        addDefinition(contentDefinitions, GradleContent.GRADLE_GENERATED_JARS, "caches/[1-9]*/generated-gradle-jars/*.jar",
                this::applyProjectFilter);
    }

    private void addWorkerMainDefinitions(List<ContentDefinition> contentDefinitions) {
        addDefinition(contentDefinitions, GradleContent.GRADLE_WORKER_MAIN, "caches/[1-9]*/workerMain/gradle-worker.jar",
                this::applyProjectFilter);
    }

    private void addNativeDefinitions(List<ContentDefinition> contentDefinitions) {
        addDefinition(contentDefinitions, GradleContent.GRADLE_NATIVE, "native/");
    }

    private void addNotificationsDefinitions(List<ContentDefinition> contentDefinitions) {
        addDefinition(contentDefinitions, GradleContent.GRADLE_NOTIFICATIONS, "notifications/",
                this::applyProjectFilter);
    }

    private void addDependencyAccessorsDefinitions(List<ContentDefinition> contentDefinitions) {
        addDefinition(contentDefinitions, GradleContent.GRADLE_DEPENDENCY_ACCESSORS, "caches/[1-9]*/dependencies-accessors/*/",
                this::applyContentFilter);
    }

    private void addGroovyDslDefinitions(List<ContentDefinition> contentDefinitions) {
        addDefinition(contentDefinitions, GradleContent.GRADLE_GROOVY_DSL, "caches/[1-9]*/groovy-dsl/*/",
                this::applyContentFilter);
    }

    private void addKotlinDslDefinitions(List<ContentDefinition> contentDefinitions) {
        addDefinition(contentDefinitions, GradleContent.GRADLE_KOTLIN_DSL, "caches/[1-9]*/kotlin-dsl/accessors/*/",
                this::applyContentFilter);
        addDefinition(contentDefinitions, GradleContent.GRADLE_KOTLIN_DSL, "caches/[1-9]*/kotlin-dsl/scripts/*/",
                this::applyContentFilter);
    }

    private void addTransformsDefinitions(List<ContentDefinition> contentDefinitions) {
        addDefinition(contentDefinitions, GradleContent.GRADLE_TRANSFORMS, "caches/[1-9]*/transforms/*/",
                this::applyContentFilter);
    }

    private void addJarsDefinitions(List<ContentDefinition> contentDefinitions) {
        addDefinition(contentDefinitions, GradleContent.GRADLE_JARS, "caches/jars-9/*/",
                this::applyContentFilter);
    }

    private void addFileHashesDefinitions(List<ContentDefinition> contentDefinitions) {
        addDefinition(contentDefinitions, GradleContent.GRADLE_FILE_HASHES, "caches/[1-9]*/fileHashes/",
                definition -> applyProjectFilter(definition).withoutMutableContentMatching());
    }

    private void addBuildCacheDefinitions(List<ContentDefinition> contentDefinitions) {
        addDefinition(contentDefinitions, GradleContent.GRADLE_BUILD_CACHE, "caches/build-cache-1/*",
                this::applyContentFilter);
    }

    /**
     * The path is made absolute before the filter sees it. With no filter, the definition is
     * returned as is.
     */
    private ContentDefinition applyContentFilter(ContentDefinition definition) {
        return contentFilter.map(filter -> definition.withAcceptanceFilter((elementType, path, relativePath) ->
                filter.accepts(path.toAbsolutePath())
        )).orElse(definition);
    }

    /**
     * Same as applyContentFilter, but asks the filter about module directories instead of
     * individual paths.
     */
    private ContentDefinition applyGradleFilter(ContentDefinition definition) {
        return contentFilter.map(filter -> definition.withAcceptanceFilter((elementType, path, relativePath) ->
                filter.acceptsModuleDirectory(path.toAbsolutePath())
        )).orElse(definition);
    }

    /**
     * Keeps only elements whose absolute path is in the root set. When projectRoots is empty,
     * meaning there was no filter or no root keys, the definition stays unfiltered.
     */
    private ContentDefinition applyProjectFilter(ContentDefinition definition) {
        return projectRoots.map(roots -> definition.withAcceptanceFilter((elementType, path, relativePath) ->
                roots.contains(path.toAbsolutePath()))).orElse(definition);
    }

    private void addDefinition(List<ContentDefinition> definitions, GradleContent contentElementType, String globPattern) {
        addDefinition(definitions, contentElementType, globPattern, Function.identity());
    }

    /**
     * The pattern is validated before the inclusion check, so a malformed pattern fails even for a
     * type the mask leaves out. The configuration function is applied to a freshly created
     * definition.
     */
    private void addDefinition(List<ContentDefinition> definitions, GradleContent contentElementType, String globPattern, Function<ContentDefinition, ContentDefinition> definitionConfiguration) {
        validateGlobPattern(contentElementType, globPattern);
        if (includedContentTypes.contains(contentElementType)) {
            definitions.add(definitionConfiguration.apply(
                    ContentDefinition.of(contentElementType, globPattern, filterFactoryFor(contentElementType))));
        }
    }

    private static void validateGlobPattern(GradleContent elementType, String globPattern) {
        String pathPrefix = elementType.getPathPrefix();
        Preconditions.checkArgument(
                globPattern.startsWith(pathPrefix),
                () -> "The glob pattern '%s' for content element type %s must start with the prefix matcher '%s'"
                        .formatted(globPattern, elementType.name(), pathPrefix)
        );
        Preconditions.checkArgument(
                globPattern.length() > pathPrefix.length(),
                () -> "The glob pattern '%s' for content element type %s must extend beyond the prefix matcher '%s', otherwise the relative path will equal the prefix directory and prefix matching will fail"
                        .formatted(globPattern, elementType.name(), pathPrefix)
        );
    }

    /**
     * Only module resources get a filter factory built from the content filter; every other type,
     * and module resources without a filter, accepts everything.
     */
    private FilterFactory filterFactoryFor(GradleContent contentElementType) {
        if (contentElementType != GradleContent.GRADLE_MODULES_RESOURCES) {
            return FilterFactory.ACCEPT_ALL;
        }
        return contentFilter
                .<FilterFactory>map(AncestorFilterFactory::new)
                .orElse(FilterFactory.ACCEPT_ALL);
    }
}
