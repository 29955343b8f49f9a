package com.torronix.develocity.artifactcache.obfuscated.archive;

import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentRoot;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentRootType.BuiltInRootType;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The restore targets of a run, one per built-in root type, in the order the roots were given.
 */
public final class RestoreTargets {

    private final Map<BuiltInRootType, RestoreTarget> byKind = new LinkedHashMap<>();

    /**
     * Roots of other types than the built-in ones have no place in an image and are left out.
     */
    public RestoreTargets(List<ContentRoot> roots, ConsoleLogger consoleLogger) {
        for (ContentRoot root : roots) {
            if (root.type() instanceof BuiltInRootType kind) {
                byKind.put(kind, new RestoreTarget(root));
                consoleLogger.debugFormatted("Restore target for %s: %s", kind.getDisplayName(), root.path());
            }
        }
    }

    public Map<BuiltInRootType, RestoreTarget> byKind() {
        return Collections.unmodifiableMap(byKind);
    }

    public Optional<RestoreTarget> find(BuiltInRootType kind) {
        return Optional.ofNullable(byKind.get(kind));
    }
}
