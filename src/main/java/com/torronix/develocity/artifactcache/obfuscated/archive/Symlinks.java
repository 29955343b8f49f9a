package com.torronix.develocity.artifactcache.obfuscated.archive;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentSelector.VisitedPath;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Resolves symlink paths discovered during directory traversal into (link, target) pairs.
 *
 * <p>Link targets are resolved lexically: literal path names walk forward, {@code .} stays in
 * place and {@code ..} climbs to the parent. Symbolic links met on the way are followed through
 * their recorded targets. A {@link LinkEntry} is only produced when the resolved target is a
 * directory or regular file that was found during the walk.
 */
final class Symlinks {

    /**
     * Maximum number of symbolic links followed while resolving a single target; when more are
     * needed, the link is dropped.
     */
    private static final int MAX_LINK_DEPTH = 40;

    private static final Path CURRENT_DIR = Path.of(".");
    private static final Path PARENT_DIR = Path.of("..");

    private Symlinks() {}

    /**
     * A resolved symlink.
     *
     * @param linkPath the path of the symlink entry itself.
     * @param targetPath the symlink's target; a raw relative target is kept as is, an absolute one is made relative to the link's parent directory.
     */
    record LinkEntry(Path linkPath, Path targetPath) {}

    /**
     * Resolves symlink candidates from the walked path list into {@link LinkEntry}s.
     *
     * <p>Resolution is lexical: the symlink target is resolved against the link's parent
     * directory using path-segment logic. Only links whose resolved target is a walked directory
     * or regular file are returned.
     */
    static List<LinkEntry> resolveSymlinks(List<VisitedPath> walkedPaths) {
        // Build a lookup of what was actually found during the walk.
        var foundPaths = new HashSet<Path>();
        // Insertion order keeps the returned links in walk order.
        var rawLinkTargets = new LinkedHashMap<Path, Path>();
        for (var wp : walkedPaths) {
            switch (wp.type()) {
                // Only these types can be link targets; links to any other kind of entry are
                // dropped.
                case DIRECTORY, REGULAR_FILE -> foundPaths.add(wp.path());
                case SYMLINK -> {
                    // Links whose target cannot be read are skipped.
                    var target = readLink(wp.path());
                    if (target != null) {
                        rawLinkTargets.put(wp.path(), target);
                    }
                }
                default -> {
                }
            }
        }
        var links = new ArrayList<LinkEntry>();
        rawLinkTargets.forEach((linkPath, target) -> {
            // A relative target is resolved against the link's directory; an absolute target
            // replaces it entirely.
            var targetPath = linkPath.getParent().resolve(target);
            var resolved = resolveTarget(targetPath, rawLinkTargets, 0);
            // Dangling links and links to paths outside the walk are dropped.
            if (resolved != null && foundPaths.contains(resolved)) {
                links.add(new LinkEntry(linkPath, relativeTarget(linkPath, target, resolved)));
            }
        });
        return links;
    }

    private static Path relativeTarget(Path linkPath, Path originalTarget, Path resolvedTarget) {
        if (!originalTarget.isAbsolute()) {
            // Kept as written, including any .. segments.
            return originalTarget;
        }
        var relative = linkPath.getParent().relativize(resolvedTarget);
        // A link to its own parent directory relativizes to an empty path; e.g. /r/a/l pointing to
        // /r/a gives ".".
        return relative.toString().isEmpty() ? CURRENT_DIR : relative;
    }

    @Nullable
    private static Path resolveTarget(Path p, Map<Path, Path> rawLinkTargets, int depth) {
        var root = p.getRoot();
        if (root == null) {
            // A path without a root is only normalized; no links are followed.
            return p.normalize();
        }
        var resolved = root;
        for (var segment : p) {
            if (segment.equals(CURRENT_DIR)) {
                continue;
            }
            if (segment.equals(PARENT_DIR)) {
                var parent = resolved.getParent();
                // .. at the root stays at the root. It applies to the path already resolved, so
                // after a followed link it climbs from the link's target.
                resolved = parent != null ? parent : root;
            } else {
                resolved = resolved.resolve(segment);
                // Every prefix is checked, so links in intermediate directories are followed as
                // well as a link at the last name.
                var rawTarget = rawLinkTargets.get(resolved);
                if (rawTarget != null) {
                    // Give up on overly long symlink chains and loops.
                    if (depth >= MAX_LINK_DEPTH) {
                        return null;
                    }
                    // The link's target is resolved from the link's directory, and the remaining
                    // names continue from the result.
                    resolved = resolveTarget(resolved.getParent().resolve(rawTarget), rawLinkTargets, depth + 1);
                    if (resolved == null) {
                        return null;
                    }
                }
            }
        }
        return resolved;
    }

    @Nullable
    private static Path readLink(Path linkPath) {
        try {
            return Files.readSymbolicLink(linkPath);
        } catch (IOException | UnsupportedOperationException e) {
            return null;
        }
    }

}
