/*
 * Builds an AccessKeyRegistry from a fixed, ordered list of access-key sources: the built-in
 * defaults, the DEVELOCITY_ACCESS_KEY environment variable, then the two Develocity configuration
 * directories under the user's home. The list is filled once, in the constructor. Each call to
 * get() or buildRegistry() combines the list again into a new registry.
 */
package com.torronix.develocity.artifactcache.obfuscated.connection;

import com.torronix.develocity.artifactcache.obfuscated.accesskey.AccessKeyRegistry;
import com.torronix.develocity.artifactcache.obfuscated.accesskey.AccessKeySource;
import com.torronix.enterprise.cli.CliContext;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

public class ConnectionSupplier implements Supplier<AccessKeyRegistry> {

    private final List<AccessKeySource> sources = new ArrayList<>();

    public static ConnectionSupplier create(CliContext ctx) {
        // The home directory comes from the user.home system property. The two Gradle and Maven
        // config directories are resolved relative to it.
        Path userHome = Path.of(System.getProperty("user.home"));
        return new ConnectionSupplier(ctx, userHome.resolve(".gradle/develocity"), userHome.resolve(".m2/.develocity"));
    }

    private ConnectionSupplier(CliContext ctx, Path... dvConfigDirs) {
        sources.add(AccessKeySource.defaults());
        // The environment value is looked up through the CLI context rather than System.getenv. It
        // takes second place in the list, after the defaults and before both directories.
        sources.add(AccessKeySource.fromValue(ctx.environmentVariables.get("DEVELOCITY_ACCESS_KEY")));
        Arrays.stream(dvConfigDirs)
                .map(Path::toFile)
                .map(AccessKeySource::fromDirectory)
                .forEach(sources::add);
    }

    public AccessKeyRegistry buildRegistry() {
        return AccessKeySource.combined(sources)
                .toRegistry();
    }

    @Override
    public AccessKeyRegistry get() {
        // Delegates without caching, so every call produces a new registry.
        return buildRegistry();
    }

}
