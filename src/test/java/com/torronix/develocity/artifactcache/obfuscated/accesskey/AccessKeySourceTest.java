/*
 * Tests how AccessKeySource parses a semicolon-separated host=key value and a keys.properties file
 * in a directory, checking the lookups of the registry that toRegistry builds.
 */
package com.torronix.develocity.artifactcache.obfuscated.accesskey;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Reading access keys from the value of the access key environment variable and from a key directory.
 */
class AccessKeySourceTest {

    @Test
    void aValueHoldsHostKeyPairsSeparatedBySemicolons() {
        // Whitespace around hosts and keys is trimmed, and only the first '=' splits, so edge's
        // key is k=v. A repeated host keeps its first key, and pairs without a key or host, as
        // well as empty segments, are ignored.
        AccessKeyRegistry keys = AccessKeySource.fromValue(" ci.example.com = abc ;edge.example.com=k=v;ci.example.com=later;no-key;=orphan;;").toRegistry();
        assertEquals(Optional.of("abc"), keys.keyFor("ci.example.com"));
        assertEquals(Optional.of("k=v"), keys.keyFor("edge.example.com"));
        assertEquals(Optional.empty(), keys.keyFor("no-key"));
        assertEquals(Optional.empty(), keys.keyFor(""));
        // Host lookup is case-sensitive.
        assertEquals(Optional.empty(), keys.keyFor("CI.example.com"));

        // A null value yields a registry with no keys.
        assertEquals(Optional.empty(), AccessKeySource.fromValue(null).toRegistry().keyFor("ci.example.com"));
    }

    @Test
    void aDirectoryHoldsItsKeysInKeysProperties(@TempDir Path directory) throws IOException {
        // The directory has no keys.properties yet, so the first lookup finds nothing.
        AccessKeySource source = AccessKeySource.fromDirectory(directory.toFile());
        assertEquals(Optional.empty(), source.toRegistry().keyFor("ci.example.com"));

        // The file is read when a registry is built, not when the source is made.
        Files.writeString(directory.resolve("keys.properties"), "# keys\nci.example.com=abc\nedge.example.com = def\n");
        assertEquals(Optional.of("abc"), source.toRegistry().keyFor("ci.example.com"));
        // Spaces around '=' are trimmed by the Properties format.
        assertEquals(Optional.of("def"), source.toRegistry().keyFor("edge.example.com"));
    }
}
