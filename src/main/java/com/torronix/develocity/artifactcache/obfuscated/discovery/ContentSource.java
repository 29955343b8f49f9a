/*
 * Common contract for scanners and composites that produce content selectors.
 */
package com.torronix.develocity.artifactcache.obfuscated.discovery;

import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentSelectors;

public interface ContentSource {
    ContentSelectors collectContent();
}
