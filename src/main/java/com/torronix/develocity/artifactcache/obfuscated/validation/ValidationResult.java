package com.torronix.develocity.artifactcache.obfuscated.validation;

import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * A value together with the first rule it broke, if any. Checks are chained; once a check fails, later checks are not
 * run and the first violation is kept.
 */
public final class ValidationResult<T> {

    private final T value;
    private final Optional<Violation> violation;

    private ValidationResult(T value, Optional<Violation> violation) {
        this.value = value;
        this.violation = violation;
    }

    public static <T> ValidationResult<T> valid(T value) {
        return new ValidationResult<>(value, Optional.empty());
    }

    /**
     * The message is built only when the predicate fails.
     */
    public ValidationResult<T> check(Predicate<T> rule, Function<T, String> message) {
        if (violation.isPresent() || rule.test(value)) {
            return this;
        }
        return new ValidationResult<>(value, Optional.of(new Violation(message.apply(value))));
    }

    /**
     * Combines this result with another one. The action runs only when both are valid; otherwise the result carries
     * this result's violation, or else the other's.
     */
    public <U> ValidationResult<T> then(ValidationResult<U> other, BiConsumer<T, U> action) {
        if (violation.isPresent()) {
            return this;
        }
        if (other.violation.isPresent()) {
            return new ValidationResult<>(value, other.violation);
        }
        action.accept(value, other.value);
        return this;
    }

    public void ifInvalid(Consumer<Violation> handler) {
        violation.ifPresent(handler);
    }

    /**
     * A broken rule, described for the user.
     */
    public record Violation(String message) {
    }
}
