/*
 * Lays out Gradle, Sonar, Maven, npm and pip caches by hand in a temporary directory, runs the
 * discovery scanners over them and checks which entries come out and which files each entry
 * archives. The static helpers scan, names, entry and files turn a scanner's selectors into sorted
 * strings, so the assertions compare plain lists that do not depend on scan order. Paths are
 * normalized before comparison, so the expected strings use forward slashes.
 */
package com.torronix.develocity.artifactcache.obfuscated.discovery;

import com.torronix.develocity.artifactcache.obfuscated.archive.PathNormalizer;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentSelector;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentSelector.FileType;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.enterprise.cli.Console;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import picocli.CommandLine;

import static com.torronix.develocity.artifactcache.testing.CacheFixtures.write;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The walker's rules, through the scanners the {@code store} command runs.
 */
class ContentFileVisitorTest {

    /**
     * Package-visible logger without colour, shared by every scan in the class.
     */
    static final ConsoleLogger LOG = new ConsoleLogger(new Console(System.out, System.err, CommandLine.Help.Ansi.OFF), false);

    @TempDir
    Path temp;

    @Test
    void directoryGlobsSelectDirectoriesAndOtherGlobsSelectFilesLeavingOutTheExcludedOnes() {
        Path gradle = temp.resolve("gradle");
        write(gradle.resolve("wrapper/dists/gradle-8.5-bin/abc/gradle-8.5/lib/core.jar"), "core");
        // This lock file and the .DS_Store below are the excluded files that the wrapper entry
        // must leave out of its subtree.
        write(gradle.resolve("wrapper/dists/gradle-8.5-bin/abc/gradle-8.5-bin.zip.lck"), "");
        write(gradle.resolve("wrapper/dists/gradle-8.5-bin/abc/.DS_Store"), "");
        write(gradle.resolve("caches/modules-2/files-2.1/org.example/lib/1.0/1a2b/lib-1.0.jar"), "lib");
        // The snapshot version is written but appears in no expected entry name.
        write(gradle.resolve("caches/modules-2/files-2.1/org.example/lib/1.1-SNAPSHOT/3c4d/lib-1.1-SNAPSHOT.jar"), "snapshot");
        write(gradle.resolve("caches/8.5/generated-gradle-jars/gradle-api-8.5.jar"), "api");
        // The .lock beside the generated jar produces no entry of its own.
        write(gradle.resolve("caches/8.5/generated-gradle-jars/gradle-api-8.5.jar.lock"), "");
        Path sonar = temp.resolve("sonar");
        write(sonar.resolve("cache/0a1b/sonar-java-plugin.jar"), "plugin");
        write(sonar.resolve("cache/global.properties"), "global");
        // Like the top-level _unzip directory further down, this file produces no Sonar entry.
        write(sonar.resolve("cache/.DS_Store"), "");
        write(sonar.resolve("cache/0a1b/sonar-java-plugin.jar_unzip/META-INF/MANIFEST.MF"), "unzipped");
        // The _extracted directory sits inside the entry, but none of its files shows up in the
        // entry's file list.
        write(sonar.resolve("cache/0a1b/sonar-js-plugin.jar_extracted/lib/a.jar"), "extracted");
        write(sonar.resolve("cache/2c3d_unzip/sonar-java-plugin.jar"), "unzipped");

        List<ContentSelector> gradleEntries = scan(GradleUserHomeDiscovery.create(gradle, CacheFeatures.all(), null, LOG));
        List<ContentSelector> sonarEntries = scan(new SonarCacheElements(sonar, LOG));

        // One entry for each selected item: the version directory for modules, the file for the
        // generated jar and the distribution directory for the wrapper.
        assertEquals(List.of(
            "gradle-generated-jars caches/8.5/generated-gradle-jars/gradle-api-8.5.jar",
            "gradle-modules-files caches/modules-2/files-2.1/org.example/lib/1.0",
            "gradle-wrapper wrapper/dists/gradle-8.5-bin"), names(gradleEntries));
        // A selected directory is archived with its subtree, less the excluded files.
        assertEquals(List.of("abc/gradle-8.5/lib/core.jar"), files(entry(gradleEntries, "wrapper/dists/gradle-8.5-bin")));
        // global.properties is selected as a file entry of its own, while .DS_Store and the
        // top-level _unzip directory give no entry.
        assertEquals(List.of("sonar-cache-entry cache/0a1b", "sonar-cache-entry cache/global.properties"), names(sonarEntries));
        // Unzipped plugins are left out, extracted ones are stored without their contents.
        assertEquals(List.of("sonar-java-plugin.jar"), files(entry(sonarEntries, "cache/0a1b")));
    }

    @Test
    void matchParentDirectoryMakesTheMavenVersionDirectoryTheEntry() {
        Path m2 = temp.resolve("m2");
        Path repository = m2.resolve("repository");
        write(repository.resolve("org/example/app/1.0/app-1.0.jar"), "app");
        write(repository.resolve("org/example/app/1.0/app-1.0.pom"), "<pom/>");
        // _remote.repositories lies in a version directory that is selected, yet it must not
        // appear among the archived files.
        write(repository.resolve("org/example/app/1.0/_remote.repositories"), "central");
        // A version with a jar but no pom must not become an entry.
        write(repository.resolve("org/example/app/2.0/app-2.0.jar"), "no pom, so not a dependency");
        // A snapshot version with only a pom still gives no entry.
        write(repository.resolve("org/example/app/2.1-SNAPSHOT/app-2.1-SNAPSHOT.pom"), "<pom/>");
        // A pom alone is enough for a release version to become an entry.
        write(repository.resolve("org/example/parent/3/parent-3.pom"), "<pom/>");
        write(m2.resolve("wrapper/dists/apache-maven-3.9.6-bin/1a2b3c/apache-maven-3.9.6/bin/mvn"), "mvn");

        // The Maven home and the repository below it are passed separately; the wrapper
        // distribution lies in the home, outside the repository.
        List<ContentSelector> entries = scan(new MavenDiscovery(m2, repository, LOG));

        // The wrapper entry is the hash directory one level below the distribution name, not the
        // distribution directory itself.
        assertEquals(List.of(
            "maven-dependency org/example/app/1.0",
            "maven-dependency org/example/parent/3",
            "maven-wrapper-distribution wrapper/dists/apache-maven-3.9.6-bin/1a2b3c"), names(entries));
        // Only the jar and the pom are archived from 1.0; _remote.repositories is left out.
        assertEquals(List.of("app-1.0.jar", "app-1.0.pom"), files(entry(entries, "org/example/app/1.0")));
    }

    @Test
    void aMissingRootHoldsNothing() {
        // This directory is never created, so every scanner must return an empty list for a root
        // that does not exist rather than fail.
        Path missing = temp.resolve("missing");

        assertEquals(List.of(), names(scan(GradleUserHomeDiscovery.create(missing, CacheFeatures.all(), null, LOG))));
        assertEquals(List.of(), names(scan(new MavenDiscovery(missing, missing.resolve("repository"), LOG))));
        assertEquals(List.of(), names(scan(new NpmCacheElements(missing, LOG))));
        assertEquals(List.of(), names(scan(new PipCacheElements(missing, LOG))));
    }

    /**
     * Runs one full collection and returns its selectors in the scanner's own order.
     */
    static List<ContentSelector> scan(ContentSource scanner) {
        return scanner.collectContent().selectors();
    }

    /**
     * Renders each selector as its type name, a space and its normalized path, then sorts, so that
     * assertions do not depend on scan order.
     */
    static List<String> names(List<ContentSelector> entries) {
        return entries.stream()
            .map(entry -> entry.getElementType().getName() + " " + PathNormalizer.normalize(entry.getRelativePath()))
            .sorted()
            .toList();
    }

    /**
     * First selector with the given normalized path; throws NoSuchElementException when none
     * matches.
     */
    static ContentSelector entry(List<ContentSelector> entries, String relativePath) {
        return entries.stream().filter(entry -> PathNormalizer.normalize(entry.getRelativePath()).equals(relativePath)).findFirst().orElseThrow();
    }

    /**
     * The files and links an entry archives, relative to the entry.
     */
    static List<String> files(ContentSelector entry) {
        // The entry's location is its content root's path resolved with its relative path; file
        // paths are made relative to it, and DIRECTORY items are dropped before the comparison.
        Path element = entry.getContentRoot().getPath().resolve(entry.getRelativePath());
        return entry.files().stream()
            .filter(file -> file.type() != FileType.DIRECTORY)
            .map(file -> PathNormalizer.normalize(element.relativize(file.path())))
            .sorted()
            .toList();
    }
}
