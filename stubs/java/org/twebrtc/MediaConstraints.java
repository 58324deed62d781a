/*
 * Stand-in for org.twebrtc.MediaConstraints of the WebRTC fork (stubs/, see README), written from this
 * project's callers; not the library's code.
 */
package org.twebrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
    public static class KeyValuePair {
        private final String key;
        private final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public String toString() {
            return key + ": " + value;
        }
    }

    public final List<KeyValuePair> mandatory = new ArrayList<>();

    public MediaConstraints() {
    }

    /** The value of a mandatory key, or null. */
    String get(String key) {
        for (KeyValuePair kv : mandatory) {
            if (kv.key.equals(key)) {
                return kv.value;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "mandatory: " + mandatory;
    }
}
