package com.torronix.develocity.artifactcache.obfuscated.autodetect;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.server.ConnectionFactory;
import com.torronix.develocity.artifactcache.obfuscated.validation.ValidationResult;

import java.nio.file.Path;
import java.util.Objects;
import java.util.stream.Stream;

import picocli.CommandLine.Option;

/**
 * Where the cache is, taken from the command line: a server that names the Edge, an Edge address, or a local cache
 * directory. Exactly one of the three must be given.
 */
public class ServerOptions {

    @Option(names = "--server", paramLabel = "<url>", description = "URL of the server that names the Edge to use")
    @Nullable
    public String url;

    @Option(names = "--edge", paramLabel = "<url>", description = "URL of the Edge to use, without asking a server for it")
    @Nullable
    public String edgeUrl;

    @Option(names = "--edge-dir", paramLabel = "<dir>", description = "Local directory to use as the cache, without a server or an access key")
    @Nullable
    public Path edge;

    @Option(names = "--allow-untrusted-server", description = "Accepts TLS certificates that cannot be verified")
    public boolean allowUntrustedServer;

    /**
     * The `--server` address, or null when it was not given.
     */
    @Nullable
    public ConnectionFactory defaultConnectionFactory() {
        return url == null ? null : ConnectionFactory.parse(url);
    }

    /**
     * The `--edge` address, or null when it was not given.
     */
    @Nullable
    public ConnectionFactory explicitConnectionFactory() {
        return edgeUrl == null ? null : ConnectionFactory.parse(edgeUrl);
    }

    public ValidationResult<ServerOptions> validate() {
        return ValidationResult.valid(this)
            .check(
                options -> Stream.of(options.url, options.edgeUrl, options.edge).filter(Objects::nonNull).count() == 1,
                options -> "Exactly one of --server, --edge and --edge-dir is required"
            );
    }
}
