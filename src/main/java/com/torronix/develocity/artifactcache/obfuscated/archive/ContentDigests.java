/*
 * Builds a SHA-256 hex fingerprint of one content element. It hashes the root's type name, the
 * normalized relative path and an optional discriminator, then the relative name and selected
 * bytes of each regular file in sorted path order, then symlink link/target pairs sorted by link
 * path. Sorting before hashing makes the digest independent of the order in which files() walks
 * the tree.
 */
package com.torronix.develocity.artifactcache.obfuscated.archive;

import static com.torronix.develocity.artifactcache.obfuscated.archive.Symlinks.resolveSymlinks;
import static com.torronix.develocity.artifactcache.obfuscated.io.IoSupport.runUnchecked;

import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import lombok.val;
import org.apache.commons.codec.digest.DigestUtils;

import com.torronix.develocity.artifactcache.obfuscated.archive.Symlinks.LinkEntry;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentSelector;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentSelector.VisitedPath;

/**
 * Utility class to compute the checksum of content elements.
 */
public final class ContentDigests {

    private ContentDigests() {
    }

    /**
     * Computes the SHA-256 checksum of {@code contentElement} by iterating over the element's content in a deterministic sequence.
     *
     * @param contentElement the content element to digest
     * @return a checksum representing the {@code contentElement}
     */
    public static String digest(ContentSelector contentElement) {
        val digest = DigestUtils.getSha256Digest();
        // Fills the digest in place, so its bytes are read only after every update is done.
        updateDigest(contentElement, digest);
        return HexEncoding.encode(digest.digest());
    }

    private static void updateDigest(ContentSelector contentElement, MessageDigest digest) {
        val relativePath = contentElement.getRelativePath();
        val elementAbsolutePath = contentElement.getContentRoot().getPath().resolve(relativePath);

        DigestUtils.updateDigest(digest, contentElement.getContentRoot().getType().name());
        DigestUtils.updateDigest(digest, PathNormalizer.normalize(relativePath));

        // The discriminator is framed by NUL bytes so it cannot run into the path text next to it;
        // when absent, the root adds only its type and path.
        contentElement.getContentRoot().cacheKeyDiscriminator().ifPresent(suffix -> DigestUtils.updateDigest(digest, "\0" + suffix + "\0"));

        List<VisitedPath> entries = contentElement.files();
        // Collect regular files first so that they are digested in sorted order.
        ArrayList<Path> regularFiles = new ArrayList<>();
        // Symlinks are only noted here and hashed after all files, so their pairs always come
        // last.
        boolean hasSymlinks = false;
        for (VisitedPath entry : entries) {
            switch (entry.type()) {
                case REGULAR_FILE -> regularFiles.add(entry.path());
                case SYMLINK -> hasSymlinks = true;
                // Directories add nothing themselves; they show only through the names of files
                // below them.
                case DIRECTORY -> {}
            }
        }
        regularFiles.sort(Comparator.naturalOrder());
        for (Path path : regularFiles) {
            String targetName = elementAbsolutePath.relativize(path).toString();
            // When the element is a single file, relativize yields an empty name, which is
            // skipped, so only the bytes count.
            if (!targetName.isEmpty()) {
                DigestUtils.updateDigest(digest, PathNormalizer.normalize(targetName));
            }
            // Walked files that are not included add their name only, so changes to their content
            // leave the digest unchanged.
            if (contentElement.includes(path)) {
                runUnchecked(() -> DigestUtils.updateDigest(digest, path));
            }
        }

        if (hasSymlinks) {
            updateSymlinkDigest(entries, elementAbsolutePath, digest);
        }
    }

    /**
     * Includes the symlinks of {@code walkedPaths} into the digest, deterministically ordered by their link path.
     */
    private static void updateSymlinkDigest(List<VisitedPath> walkedPaths, Path elementAbsolutePath, MessageDigest digest) {
        ArrayList<LinkEntry> links = new ArrayList<>(resolveSymlinks(walkedPaths));
        links.sort(Comparator.comparing(LinkEntry::linkPath));
        for (LinkEntry link : links) {
            // Each link adds its relative link path and its target, each ended by a NUL byte,
            // which marks where one path stops and the next starts.
            DigestUtils.updateDigest(
                digest,
                PathNormalizer.normalize(elementAbsolutePath.relativize(link.linkPath())) + '\0'
                    + PathNormalizer.normalize(link.targetPath()) + '\0'
            );
        }
    }
}
