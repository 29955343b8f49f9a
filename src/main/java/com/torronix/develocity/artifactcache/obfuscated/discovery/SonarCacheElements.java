package com.torronix.develocity.artifactcache.obfuscated.discovery;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentRoot;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentRootType;
import com.torronix.develocity.artifactcache.obfuscated.definitions.SonarContent;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;

public class SonarCacheElements extends AbstractContentScanner {
    private final ContentRoot cacheLocation;

    public SonarCacheElements(Path sonarUserHome, ConsoleLogger consoleLogger) {
        super(ContentRootType.BuiltInRootType.SONAR.getToolName(), consoleLogger);
        this.cacheLocation = ContentRoot.forSonar(sonarUserHome);
    }

    @Override
    Map<ContentRoot, List<ContentDefinition>> collectDefinitions() {
        // The unzip marker suffix is given both as an exclusion and as a subtree exclusion, so
        // neither the marked directory nor anything below it is matched.
        return Map.of(cacheLocation, List.of(
            ContentDefinition.of(SonarContent.SONAR_CACHE_ENTRY, "cache/*/")
                .skipSubtreeAfterInclude(nodes -> nodes.withDirectorySuffixes(SonarContent.EXTRACTED_MARKER_SUFFIX))
                .withExclusions(exclusions -> exclusions.addDirectorySuffixes(SonarContent.UNZIP_MARKER_SUFFIX))
                .withExcludeSubtreeMatching(matcher -> matcher
                    .withDirectorySuffixes(SonarContent.UNZIP_MARKER_SUFFIX)),
            ContentDefinition.of(SonarContent.SONAR_CACHE_ENTRY, "cache/*")
        ));
    }
}
