package com.torronix.develocity.artifactcache.obfuscated.autodetect;

import java.util.Map;
import java.util.Properties;

/**
 * The environment of a command run that defaults of the restore options may be detected from.
 *
 * <p>It is a plain value and not a picocli mixin: the command builds it from its own context before picocli has parsed
 * anything, so that the mixins built from it can use it.
 *
 * @param environmentVariables the environment variables of the run
 * @param systemProperties the system properties of the run
 * @param enabled whether values may be detected at all
 */
public record AutodetectOptions(Map<String, String> environmentVariables, Properties systemProperties, boolean enabled) {}
