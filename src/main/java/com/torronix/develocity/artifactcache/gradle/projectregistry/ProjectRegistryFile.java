package com.torronix.develocity.artifactcache.gradle.projectregistry;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * A project registry file, which the Gradle side writes under the Gradle user home for each build it runs once the
 * build logic registry is enabled. It names the build's root directory and its included builds:
 * <pre>
 * {@code
 * {"rootPath": "/home/user/project", "includedBuilds": ["", "build-logic", "/home/user/shared-logic"]}
 * }
 * </pre>
 */
public final class ProjectRegistryFile {

    private final String rootPath;
    private final List<String> includedBuilds;

    @JsonCreator
    public ProjectRegistryFile(@JsonProperty("rootPath") String rootPath, @JsonProperty("includedBuilds") List<String> includedBuilds) {
        this.rootPath = rootPath;
        this.includedBuilds = includedBuilds;
    }

    /**
     * The absolute path of the build's root directory.
     */
    public String getRootPath() {
        return rootPath;
    }

    /**
     * The builds to look into: paths relative to the root directory or absolute, where {@code ""} is the root build
     * itself.
     */
    public Iterable<String> getIncludedBuilds() {
        return includedBuilds;
    }
}
