package com.torronix.develocity.artifactcache.obfuscated.gradle;

import com.torronix.develocity.artifactcache.gradle.projectregistry.ProjectRegistryFile;
import com.torronix.develocity.artifactcache.obfuscated.archive.JsonUtils;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * Finds the project registry files in {@code .develocity/artifact-cache/project-registry/} under the Gradle user
 * home: one {@code *.json} file per build, see {@link ProjectRegistryFile}.
 */
public final class ProjectRegistries {

    private static final String REGISTRY_DIRECTORY = ".develocity/artifact-cache/project-registry";

    private ProjectRegistries() {
    }

    /**
     * Reads every registry file, in file name order. A file that cannot be read is skipped with a warning, so one
     * broken file does not hide the other builds.
     *
     * @return the registry files, empty when there is no registry directory
     */
    public static List<ProjectRegistryFile> findAll(Path gradleUserHome, ConsoleLogger consoleLogger) {
        Path registryDirectory = gradleUserHome.resolve(REGISTRY_DIRECTORY);
        if (!Files.isDirectory(registryDirectory)) {
            return List.of();
        }
        List<Path> registryFiles;
        try (Stream<Path> files = Files.list(registryDirectory)) {
            registryFiles = files.filter(file -> file.getFileName().toString().endsWith(".json")).sorted().toList();
        } catch (IOException | UncheckedIOException e) {
            consoleLogger.warnFormatted("Failed to list project registry directory '%s': %s", registryDirectory, e.getMessage());
            return List.of();
        }
        List<ProjectRegistryFile> registries = new ArrayList<>();
        for (Path registryFile : registryFiles) {
            try {
                registries.add(JsonUtils.getDefaultMapper().readValue(registryFile.toFile(), ProjectRegistryFile.class));
            } catch (IOException e) {
                consoleLogger.warnFormatted("Skipping unreadable project registry '%s': %s", registryFile, e.getMessage());
            }
        }
        return registries;
    }
}
