package com.torronix.develocity.artifactcache.obfuscated.autodetect;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.autodetect.CacheLocator.DetectedCaches;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentRoot;
import com.torronix.develocity.artifactcache.obfuscated.util.Memoizer;

import java.nio.file.FileSystem;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Stream;

import picocli.CommandLine.Option;

/**
 * The cache directory of each built-in root type, taken from the command line. A directory that is not given is
 * autodetected (see {@link CacheLocator}).
 */
public class CacheDirectoryOptions {

    @Option(names = "--gradle-user-home", paramLabel = "<dir>", description = "Gradle user home (default: autodetected)")
    @Nullable
    String gradleUserHome;

    @Option(names = "--maven-home", paramLabel = "<dir>", description = "Maven user home, the .m2 directory (default: autodetected)")
    @Nullable
    String mavenHome;

    @Option(names = "--maven-repository", paramLabel = "<dir>", description = "Maven local repository (default: autodetected)")
    @Nullable
    String mavenRepository;

    @Option(names = "--npm-cache", paramLabel = "<dir>", description = "npm cache directory (default: autodetected)")
    @Nullable
    String npmCache;

    @Option(names = "--pip-cache", paramLabel = "<dir>", description = "pip cache directory (default: autodetected)")
    @Nullable
    String pipCache;

    @Option(names = "--playwright-browsers", paramLabel = "<dir>", description = "Playwright browser registry (default: autodetected)")
    @Nullable
    String playwrightBrowsers;

    @Option(names = "--sonar-home", paramLabel = "<dir>", description = "SonarQube user home (default: autodetected)")
    @Nullable
    String sonarHome;

    @Option(names = "--cypress-home", paramLabel = "<dir>", description = "Cypress binary cache (default: autodetected)")
    @Nullable
    String cypressHome;

    private final FileSystem fileSystem;

    /**
     * The directories given are paths of {@code fileSystem}, the file system of the command's context.
     */
    public CacheDirectoryOptions(FileSystem fileSystem) {
        this.fileSystem = fileSystem;
    }

    /**
     * One root per built-in root type, in the order of that enum. For each type, a given directory wins over the
     * detected one; a type with neither has no root. Without a given repository, a given Maven home has its repository
     * detected as the detected home has. Only the detectors of types without a given directory run, so only they log.
     * A given directory is made absolute, as the detected ones are.
     *
     * @param hostPlatform the platform that tells Playwright and Cypress roots of different hosts apart; asked for
     * only when one of these roots exists
     */
    public List<ContentRoot> roots(DetectedCaches detected, Supplier<String> hostPlatform) {
        // Playwright and Cypress share the platform, so it is worked out (and warned about) once.
        Supplier<String> platform = Memoizer.memoize(hostPlatform);
        return Stream
            .of(
                directory(gradleUserHome).or(detected::gradleUserHome).map(ContentRoot::forGradleUserHome),
                directory(mavenHome).or(detected::mavenHome).map(ContentRoot::forMavenM2),
                directory(mavenRepository).or(() -> directory(mavenHome).map(detected::mavenRepository).orElseGet(detected::mavenRepository))
                    .map(ContentRoot::forMavenRepository),
                directory(npmCache).or(detected::npmHome).map(ContentRoot::forNpmCache),
                directory(pipCache).or(detected::pipHome).map(ContentRoot::forPipCache),
                directory(playwrightBrowsers).or(detected::playwrightRegistry).map(path -> ContentRoot.forPlaywright(path, platform.get())),
                directory(sonarHome).or(detected::sonarHome).map(ContentRoot::forSonar),
                directory(cypressHome).or(detected::cypressCache).map(path -> ContentRoot.forCypressCache(path, platform.get())))
            .flatMap(Optional::stream)
            .toList();
    }

    private Optional<Path> directory(@Nullable String option) {
        return Optional.ofNullable(option).map(fileSystem::getPath).map(Path::toAbsolutePath);
    }
}
