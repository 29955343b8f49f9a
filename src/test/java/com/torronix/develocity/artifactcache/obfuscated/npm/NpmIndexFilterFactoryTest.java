/*
 * Creates an npm cacache tree with three content files and four index buckets, writes a tarball
 * journal and an index journal, and checks which content entries and index files the npm scanner
 * keeps. Content paths split a hex digest into two digits, two digits and the rest, while index
 * lines carry the same digest base64-encoded in an integrity field. So buckets and content are
 * linked across two encodings. The kept buckets are the two that point at journaled content and
 * the one with no line that can be parsed.
 */
package com.torronix.develocity.artifactcache.obfuscated.npm;

import com.torronix.develocity.artifactcache.obfuscated.archive.PathNormalizer;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentSelector;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentSelector.FileType;
import com.torronix.develocity.artifactcache.obfuscated.definitions.NpmContent;
import com.torronix.develocity.artifactcache.obfuscated.discovery.NpmCacheElements;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.enterprise.cli.Console;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;

import picocli.CommandLine;

import static com.torronix.develocity.artifactcache.obfuscated.filter.FileJournalTest.writeJournal;
import static com.torronix.develocity.artifactcache.testing.CacheFixtures.write;
import static org.junit.jupiter.api.Assertions.assertEquals;

class NpmIndexFilterFactoryTest {

    @TempDir
    Path temp;

    /**
     * With both journals, content is stored when either journal names it, and the index keeps the buckets that point
     * at stored content, and those it cannot read.
     */
    @Test
    void theIndexKeepsTheBucketsOfStoredContent() throws IOException {
        Path npm = temp.resolve("npm");
        // installed is named only by the tarball journal and lookedUp only by the index journal;
        // the third file is named by neither.
        Path installed = content(npm, "aabbccdd", "installed tarball");
        Path lookedUp = content(npm, "a1b2c3d4", "looked-up registry response");
        content(npm, "eeff0011", "unused tarball");
        Path index = npm.resolve("_cacache/index-v5");
        // The sha1 part points at no stored content; the sha512 part links this bucket to the
        // installed content.
        write(index.resolve("11/22/installed"), bucket("sha1-AAAA sha512-" + base64("aabbccdd")));
        // The suffix after the digest must not stop this bucket from matching the looked-up
        // content.
        write(index.resolve("33/44/looked-up"), bucket("sha512-" + base64("a1b2c3d4") + "?fetched"));
        // Two lines, one pointing at unused content and one with a null integrity; neither keeps
        // the bucket.
        write(index.resolve("55/66/unused"), bucket("sha512-" + base64("eeff0011")) + "\n" + bucket(null));
        // Has no tab-separated JSON line, so the scanner cannot read it.
        write(index.resolve("77/88/unreadable"), "no entry that can be parsed");
        Path journals = npm.resolve(".develocity/npm/artifact-cache/journal-1");
        writeJournal(journals.resolve("tarball-1.bin"), installed);
        writeJournal(journals.resolve("index-1.bin"), lookedUp);

        List<ContentSelector> entries = new NpmCacheElements(npm, new ConsoleLogger(new Console(System.out, System.err, CommandLine.Help.Ansi.OFF), false))
            .collectContent().selectors();

        // Only content-v2 entries are compared here; each is the path of a single content file.
        assertEquals(List.of("_cacache/content-v2/sha512/a1/b2/c3d4", "_cacache/content-v2/sha512/aa/bb/ccdd"), entries.stream()
            .filter(entry -> entry.getElementType() == NpmContent.NPM_CONTENT_V2)
            .map(entry -> PathNormalizer.normalize(entry.getRelativePath()))
            .sorted()
            .toList());
        // The index is a single entry; its file list is filtered to regular files, which leaves
        // out the bucket directories.
        ContentSelector indexEntry = entries.stream().filter(entry -> entry.getElementType() == NpmContent.NPM_INDEX_V5).findFirst().orElseThrow();
        assertEquals(List.of("11/22/installed", "33/44/looked-up", "77/88/unreadable"), indexEntry.files().stream()
            .filter(file -> file.type() == FileType.REGULAR_FILE)
            .map(file -> PathNormalizer.normalize(index.relativize(file.path())))
            .sorted()
            .toList());
    }

    private static Path content(Path npm, String hex, String content) {
        // cacache layout: the first two hex digits, the next two, then the remainder as the file
        // name.
        Path file = npm.resolve("_cacache/content-v2/sha512/" + hex.substring(0, 2) + "/" + hex.substring(2, 4) + "/" + hex.substring(4));
        write(file, content);
        return file;
    }

    private static String base64(String hex) {
        // Base64 of the raw digest bytes, the form that follows sha512- in the integrity field.
        return Base64.getEncoder().encodeToString(HexFormat.of().parseHex(hex));
    }

    /**
     * One index line as npm writes it: the hash of the entry, a tab, and the entry.
     */
    private static String bucket(String integrity) {
        // The leading hash and the time are fixed values; a null integrity is written as JSON
        // null, not as a quoted string.
        return "0123abcd\t{\"key\":\"make-fetch-happen:request-cache:x\",\"integrity\":"
            + (integrity == null ? "null" : "\"" + integrity + "\"") + ",\"time\":1700000000000}";
    }
}
