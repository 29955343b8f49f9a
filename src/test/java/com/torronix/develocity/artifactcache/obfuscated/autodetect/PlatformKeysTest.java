package com.torronix.develocity.artifactcache.obfuscated.autodetect;

import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.enterprise.cli.Console;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import picocli.CommandLine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The host platform that keeps Playwright and Cypress bundles of different platforms apart.
 */
class PlatformKeysTest {

    private final ByteArrayOutputStream console = new ByteArrayOutputStream();

    /**
     * Versions of one OS family share a key, whatever the version and case the JVM reports; other systems keep their
     * name without spaces.
     */
    @Test
    void osFamiliesAreNormalized() {
        assertEquals("windows-amd64", platformKey("Windows 10", "amd64"));
        assertEquals("windows-amd64", platformKey("Windows Server 2022", "AMD64"));
        assertEquals("osx-aarch64", platformKey("Mac OS X", "aarch64"));
        assertEquals("linux-x86_64", platformKey("Linux", "x86_64"));
        assertEquals("sunos-sparcv9", platformKey("SunOS", "sparcv9"));
        assertFalse(console.toString(StandardCharsets.UTF_8).contains("no usable"), console.toString(StandardCharsets.UTF_8));
    }

    /**
     * A host that reports no architecture still gets a key, with a warning that it may share bundles with another
     * platform.
     */
    @Test
    void missingValuesBecomeUnknownWithWarning() {
        assertEquals("linux-unknown", platformKey("Linux", " "));
        assertEquals("unknown-amd64", platformKey(null, "amd64"));
        String output = console.toString(StandardCharsets.UTF_8);
        assertTrue(output.contains("'linux-unknown'") && output.contains("'unknown-amd64'"), output);
    }

    private String platformKey(String osName, String osArch) {
        Properties props = new Properties();
        if (osName != null) {
            props.setProperty("os.name", osName);
        }
        props.setProperty("os.arch", osArch);
        PrintStream stream = new PrintStream(console, true, StandardCharsets.UTF_8);
        return PlatformKeys.platformKey(props, new ConsoleLogger(new Console(stream, stream, CommandLine.Help.Ansi.OFF), false));
    }
}
