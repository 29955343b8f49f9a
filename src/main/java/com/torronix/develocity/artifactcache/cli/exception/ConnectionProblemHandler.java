package com.torronix.develocity.artifactcache.cli.exception;

/**
 * A client holding connections that must be released. Unlike {@link AutoCloseable}, closing throws no checked
 * exception, so clients can be closed in try-with-resources without a catch.
 */
public interface ConnectionProblemHandler extends AutoCloseable {

    @Override
    void close();
}
