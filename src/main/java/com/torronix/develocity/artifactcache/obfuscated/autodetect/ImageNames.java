package com.torronix.develocity.artifactcache.obfuscated.autodetect;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;

import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * The image names a restore looks for, in the order they are tried: the primary name (the first {@code --image}), then
 * the fallbacks (the further {@code --image}s), then the autodetected names.
 *
 * <p>Each name is kept in two forms, see {@link ImageNameFormatter}.
 */
public final class ImageNames {

    private final List<String> images;

    private ImageNames(List<String> images) {
        this.images = images;
    }

    /**
     * No source in the environment names an image, so the candidates are the given names alone and nothing is
     * autodetected, whatever {@code autodetectOptions} allows.
     */
    public static ImageNames of(List<String> images, AutodetectOptions autodetectOptions) {
        return new ImageNames(List.copyOf(images));
    }

    /**
     * The names in the order they are tried; the first whose image exists is used.
     */
    public List<ImageNameFormatter> candidates() {
        return images.stream().map(ImageNameFormatter::new).toList();
    }

    /**
     * The first given name, as given; null when no name was given.
     */
    public @Nullable String primary() {
        return images.isEmpty() ? null : images.get(0);
    }

    /**
     * The further given names, as given and joined into one value (events hold no lists), e.g. "b, c". Empty when
     * there is none.
     */
    public String fallbacks() {
        return images.stream().skip(1).collect(Collectors.joining(", "));
    }

    /**
     * Always empty, as {@link #of} detects no names.
     */
    public String autodetected() {
        return "";
    }

    /**
     * The name as given of the first candidate whose resolved form is {@code imageName}, the form a lookup reports;
     * null when no candidate has that form.
     */
    public @Nullable String toPlainImageName(String imageName) {
        return candidates()
            .stream()
            .filter(candidate -> candidate.resolved().equals(imageName))
            .map(ImageNameFormatter::raw)
            .findFirst()
            .orElse(null);
    }

    /**
     * Lists the candidates in order, e.g. "main, feature/x (resolved: feature_x)".
     */
    @Override
    public String toString() {
        return candidates().stream().map(ImageNameFormatter::toString).collect(Collectors.joining(", "));
    }

    /**
     * One image name in its two forms.
     *
     * @param raw the name as given on the command line
     */
    public record ImageNameFormatter(String raw) {

        private static final Pattern UNSAFE_CHARACTER = Pattern.compile("[^A-Za-z0-9._-]");

        /**
         * The form sent to the cache as the prefix of the image key and, by a local cache directory, used in the file
         * name of the image. The key goes into a path segment of the Edge's URL and is a file name below the cache
         * directory, so every character other than an ASCII letter, a digit, '.', '_' or '-' becomes '_': these are
         * safe in both, and a '/' or '\' can then never turn the key into a path. The image key always has a suffix
         * after the name, so even a name such as ".." cannot name a directory.
         */
        public String resolved() {
            return UNSAFE_CHARACTER.matcher(raw).replaceAll("_");
        }

        @Override
        public String toString() {
            String resolved = resolved();
            return resolved.equals(raw) ? raw : "%s (resolved: %s)".formatted(raw, resolved);
        }
    }
}
