/*
 * Stores build tool caches as one named image: once the options are validated, the image name is
 * resolved the way a restore resolves it, and the content roots come from the directory options
 * and the detected cache settings. Within the timeout wrapper, a cache client is opened, asks for
 * every feature, and runs one scanner per root through a composite source. Only selectors whose
 * storage kind the server granted are kept, and they are handed to the store. The returned
 * session's byte and entry counts per element type then go to the console.
 */
package com.torronix.develocity.artifactcache.cli.commands;

import com.torronix.develocity.artifactcache.obfuscated.archive.CacheClient;
import com.torronix.develocity.artifactcache.obfuscated.autodetect.AutodetectOptions;
import com.torronix.develocity.artifactcache.obfuscated.autodetect.CacheDirectoryOptions;
import com.torronix.develocity.artifactcache.obfuscated.autodetect.ImageNames;
import com.torronix.develocity.artifactcache.obfuscated.autodetect.PlatformKeys;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentElementType;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentRoot;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentRootType.BuiltInRootType;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentSelectors;
import com.torronix.develocity.artifactcache.obfuscated.definitions.GradleContent;
import com.torronix.develocity.artifactcache.obfuscated.discovery.CacheFeatures;
import com.torronix.develocity.artifactcache.obfuscated.discovery.CompositeContentSource;
import com.torronix.develocity.artifactcache.obfuscated.discovery.ContentSource;
import com.torronix.develocity.artifactcache.obfuscated.discovery.CypressContentScanner;
import com.torronix.develocity.artifactcache.obfuscated.discovery.GradleUserHomeDiscovery;
import com.torronix.develocity.artifactcache.obfuscated.discovery.MavenDiscovery;
import com.torronix.develocity.artifactcache.obfuscated.discovery.NpmCacheElements;
import com.torronix.develocity.artifactcache.obfuscated.discovery.PipCacheElements;
import com.torronix.develocity.artifactcache.obfuscated.discovery.PlaywrightCacheElements;
import com.torronix.develocity.artifactcache.obfuscated.discovery.SonarCacheElements;
import com.torronix.develocity.artifactcache.obfuscated.discovery.WorkspaceDiscovery;
import com.torronix.develocity.artifactcache.obfuscated.events.EventRecorder;
import com.torronix.develocity.artifactcache.obfuscated.events.Spans;
import com.torronix.develocity.artifactcache.obfuscated.format.DurationFormat;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.enterprise.cli.CliErrors;
import com.torronix.enterprise.java.storage.StorageSize;

import java.nio.file.Path;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import picocli.CommandLine;

import static com.torronix.develocity.artifactcache.obfuscated.archive.CacheClient.StoreSession.StoreOutcome.EXISTING;
import static com.torronix.develocity.artifactcache.obfuscated.archive.CacheClient.StoreSession.StoreOutcome.FAILED;
import static com.torronix.develocity.artifactcache.obfuscated.archive.CacheClient.StoreSession.StoreOutcome.STORED;

/**
 * Implements the {@code store} command, which scans the caches of the build tools and stores them as an image in the
 * Artifact and Setup cache.
 */
@CommandLine.Command(
    name = "store",
    description = "Stores content in the Artifact and Setup cache"
)
public class StoreCommand extends BaseCacheCommand {

    /**
     * Built from the command's environment variables and system properties; within this class it
     * is used only to resolve the image name.
     */
    private final AutodetectOptions autodetectOptions = new AutodetectOptions(
        environment.environmentVariables,
        environment.systemProperties,
        true);

    /**
     * Required, so picocli rejects the command line before run is reached when the option is
     * missing.
     */
    @CommandLine.Option(names = "--image", paramLabel = "<name>", required = true, description = "Name of the image to store")
    String image;

    /**
     * As a mixin, the options of CacheDirectoryOptions become options of this command; they are
     * read through the environment's file system.
     */
    @CommandLine.Mixin
    CacheDirectoryOptions cacheDirectories = new CacheDirectoryOptions(environment.fileSystem);

    @Override
    protected void run() {
        // Recording starts before anything else, with an event file named for this command and
        // switched on or off by the log settings.
        EventRecorder.start(logSettings.eventFile("develocity-artifact-cache-cli-store"), logSettings.eventsEnabled);
        ConsoleLogger consoleLogger = initConsoleLogger();
        // A violation ends the command through CliErrors.fail with its message, before any name is
        // resolved or any cache is contacted.
        createValidatedOptions().ifInvalid(violation -> CliErrors.fail(violation.message()));

        // The name is resolved as a restore resolves it, so that the restore of the same name finds this image.
        String imageName = ImageNames.of(List.of(image), autodetectOptions).candidates().get(0).resolved();
        // The platform key is passed as a supplier rather than a computed value.
        List<ContentRoot> roots = cacheDirectories.roots(
            cacheSettings.detect(environment, consoleLogger),
            () -> PlatformKeys.platformKey(environment.systemProperties, consoleLogger));

        // Everything that talks to the cache runs inside the timeout wrapper, and its result is
        // the session used for the console report below.
        CacheClient.StoreSession result = runOrFail(() -> runWithTimeout(() -> {
            // Try-with-resources closes the client when the store returns and also when any step
            // in the block throws.
            try (CacheClient cacheClient = Spans.trace("StoreCommand.getContentCache", () -> createCache(consoleLogger))) {
                // Asks for every feature; what the server grants decides which scanners run and
                // which selectors are kept.
                CacheFeatures features = Spans.trace("StoreCommand.checkIn", () -> cacheClient.negotiateFeatures(CacheFeatures.all()));
                ContentSource content = new CompositeContentSource(scanners(roots, features, consoleLogger));
                // Only the Gradle scanner knows the features, so the content of caches that were not granted is
                // dropped here.
                ContentSelectors granted = new ContentSelectors(content.collectContent().selectors().stream()
                    .filter(selector -> features.includes(selector.getElementType().getStorageKind()))
                    .toList());
                // The session is returned out of the try block, so the client is closed only after
                // openStore has returned.
                return Spans.trace("StoreCommand.store", () -> cacheClient.openStore(imageName, granted));
            }
        }, () -> {
        }), stopError -> {
        });

        logCompleted(consoleLogger, result);
        logStored(consoleLogger, result);
    }

    /**
     * One scanner per tool, and one for the Gradle project workspaces. The Maven scanner covers both Maven roots; when
     * only one of them is known, the other is taken from Maven's default layout, where the repository is
     * {@code repository} below the home.
     */
    private List<ContentSource> scanners(List<ContentRoot> roots, CacheFeatures features, ConsoleLogger consoleLogger) {
        // Every root type is cast to BuiltInRootType, so a root of any other type throws
        // ClassCastException. The map is read only for the two Maven roots.
        Map<BuiltInRootType, ContentRoot> byType = new EnumMap<>(BuiltInRootType.class);
        roots.forEach(root -> byType.put((BuiltInRootType) root.type(), root));
        Optional<Path> mavenHome = Optional.ofNullable(byType.get(BuiltInRootType.MAVEN_M2)).map(ContentRoot::path);
        Optional<Path> mavenRepository = Optional.ofNullable(byType.get(BuiltInRootType.MAVEN_REPOSITORY)).map(ContentRoot::path);
        // For example, a MAVEN_REPOSITORY root of /u/.m2/repository alone gives home /u/.m2, and a
        // MAVEN_M2 root of /u/.m2 alone gives repository /u/.m2/repository. With neither root
        // there is no Maven scanner.
        return Stream.concat(
                roots.stream().flatMap(root -> switch ((BuiltInRootType) root.type()) {
                    // A Gradle user home adds a Gradle scanner, plus a workspace scanner when the
                    // setup cache was granted.
                    case GRADLE_USER_HOME -> Stream.concat(
                        Stream.of(GradleUserHomeDiscovery.create(root.path(), features,
                            environment.environmentVariables.get(GradleContent.INCLUDE_GRADLE_CONTENT_ENV_VAR), consoleLogger)),
                        // The workspaces of the projects that registered in the Gradle user home hold setup cache content.
                        features.includesSetupCache() ? Stream.of(new WorkspaceDiscovery(root.path(), consoleLogger)) : Stream.empty());
                    case NPM_CACHE -> Stream.of(new NpmCacheElements(root.path(), consoleLogger));
                    case PIP_CACHE -> Stream.of(new PipCacheElements(root.path(), consoleLogger));
                    // Playwright roots must carry a cache key discriminator; without one,
                    // orElseThrow throws NoSuchElementException.
                    case PLAYWRIGHT -> Stream.of(new PlaywrightCacheElements(root.path(), root.cacheKeyDiscriminator().orElseThrow(), consoleLogger));
                    case SONAR -> Stream.of(new SonarCacheElements(root.path(), consoleLogger));
                    // Cypress roots likewise need a discriminator.
                    case CYPRESS_CACHE -> Stream.of(new CypressContentScanner(root.path(), root.cacheKeyDiscriminator().orElseThrow(), consoleLogger));
                    // Maven roots yield nothing here, so that two Maven roots still give only the
                    // single scanner built below.
                    case MAVEN_M2, MAVEN_REPOSITORY -> Stream.<ContentSource>empty();
                }),
                mavenHome.or(() -> mavenRepository.map(Path::getParent)).stream().map(home -> new MavenDiscovery(
                    home,
                    mavenRepository.orElseGet(() -> home.resolve("repository")),
                    consoleLogger)))
            .toList();
    }

    private static void logCompleted(ConsoleLogger consoleLogger, CacheClient.StoreSession result) {
        // The upload total adds up only STORED bytes, so entries that already existed or failed
        // add nothing to it.
        consoleLogger.lifecycleFormatted("%nStore completed in %s (%s uploaded)",
            DurationFormat.format(result.elapsed()),
            StorageSize.ofBytes(result.elementTypes().stream().mapToLong(type -> result.bytes(type, STORED)).sum()));
        // One line per element type, sorted by name. For example, counts of 3 stored, 1 existing
        // and 2 failed give "- name: 3 stored, 1 existing, 2 failed ⚠️"; the warning sign appears
        // only when the failed count is above zero.
        result.elementTypes().stream()
            .sorted(ContentElementType.byName())
            .forEach(type -> consoleLogger.lifecycleFormatted("- %s: %s stored, %s existing, %s failed%s",
                type.getName(),
                result.count(type, STORED),
                result.count(type, EXISTING),
                result.count(type, FAILED),
                result.count(type, FAILED) > 0 ? " ⚠️" : ""));
    }
}
