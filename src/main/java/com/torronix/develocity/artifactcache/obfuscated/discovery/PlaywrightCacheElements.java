package com.torronix.develocity.artifactcache.obfuscated.discovery;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentElementType;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentRoot;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentRootType;
import com.torronix.develocity.artifactcache.obfuscated.definitions.PlaywrightContent;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;

/**
 * Declares each top-level directory of the Playwright registry whose name does not start with a
 * dot as a browser bundle to store, leaving out the dependencies-validated marker file. The
 * acceptance filter rejects the lock directory and any bundle without the installation-complete
 * marker, logging why, so only bundles with that marker are stored.
 */
public class PlaywrightCacheElements extends AbstractContentScanner {
    /**
     * Compared with the whole relative path, so it only matches the lock directory at the registry
     * top level.
     */
    private static final String LOCK_DIR_NAME = "__dirlock";
    private final ContentRoot cacheLocation;

    public PlaywrightCacheElements(Path playwrightRegistry, String hostPlatform, ConsoleLogger consoleLogger) {
        super(ContentRootType.BuiltInRootType.PLAYWRIGHT.getToolName(), consoleLogger);

        // The content root depends on both the registry path and the host platform string.
        this.cacheLocation = ContentRoot.forPlaywright(playwrightRegistry, hostPlatform);
    }

    @Override
    Map<ContentRoot, List<ContentDefinition>> collectDefinitions() {
        return Map.of(cacheLocation,
            // Matching any non-hidden root-level directory also matches the LOCK_DIR_NAME directory,
            // so the acceptance filter has to reject it.
            List.of(ContentDefinition
                .of(PlaywrightContent.PLAYWRIGHT_BROWSER, "[!.]*/")
                .withExclusions(exclusions -> exclusions.addFileNames(PlaywrightContent.DEPENDENCIES_VALIDATED_MARKER))
                .withAcceptanceFilter(this::isStoredBrowserBundle)));
    }

    /**
     * The element type is not used; both checks need only the two paths.
     */
    private boolean isStoredBrowserBundle(ContentElementType elementType, Path fullPath, Path relativePath) {
        String relative = relativePath.toString();
        // Checked first, so the lock directory is rejected with a debug message and no marker
        // lookup.
        if (LOCK_DIR_NAME.equals(relative)) {
            getConsoleLogger().debugFormatted("Not storing Playwright registry entry, it is not browser content: %s", relative);
            return false;
        }
        // Files.isRegularFile is false when the marker is missing and when it is a directory or
        // cannot be read, so such bundles are skipped with a lifecycle-level message.
        if (!Files.isRegularFile(fullPath.resolve(PlaywrightContent.INSTALLATION_COMPLETE_MARKER))) {
            getConsoleLogger().lifecycleFormatted("Not storing incomplete Playwright browser bundle, it has no 'INSTALLATION_COMPLETE' marker: %s", relative);
            return false;
        }
        return true;
    }
}
