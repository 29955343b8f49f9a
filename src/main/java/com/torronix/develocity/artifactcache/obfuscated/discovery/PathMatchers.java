package com.torronix.develocity.artifactcache.obfuscated.discovery;

import java.nio.file.Path;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Declares the elements inside a root directory to store in the build cache.
 * <p>
 * Elements are declaratively defined as combinations {@link DirectoryMatcher} and {@link FileMatcher}.
 */
@FunctionalInterface
public interface PathMatchers {

    /**
     * Determines if a given absolute or relative path (of a file or directory) should be included in the cacheable
     * element.
     *
     * @param path absolute or relative path, depending on the context
     * @return {@code true} if the element should be included, otherwise {@code false}
     */
    boolean test(Path path);

    /**
     * Declares file names, prefixes, suffixes and matchers that make up a {@link FileMatcher}.
     */
    interface FileMatcherSpec {

        /**
         * Each with* call adds to what is already declared. All declared names, prefixes, suffixes
         * and matchers are joined with OR.
         */
        FileMatcherSpec withFileNames(String... fileName);

        FileMatcherSpec withFileSuffixes(String... fileNameSuffix);

        FileMatcherSpec withFilePrefixes(String... fileNamePrefix);

        FileMatcherSpec matching(FileMatcher matcher);

        /**
         * Empty when nothing was declared.
         */
        Optional<FileMatcher> buildFileMatcher();
    }

    /**
     * Declares directory names, prefixes, suffixes and matchers that make up a {@link DirectoryMatcher}.
     */
    interface DirectoryMatcherSpec {

        /**
         * Same OR semantics as FileMatcherSpec, applied to directory names.
         */
        DirectoryMatcherSpec withDirectoryNames(String... directoryName);

        DirectoryMatcherSpec withDirectoryPrefixes(String... directoryNamePrefix);

        DirectoryMatcherSpec withDirectorySuffixes(String... directoryNameSuffix);

        DirectoryMatcherSpec matching(DirectoryMatcher matcher);

        /**
         * Empty when nothing was declared; the ofPath overloads turn that into an exception.
         */
        Optional<DirectoryMatcher> buildDirectoryMatcher();
    }

    /**
     * A filter to decide if a file path is acceptable for inclusion in the content element.
     * <p>
     * Includes can be defined with either file names or with combinations of arbitrary {@link FileMatcher}s.
     *
     * @see PathMatchers#builder()
     * @see #ofPath(Predicate)
     */
    interface FileMatcher extends PathMatchers {

        /**
         * Short-circuit OR: other is tested only when this matcher rejects the path.
         */
        default FileMatcher or(FileMatcher other) {
            return path -> test(path) || other.test(path);
        }

        /**
         * Accepts files matching a predicate.
         *
         * @param nameMatcher predicate to match file names
         * @return a node matcher that accepts a file with any matching name
         */
        static FileMatcher ofName(Predicate<String> nameMatcher) {
            // Tests only the last path element, so it behaves the same for absolute and relative
            // paths.
            return path -> nameMatcher.test(path.getFileName().toString());
        }

        static FileMatcher ofPath(Predicate<Path> predicate) {
            return predicate::test;
        }

        /**
         * Accepts files matching a predicate and a body of matchers declared with {@link FileMatcherSpec}, such as names,
         * prefixes, or suffixes.
         * <p>
         * Please note that path predicates require absolute or relative paths, depending on the declaration. Relative
         * paths don't include the root directory.
         *
         * @param predicate the predicate to match files against
         * @param matcher   the matcher to delegate to if the predicate matches
         * @return a node matcher that delegates to the matcher if the predicate evaluates to {@code true}
         */
        static FileMatcher ofPath(Predicate<Path> predicate, Consumer<FileMatcherSpec> matcher) {
            // The spec is evaluated once, here. An empty spec therefore fails when the matcher is
            // created, not on first use.
            FileMatcher fileMatcher = fromSpec(matcher)
                .orElseThrow(() -> new IllegalArgumentException("ofPath requires at least one file matcher; use ofPath(Predicate) for a guard that decides on its own"));
            // The guard runs first; the spec matchers are consulted only for paths it accepts.
            return ofPath(path -> predicate.test(path) && fileMatcher.test(path));
        }

        /**
         * Uses a fresh builder, so separate calls share no declarations.
         */
        static Optional<FileMatcher> fromSpec(Consumer<FileMatcherSpec> matcher) {
            FileMatcherSpec spec = MatcherBuilder.createFileSpec();
            matcher.accept(spec);
            return spec.buildFileMatcher();
        }
    }

    /**
     * A filter to decide if a directory path is acceptable for inclusion in the content element.
     * <p>
     * If multiple directory matchers are combined, they are evaluated in an "or" fashion: if one {@code DirectoryMatcher}
     * matches, the directory is considered for the content element.
     *
     * @see PathMatchers#builder()
     * @see #ofPath(Predicate)
     */
    interface DirectoryMatcher extends PathMatchers {

        /**
         * Same short-circuit order as FileMatcher.or.
         */
        default DirectoryMatcher or(DirectoryMatcher other) {
            return path -> test(path) || other.test(path);
        }

        /**
         * Accepts directories matching a predicate.
         *
         * @param nameMatcher predicate to match directory names
         * @return a node matcher that accepts a directory with any matching name
         */
        static DirectoryMatcher ofName(Predicate<String> nameMatcher) {
            // Tests only the directory's own name.
            return path -> nameMatcher.test(path.getFileName().toString());
        }

        static DirectoryMatcher ofPath(Predicate<Path> predicate) {
            return predicate::test;
        }

        /**
         * Accepts directories matching a predicate and a body of matchers declared with {@link DirectoryMatcherSpec},
         * such as names, prefixes, or suffixes.
         * <p>
         * Please note that path predicates require absolute or relative paths, depending on the declaration. Relative
         * paths don't include the root directory.
         *
         * @param predicate the predicate to match directories against
         * @param matcher   the matcher to delegate to if the predicate matches
         * @return a node matcher that delegates to the matcher if the predicate matches
         */
        static DirectoryMatcher ofPath(Predicate<Path> predicate, Consumer<DirectoryMatcherSpec> matcher) {
            // Same eager check and guard-first order as FileMatcher.ofPath.
            DirectoryMatcher directoryMatcher = fromSpec(matcher)
                .orElseThrow(() -> new IllegalArgumentException("ofPath requires at least one directory matcher; use ofPath(Predicate) for a guard that decides on its own"));
            return ofPath(path -> predicate.test(path) && directoryMatcher.test(path));
        }

        static Optional<DirectoryMatcher> fromSpec(Consumer<DirectoryMatcherSpec> matcher) {
            DirectoryMatcherSpec spec = MatcherBuilder.createDirectorySpec();
            matcher.accept(spec);
            return spec.buildDirectoryMatcher();
        }
    }

    /**
     * Directory and file matchers available for inclusion.
     *
     * @param directoryMatcher matchers to include directories into the content element
     * @param fileMatcher      matchers to include files into the content element
     */
    record ElementMatchers(Optional<DirectoryMatcher> directoryMatcher,
                           Optional<FileMatcher> fileMatcher) {

        /**
         * Merges two {@code ElementMatchers} together.
         * <p>
         * File matchers: If both instances define {@link FileMatcher FileMatchers}, these are combined in an OR
         * relationship. If only one is defined, this matcher is taken.
         * <p>
         * Directory matchers: If both instances define {@link DirectoryMatcher}, these are combined in an OR
         * relationship. If only one is defined, this matcher is taken.
         *
         * @param other the matchers to merge with this one
         * @return the merged matchers
         */
        public ElementMatchers merge(ElementMatchers other) {
            // Both present: this OR other, with this tested first. Only one present: that one.
            // Neither: empty. The last or() is reached only when this is present and other is not.
            Optional<DirectoryMatcher> mergedDirectories =
                directoryMatcher.flatMap(directories -> other.directoryMatcher().map(directories::or))
                    .or(other::directoryMatcher)
                    .or(this::directoryMatcher);

            // Same rules as for directories.
            Optional<FileMatcher> mergedFiles =
                fileMatcher.flatMap(files -> other.fileMatcher.map(files::or))
                    .or(other::fileMatcher)
                    .or(this::fileMatcher);

            return new ElementMatchers(mergedDirectories, mergedFiles);
        }

        /**
         * Declares nothing. Merging with it returns the other side's matchers unchanged.
         */
        public static ElementMatchers empty() {
            return new ElementMatchers(Optional.empty(), Optional.empty());
        }
    }

    /**
     * Shortcut for one builder configured by spec and built once.
     */
    static ElementMatchers build(Consumer<MatcherBuilder> spec) {
        return builder().configure(spec).build();
    }

    /**
     * Each call returns a new, independent builder.
     */
    static MatcherBuilder builder() {
        return MatcherBuilder.create();
    }
}
