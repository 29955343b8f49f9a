package com.torronix.develocity.artifactcache.obfuscated.discovery;

import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentRoot;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentRootType.BuiltInRootType;
import com.torronix.develocity.artifactcache.obfuscated.definitions.CypressContent;
import com.torronix.develocity.artifactcache.obfuscated.discovery.PathMatchers.ElementMatchers;
import com.torronix.develocity.artifactcache.obfuscated.discovery.PathMatchers.FileMatcher;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Content scanner for Cypress.
 * <p>
 * Each version directory inside the Cypress cache folder is captured as one
 * application bundle, provided it holds a readable binary manifest:
 *
 * <pre>
 * {@code
 * [cache folder]
 *    [ver]
 *       Cypress/resources/app/package.json              ← manifest
 *       Cypress.app/Contents/Resources/app/package.json ← manifest (macOS)
 * }
 * </pre>
 */
public class CypressContentScanner extends AbstractContentScanner {

    private final ContentRoot cypressRoot;

    public CypressContentScanner(Path cypressCacheFolder, String hostPlatform, ConsoleLogger consoleLogger) {
        super(BuiltInRootType.CYPRESS_CACHE.getToolName(), consoleLogger);
        this.cypressRoot = ContentRoot.forCypressCache(cypressCacheFolder, hostPlatform);
    }

    @Override
    Map<ContentRoot, List<ContentDefinition>> collectDefinitions() {
        // The glob [!.]* skips top-level names starting with a dot. Acceptance requires a readable
        // manifest. Manifests are the mutable files. binary_state.json is excluded only when it
        // sits directly in a version directory.
        return Map.of(
            cypressRoot,
            List.of(
                ContentDefinition.of(CypressContent.CYPRESS_BINARY, "[!.]*/")
                    .withAcceptanceFilter((elementType, path, relativePath) -> acceptBinary(path, relativePath))
                    .withMutableContentMatching(spec -> spec
                        .matching(FileMatcher.ofPath(this::matchesManifest)))
                    .withExclusions(spec -> spec
                        .addFileMatcher(FileMatcher.ofPath(this::isInBundle, fileSpec -> fileSpec
                            .withFileNames(CypressContent.STATE_FILE))))
            )
        );
    }

    @Override
    protected ElementMatchers getGlobalExclusions() {
        // Cypress version directories are captured without the default exclusions.
        return ElementMatchers.empty();
    }

    /**
     * Accept a version directory only if it contains a readable Cypress binary manifest.
     */
    private boolean acceptBinary(Path versionDirectory, Path relativePath) {
        // The check runs during the scan, so a manifest that exists but cannot be read also causes
        // the directory to be skipped.
        if (findManifest(versionDirectory).isEmpty()) {
            getConsoleLogger().debugFormatted(
                "Skipping '%s' in the %s, it holds no readable Cypress binary manifest so it is not an application bundle",
                relativePath,
                BuiltInRootType.CYPRESS_CACHE.getDisplayName()
            );
            return false;
        }
        return true;
    }

    private static Optional<Path> findManifest(Path versionDirectory) {
        // Only presence matters to the caller. When both layouts exist, the non-macOS manifest is
        // found first.
        return Stream.of(
            CypressContent.BINARY_MANIFEST,
            CypressContent.MACOS_BINARY_MANIFEST
        )
            .map(versionDirectory::resolve)
            .filter(path -> Files.isRegularFile(path) && Files.isReadable(path))
            .findFirst();
    }

    private boolean isInBundle(Path path) {
        // For example, <root>/<ver>/binary_state.json has parent <root>/<ver>, which is a version
        // directory. The same name deeper inside the bundle does not match.
        return isVersionDirectory(path.getParent());
    }

    /**
     * Matches a Cypress binary manifest path located directly below a version directory,
     * without validating the manifest itself.
     */
    private boolean matchesManifest(Path path) {
        // The suffix length sets how far to climb. Cypress/resources/app/package.json has 4 names,
        // so ancestorAt(path, 4) must be <root>/<ver>. The macOS path has 5 names.
        return Stream.of(CypressContent.BINARY_MANIFEST, CypressContent.MACOS_BINARY_MANIFEST)
            .map(Path::of)
            .anyMatch(item -> path.endsWith(item)
                && isVersionDirectory(ancestorAt(path, item.getNameCount())));
    }

    private boolean isVersionDirectory(@Nullable Path directory) {
        // Uses Path.equals, which compares without resolving. Walked paths must have the same form
        // as the root path, both absolute or both relative and equally normalised. Null, or a
        // directory without a parent, gives false.
        return directory != null && cypressRoot.getPath().equals(directory.getParent());
    }

    /**
     * Walks {@code levels} directories up the given path.
     */
    @Nullable
    private static Path ancestorAt(Path path, int levels) {
        // Returns null when the path has fewer than levels ancestors, for example "a/b" with
        // levels 4. isVersionDirectory accepts that null.
        Path ancestor = path;
        for (int level = 0; level < levels && ancestor != null; level++) {
            ancestor = ancestor.getParent();
        }
        return ancestor;
    }

}
