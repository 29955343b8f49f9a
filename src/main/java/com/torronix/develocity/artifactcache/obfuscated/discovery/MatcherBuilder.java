package com.torronix.develocity.artifactcache.obfuscated.discovery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import com.torronix.develocity.artifactcache.obfuscated.discovery.PathMatchers.DirectoryMatcher;
import com.torronix.develocity.artifactcache.obfuscated.discovery.PathMatchers.ElementMatchers;
import com.torronix.develocity.artifactcache.obfuscated.discovery.PathMatchers.FileMatcher;

/**
 * Collects file and directory names, prefixes, suffixes and custom matchers, then compiles them
 * into optional file and directory matchers. A compiled matcher accepts a path when any name rule
 * matches its last name element or any custom matcher accepts it. The same object is the full
 * builder and, through the two spec interfaces, a file-only or directory-only spec; the with- and
 * matching methods forward to the add methods. Each build reads the current collections, and
 * predicates built from sets with several entries keep reading those sets afterwards.
 */
public class MatcherBuilder implements PathMatchers.DirectoryMatcherSpec, PathMatchers.FileMatcherSpec {
    /**
     * Hash sets make a repeated name count once, so adding the same name twice still leaves a
     * one-element set and takes the single-name path in toNameMatcher.
     */
    private final Set<String> fileNames = new HashSet<>();
    private final Set<String> filePrefixes = new HashSet<>();
    private final Set<String> fileSuffixes = new HashSet<>();
    /**
     * Custom matchers keep insertion order and are OR-ed after the name rules in that order.
     */
    private final List<FileMatcher> fileMatchers = new ArrayList<>();
    private final Set<String> directoryNames = new HashSet<>();
    private final Set<String> directoryPrefixes = new HashSet<>();
    private final Set<String> directorySuffixes = new HashSet<>();
    private final List<DirectoryMatcher> directoryMatchers = new ArrayList<>();

    /**
     * Instances come only from the static factories, each giving a fresh empty builder.
     */
    private MatcherBuilder() {
    }

    static MatcherBuilder create() {
        return new MatcherBuilder();
    }

    static PathMatchers.FileMatcherSpec createFileSpec() {
        return new MatcherBuilder();
    }

    static PathMatchers.DirectoryMatcherSpec createDirectorySpec() {
        return new MatcherBuilder();
    }

    /**
     * The consumer mutates this builder, and the same builder is returned so calls can keep
     * chaining.
     */
    public MatcherBuilder configure(Consumer<MatcherBuilder> spec) {
        spec.accept(this);
        return this;
    }

    /**
     * Arrays.asList throws NullPointerException for a null array; a call with no arguments adds
     * nothing.
     */
    public MatcherBuilder addFileNames(String... fileName) {
        fileNames.addAll(Arrays.asList(fileName));
        return this;
    }

    public MatcherBuilder addFileSuffixes(String... fileSuffix) {
        fileSuffixes.addAll(Arrays.asList(fileSuffix));
        return this;
    }

    public MatcherBuilder addFilePrefixes(String... filePrefix) {
        filePrefixes.addAll(Arrays.asList(filePrefix));
        return this;
    }

    public MatcherBuilder addFileMatcher(FileMatcher matcher) {
        fileMatchers.add(matcher);
        return this;
    }

    public MatcherBuilder addDirectoryNames(String... directoryName) {
        directoryNames.addAll(Arrays.asList(directoryName));
        return this;
    }

    public MatcherBuilder addDirectoryPrefixes(String... directoryNamePrefix) {
        directoryPrefixes.addAll(Arrays.asList(directoryNamePrefix));
        return this;
    }

    public MatcherBuilder addDirectorySuffixes(String... directoryNameSuffix) {
        directorySuffixes.addAll(Arrays.asList(directoryNameSuffix));
        return this;
    }

    public MatcherBuilder addDirectoryMatcher(DirectoryMatcher matcher) {
        directoryMatchers.add(matcher);
        return this;
    }

    /**
     * Each call compiles a new pair from the current state; a side is empty when no rule of that
     * kind was added.
     */
    public ElementMatchers build() {
        return new ElementMatchers(buildDirectoryMatcher(), buildFileMatcher());
    }

    /**
     * Builds at most three predicates, one per non-empty set, and ORs them; e.g. names {pom.xml}
     * and suffixes {.jar, .war} give an equals test plus an anyMatch over suffixes, so "a.war"
     * matches through the suffix predicate. All sets empty yields Optional.empty.
     */
    private static Optional<Predicate<String>> toNameMatcher(Set<String> names, Set<String> namePrefixes, Set<String> nameSuffixes) {
        List<Predicate<String>> list = new ArrayList<>();

        if (!names.isEmpty()) {
            // A single name compares with String.equals instead of a set lookup; with several
            // names the set itself is captured, so later additions to it are seen by this
            // predicate.
            if (names.size() == 1) {
                // optimized version for single name matching
                list.add(names.iterator().next()::equals);
            } else {
                list.add(names::contains);
            }
        }

        if (!namePrefixes.isEmpty()) {
            if (namePrefixes.size() == 1) {
                // optimized version for single prefix matching
                String prefix = namePrefixes.iterator().next();
                // The prefix is taken out of the set once, so each test does no iteration.
                list.add((String name) -> name.startsWith(prefix));
            } else {
                list.add((String name) -> namePrefixes.stream().anyMatch(name::startsWith));
            }
        }

        if (!nameSuffixes.isEmpty()) {
            if (nameSuffixes.size() == 1) {
                // optimized version for single suffix matching
                String suffix = nameSuffixes.iterator().next();
                list.add((String name) -> name.endsWith(suffix));
            } else {
                list.add((String name) -> nameSuffixes.stream().anyMatch(name::endsWith));
            }
        }

        return combineMatchers(list);
    }

    /**
     * Returns empty for no predicates, the predicate itself for one, a two-way OR for two, and a
     * stream anyMatch otherwise; every form stops at the first match.
     */
    private static Optional<Predicate<String>> combineMatchers(Collection<Predicate<String>> matchers) {
        if (matchers.isEmpty()) {
            return Optional.empty();
        }

        if (matchers.size() == 1) {
            return Optional.of(matchers.iterator().next());
        }

        if (matchers.size() == 2) {
            // optimized version for two matchers
            Iterator<Predicate<String>> iterator = matchers.iterator();
            Predicate<String> m1 = iterator.next();
            Predicate<String> m2 = iterator.next();
            return Optional.of((String name) -> m1.test(name) || m2.test(name));
        }

        return Optional.of((String name) -> matchers.stream().anyMatch(matcher -> matcher.test(name)));
    }

    @Override
    public Optional<DirectoryMatcher> buildDirectoryMatcher() {
        // Name rules test Path.getFileName through DirectoryMatcher.ofName; each custom matcher is
        // then OR-ed onto the running result, or becomes the result when there were no name rules.
        // With names {target} and one custom matcher M, the name is tested first, then M.
        Optional<DirectoryMatcher> m = toNameMatcher(directoryNames, directoryPrefixes, directorySuffixes)
            .map(DirectoryMatcher::ofName);

        for (DirectoryMatcher additional : directoryMatchers) {
            m = Optional.of(m.map(current -> current.or(additional)).orElse(additional));
        }

        return m;
    }

    @Override
    public Optional<FileMatcher> buildFileMatcher() {
        // Same composition as the directory side, using FileMatcher.ofName and the file
        // collections.
        Optional<FileMatcher> m = toNameMatcher(fileNames, filePrefixes, fileSuffixes)
            .map(FileMatcher::ofName);

        for (FileMatcher additional : fileMatchers) {
            m = Optional.of(m.map(current -> current.or(additional)).orElse(additional));
        }

        return m;
    }

    /**
     * The spec methods return this same builder, so rules given through either spec land in the
     * shared collections.
     */
    @Override
    public PathMatchers.FileMatcherSpec matching(FileMatcher matcher) {
        return addFileMatcher(matcher);
    }

    @Override
    public PathMatchers.FileMatcherSpec withFileNames(String[] fileName) {
        return addFileNames(fileName);
    }

    @Override
    public PathMatchers.FileMatcherSpec withFileSuffixes(String[] fileSuffix) {
        return addFileSuffixes(fileSuffix);
    }

    @Override
    public PathMatchers.FileMatcherSpec withFilePrefixes(String[] filePrefix) {
        return addFilePrefixes(filePrefix);
    }

    @Override
    public PathMatchers.DirectoryMatcherSpec matching(DirectoryMatcher matcher) {
        return addDirectoryMatcher(matcher);
    }

    @Override
    public PathMatchers.DirectoryMatcherSpec withDirectorySuffixes(String[] directoryNameSuffix) {
        return addDirectorySuffixes(directoryNameSuffix);
    }

    @Override
    public PathMatchers.DirectoryMatcherSpec withDirectoryPrefixes(String[] directoryNamePrefix) {
        return addDirectoryPrefixes(directoryNamePrefix);
    }

    @Override
    public PathMatchers.DirectoryMatcherSpec withDirectoryNames(String[] directoryName) {
        return addDirectoryNames(directoryName);
    }
}
