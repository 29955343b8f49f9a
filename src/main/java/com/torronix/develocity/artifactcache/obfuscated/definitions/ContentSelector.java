package com.torronix.develocity.artifactcache.obfuscated.definitions;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.io.IoSupport;
import com.torronix.develocity.artifactcache.obfuscated.discovery.PathMatchers.DirectoryMatcher;
import com.torronix.develocity.artifactcache.obfuscated.discovery.PathMatchers.ElementMatchers;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Defines which files under a content root should be selected for archiving.
 *
 * @param contentRoot a content root to select files from
 * @param elementType   a descriptor for the element under the content root
 * @param relativePath  relative path of the content to select (relative to the content root)
 * @param exclusions matchers for directories and files to exclude
 * @param contentMode determines the type and the contents of the item in the artifact store when selected
 * @param archiveContentFilter predicate a visited file must pass to be selected
 * @param skipSubtreeAfterInclude matcher for directories that are selected without descending into them
 */
public record ContentSelector(ContentRoot contentRoot,
                              ContentElementType elementType,
                              Path relativePath,
                              ElementMatchers exclusions,
                              MutableContentMode contentMode,
                              Predicate<Path> archiveContentFilter,
                              Optional<DirectoryMatcher> skipSubtreeAfterInclude) {

    /**
     * Default archive content filter for the shorter constructors. It accepts every visited file.
     */
    public static final Predicate<Path> ACCEPT_ALL = path -> true;

    public ContentSelector(ContentRoot contentRoot,
                           ContentElementType elementType,
                           Path relativePath) {
        // Shortest form: no exclusions, immutable content, every file accepted, and no subtree
        // skipping.
        this(contentRoot, elementType, relativePath, ElementMatchers.empty(), MutableContentMode.DISABLED, ACCEPT_ALL, Optional.empty());
    }

    public ContentSelector(ContentRoot contentRoot,
                           ContentElementType elementType,
                           Path relativePath,
                           boolean mutableFileContents) {
        // true maps to UNSPECIFIED and false to DISABLED.
        this(contentRoot, elementType, relativePath, ElementMatchers.empty(), contentModeFor(mutableFileContents), ACCEPT_ALL, Optional.empty());
    }

    public ContentSelector(ContentRoot contentRoot,
                           ContentElementType elementType,
                           Path relativePath,
                           ElementMatchers exclusions,
                           boolean mutableFileContents) {
        this(contentRoot, elementType, relativePath, exclusions, contentModeFor(mutableFileContents), ACCEPT_ALL, Optional.empty());
    }

    public ContentSelector(ContentRoot contentRoot,
                           ContentElementType elementType,
                           Path relativePath,
                           ElementMatchers exclusions,
                           boolean mutableFileContents,
                           Predicate<Path> archiveContentFilter) {
        // None of the convenience constructors set skipSubtreeAfterInclude. Only the canonical
        // constructor can supply one.
        this(contentRoot, elementType, relativePath, exclusions, contentModeFor(mutableFileContents), archiveContentFilter, Optional.empty());
    }

    /**
     * Decides per path from contentMode. Disabled always gives false, Unspecified always gives true,
     * and Matching defers to its own matcher. The switch has no default, so any new mode needs a
     * case here.
     */
    public boolean includes(Path absoluteFile) {
        return switch (contentMode) {
            case MutableContentMode.Disabled disabled -> false;
            case MutableContentMode.Unspecified unspecified -> true;
            case MutableContentMode.Matching matching -> matching.matcher().test(absoluteFile);
        };
    }

    private static MutableContentMode contentModeFor(boolean mutableFileContents) {
        return mutableFileContents ? MutableContentMode.UNSPECIFIED : MutableContentMode.DISABLED;
    }

    /**
     * Enumerates all entries to be archived for this selector.
     *
     * @param absolutePathConsumer consumer of the absolute paths of the entries.
     */
    public void forEachPath(Consumer<Path> absolutePathConsumer) {
        // Same walk as files(), but the file type is dropped and only the path is passed on.
        walk(visited -> absolutePathConsumer.accept(visited.path()));
    }

    /**
     * Enumerates all entries to be archived for this selector.
     *
     * @return all paths to be archived for this selector.
     */
    public List<Path> paths() {
        ArrayList<Path> result = new ArrayList<>();
        forEachPath(result::add);
        return result;
    }

    /**
     * Visits the files to be archived under this selector, along with their type.
     *
     * @return all files to be archived for this selector, along with their type.
     */
    public List<VisitedPath> files() {
        ArrayList<VisitedPath> result = new ArrayList<>();
        walk(result::add);
        return result;
    }

    private void walk(Consumer<VisitedPath> walkedPathConsumer) {
        // The walk starts at the root path resolved against relativePath, e.g. root
        // /home/u/.gradle with caches/modules-2 gives /home/u/.gradle/caches/modules-2. The start
        // directory itself goes through preVisitDirectory, so it is emitted too unless excluded.
        // Without FOLLOW_LINKS, symbolic links are reported, not followed.
        IoSupport.unchecked(() -> Files.walkFileTree(contentRoot.getPath().resolve(relativePath), new SelectingFileVisitor(exclusions, archiveContentFilter, skipSubtreeAfterInclude, walkedPathConsumer)));
    }

    @Override
    public boolean equals(Object o) {
        // Equality looks only at the class of contentMode, relativePath, elementType and
        // contentRoot. Exclusions, the content filter, skipSubtreeAfterInclude and the matcher
        // inside a Matching mode are ignored. Selectors differing only in those compare equal.
        if (null == o || getClass() != o.getClass()) {
            return false;
        }

        ContentSelector that = (ContentSelector) o;
        return contentMode.getClass() == that.contentMode.getClass()
                && Objects.equals(this.relativePath, that.relativePath)
                && Objects.equals(this.elementType, that.elementType)
                && Objects.equals(this.contentRoot, that.contentRoot);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals; both must change together to keep hash-based collections
        // consistent.
        return Objects.hash(contentRoot, elementType, relativePath, contentMode.getClass());
    }

    public ContentRoot getContentRoot() {
        return contentRoot;
    }

    public ContentElementType getElementType() {
        return elementType;
    }

    public Path getRelativePath() {
        return relativePath;
    }

    public ElementMatchers getExclusions() {
        return exclusions;
    }

    public MutableContentMode getContentMode() {
        return contentMode;
    }

    public Predicate<Path> getArchiveContentFilter() {
        return archiveContentFilter;
    }

    public Optional<DirectoryMatcher> getSkipSubtreeAfterInclude() {
        return skipSubtreeAfterInclude;
    }

    /**
     * A single item to be selected for archiving.
     *
     * @param path the absolute path of the file or directory
     * @param type the file type (directory, regular file, symlink)
     */
    public record VisitedPath(Path path, FileType type) {}

    public enum FileType {

        DIRECTORY,
        REGULAR_FILE,
        SYMLINK,

        /**
         * Fallback for entries that are neither directories, regular files nor symbolic links.
         */
        OTHER,

    }

    /**
     * A {@link FileVisitor} that walks a content root directory and decides, for each path:
     * <ul>
     *   <li>directories: skip them (and their entire subtree) when the directory exclusion matcher
     *       matches; otherwise emit them, and skip their subtree when the skip-subtree matcher matches;</li>
     *   <li>files: emit them when not excluded by the file exclusion matcher and accepted by the
     *       archive content filter.</li>
     * </ul>
     * <p>
     * The visitor passes matched paths (as absolute paths) to the supplied consumer. Failures are rethrown
     * as unchecked exceptions.
     */
    static class SelectingFileVisitor implements FileVisitor<Path> {

        private final ElementMatchers exclusionsMatcher;
        private final Predicate<Path> archiveContentFilter;
        private final Optional<DirectoryMatcher> skipSubtreeAfterInclude;
        private final Consumer<VisitedPath> fileConsumer;

        SelectingFileVisitor(ElementMatchers exclusionsMatcher,
                             Predicate<Path> archiveContentFilter,
                             Optional<DirectoryMatcher> skipSubtreeAfterInclude,
                             Consumer<VisitedPath> fileConsumer) {
            this.exclusionsMatcher = exclusionsMatcher;
            this.archiveContentFilter = archiveContentFilter;
            this.skipSubtreeAfterInclude = skipSubtreeAfterInclude;
            this.fileConsumer = fileConsumer;
        }

        /**
         * Exclusion is checked before emitting. An excluded directory is neither emitted nor
         * descended into. A skip-subtree match still emits the directory itself, but nothing below
         * it.
         */
        public FileVisitResult enterDirectory(Path absoluteDir, BasicFileAttributes attrs) {
            if (!acceptsDirectory(absoluteDir)) {
                return FileVisitResult.SKIP_SUBTREE;
            }
            fileConsumer.accept(new VisitedPath(absoluteDir, FileType.DIRECTORY));
            if (shouldSkipSubtree(absoluteDir)) {
                return FileVisitResult.SKIP_SUBTREE;
            }
            return FileVisitResult.CONTINUE;
        }

        public FileVisitResult visitFileEntry(Path absoluteFile, BasicFileAttributes attrs) {
            // Both checks must pass. The exclusion matcher runs first, so the content filter never
            // sees excluded files.
            if (acceptsFile(absoluteFile) && archiveContentFilter.test(absoluteFile)) {
                fileConsumer.accept(new VisitedPath(absoluteFile, fileTypeOf(attrs)));
            }
            return FileVisitResult.CONTINUE;
        }

        private static FileType fileTypeOf(BasicFileAttributes attrs) {
            // Symlinks are checked first. Without FOLLOW_LINKS the attributes describe the link
            // itself, so a link to a directory arrives here as SYMLINK and is not walked.
            if (attrs.isSymbolicLink()) {
                return FileType.SYMLINK;
            } else if (attrs.isRegularFile()) {
                return FileType.REGULAR_FILE;
            } else {
                // Covers entries such as device files or named pipes.
                return FileType.OTHER;
            }
        }

        /**
         * The first entry that cannot be read aborts the whole walk. No partial result is returned
         * through the walk.
         */
        public FileVisitResult visitFailed(Path absoluteFile, IOException exception) {
            throw IoSupport.wrap(exception);
        }

        /**
         * A non-null exception means iterating this directory failed part-way. The walk is aborted
         * instead of continuing with an incomplete listing.
         */
        public FileVisitResult finishDirectory(Path absoluteDir, @Nullable IOException exception) {
            if (exception != null) {
                throw IoSupport.wrap(exception);
            }
            return FileVisitResult.CONTINUE;
        }

        /**
         * With no directory matcher configured, every directory is accepted.
         */
        private boolean acceptsDirectory(Path absoluteDir) {
            return exclusionsMatcher.directoryMatcher()
                    .map(dirMatcher -> !dirMatcher.test(absoluteDir))
                    .orElse(true);
        }

        /**
         * With no skip-subtree matcher configured, no subtree is ever skipped.
         */
        private boolean shouldSkipSubtree(Path absoluteDir) {
            return skipSubtreeAfterInclude
                    .map(matcher -> matcher.test(absoluteDir))
                    .orElse(false);
        }

        /**
         * With no file matcher configured, every file passes exclusion.
         */
        private boolean acceptsFile(Path absolutePath) {
            return exclusionsMatcher.fileMatcher()
                    .map(fileMatcher -> !fileMatcher.test(absolutePath))
                    .orElse(true);
        }

        @Override
        public FileVisitResult postVisitDirectory(Path absoluteDir, @Nullable IOException exception) throws IOException {
            return finishDirectory(absoluteDir, exception);
        }

        @Override
        public FileVisitResult visitFileFailed(Path absoluteFile, IOException exception) throws IOException {
            return visitFailed(absoluteFile, exception);
        }

        @Override
        public FileVisitResult visitFile(Path absoluteFile, BasicFileAttributes attrs) throws IOException {
            return visitFileEntry(absoluteFile, attrs);
        }

        @Override
        public FileVisitResult preVisitDirectory(Path absoluteDir, BasicFileAttributes attrs) throws IOException {
            return enterDirectory(absoluteDir, attrs);
        }

    }
}
