package com.torronix.develocity.artifactcache.obfuscated.files;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

public final class DirectoryCreator {

    private DirectoryCreator() {
    }

    /**
     * Hands the directory to the creator only when it is not there yet, and returns it. The creator decides how the
     * directory is made and what a failure throws.
     */
    public static Path create(Path directory, Consumer<Path> creator) {
        if (!Files.isDirectory(directory)) {
            creator.accept(directory);
        }
        return directory;
    }
}
