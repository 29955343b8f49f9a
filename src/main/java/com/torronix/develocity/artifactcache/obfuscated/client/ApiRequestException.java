/*
 * Checked exception for failed API requests that can carry the request id and request URL
 * alongside the message and cause. The three shorter constructors all delegate to the
 * four-argument one and fill absent parts with null, so either getter may return null.
 */
package com.torronix.develocity.artifactcache.obfuscated.client;

import java.net.URL;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;

final class ApiRequestException extends Exception {

    @Nullable
    private final String requestId;

    @Nullable
    private final URL requestUrl;

    ApiRequestException(String message) {
        this(message, null, null, null);
    }

    ApiRequestException(String message, Throwable cause) {
        this(message, cause, null, null);
    }

    ApiRequestException(String message, @Nullable String requestId, @Nullable URL requestUrl) {
        this(message, null, requestId, requestUrl);
    }

    ApiRequestException(String message, @Nullable Throwable cause, @Nullable String requestId, @Nullable URL requestUrl) {
        super(message, cause);
        this.requestId = requestId;
        this.requestUrl = requestUrl;
    }

    @Nullable
    String getRequestId() {
        return requestId;
    }

    @Nullable
    URL getRequestUrl() {
        return requestUrl;
    }

}
