package com.torronix.develocity.artifactcache.cli.commands;

import com.torronix.develocity.artifactcache.obfuscated.archive.CacheClient;
import com.torronix.develocity.artifactcache.obfuscated.archive.JsonUtils;
import com.torronix.develocity.artifactcache.obfuscated.archive.RestoreTargets;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentElementType;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentRootType;
import com.torronix.develocity.artifactcache.obfuscated.definitions.GradleContent;
import com.torronix.develocity.artifactcache.obfuscated.definitions.MavenContent;
import com.torronix.develocity.artifactcache.obfuscated.digest.PathFingerprint;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.connection.ResolvedEdge;
import com.torronix.develocity.artifactcache.restorerecord.RestoreRecordBuilder;
import com.torronix.develocity.artifactcache.restorerecord.RestoreRecordEdgeBuilder;
import com.torronix.develocity.artifactcache.restorerecord.RestoreRecordEdge;
import com.torronix.develocity.artifactcache.restorerecord.RestoreRecordEnvelope;
import com.torronix.develocity.artifactcache.restorerecord.RestoreRecordPaths;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

/**
 * <p>Writes a restore record for each supported build tool after an Edge-served restore.</p>
 *
 * <p>
 * The record location is derived from the root of the tool's restore target,
 * i.e. {@code <gradle-user-home>} or {@code <maven-user-home>}.
 *
 * <h2>Design notes</h2>
 *
 * <h3>When a record is written</h3>
 *
 * <p>The restore record describes which artifacts were restored. To that end, the record:
 * <ul>
 *   <li>Is written only when the provenance is known — i.e., when the response was served from an Edge.</li>
 *   <li>Is written only when this restore served at least one artifact of the tool; otherwise the previous
 *       record is kept.</li>
 *   <li>Is written to a tool-specific location using the tool-specific restore target roots:
 *       {@link ContentRootType.BuiltInRootType#GRADLE_USER_HOME} and
 *       {@link ContentRootType.BuiltInRootType#MAVEN_M2}. A previous record stored at these locations
 *       is overwritten.</li>
 * </ul>
 */
class RestoreRecordWriter {

    /**
     * One shared, stateless-use instance derives the record file location from a target root.
     */
    private static final RestoreRecordPaths RESTORE_RECORD_PATHS = RestoreRecordPaths.create();

    /**
     * Gradle content element types whose restored artifacts are listed in the Gradle restore record.
     */
    private static final Set<ContentElementType> GRADLE_ARTIFACT_TYPES = Set.of(
        GradleContent.GRADLE_MODULES_FILES,
        GradleContent.GRADLE_GENERATED_JARS
    );

    /**
     * Maven content element types whose restored artifacts are listed in the Maven restore record.
     */
    private static final Set<ContentElementType> MAVEN_ARTIFACT_TYPES = Set.of(
        MavenContent.MAVEN_DEPENDENCY
    );

    private final ConsoleLogger consoleLogger;

    RestoreRecordWriter(ConsoleLogger consoleLogger) {
        this.consoleLogger = consoleLogger;
    }

    /**
     * Writes a restore record for each supported build tool that has a restore target in this restore.
     *
     * <p>Nothing is written if the response was not served from an Edge (i.e. the provenance is unknown).
     */
    void writeRestoreRecords(
        CacheClient.RestoreSession operationResult,
        Optional<ResolvedEdge> resolvedEdge,
        RestoreTargets restoreTargets,
        Instant createdAt
    ) {
        // Without an Edge no record is written, and records from earlier restores stay untouched.
        if (resolvedEdge.isEmpty()) {
            consoleLogger.debug("Not writing a restore record: no Edge location served this restore.");
            return;
        }
        var edge = resolvedEdge.get();
        restoreTargets.find(ContentRootType.BuiltInRootType.GRADLE_USER_HOME)
            .ifPresent(target -> writeRecord(
                "Gradle",
                RESTORE_RECORD_PATHS.recordFile(target.contentRoot().path()),
                ContentRootType.BuiltInRootType.GRADLE_USER_HOME,
                GRADLE_ARTIFACT_TYPES,
                operationResult,
                edge,
                createdAt
            ));
        // The record file lives under the MAVEN_M2 root, but its artifacts are matched on entries
        // restored to the MAVEN_REPOSITORY root type.
        restoreTargets.find(ContentRootType.BuiltInRootType.MAVEN_M2)
            .ifPresent(target -> writeRecord(
                "Maven",
                RESTORE_RECORD_PATHS.recordFile(target.contentRoot().path()),
                ContentRootType.BuiltInRootType.MAVEN_REPOSITORY,
                MAVEN_ARTIFACT_TYPES,
                operationResult,
                edge,
                createdAt
            ));
    }

    private void writeRecord(
        String buildTool,
        Path restoreRecord,
        ContentRootType artifactRootType,
        Set<ContentElementType> artifactTypes,
        CacheClient.RestoreSession operationResult,
        ResolvedEdge resolvedEdge,
        Instant createdAt
    ) {
        // Every failure, including Errors, becomes a warning. The restore continues, and the other
        // tool's record is still attempted.
        try {
            var artifactHashes = collectHashes(operationResult, artifactRootType, artifactTypes);
            // An empty list means no write at all, which keeps the previous record in place.
            if (artifactHashes.isEmpty()) {
                consoleLogger.debugFormatted(
                    "Not writing the %s restore record: this restore served no %s artifacts.",
                    buildTool,
                    buildTool
                );
                return;
            }
            var record = RestoreRecordBuilder.builder()
                .edge(buildEdge(resolvedEdge))
                .createdAt(createdAt.toString())
                .artifacts(artifactHashes)
                .build();
            Files.createDirectories(restoreRecord.getParent());
            // The default options create or truncate the file, so an earlier record at this path
            // is replaced.
            Files.write(
                restoreRecord,
                RestoreRecordEnvelope.wrap(JsonUtils.getDefaultMapper().writeValueAsBytes(record))
            );
            consoleLogger.debugFormatted(
                "Stored %s restore record listing %s artifacts at %s",
                buildTool,
                artifactHashes.size(),
                restoreRecord
            );
        } catch (Throwable failure) {
            consoleLogger.warnFormatted(
                "Failed to write %s restore record at %s: %s",
                buildTool,
                restoreRecord,
                describeFailure(failure)
            );
        }
    }

    private static RestoreRecordEdge buildEdge(ResolvedEdge resolvedEdge) {
        var edge = resolvedEdge.edge();
        return RestoreRecordEdgeBuilder.builder()
            .uri(edge.url().toString())
            .name(edge.name())
            .build();
    }

    /**
     * Collects the digests of every tool-specific artifact restored to its tool-specific target root.
     */
    private List<Long> collectHashes(
        CacheClient.RestoreSession operationResult,
        ContentRootType artifactRootType, Set<ContentElementType> artifactTypes
    ) {
        // A TreeSet drops duplicates and sorts ascending, e.g. fingerprints 7, 3, 7 give [3, 7].
        TreeSet<Long> hashes = new TreeSet<>();
        int unreadableEntries = 0;
        for (CacheClient.RestoredEntry result : operationResult.restoredEntries()) {
            // An entry counts only when both its root type and its element type match the tool.
            if (!artifactRootType.equals(result.root().type()) || !artifactTypes.contains(result.elementType())) {
                continue;
            }
            try {
                hashRestoredEntry(result.path(), hashes);
            } catch (IOException | UncheckedIOException ignored) {
                unreadableEntries++;
            }
        }
        if (unreadableEntries > 0) {
            consoleLogger.warnFormatted(
                "Could not list %s restored cache entries; the restore record omits their artifacts.",
                unreadableEntries
            );
        }
        // The returned list is an unmodifiable copy in ascending order.
        return List.copyOf(hashes);
    }

    /**
     * Computes the digests of the artifacts restored at {@code target}: the file itself, or — for an entry restored
     * as a directory — every file below it.
     */
    @SuppressFBWarnings(
        value = "SECPTI",
        justification = "Walks a directory the restore itself just created under a configured content root"
    )
    private static void hashRestoredEntry(Path target, Set<Long> into) throws IOException {
        if (Files.isRegularFile(target)) {
            into.add(PathFingerprint.fingerprint(target));
            return;
        }
        // A path that is neither a regular file nor a directory, e.g. a missing one, adds nothing
        // and is not counted as unreadable.
        if (!Files.isDirectory(target)) {
            return;
        }
        // Files.walk does not follow symbolic links into directories. Closing the stream releases
        // the open directory handles.
        try (Stream<Path> paths = Files.walk(target)) {
            paths
                .filter(Files::isRegularFile)
                .forEach(it -> into.add(PathFingerprint.fingerprint(it)));
        }
    }

    private static String describeFailure(Throwable failure) {
        // When there is no message, the class's simple name is used instead, e.g.
        // "NullPointerException".
        return failure.getMessage() == null ? failure.getClass().getSimpleName() : failure.getMessage();
    }
}
