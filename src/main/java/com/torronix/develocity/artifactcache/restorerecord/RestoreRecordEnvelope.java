package com.torronix.develocity.artifactcache.restorerecord;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The form a restore record is stored in: a JSON object that carries the version of the record format next to the
 * record itself, {@code {"version":1,"record":<record>}}. A reader checks the version before it reads the record, so a
 * record of a format it does not know is skipped rather than misread.
 */
public final class RestoreRecordEnvelope {

    /**
     * The version of the record format; raised whenever a reader of the old format would misread the new one.
     */
    static final int VERSION = 1;

    private static final byte[] HEAD = ("{\"version\":" + VERSION + ",\"record\":").getBytes(StandardCharsets.UTF_8);
    private static final byte[] TAIL = "}".getBytes(StandardCharsets.UTF_8);

    private RestoreRecordEnvelope() {
    }

    /**
     * @param json the record, as one JSON value in UTF-8
     */
    public static byte[] wrap(byte[] json) {
        ByteArrayOutputStream envelope = new ByteArrayOutputStream(HEAD.length + json.length + TAIL.length);
        envelope.writeBytes(HEAD);
        envelope.writeBytes(json);
        envelope.writeBytes(TAIL);
        return envelope.toByteArray();
    }
}
