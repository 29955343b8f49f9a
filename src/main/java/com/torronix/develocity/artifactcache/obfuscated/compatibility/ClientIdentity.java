/*
 * Parses, validates and serializes the client identity header, which holds a component/version
 * token, an API version and an optional comma-separated capability list. fromHeader matches the
 * trimmed header against one pattern, parses the API version and then the capabilities, and
 * returns empty with a sanitized debug log on any failure. The canonical constructor rejects null
 * fields, an invalid API version, and any field its character pattern does not fully match.
 * toHeaderValue writes the fields back in the same grammar.
 */
package com.torronix.develocity.artifactcache.obfuscated.compatibility;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;

/**
 * Client identity carried on the {@value #HEADER_NAME} header, in the grammar:
 * <pre>
 * X-Develocity-Client = &lt;component&gt;/&lt;version&gt; api=&lt;apiVersion&gt; [caps=&lt;cap&gt;,&lt;cap&gt;,…]
 * </pre>
 */
@SuppressFBWarnings(
    value = "SECRD",
    justification = "HEADER_PATTERN's quantified character classes are pairwise disjoint from what follows them "
        + "(component excludes '/', version/api/caps exclude whitespace), so no input position can be matched by "
        + "more than one split; manually confirmed no catastrophic backtracking is possible."
)
public record ClientIdentity(String component, String version, ApiVersion apiVersion, List<String> capabilities) {

    public static final String HEADER_NAME = "X-Develocity-Client";

    private static final Logger LOG = LoggerFactory.getLogger(ClientIdentity.class);

    /**
     * Control characters, format characters such as zero-width and bidi controls, and the Unicode
     * line and paragraph separators; these are excluded from every field and replaced in logged
     * text.
     */
    private static final String UNSAFE_CHARS = "\\p{Cc}\\p{Cf}\\u2028\\u2029";
    /**
     * The component excludes '/' because the first slash in the header separates it from the
     * version.
     */
    private static final String COMPONENT_CHARS_REGEX = "[^/\\s" + UNSAFE_CHARS + "]+";
    private static final String TOKEN_CHARS_REGEX = "[^\\s" + UNSAFE_CHARS + "]+";
    /**
     * Capabilities exclude commas because commas separate them within the caps list.
     */
    private static final String CAPABILITY_CHARS_REGEX = "[^,\\s" + UNSAFE_CHARS + "]+";

    private static final Pattern COMPONENT_PATTERN = Pattern.compile(COMPONENT_CHARS_REGEX);
    private static final Pattern VERSION_PATTERN = Pattern.compile(TOKEN_CHARS_REGEX);
    private static final Pattern CAPABILITY_PATTERN = Pattern.compile(CAPABILITY_CHARS_REGEX);
    /**
     * The caps group uses the general token class, so its commas are captured here and split later
     * by parseCapabilities. For "app/1.2 api=1.0.0 caps=a,b" the groups are app, 1.2, 1.0.0 and
     * a,b.
     */
    private static final Pattern HEADER_PATTERN = Pattern.compile(
        "(?<component>" + COMPONENT_CHARS_REGEX + ")/" +
        "(?<version>" + TOKEN_CHARS_REGEX + ")" +
        "\\s+api=(?<api>" + TOKEN_CHARS_REGEX + ")" +
        "(?:\\s+caps=(?<caps>" + TOKEN_CHARS_REGEX + "))?"
    );

    private static final int MAX_LOG_LENGTH = 200;
    private static final Pattern UNSAFE_CHAR_PATTERN = Pattern.compile("[" + UNSAFE_CHARS + "]");

    /**
     * The checks run in this order: nulls first, then API version validity, which throws
     * IllegalStateException, then each field pattern, which throws IllegalArgumentException.
     * List.copyOf rejects null entries and makes the stored list immutable, so caller changes made
     * after validation cannot reach it.
     */
    public ClientIdentity(String component, String version, ApiVersion apiVersion, List<String> capabilities) {
        Objects.requireNonNull(component);
        Objects.requireNonNull(version);
        Objects.requireNonNull(apiVersion);
        Objects.requireNonNull(capabilities);
        apiVersion.requireValid();
        validateField(COMPONENT_PATTERN, "component", component);
        validateField(VERSION_PATTERN, "version", version);
        List<String> copy = List.copyOf(capabilities);
        for (String capability : copy) {
            validateField(CAPABILITY_PATTERN, "capability", capability);
        }
        this.component = component;
        this.version = version;
        this.apiVersion = apiVersion;
        this.capabilities = copy;
    }

    private static String sanitizeForLog(String raw) {
        // Truncation happens before replacement, so a 5000-character header logs as its first 200
        // characters with each unsafe character shown as '?'.
        String truncated = raw.length() <= MAX_LOG_LENGTH ? raw : raw.substring(0, MAX_LOG_LENGTH);
        return UNSAFE_CHAR_PATTERN.matcher(truncated).replaceAll("?");
    }

    private static void validateField(Pattern pattern, String field, String value) {
        // matches() requires the whole value to fit, so an empty value or one containing
        // whitespace fails.
        if (!pattern.matcher(value).matches()) {
            throw new IllegalArgumentException(
                "ClientIdentity " + field + " \"" + value + "\" cannot be encoded losslessly into the "
                    + HEADER_NAME + " header format"
            );
        }
    }

    /**
     * Parses an {@value #HEADER_NAME} header value, returning {@link Optional#empty()} when the header is absent,
     * malformed, or names an invalid API version.
     */
    public static Optional<ClientIdentity> fromHeader(@Nullable String headerValue) {
        // An absent or empty header returns empty without logging.
        if (headerValue == null || headerValue.isEmpty()) {
            return Optional.empty();
        }
        // Only surrounding whitespace is trimmed; the whole remaining text must match, so an extra
        // trailing token that is not a caps clause fails.
        Matcher matcher = HEADER_PATTERN.matcher(headerValue.trim());
        if (!matcher.matches()) {
            // Goes through sanitizeForLog so header content cannot put line breaks or control
            // characters into the log.
            LOG.debug(
                "Ignoring {} header that does not match the expected format: {}",
                HEADER_NAME,
                sanitizeForLog(headerValue)
            );
            return Optional.empty();
        }

        // The version is checked with isValid before the capabilities are parsed, so an invalid
        // version short-circuits here instead of reaching requireValid in the constructor.
        ApiVersion apiVersion = ApiVersion.parse(matcher.group("api"));
        // A caps group with a blank entry (leading, trailing or double comma) is rejected, since it would
        // otherwise round-trip into an ambiguous "caps=a,,b" header.
        Optional<List<String>> validatedCapabilities = apiVersion.isValid()
            ? parseCapabilities(matcher.group("caps"))
            : Optional.empty();
        if (validatedCapabilities.isEmpty()) {
            LOG.debug(
                "Ignoring {} header with an invalid api version or malformed caps: {}",
                HEADER_NAME,
                sanitizeForLog(headerValue)
            );
            return Optional.empty();
        }

        // The captured groups already satisfy the constructor's patterns, and the capabilities are
        // non-empty, comma-free and whitespace-free, so construction does not throw on this path.
        return Optional.of(new ClientIdentity(
            matcher.group("component"),
            matcher.group("version"),
            apiVersion,
            validatedCapabilities.get()
        ));
    }

    /**
     * Splits the captured caps group on commas. Returns empty when any entry is blank; an absent group yields an
     * empty list.
     */
    private static Optional<List<String>> parseCapabilities(@Nullable String capsGroup) {
        if (capsGroup == null) {
            return Optional.of(List.of());
        }
        // The -1 limit keeps trailing empty strings, so "a,b," yields ["a","b",""] and is rejected
        // instead of silently losing the trailing comma.
        String[] parts = capsGroup.split(",", -1);
        for (String part : parts) {
            // Captured parts cannot contain whitespace, so this effectively rejects empty entries.
            if (part.isBlank()) {
                return Optional.empty();
            }
        }
        return Optional.of(List.of(parts));
    }

    /**
     * Serializes this identity to an {@value #HEADER_NAME} header value.
     */
    public String toHeaderValue() {
        StringBuilder builder = new StringBuilder();
        builder.append(component)
            .append('/')
            .append(version)
            .append(" api=")
            .append(apiVersion.asString());
        // The caps clause is omitted for an empty list, which is how an absent caps group parses
        // back.
        if (!capabilities.isEmpty()) {
            builder.append(" caps=").append(String.join(",", capabilities));
        }
        return builder.toString();
    }

}
