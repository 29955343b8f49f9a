package com.torronix.develocity.artifactcache.gradle.projectregistry;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Switches on the build logic registry of the Gradle builds that use a Gradle user home: the build-side tooling keeps
 * the registry while the marker file {@code .develocity/artifact-cache/.enable-build-logic-registry} exists there.
 */
public final class BuildLogicRegistry {

    private BuildLogicRegistry() {
    }

    /**
     * Creates the marker, and the directories above it, below {@code gradleUserHome}. An existing marker is kept as an
     * empty file.
     */
    public static void enable(Path gradleUserHome) throws IOException {
        Path marker = gradleUserHome.resolve(".develocity/artifact-cache/.enable-build-logic-registry");
        Files.createDirectories(marker.getParent());
        Files.writeString(marker, "");
    }
}
