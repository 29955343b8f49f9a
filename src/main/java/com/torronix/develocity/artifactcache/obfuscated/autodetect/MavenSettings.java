package com.torronix.develocity.artifactcache.obfuscated.autodetect;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the local repository location from a Maven {@code settings.xml}.
 */
final class MavenSettings {

    // ${env.NAME} reads an environment variable, any other ${name} a system property, as Maven does.
    private static final Pattern EXPRESSION = Pattern.compile("\\$\\{([^}]+)}");
    private static final String ENV_PREFIX = "env.";

    private MavenSettings() {
    }

    /**
     * The {@code <localRepository>} of the settings file, with its {@code ${...}} expressions filled in. Empty when
     * the file or the element is missing or blank, and, with a warning, when the file cannot be read or the value is
     * no valid path.
     */
    static Optional<Path> resolveRepository(Path settingsXml, ConsoleLogger logger, Map<String, String> env, Properties props) {
        if (!Files.isRegularFile(settingsXml)) {
            return Optional.empty();
        }

        @Nullable String localRepository;
        try {
            localRepository = readLocalRepository(settingsXml);
        } catch (IOException | SAXException | ParserConfigurationException e) {
            logger.warnFormatted("Autodetect (Maven): Ignoring '%s', it could not be read: %s", settingsXml, e.getMessage());
            return Optional.empty();
        }
        if (localRepository == null || localRepository.isBlank()) {
            return Optional.empty();
        }

        String resolved = interpolate(localRepository.strip(), env, props);
        try {
            return Optional.of(Path.of(resolved));
        } catch (InvalidPathException e) {
            logger.warnFormatted("Autodetect (Maven): Ignoring the local repository in '%s', it is not a valid path: %s", settingsXml, resolved);
            return Optional.empty();
        }
    }

    /**
     * The text of the {@code <localRepository>} element directly below the root, or null when there is none.
     */
    @Nullable
    private static String readLocalRepository(Path settingsXml) throws IOException, SAXException, ParserConfigurationException {
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        // The parser's own handler would print parse errors to stderr; this one only throws them, so the caller's
        // warning is the one report.
        builder.setErrorHandler(new DefaultHandler());
        Element root = builder.parse(settingsXml.toFile()).getDocumentElement();
        for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE && "localRepository".equals(child.getNodeName())) {
                return child.getTextContent();
            }
        }
        return null;
    }

    /**
     * An expression with no value is left as written, as Maven leaves it.
     */
    private static String interpolate(String value, Map<String, String> env, Properties props) {
        Matcher matcher = EXPRESSION.matcher(value);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            String name = matcher.group(1);
            String replacement = name.startsWith(ENV_PREFIX)
                ? env.get(name.substring(ENV_PREFIX.length()))
                : props.getProperty(name);
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement != null ? replacement : matcher.group()));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
