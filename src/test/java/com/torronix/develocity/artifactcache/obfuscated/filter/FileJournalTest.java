/*
 * Checks that journal files under the Maven home narrow which repository versions Maven discovery
 * keeps. It also provides writeJournal, the journal writer that the npm and Gradle tests import. A
 * journal written here is a flat run of big-endian 64-bit fingerprints of absolute paths, one per
 * path, with no header or count.
 */
package com.torronix.develocity.artifactcache.obfuscated.filter;

import com.torronix.develocity.artifactcache.obfuscated.archive.PathNormalizer;
import com.torronix.develocity.artifactcache.obfuscated.digest.PathFingerprint;
import com.torronix.develocity.artifactcache.obfuscated.discovery.MavenDiscovery;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.enterprise.cli.Console;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import picocli.CommandLine;

import static com.torronix.develocity.artifactcache.testing.CacheFixtures.write;
import static org.junit.jupiter.api.Assertions.assertEquals;

public class FileJournalTest {

    @TempDir
    Path temp;

    /**
     * With a journal, every file may make its version directory an entry, but only the files the builds used do.
     */
    @Test
    void theMavenJournalKeepsOnlyTheVersionsTheBuildsUsed() throws IOException {
        Path m2 = temp.resolve("m2");
        Path repository = m2.resolve("repository");
        write(repository.resolve("org/example/app/1.0/app-1.0.pom"), "<pom/>");
        write(repository.resolve("org/example/app/1.0/app-1.0.jar"), "used");
        write(repository.resolve("org/example/app/2.0/app-2.0.pom"), "<pom/>");
        // Same shape as 1.0 but missing from the journal, so it is dropped.
        write(repository.resolve("org/example/app/2.0/app-2.0.jar"), "not used");
        // Without a journal a version with no pom gives no entry; because the journal lists this
        // jar, it becomes one.
        write(repository.resolve("org/example/tool/3.0/tool-3.0.jar"), "used, and has no pom");
        // Journal directory under the Maven home that this test writes both journal files into.
        Path journal = m2.resolve(".develocity/maven/artifact-cache/journal-1");
        writeJournal(journal.resolve("journal-1.bin"),
            repository.resolve("org/example/app/1.0/app-1.0.jar"),
            repository.resolve("org/example/tool/3.0/tool-3.0.jar"));
        // A journal file that cannot be read is skipped; the others still apply.
        Files.write(journal.resolve("journal-2.bin"), new byte[5]);

        List<String> entries = new MavenDiscovery(m2, repository, new ConsoleLogger(new Console(System.out, System.err, CommandLine.Help.Ansi.OFF), false))
            .collectContent().selectors().stream()
            .map(entry -> PathNormalizer.normalize(entry.getRelativePath()))
            .sorted()
            .toList();

        // app/2.0 is left out although it has a pom, and tool/3.0 is kept although it has none.
        assertEquals(List.of("org/example/app/1.0", "org/example/tool/3.0"), entries);
    }

    /**
     * Writes a journal file as the build side writes it: one 64-bit fingerprint per path. The npm and Gradle tests
     * use it too.
     */
    public static void writeJournal(Path file, Path... paths) throws IOException {
        // Fingerprints are buffered in memory; closing the DataOutputStream flushes them before
        // toByteArray reads the buffer.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            for (Path path : paths) {
                // writeLong writes 8 big-endian bytes per path; toAbsolutePath means a relative
                // argument is fingerprinted in its absolute form.
                out.writeLong(PathFingerprint.fingerprint(path.toAbsolutePath()));
            }
        }
        // Creates the journal directory first, because Files.write does not create parent
        // directories.
        Files.createDirectories(file.getParent());
        Files.write(file, bytes.toByteArray());
    }
}
