package com.torronix.develocity.artifactcache.obfuscated.telemetry;

import com.torronix.develocity.artifactcache.obfuscated.events.RequestEvent;
import com.linecorp.armeria.client.DecoratingHttpClientFunction;
import com.linecorp.armeria.client.RequestOptionsBuilder;
import com.linecorp.armeria.common.logging.RequestLogProperty;

import io.netty.util.AttributeKey;

/**
 * Fills the {@link RequestEvent} of an Edge request with what only the HTTP client sees: the method and path sent
 * and the status answered. The event travels with the request as an attribute of its options, so requests without
 * a recording event pass through untouched.
 */
public final class RequestOptionsDecorator {

    private static final AttributeKey<RequestEvent> REQUEST_EVENT = AttributeKey.valueOf(RequestOptionsDecorator.class, "REQUEST_EVENT");

    private RequestOptionsDecorator() {
    }

    /**
     * Attaches the event to the request these options are used for.
     */
    public static RequestOptionsBuilder apply(RequestOptionsBuilder builder, RequestEvent event) {
        return builder.attr(REQUEST_EVENT, event);
    }

    public static DecoratingHttpClientFunction newDecorator() {
        return (delegate, ctx, req) -> {
            RequestEvent event = ctx.attr(REQUEST_EVENT);
            if (event != null) {
                event.method = req.method().name();
                event.path = req.path();
                // With retries, each attempt passes here; the status of the last attempt stays.
                ctx.log().whenAvailable(RequestLogProperty.RESPONSE_HEADERS)
                    .thenAccept(log -> event.status = log.responseHeaders().status().code());
            }
            return delegate.execute(ctx, req);
        };
    }
}
