package com.torronix.develocity.artifactcache.obfuscated.discovery;

import com.torronix.develocity.artifactcache.obfuscated.discovery.PathMatchers.ElementMatchers;

public class DefaultExclusions {

    /**
     * Built once at class initialisation. It is shared by every scanner that does not override
     * getGlobalExclusions.
     */
    private static final ElementMatchers defaultExclusions = buildDefaultExclusions();

    public static ElementMatchers getDefaultExclusions() {
        return defaultExclusions;
    }

    private static ElementMatchers buildDefaultExclusions() {
        // Rules for all three platforms are applied together, whatever the host platform.
        MatcherBuilder exclusions = MatcherBuilder.create();
        addUnixRules(exclusions);
        addMacRules(exclusions);
        addWindowsRules(exclusions);
        return exclusions.build();
    }

    private static void addUnixRules(MatcherBuilder exclusions) {
        // Temporary files which can be created if a process still has a handle open of a deleted file.
        exclusions.addFileSuffixes("~");
        // Can be caused by mounted FUSE file systems.
        exclusions.addFilePrefixes(".fuse_hidden");
        // KDE directory preferences
        exclusions.addFileNames(".directory");
        // Linux trash folder which might appear on any partition or disk
        exclusions.addDirectoryPrefixes(".Trash-");
        // .nfs files are created when an open file is removed but is still being accessed
        exclusions.addFilePrefixes(".nfs");
        // nohup output file
        exclusions.addFileNames("nohup.out");
    }

    /**
     * "Icon\r" ends with a carriage return character that is part of the file name, so it must be
     * written with the escape.
     */
    private static void addMacRules(MatcherBuilder exclusions) {
        // General
        exclusions.addFileNames(".DS_Store", ".AppleDouble", ".LSOverride", "Icon\r");
        // Thumbnails
        exclusions.addFilePrefixes("._");
        // Files that might appear in the root of a volume
        exclusions.addFileNames(".DocumentRevisions-V100", ".fseventsd", ".Spotlight-V100", ".TemporaryItems", ".Trashes", ".VolumeIcon.icns", ".com.apple.timemachine.donotpresent");
        // Directories potentially created on remote AFP share
        exclusions.addDirectoryNames(".AppleDB", ".AppleDesktop", "Network Trash Folder", "Temporary Items", ".apdisk");
    }

    /**
     * Suffix rules match any file ending in the text, so ".lnk" excludes every file whose name
     * ends in .lnk.
     */
    private static void addWindowsRules(MatcherBuilder exclusions) {
        // Windows thumbnail cache files
        exclusions.addFileNames("Thumbs.db", "Thumbs.db:encryptable", "ehthumbs.db", "ehthumbs_vista.db");
        // Dump file
        exclusions.addFileSuffixes(".stackdump");
        // Folder config file
        exclusions.addFileNames("desktop.ini", "Desktop.ini");
        // Recycle Bin used on file shares
        exclusions.addDirectoryNames("$RECYCLE.BIN");
        // Windows shortcuts
        exclusions.addFileSuffixes(".lnk");
    }

}
