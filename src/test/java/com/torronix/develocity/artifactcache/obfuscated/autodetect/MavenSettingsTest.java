package com.torronix.develocity.artifactcache.obfuscated.autodetect;

import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.develocity.artifactcache.testing.CacheFixtures;
import com.torronix.enterprise.cli.CliContext;
import com.torronix.enterprise.cli.Console;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import picocli.CommandLine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The local repository that Maven autodetection reads from {@code ~/.m2/settings.xml}, through {@link CacheLocator}.
 */
class MavenSettingsTest {

    @TempDir
    Path home;

    private final ByteArrayOutputStream console = new ByteArrayOutputStream();

    /**
     * {@code ${env.X}} reads the environment, {@code ${x}} a system property, and an expression without a value stays
     * as written; a replacement is taken literally, and the element is found in a namespaced file and stripped.
     */
    @Test
    void localRepositoryIsInterpolated() {
        CacheFixtures.write(home.resolve(".m2/settings.xml"), """
            <?xml version="1.0" encoding="UTF-8"?>
            <settings xmlns="http://maven.apache.org/SETTINGS/1.0.0">
              <!-- <localRepository>/commented/out</localRepository> -->
              <localRepository>
                ${env.REPO_BASE}/${user.name}/${no.such.property}/repository
              </localRepository>
            </settings>
            """);

        Optional<Path> repository = detectRepository(Map.of("REPO_BASE", home + "/base$1"), "dev");

        assertEquals(Optional.of(Path.of(home + "/base$1/dev/${no.such.property}/repository")), repository);
    }

    /**
     * A settings file without the element, or one that cannot be parsed (with a warning), leaves the default
     * {@code repository} below the Maven home.
     */
    @Test
    void missingOrBrokenSettingsFallBackToDefault() {
        Optional<Path> fallback = Optional.of(home.resolve(".m2/repository"));

        CacheFixtures.write(home.resolve(".m2/settings.xml"), "<settings><offline>true</offline></settings>");
        assertEquals(fallback, detectRepository(Map.of(), "dev"));

        CacheFixtures.write(home.resolve(".m2/settings.xml"), "<settings><localRepository>/x</settings>");
        assertEquals(fallback, detectRepository(Map.of(), "dev"));
        String output = console.toString(StandardCharsets.UTF_8);
        assertTrue(output.contains("settings.xml") && output.contains("could not be read"), output);
    }

    private Optional<Path> detectRepository(Map<String, String> env, String userName) {
        Properties props = new Properties();
        props.setProperty("user.home", home.toString());
        props.setProperty("user.name", userName);
        PrintStream stream = new PrintStream(console, true, StandardCharsets.UTF_8);
        Console output = new Console(stream, stream, CommandLine.Help.Ansi.OFF);
        CliContext context = new CliContext(env, props, FileSystems.getDefault(), output);
        return new CacheLocator().detect(context, new ConsoleLogger(output, false)).mavenRepository();
    }
}
