/*
 * Decides which files of one Maven SNAPSHOT version directory to keep: maven-metadata files, two
 * resolver bookkeeping files, and files named with artifactId-baseVersion-timestamp-buildNumber
 * from the snapshot metadata. The constructor lists the non-local maven-metadata XML files newest
 * first, reads the first one holding both timestamp and buildNumber inside snapshot, and fixes the
 * prefix; accepts then does only string checks. When no metadata yields a version the prefix is
 * null and only metadata and bookkeeping files pass. An event brackets the lookup and is committed
 * with its result when shouldCommit allows.
 */
package com.torronix.develocity.artifactcache.obfuscated.discovery;

import com.torronix.develocity.artifactcache.obfuscated.events.SnapshotFilterEvent;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Accepts maven metadata, non-artifact data and the files of the newest snapshot in a SNAPSHOT element directory.
 */
final class SnapshotMetadataFilter implements Predicate<Path> {

    /**
     * Comparing right against left sorts newest first; e.g. a file modified at 11:00 sorts before
     * one modified at 10:00.
     */
    private static final Comparator<Path> MODIFIED_TIME_ORDER =
        (left, right) -> {
            try {
                return Files.getLastModifiedTime(right).compareTo(Files.getLastModifiedTime(left));
            } catch (IOException e) {
                // unreadable modification times compare as equal
                return 0;
            }
        };

    /**
     * Equal times, including failed reads, fall back to the path's string order, so the result
     * does not depend on directory listing order.
     */
    private static final Comparator<Path> PATH_ORDER =
        MODIFIED_TIME_ORDER.thenComparing(Path::toString);

    private static final Logger LOG = LoggerFactory.getLogger(SnapshotMetadataFilter.class);

    /**
     * Each thread gets its own XMLInputFactory, configured once on its first use.
     */
    private static final ThreadLocal<XMLInputFactory> XML_INPUT_FACTORY = ThreadLocal.withInitial(SnapshotMetadataFilter::createSafeXmlInputFactory);

    /**
     * Matched against the whole file name.
     */
    private static final Set<String> IGNORED_FILE_NAMES = Set.of("_remote.repositories", "resolver-status.properties");

    /**
     * Null when no snapshot version was found.
     */
    private final String prefix;

    /**
     * Resolves data needed by the predicate from maven metadata in the given SNAPSHOT directory.
     *
     * @param elementDirectory full path to a SNAPSHOT directory (e.g. `.../foo/bar/1.0-SNAPSHOT/`)
     */
    SnapshotMetadataFilter(Path elementDirectory) {
        // Begun before the metadata read so the event's duration covers the lookup.
        final SnapshotFilterEvent event = new SnapshotFilterEvent();
        event.begin();

        String elementDirectoryFileName = elementDirectory.getFileName().toString();
        // The parent directory name is taken as the artifact id; e.g. .../foo/bar/1.0-SNAPSHOT
        // gives bar.
        String artifactId = elementDirectory.getParent().getFileName().toString();
        // Cuts the nine characters of -SNAPSHOT, e.g. 1.0-SNAPSHOT gives 1.0; the caller must pass
        // a name ending in that suffix, and a name shorter than nine characters throws.
        String baseVersion = elementDirectoryFileName.substring(0, elementDirectoryFileName.length() - "-SNAPSHOT".length());

        String snapshotVersion = findSnapshotVersion(elementDirectory);
        // E.g. artifact bar, base 1.0, timestamp T and build number 3 give the prefix bar-1.0-T-3.
        this.prefix = snapshotVersion != null ? artifactId + "-" + baseVersion + "-" + snapshotVersion : null;

        // Event fields are filled only when the event will be committed.
        if (event.shouldCommit()) {
            event.directory = elementDirectory.toString();
            event.groupId = artifactId;
            event.prefix = prefix;
            event.snapshotVersionFound = (snapshotVersion != null);

            event.commit();
        }
    }

    /**
     * Accept non-artifact data and maven metadata needed to correctly cache element.
     *
     * @param file tarball path to potentially accept
     * @return `true` if the tarball data should go into the cache entry, `false` otherwise
     */
    public boolean accepts(Path file) {
        // Only the last name element is examined, so where the directory lives does not matter.
        String fileName = file.getFileName().toString();
        if (isMavenMetadata(fileName)) {
            // accept maven metadata
            return true;
        }
        if (IGNORED_FILE_NAMES.contains(fileName)) {
            // accept maven resolver bookkeeping files
            return true;
        }
        // The prefix also takes every classifier and extension of that timestamped build, such as
        // a .pom or -sources.jar; files of other builds carry another timestamp-buildNumber and
        // are rejected.
        if (prefix != null && fileName.startsWith(prefix)) {
            // only accept tarballs with the newest snapshot: timestamp-buildNumber
            return true;
        }
        return false;
    }

    private static boolean isMavenMetadata(String fileName) {
        return fileName.startsWith("maven-metadata-");
    }

    /**
     * Tries metadata files newest first and returns the first complete timestamp-buildNumber pair,
     * skipping unreadable or incomplete files; null when none yields one.
     */
    private static String findSnapshotVersion(Path directory) {
        // parse maven metadata
        for (Path metadataFile : listMetadataFiles(directory)) {
            String snapshotVersion = readSnapshotVersion(metadataFile);
            if (snapshotVersion != null) {
                return snapshotVersion;
            }
        }
        return null;
    }

    @SuppressFBWarnings(value = "XXE_XMLSTREAMREADER", justification = "XMLInputFactory is hardened in createSafeXmlInputFactory(): SUPPORT_DTD=false and IS_SUPPORTING_EXTERNAL_ENTITIES=false")
    private static String readSnapshotVersion(Path metadataFile) {
        // The stream and reader are both closed on every path: the reader in finally, the stream
        // by try-with-resources.
        try (InputStream inputStream = Files.newInputStream(metadataFile)) {
            XMLStreamReader xmlReader = XML_INPUT_FACTORY.get().createXMLStreamReader(inputStream);
            try {
                // Maven metadata structure:
                // <metadata>
                //   <versioning>
                //     <snapshot>
                //       <timestamp>...</timestamp>
                //       <buildNumber>...</buildNumber>
                //     </snapshot>
                //   </versioning>
                // </metadata>
                boolean inSnapshot = false;
                String timestamp = null;
                String buildNumber = null;

                while (xmlReader.hasNext()) {
                    // timestamp and buildNumber are only taken while inside snapshot, and the loop
                    // ends at the first closing snapshot element.
                    int event = xmlReader.next();

                    if (event == XMLStreamConstants.START_ELEMENT) {
                        String localName = xmlReader.getLocalName();

                        if ("snapshot".equals(localName)) {
                            inSnapshot = true;
                        } else if (inSnapshot && "timestamp".equals(localName)) {
                            // getElementText reads through the matching end tag, so that end event
                            // never reaches the loop.
                            timestamp = xmlReader.getElementText();
                        } else if (inSnapshot && "buildNumber".equals(localName)) {
                            buildNumber = xmlReader.getElementText();
                        }
                    } else if (event == XMLStreamConstants.END_ELEMENT) {
                        // stop once the snapshot element is closed
                        if ("snapshot".equals(xmlReader.getLocalName())) {
                            break;
                        }
                    }
                }

                // Both values are required; e.g. timestamp T with build number 5 gives T-5, while
                // a snapshot with only a timestamp gives null.
                if (timestamp != null && buildNumber != null) {
                    return timestamp + "-" + buildNumber;
                }
            } finally {
                xmlReader.close();
            }
        } catch (IOException | XMLStreamException e) {
            // Read and parse failures are logged at debug level and count as no version, so the
            // caller moves to the next file.
            LOG.debug("Failed to parse snapshot metadata {}: {}", metadataFile, e.getMessage());
        }
        return null;
    }

    private static List<Path> listMetadataFiles(Path directory) {
        List<Path> metadataFiles = new ArrayList<>();

        // The glob limits entries to maven-metadata-*.xml names; a listing failure keeps whatever
        // was collected, possibly nothing, which then means no prefix.
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(directory, "maven-metadata-*.xml")) {
            for (Path path : entries) {
                // skip local repository metadata
                if (!path.getFileName().toString().startsWith("maven-metadata-local")) {
                    metadataFiles.add(path);
                }
            }
        } catch (IOException e) {
            LOG.debug("Failed to list metadata files in {}: {}", directory, e.getMessage());
        }

        // newest modified first, ties broken by lexicographic path order
        metadataFiles.sort(PATH_ORDER);
        return metadataFiles;
    }

    private static XMLInputFactory createSafeXmlInputFactory() {
        XMLInputFactory factory = XMLInputFactory.newInstance();
        // prevent XML external entity (XXE) attacks
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        // With both properties off the reader neither resolves external entities nor processes
        // DTDs.
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        return factory;
    }

    /**
     * Predicate form, so the instance can be returned from FilterFactory.createFilter.
     */
    @Override
    public boolean test(Path path) {
        return accepts(path);
    }
}
