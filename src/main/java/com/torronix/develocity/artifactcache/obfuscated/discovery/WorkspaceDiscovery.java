package com.torronix.develocity.artifactcache.obfuscated.discovery;

import com.torronix.develocity.artifactcache.gradle.projectregistry.ProjectRegistryFile;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentElementType;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentRoot;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentRootType;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentSelector;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentSelectors;
import com.torronix.develocity.artifactcache.obfuscated.definitions.LocalProjectContent;
import com.torronix.develocity.artifactcache.obfuscated.gradle.ProjectRegistries;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Discovers workspace build outputs (e.g. {@code build/} directories) from the
 * project registries found through the Gradle user home.
 */
public class WorkspaceDiscovery extends AbstractContentScanner {

    private final Path gradleUserHome;

    public WorkspaceDiscovery(Path gradleUserHome, ConsoleLogger consoleLogger) {
        super(ContentRootType.WorkspaceRootType.GRADLE_PROJECT_WORKSPACE.getToolName(), consoleLogger);
        this.gradleUserHome = gradleUserHome;
    }

    @Override
    protected ContentSelectors doFindArtifactCacheContent() {
        ContentSelectors content = super.doFindArtifactCacheContent();
        // This relies on the selector list being mutable, since removal happens in place.
        removeDuplicates(content.selectors());
        return content;
    }

    /**
     * Removes duplicate elements, keeping the first occurrence.
     */
    private static void removeDuplicates(List<ContentSelector> elements) {
        // Duplicates are detected through the selectors' equals and hashCode. The first occurrence
        // is kept and the remaining order is preserved.
        Set<ContentSelector> seen = new HashSet<>();
        elements.removeIf(key -> !seen.add(key));
    }

    @Override
    Map<ContentRoot, List<ContentDefinition>> collectDefinitions() {
        final List<ProjectRegistryFile> registries =
                ProjectRegistries.findAll(gradleUserHome, getConsoleLogger());

        if (registries.isEmpty()) {
            getConsoleLogger().debug("No project registries found, skipping workspace content discovery");
            // With an empty map, no root is scanned.
            return Map.of();
        }

        Map<Path, Set<Path>> workspaceRoots = groupIncludedBuilds(registries);

        // The count includes roots that the directory check below may still skip.
        getConsoleLogger().debugFormatted("Discovered %d workspace content root(s) from project registries", workspaceRoots.size());

        final LinkedHashMap<ContentRoot, List<ContentDefinition>> definitions = new LinkedHashMap<>();
        for (Map.Entry<Path, Set<Path>> entry : workspaceRoots.entrySet()) {
            final Path workspaceRootPath = entry.getKey();
            if (!Files.isDirectory(workspaceRootPath)) {
                getConsoleLogger().debugFormatted("Skipping workspace root (not a directory): %s", workspaceRootPath);
                continue;
            }

            final ContentRoot contentRoot = ContentRoot.forGradleWorkspace(workspaceRootPath);
            final List<ContentDefinition> contentDefinition = new ArrayList<>();

            for (Path project : entry.getValue()) {
                // Glob patterns use "/" as separator
                String path = project.toString().isEmpty() ? "" : project + "/";

                contentDefinition.add(definitionFor(LocalProjectContent.GRADLE_BUILD_ARTIFACTS, path + "build/"));
                contentDefinition.add(definitionFor(LocalProjectContent.GRADLE_PROJECT_CACHE, path + ".gradle/"));
                // The recursive pattern skips any subtree under a directory named "src".
                contentDefinition.add(workspaceDefinition(path + "**/build/"));
            }

            definitions.put(contentRoot, contentDefinition);
        }
        return definitions;
    }

    private static ContentDefinition definitionFor(ContentElementType contentType, String globPattern) {
        return ContentDefinition.of(contentType, globPattern)
                .withoutMutableContentMatching();
    }

    private static ContentDefinition workspaceDefinition(String globPattern) {
        return ContentDefinition.of(LocalProjectContent.GRADLE_BUILD_ARTIFACTS, globPattern)
                .withExcludeSubtreeMatching(spec -> spec.withDirectoryNames("src"))
                .withoutMutableContentMatching();
    }

    /**
     * Groups included builds by the outermost root directory that contains them.
     * Relative included builds are kept relative to their registry's root path; absolute ones become roots of their own.
     * Roots nested inside another root are merged into it, with their includes made relative to that root.
     */
    private static Map<Path, Set<Path>> groupIncludedBuilds(List<ProjectRegistryFile> registries) {
        // Example: a registry rooted at /w with includes "a", "/w/b" and "/other" first gives {/w:
        // {a}, /w/b: {""}, /other: {""}}. After merging it gives {/w: {a, b}, /other: {""}}. A
        // registry root becomes a key only through its relative includes.
        LinkedHashMap<Path, Set<Path>> workspaceRoots = new LinkedHashMap<>();
        for (ProjectRegistryFile registry : registries) {
            Path rootPath = Path.of(registry.getRootPath());
            for (String included : registry.getIncludedBuilds()) {
                Path p = Path.of(included);
                if (p.isAbsolute()) {
                    // An absolute include becomes its own root, with the empty path meaning the
                    // root itself.
                    workspaceRoots.computeIfAbsent(p, k -> new LinkedHashSet<>()).add(Path.of(""));
                    continue;
                }
                workspaceRoots.computeIfAbsent(rootPath, k -> new LinkedHashSet<>()).add(p);
            }
        }

        LinkedHashMap<Path, Set<Path>> result = new LinkedHashMap<>();
        workspaceRoots.forEach((p, includes) -> {
            // Path.startsWith compares whole name elements, so /w2 is not nested in /w. The set of
            // candidates always contains p itself, so orElseThrow cannot throw.
            Path commonPath = workspaceRoots.keySet().stream()
                    .filter(p::startsWith)
                    .min(Comparator.comparingInt(Path::getNameCount)).orElseThrow();
            var newIncludes = result.computeIfAbsent(commonPath, k -> new LinkedHashSet<>());
            if (commonPath.equals(p)) {
                newIncludes.addAll(includes);
            } else {
                // Nested includes are rebased onto the outer root: "b" resolved with the empty
                // path stays "b", and "b" with "c" becomes "b/c".
                Path relativeRoot = commonPath.relativize(p);
                includes.forEach(i -> newIncludes.add(relativeRoot.resolve(i)));
            }
        });
        return result;
    }
}
