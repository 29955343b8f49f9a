package com.torronix.develocity.artifactcache.cli.util;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * Finds the element whose path prefix starts a given path.
 * <p>
 * A prefix is a plain string prefix, except that it may hold glob segments such as {@code [1-9]*}, which match one
 * name, so the Gradle transforms prefix starts {@code caches/8.5/transforms/abc}. A prefix may end mid-name, as
 * {@code caches/modules-2/metadata-2.} does. When several prefixes start a path, the most specific one wins: the
 * one with more segments, then the one with fewer glob segments, then the longer one.
 *
 * @param <T> the element type
 */
public final class ElementMatcherMap<T> {

    private static final Comparator<PrefixMatcher<?>> MOST_SPECIFIC_FIRST = Comparator
        .<PrefixMatcher<?>>comparingInt(m -> -m.segmentCount())
        .thenComparingInt(PrefixMatcher::globSegmentCount)
        .thenComparingInt(m -> -m.prefix().length());

    private final List<PrefixMatcher<T>> matchers;

    public ElementMatcherMap(Map<String, T> prefixToElement) {
        this.matchers = prefixToElement.entrySet().stream()
            .map(entry -> PrefixMatcher.of(entry.getKey(), entry.getValue()))
            .sorted(MOST_SPECIFIC_FIRST)
            .toList();
    }

    /**
     * @param normalizedPath a path relative to the content root, with '/' as separator
     * @return the element of the most specific prefix that starts the path, if any
     */
    public Optional<T> lookup(String normalizedPath) {
        return matchers.stream()
            .filter(matcher -> matcher.pattern().matcher(normalizedPath).lookingAt())
            .map(PrefixMatcher::element)
            .findFirst();
    }

    private record PrefixMatcher<T>(String prefix, Pattern pattern, int segmentCount, int globSegmentCount, T element) {

        static <T> PrefixMatcher<T> of(String prefix, T element) {
            int segmentCount = 0;
            int globSegmentCount = 0;
            for (String segment : prefix.split("/")) {
                segmentCount++;
                if (segment.chars().anyMatch(c -> c == '*' || c == '?' || c == '[')) {
                    globSegmentCount++;
                }
            }
            return new PrefixMatcher<>(prefix, Pattern.compile(toRegex(prefix)), segmentCount, globSegmentCount, element);
        }

        /**
         * Translates the glob syntax of the prefixes: {@code *} and {@code ?} stay within one name, {@code [...]} is a
         * character class, negated by a leading {@code !}. Everything else is literal.
         */
        private static String toRegex(String prefix) {
            StringBuilder regex = new StringBuilder();
            int i = 0;
            while (i < prefix.length()) {
                char c = prefix.charAt(i);
                int classEnd = c == '[' ? prefix.indexOf(']', i + 1) : -1;
                if (c == '*') {
                    regex.append("[^/]*");
                } else if (c == '?') {
                    regex.append("[^/]");
                } else if (classEnd > i + 1) {
                    String members = prefix.substring(i + 1, classEnd);
                    // A negated class must not match the separator either.
                    regex.append('[')
                        .append(members.startsWith("!") ? "^/" + members.substring(1) : members)
                        .append(']');
                    i = classEnd;
                } else {
                    regex.append(Pattern.quote(String.valueOf(c)));
                }
                i++;
            }
            return regex.toString();
        }
    }
}
