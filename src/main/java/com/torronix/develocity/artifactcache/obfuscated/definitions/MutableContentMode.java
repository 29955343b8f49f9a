package com.torronix.develocity.artifactcache.obfuscated.definitions;

import com.torronix.develocity.artifactcache.obfuscated.discovery.PathMatchers;

/**
 * Controls whether and how an element type participates in mutable-content capture.
 */
public sealed interface MutableContentMode
    permits MutableContentMode.Unspecified, MutableContentMode.Disabled, MutableContentMode.Matching {

    /**
     * No explicit declaration.
     */
    Unspecified UNSPECIFIED = new Unspecified();

    /**
     * Mutable content capture is explicitly disabled for this element type.
     */
    Disabled DISABLED = new Disabled();

    /**
     * Mutable content matching is enabled with the given matcher.
     */
    static Matching matching(PathMatchers.FileMatcher matcher) {
        // The matcher is not checked here. ContentDefinition.withMutableContentMatching rejects an
        // empty spec before calling this.
        return new Matching(matcher);
    }

    /**
     * Whether mutable content handling is explicitly declared, i.e. this mode is not {@link Unspecified}.
     */
    default boolean isMutable() {
        // Disabled also counts as declared, so this is true for both Disabled and Matching. Only
        // Unspecified yields false.
        return !(this instanceof Unspecified);
    }

    /**
     * Records compare by value, so every Unspecified instance equals UNSPECIFIED.
     */
    record Unspecified() implements MutableContentMode {}

    record Disabled() implements MutableContentMode {}

    record Matching(PathMatchers.FileMatcher matcher) implements MutableContentMode {}

}
