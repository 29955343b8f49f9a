package com.torronix.develocity.artifactcache.obfuscated.pip;

import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.files.DirectoryDeleter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Creates the file journal trigger file {@code .develocity/pip/artifact-cache/.enable-file-journal}
 * under the pip cache directory.
 *
 * <p>Nothing is done when {@link PipContentFilter#isDisabled()} returns {@code true}.
 *
 * <p>Before the trigger file is written, the {@code journal-1/} directory is cleared: if it is a
 * symbolic link, the link is deleted; otherwise it is removed via {@link DirectoryDeleter}.
 * The trigger file is created as an empty regular file.
 */
public final class PipJournalTrigger {

    private static final String LABEL = "file journal trigger for pip";

    /**
     * Static utility; not instantiable.
     */
    private PipJournalTrigger() {}

    /**
     * Creates the {@code .develocity/pip/artifact-cache/.enable-file-journal} trigger file under
     * {@code pipCacheDir}, provided its parent directory resolves within the pip cache root and the
     * trigger path is not a symbolic link.
     *
     * Errors are not propagated; any {@link IOException} is logged as a warning instead.
     *
     * @param pipCacheDir the pip cache directory
     * @param log the console logger for diagnostic messages
     */
    public static void createTrigger(Path pipCacheDir, ConsoleLogger log) {
        // When disabled, journal-1 is also left untouched.
        if (PipContentFilter.isDisabled()) {
            log.debugFormatted("Skipping %s: disabled via -D%s", LABEL, PipContentFilter.DISABLED_PROPERTY);
            return;
        }
        var triggerFile = pipCacheDir.resolve(".develocity/pip/artifact-cache/.enable-file-journal");
        var triggerParent = triggerFile.getParent();
        try {
            // lexicalAnchor walks up from triggerParent until an existing ancestor is found.
            Path lexicalAnchor = triggerParent;
            // Files.exists follows links, so a dangling link counts as missing and the walk
            // continues above it.
            while (lexicalAnchor != null && !Files.exists(lexicalAnchor)) {
                lexicalAnchor = lexicalAnchor.getParent();
            }
            // Only happens for a relative pipCacheDir where none of its ancestors exist.
            if (lexicalAnchor == null) {
                log.warnFormatted("Skipping %s '%s': no existing ancestor directory found", LABEL, triggerFile);
                return;
            }
            // The real path of the existing part is the reference for every containment check
            // below.
            final Path baseDir = lexicalAnchor.toRealPath();
            // If lexicalAnchor is within pipCacheDir, baseDir must stay within the real pip cache root.
            // Otherwise, compute the root by appending the relative path from lexicalAnchor to
            // pipCacheDir onto baseDir.
            Path realPipCacheRoot;
            // Path.startsWith compares whole name elements, not string prefixes.
            if (lexicalAnchor.startsWith(pipCacheDir)) {
                realPipCacheRoot = pipCacheDir.toRealPath();
                if (!baseDir.startsWith(realPipCacheRoot)) {
                    log.warnFormatted("Skipping %s '%s': parent directory escapes pip cache root", LABEL, triggerFile);
                    return;
                }
            } else {
                // pipCacheDir does not exist yet, so its expected real location is the real anchor
                // plus the missing names; e.g. anchor /a with real path /b and pipCacheDir /a/c/d
                // give /b/c/d.
                realPipCacheRoot = baseDir.resolve(lexicalAnchor.relativize(pipCacheDir)).normalize();
            }
            Files.createDirectories(triggerParent);
            // Checked again after creation, because missing directories are created through
            // whatever links exist at that moment; escaping directories may remain, but nothing is
            // written.
            if (!triggerParent.toRealPath().startsWith(realPipCacheRoot)) {
                log.warnFormatted("Skipping %s '%s': parent directory escapes pip cache root", LABEL, triggerFile);
                return;
            }
            // Never write through a symbolic link.
            if (Files.isSymbolicLink(triggerFile)) {
                log.warnFormatted("Skipping %s '%s': path is a symbolic link", LABEL, triggerFile);
                return;
            }
            // Clear any existing journal entries before creating the trigger.
            clearJournalDir(pipCacheDir.resolve(".develocity/pip/artifact-cache/journal-1"));
            // Creates the file or truncates an existing one to zero bytes.
            Files.writeString(triggerFile, "");
            log.debugFormatted("Created %s: %s", LABEL, triggerFile);
        } catch (IOException e) {
            log.warnFormatted("Failed to create %s '%s': %s", LABEL, triggerFile,
                    PipContentFilter.describeError(e));
        }
    }

    /**
     * Clears the {@code journal-1/} directory. If it is a symbolic link, the link is deleted;
     * otherwise the directory is removed via {@link DirectoryDeleter}.
     */
    private static void clearJournalDir(Path journalDir) throws IOException {
        // The link itself is removed; the directory it points to is not touched.
        if (Files.isSymbolicLink(journalDir)) {
            Files.deleteIfExists(journalDir);
        } else {
            DirectoryDeleter.delete(journalDir);
        }
    }

}
