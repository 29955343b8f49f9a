/*
 * Builds a Gradle user home with build-logic caches, generated API jars and wrapper distributions
 * for three Gradle versions plus two module versions, writes a journal naming some of them and
 * checks the sorted entry paths that discovery returns. The journal lists the groovy-dsl and
 * kotlin-dsl directories of 8.5 and 8.6-rc-1 and one module jar. From that, the expected list
 * keeps the generated jars and wrappers of exactly those two versions, drops everything for 7.6,
 * and keeps lib but not util.
 */
package com.torronix.develocity.artifactcache.obfuscated.gradle;

import com.torronix.develocity.artifactcache.obfuscated.archive.PathNormalizer;
import com.torronix.develocity.artifactcache.obfuscated.discovery.CacheFeatures;
import com.torronix.develocity.artifactcache.obfuscated.discovery.GradleUserHomeDiscovery;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.enterprise.cli.Console;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import picocli.CommandLine;

import static com.torronix.develocity.artifactcache.obfuscated.filter.FileJournalTest.writeJournal;
import static com.torronix.develocity.artifactcache.testing.CacheFixtures.write;
import static org.junit.jupiter.api.Assertions.assertEquals;

class RootSetTest {

    @TempDir
    Path temp;

    /**
     * With a Gradle journal, the Gradle versions of the build logic the builds used decide which version-bound content
     * is stored, and a module version is stored when the builds used one of its files.
     */
    @Test
    void theJournalKeepsTheContentOfTheGradleVersionsTheBuildsUsed() throws IOException {
        Path gradle = temp.resolve("gradle");
        // The segment after caches/ ties each build-logic directory to a Gradle version; 8.6-rc-1
        // shows that a pre-release version string is matched whole.
        write(gradle.resolve("caches/8.5/groovy-dsl/abc/Script.class"), "used");
        write(gradle.resolve("caches/8.6-rc-1/kotlin-dsl/scripts/def/Script.class"), "used");
        write(gradle.resolve("caches/7.6/groovy-dsl/ghi/Script.class"), "not used");
        // Every version gets a generated API jar, so only the journal decides which of them are
        // kept.
        for (String version : List.of("8.5", "8.6-rc-1", "7.6")) {
            write(gradle.resolve("caches/" + version + "/generated-gradle-jars/gradle-api-" + version + ".jar"), "api");
        }
        // Wrapper directory names carry the version between gradle- and -bin or -all; one used
        // version has each suffix.
        write(gradle.resolve("wrapper/dists/gradle-8.5-bin/a1/gradle-8.5/bin/gradle"), "8.5");
        write(gradle.resolve("wrapper/dists/gradle-8.6-rc-1-all/b2/gradle-8.6-rc-1/bin/gradle"), "8.6-rc-1");
        write(gradle.resolve("wrapper/dists/gradle-7.6-bin/c3/gradle-7.6/bin/gradle"), "7.6");
        // lib/1.0 keeps its pom and jar under different hash directories; the journal names only
        // the jar, yet the whole version directory becomes the entry.
        write(gradle.resolve("caches/modules-2/files-2.1/org.example/lib/1.0/1a2b/lib-1.0.pom"), "<pom/>");
        write(gradle.resolve("caches/modules-2/files-2.1/org.example/lib/1.0/3c4d/lib-1.0.jar"), "used");
        // util/2.1 is not in the journal, so it is not in the result.
        write(gradle.resolve("caches/modules-2/files-2.1/org.example/util/2.1/5e6f/util-2.1.jar"), "not used");
        // Fingerprints two directories and one file: build-logic content is named by its
        // directory, a module version by one of its files.
        writeJournal(gradle.resolve(".develocity/gradle/artifact-cache/journal-1/journal-1.bin"),
            gradle.resolve("caches/8.5/groovy-dsl/abc"),
            gradle.resolve("caches/8.6-rc-1/kotlin-dsl/scripts/def"),
            gradle.resolve("caches/modules-2/files-2.1/org.example/lib/1.0/3c4d/lib-1.0.jar"));

        List<String> entries = GradleUserHomeDiscovery.create(gradle, CacheFeatures.all(), null,
                new ConsoleLogger(new Console(System.out, System.err, CommandLine.Help.Ansi.OFF), false))
            .collectContent().selectors().stream()
            .map(entry -> PathNormalizer.normalize(entry.getRelativePath()))
            .sorted()
            .toList();

        // The 7.6 groovy-dsl, generated jar and wrapper are all missing, and each kept wrapper
        // entry is the distribution directory, not the hash directory below it.
        assertEquals(List.of(
            "caches/8.5/generated-gradle-jars/gradle-api-8.5.jar",
            "caches/8.5/groovy-dsl/abc",
            "caches/8.6-rc-1/generated-gradle-jars/gradle-api-8.6-rc-1.jar",
            "caches/8.6-rc-1/kotlin-dsl/scripts/def",
            "caches/modules-2/files-2.1/org.example/lib/1.0",
            "wrapper/dists/gradle-8.5-bin",
            "wrapper/dists/gradle-8.6-rc-1-all"), entries);
    }
}
