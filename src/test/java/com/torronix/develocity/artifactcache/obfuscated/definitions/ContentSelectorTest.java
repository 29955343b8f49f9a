/*
 * Builds a Gradle user home and a Cypress cache in a temporary directory, digests one entry's
 * selector, then edits files to show which edits move that digest. The helper key() gets a new
 * scanner from its supplier on each call, so every digest sees the files as they are at that
 * moment, not as a selector captured earlier. The three blocks share one tree and run in order,
 * and each edit comes after the key it is compared against has been taken.
 */
package com.torronix.develocity.artifactcache.obfuscated.definitions;

import com.torronix.develocity.artifactcache.obfuscated.archive.ContentDigests;
import com.torronix.develocity.artifactcache.obfuscated.archive.PathNormalizer;
import com.torronix.develocity.artifactcache.obfuscated.discovery.CacheFeatures;
import com.torronix.develocity.artifactcache.obfuscated.discovery.ContentSource;
import com.torronix.develocity.artifactcache.obfuscated.discovery.CypressContentScanner;
import com.torronix.develocity.artifactcache.obfuscated.discovery.GradleUserHomeDiscovery;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.enterprise.cli.Console;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.function.Supplier;

import picocli.CommandLine;

import static com.torronix.develocity.artifactcache.testing.CacheFixtures.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

/**
 * Which file contents go into an entry's key, by content mode: the key must stay when nothing changed, so that a store
 * does not upload the entry again, and must change when content that counts changed.
 */
class ContentSelectorTest {

    /**
     * One logger shared by both scanners, writing to the process's standard streams without colour
     * codes.
     */
    private static final ConsoleLogger LOG = new ConsoleLogger(new Console(System.out, System.err, CommandLine.Help.Ansi.OFF), false);

    @TempDir
    Path temp;

    @Test
    void theKeyFollowsTheContentThatTheModeIncludes() {
        Path gradle = temp.resolve("gradle");
        Path jar = gradle.resolve("caches/modules-2/files-2.1/org.example/lib/1.0/1a2b/lib-1.0.jar");
        Path descriptor = gradle.resolve("caches/modules-2/metadata-2.106/descriptors/org.example/lib/1.0/descriptor.bin");
        write(jar, "lib 1.0");
        write(descriptor, "descriptor");
        Path cypress = temp.resolve("cypress");
        Path manifest = cypress.resolve("13.6.0/Cypress/resources/app/package.json");
        Path binary = cypress.resolve("13.6.0/Cypress/Cypress");
        write(manifest, "{\"version\":\"13.6.0\"}");
        write(binary, "binary");
        // Each get() builds a new scanner, so a later call sees files written since the previous
        // one; null is given for the fourth parameter.
        Supplier<ContentSource> gradleScanner = () -> GradleUserHomeDiscovery.create(gradle, CacheFeatures.all(), null, LOG);
        // Scans the Cypress cache for the linux-x64 platform; the version directory 13.6.0 is the
        // entry looked up below.
        Supplier<ContentSource> cypressScanner = () -> new CypressContentScanner(cypress, "linux-x64", LOG);
        // Forward-slash paths that key() compares with each selector's normalized relative path:
        // one module version directory and the whole metadata directory.
        String modules = "caches/modules-2/files-2.1/org.example/lib/1.0";
        String metadata = "caches/modules-2/metadata-2.106";

        // All content counts (the default).
        String jarKey = key(gradleScanner, modules);
        // Two scans with nothing changed must give the same digest, so an unchanged entry keeps
        // its key.
        assertEquals(jarKey, key(gradleScanner, modules));
        write(jar, "lib 1.0, rebuilt");
        // Rewriting the jar's bytes moves the key, because in this mode file content is hashed.
        assertNotEquals(jarKey, key(gradleScanner, modules));

        // No content counts, only names (mutable content off).
        String metadataKey = key(gradleScanner, metadata);
        // The descriptor's bytes change, but only names are hashed here, so the key below must
        // stay the same.
        write(descriptor, "descriptor, updated in place");
        assertEquals(metadataKey, key(gradleScanner, metadata));
        // A new sibling file changes the set of names, so the key moves.
        write(descriptor.resolveSibling("other.bin"), "new");
        assertNotEquals(metadataKey, key(gradleScanner, metadata));

        // Only the matched files count (the Cypress manifest).
        String cypressKey = key(cypressScanner, "13.6.0");
        // The binary is not one of the matched files, so touching it leaves the key unchanged.
        write(binary, "binary, touched");
        assertEquals(cypressKey, key(cypressScanner, "13.6.0"));
        // A new version string in the manifest moves the key.
        write(manifest, "{\"version\":\"13.6.1\"}");
        assertNotEquals(cypressKey, key(cypressScanner, "13.6.0"));
    }

    /**
     * Rescans, takes the first selector whose normalized relative path equals the given string and
     * digests it; orElseThrow fails the test with NoSuchElementException when the scan has no such
     * entry.
     */
    private static String key(Supplier<ContentSource> scanner, String relativePath) {
        return ContentDigests.digest(scanner.get().collectContent().selectors().stream()
            .filter(entry -> PathNormalizer.normalize(entry.getRelativePath()).equals(relativePath))
            .findFirst()
            .orElseThrow());
    }
}
