/*
 * Holds the six cache roots that a CLI test points at, all derived from one directory by in(),
 * fills them with sample files through create() and renders them as command-line options. The
 * usual order is in(dir).create(), then options(), with args() appending the arguments of one
 * command. contents() lists what ended up under a directory, so that a test can compare trees
 * after a command. write() is the file helper that the other tests import statically.
 */
package com.torronix.develocity.artifactcache.testing;

import com.torronix.develocity.artifactcache.obfuscated.io.IoSupport;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * Build-tool caches made by hand below one directory, and the command-line arguments that point the CLI at them with
 * autodetection off.
 */
public record CacheFixtures(Path gradleUserHome, Path mavenHome, Path mavenRepository, Path npmCache, Path pipCache, Path sonarHome) {

    /**
     * Every cache kind, comma-separated, given as the value of --no-autodetect.
     */
    public static final String NO_AUTODETECT = "MAVEN,GRADLE,NPM,PIP,PLAYWRIGHT,SONAR,CYPRESS";

    public static CacheFixtures in(Path directory) {
        // The Maven repository lies inside the Maven home as m2/repository.
        return new CacheFixtures(directory.resolve("gradle"), directory.resolve("m2"), directory.resolve("m2/repository"),
            directory.resolve("npm"), directory.resolve("pip"), directory.resolve("sonar"));
    }

    /**
     * Several entries of each kind: Gradle module files and a wrapper distribution (with an executable script and a
     * symbolic link), two Maven artifact versions, npm content and index, pip HTTP cache files and a Sonar plugin.
     */
    public CacheFixtures create() {
        write(gradleUserHome.resolve("caches/modules-2/files-2.1/org.example/lib/1.0/1a2b/lib-1.0.jar"), "lib 1.0");
        write(gradleUserHome.resolve("caches/modules-2/files-2.1/org.example/lib/1.0/3c4d/lib-1.0.pom"), "<pom/>");
        write(gradleUserHome.resolve("caches/modules-2/files-2.1/org.example/util/2.1/5e6f/util-2.1.jar"), "util 2.1");
        Path distribution = gradleUserHome.resolve("wrapper/dists/gradle-8.5-bin/abc/gradle-8.5");
        write(distribution.resolve("bin/gradle"), "#!/bin/sh\necho gradle\n");
        write(distribution.resolve("lib/gradle-core-8.5.jar"), "core");
        // An empty marker file beside the hash directory's distribution.
        write(distribution.getParent().resolve("gradle-8.5-bin.zip.ok"), "");
        // Files.setPosixFilePermissions throws UnsupportedOperationException on file systems
        // without POSIX attributes.
        IoSupport.runUnchecked(() -> Files.setPosixFilePermissions(distribution.resolve("bin/gradle"), PosixFilePermissions.fromString("rwxr-xr-x")));
        // The link target is relative, so it resolves against lib/ wherever the tree ends up.
        IoSupport.runUnchecked(() -> Files.createSymbolicLink(distribution.resolve("lib/gradle-core.jar"), Path.of("gradle-core-8.5.jar")));

        write(mavenRepository.resolve("org/example/app/1.0/app-1.0.jar"), "app 1.0");
        write(mavenRepository.resolve("org/example/app/1.0/app-1.0.pom"), "<pom>1.0</pom>");
        write(mavenRepository.resolve("org/example/app/2.0/app-2.0.jar"), "app 2.0");
        write(mavenRepository.resolve("org/example/app/2.0/app-2.0.pom"), "<pom>2.0</pom>");

        write(npmCache.resolve("_cacache/content-v2/sha512/aa/bb/ccdd"), "tarball one");
        write(npmCache.resolve("_cacache/content-v2/sha512/ee/ff/0011"), "tarball two");
        write(npmCache.resolve("_cacache/index-v5/12/34/567890"), "index bucket");

        // Body and header file of one HTTP cache record, sharing a base name.
        write(pipCache.resolve("http-v2/a/b/c/d/e/0123.body"), "wheel body");
        write(pipCache.resolve("http-v2/a/b/c/d/e/0123"), "wheel headers");

        write(sonarHome.resolve("cache/0a1b2c/sonar-java-plugin.jar"), "plugin");
        // Returns this, so that in(dir).create() can be chained.
        return this;
    }

    /**
     * The directory options of every cache, with autodetection off.
     */
    public List<String> options() {
        // Flags and values alternate; each path is rendered with the platform's separator through
        // toString.
        return List.of(
            "--no-autodetect", NO_AUTODETECT,
            "--gradle-user-home", gradleUserHome.toString(),
            "--maven-home", mavenHome.toString(),
            "--maven-repository", mavenRepository.toString(),
            "--npm-cache", npmCache.toString(),
            "--pip-cache", pipCache.toString(),
            "--sonar-home", sonarHome.toString());
    }

    public static String[] args(List<String> first, String... more) {
        // Copies first into a mutable list, because the list passed in may be immutable, as the
        // one from options() is.
        List<String> all = new ArrayList<>(first);
        all.addAll(List.of(more));
        return all.toArray(String[]::new);
    }

    /**
     * The regular files and links below a directory, relative to it, without the CLI's own files.
     */
    public static List<String> contents(Path directory) {
        // A missing or non-directory path gives an empty list rather than an error, so a test can
        // check a target that was never created.
        if (!Files.isDirectory(directory)) {
            return List.of();
        }
        try (Stream<Path> paths = Files.walk(directory)) {
            // Directories are dropped without following links, so a symbolic link is listed even
            // when it points at a directory; the exclusions are a string prefix test on the
            // platform-separated relative name.
            return paths.filter(path -> !Files.isDirectory(path, java.nio.file.LinkOption.NOFOLLOW_LINKS))
                .map(path -> directory.relativize(path).toString())
                .filter(path -> !path.startsWith(".develocity") && !path.startsWith("init.d"))
                .sorted()
                .toList();
        } catch (IOException e) {
            // Rethrows a walk failure unchecked, so callers need no throws clause.
            throw new UncheckedIOException(e);
        }
    }

    public static void write(Path file, String content) {
        IoSupport.runUnchecked(() -> {
            // Parents come first because Files.writeString does not create directories;
            // writeString encodes in UTF-8 and replaces the content of an existing file, which
            // tests rely on when they rewrite a file.
            Files.createDirectories(file.getParent());
            Files.writeString(file, content);
        });
    }
}
