package com.torronix.develocity.artifactcache.obfuscated.events;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;

import jdk.jfr.Event;
import jdk.jfr.Label;

/**
 * Base of the events that each track one HTTP request to the Edge, so the request code can attach any of them to the
 * request it sends. Being abstract, it is not an event type of its own.
 */
public abstract class RequestEvent extends Event {

    // The HTTP client fills these three as the request goes out and the response comes in.
    @Label("Method")
    public @Nullable String method = null;

    @Label("Path")
    public @Nullable String path = null;

    // 0 until a response arrived.
    @Label("Status")
    public int status;
}
