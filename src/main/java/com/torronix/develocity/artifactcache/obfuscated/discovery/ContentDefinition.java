/*
 * Immutable description of what a scanner should match under a content root and how it treats each
 * match: element type, glob pattern, optional exclusions, subtree matchers, acceptance filter,
 * mutable-content mode, parent-directory flag and archive content filter. Definitions start from
 * an of factory or a shorter constructor, then get refined by chained with methods. Each of those
 * returns a new copy with one component changed and every other component carried over.
 * AbstractContentScanner gives each definition to a ContentFileVisitor for its root and reads the
 * getters to fill the scan event.
 */
package com.torronix.develocity.artifactcache.obfuscated.discovery;

import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentElementType;
import com.torronix.develocity.artifactcache.obfuscated.definitions.FilterFactory;
import com.torronix.develocity.artifactcache.obfuscated.definitions.MutableContentMode;
import com.torronix.develocity.artifactcache.obfuscated.discovery.PathMatchers.DirectoryMatcher;
import com.torronix.develocity.artifactcache.obfuscated.discovery.PathMatchers.DirectoryMatcherSpec;
import com.torronix.develocity.artifactcache.obfuscated.discovery.PathMatchers.FileMatcher;
import com.torronix.develocity.artifactcache.obfuscated.discovery.PathMatchers.FileMatcherSpec;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * Definition of an artifact cache content element specifying what to match
 * and how to handle the matched elements.
 */
record ContentDefinition(
    ContentElementType elementType,
    String globPattern,
    Optional<Consumer<MatcherBuilder>> exclusionsSpec,
    Optional<DirectoryMatcher> excludeSubtreeMatcher,
    Optional<AcceptanceFilter> acceptanceFilter,
    MutableContentMode mutableContent,
    boolean matchParentDirectory,
    FilterFactory archiveContentFilter,
    Optional<DirectoryMatcher> skipSubtreeMatcher
) {

    /**
     * Seven-argument form that defaults the archive content filter to FilterFactory.ACCEPT_ALL and
     * leaves the skip-subtree matcher empty.
     */
    ContentDefinition(
        ContentElementType elementType,
        String globPattern,
        Optional<Consumer<MatcherBuilder>> exclusionsSpec,
        Optional<DirectoryMatcher> excludeSubtreeMatcher,
        Optional<AcceptanceFilter> acceptanceFilter,
        MutableContentMode mutableContent,
        boolean matchParentDirectory
    ) {
        this(elementType, globPattern, exclusionsSpec, excludeSubtreeMatcher, acceptanceFilter, mutableContent, matchParentDirectory, FilterFactory.ACCEPT_ALL, Optional.empty());
    }

    /**
     * Eight-argument form that keeps the given archive content filter and leaves the skip-subtree
     * matcher empty.
     */
    ContentDefinition(
        ContentElementType elementType,
        String globPattern,
        Optional<Consumer<MatcherBuilder>> exclusionsSpec,
        Optional<DirectoryMatcher> excludeSubtreeMatcher,
        Optional<AcceptanceFilter> acceptanceFilter,
        MutableContentMode mutableContent,
        boolean matchParentDirectory,
        FilterFactory archiveContentFilter
    ) {
        this(elementType, globPattern, exclusionsSpec, excludeSubtreeMatcher, acceptanceFilter, mutableContent, matchParentDirectory, archiveContentFilter, Optional.empty());
    }

    /**
     * Creates a minimal content definition with default settings.
     * Unspecified mutable content, no exclusions, no acceptance filter, no archive content filtering.
     */
    static ContentDefinition of(ContentElementType elementType, String globPattern) {
        // The parent-directory flag starts false and the mode starts as UNSPECIFIED, whose
        // isMutable is false.
        return new ContentDefinition(elementType, globPattern, Optional.empty(), Optional.empty(), Optional.empty(), MutableContentMode.UNSPECIFIED, false, FilterFactory.ACCEPT_ALL, Optional.empty());
    }

    /**
     * Creates a content definition with the given archive content filter.
     */
    static ContentDefinition of(ContentElementType elementType, String globPattern, FilterFactory archiveContentFilter) {
        // Same defaults as the two-argument factory, except that the archive content filter is the
        // one passed in.
        return new ContentDefinition(elementType, globPattern, Optional.empty(), Optional.empty(), Optional.empty(), MutableContentMode.UNSPECIFIED, false, archiveContentFilter, Optional.empty());
    }

    /**
     * Adds exclusion rules to this definition.
     */
    ContentDefinition withExclusions(Consumer<MatcherBuilder> exclusionsSpec) {
        // The consumer is only stored here, not run. A second call replaces the first spec instead
        // of combining with it, so only the last exclusions consumer survives.
        return new ContentDefinition(elementType, globPattern, Optional.of(exclusionsSpec), excludeSubtreeMatcher, acceptanceFilter, mutableContent, matchParentDirectory, archiveContentFilter, skipSubtreeMatcher);
    }

    /**
     * Sets a custom acceptance filter.
     */
    ContentDefinition withAcceptanceFilter(AcceptanceFilter acceptanceFilter) {
        // Replaces any earlier acceptance filter. Optional.of throws NullPointerException when
        // given null.
        return new ContentDefinition(elementType, globPattern, exclusionsSpec, excludeSubtreeMatcher, Optional.of(acceptanceFilter), mutableContent, matchParentDirectory, archiveContentFilter, skipSubtreeMatcher);
    }

    /**
     * Explicitly disables mutable content capture for this element definition.
     */
    ContentDefinition withoutMutableContentMatching() {
        // DISABLED is still reported as mutable by isMutable, because only Unspecified returns
        // false, so the scan event records true for these definitions.
        return new ContentDefinition(elementType, globPattern, exclusionsSpec, excludeSubtreeMatcher, acceptanceFilter, MutableContentMode.DISABLED, matchParentDirectory, archiveContentFilter, skipSubtreeMatcher);
    }

    /**
     * Enables mutable content capture configured with the given file matcher.
     * <p>
     * At least one file matcher is required.
     */
    ContentDefinition withMutableContentMatching(Consumer<FileMatcherSpec> spec) {
        // If fromSpec returns an empty Optional, this throws IllegalArgumentException, so a
        // Matching mode always holds a matcher.
        FileMatcher fileMatcher = FileMatcher.fromSpec(spec)
            .orElseThrow(() -> new IllegalArgumentException("withMutableContentMatching requires at least one file matcher"));
        // Overwrites whatever mode was set before, whether DISABLED or an earlier Matching.
        return new ContentDefinition(elementType, globPattern, exclusionsSpec, excludeSubtreeMatcher, acceptanceFilter, MutableContentMode.matching(fileMatcher), matchParentDirectory, archiveContentFilter, skipSubtreeMatcher);
    }

    /**
     * Enables parent directory matching for this element definition.
     */
    ContentDefinition withMatchParentDirectory() {
        // No method resets this flag to false once it is set.
        return new ContentDefinition(elementType, globPattern, exclusionsSpec, excludeSubtreeMatcher, acceptanceFilter, mutableContent, true, archiveContentFilter, skipSubtreeMatcher);
    }

    ContentDefinition withExcludeSubtreeMatching(Consumer<DirectoryMatcherSpec> spec) {
        // An empty result from fromSpec is rejected with IllegalArgumentException. A non-empty one
        // replaces any earlier exclude-subtree matcher instead of adding to it.
        DirectoryMatcher directoryMatcher = DirectoryMatcher.fromSpec(spec)
            .orElseThrow(() -> new IllegalArgumentException("excludeSubtreeMatching requires at least one directory matcher"));
        return new ContentDefinition(elementType, globPattern, exclusionsSpec,
            Optional.of(directoryMatcher), acceptanceFilter, mutableContent, matchParentDirectory, archiveContentFilter, skipSubtreeMatcher);
    }

    ContentDefinition withSnapshotExclusion() {
        // Because this goes through withExcludeSubtreeMatching, it discards any exclude-subtree
        // matcher set before it, and a later withExcludeSubtreeMatching call discards this one.
        return withExcludeSubtreeMatching(spec -> spec.withDirectorySuffixes("-SNAPSHOT"));
    }

    ContentDefinition withSnapshotExclusionIf(boolean exclude) {
        // With false the same instance is returned, so chains continue unchanged without a copy.
        return exclude ? withSnapshotExclusion() : this;
    }

    ContentDefinition skipSubtreeAfterInclude(Consumer<DirectoryMatcherSpec> spec) {
        // Fills the last component, separate from excludeSubtreeMatcher. Like the other subtree
        // method, it throws if fromSpec yields nothing and replaces any earlier skip matcher.
        DirectoryMatcher directoryMatcher = DirectoryMatcher.fromSpec(spec)
            .orElseThrow(() -> new IllegalArgumentException("skipSubtreeAfterInclude requires at least one directory matcher"));
        return new ContentDefinition(elementType, globPattern, exclusionsSpec, excludeSubtreeMatcher, acceptanceFilter, mutableContent, matchParentDirectory, archiveContentFilter, Optional.of(directoryMatcher));
    }

    /**
     * These get-style methods return the same values as the record's own accessors and are the
     * names AbstractContentScanner reads.
     */
    public ContentElementType getElementType() {
        return elementType;
    }

    public String getGlobPattern() {
        return globPattern;
    }

    public Optional<Consumer<MatcherBuilder>> getExclusionsSpec() {
        return exclusionsSpec;
    }

    public Optional<DirectoryMatcher> getExcludeSubtreeMatcher() {
        return excludeSubtreeMatcher;
    }

    public Optional<AcceptanceFilter> getAcceptanceFilter() {
        return acceptanceFilter;
    }

    public MutableContentMode getMutableContent() {
        // Returns the mode object itself; the scan event stores only its isMutable result.
        return mutableContent;
    }

    public boolean isMatchParentDirectory() {
        return matchParentDirectory;
    }

    public FilterFactory getArchiveContentFilter() {
        // Stays ACCEPT_ALL unless it is set through the eight-argument constructor, the
        // three-argument factory or the canonical constructor; no with method changes it.
        return archiveContentFilter;
    }

    public Optional<DirectoryMatcher> getSkipSubtreeMatcher() {
        // Empty unless skipSubtreeAfterInclude or the canonical constructor supplied a matcher.
        return skipSubtreeMatcher;
    }

}
