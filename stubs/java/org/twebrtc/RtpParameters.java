/*
 * Stand-in for org.twebrtc.RtpParameters of the WebRTC fork (stubs/, see README), written from this
 * project's callers; not the library's code.
 */
package org.twebrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpParameters {
    public static class Encoding {
        public Integer maxBitrateBps;
        public Integer minBitrateBps;
        public Integer maxFramerate;

        Encoding() {
        }

        Encoding copy() {
            Encoding e = new Encoding();
            e.maxBitrateBps = maxBitrateBps;
            e.minBitrateBps = minBitrateBps;
            e.maxFramerate = maxFramerate;
            return e;
        }
    }

    public final List<Encoding> encodings;

    RtpParameters(List<Encoding> encodings) {
        this.encodings = encodings;
    }

    RtpParameters copy() {
        List<Encoding> list = new ArrayList<>();
        for (Encoding e : encodings) {
            list.add(e.copy());
        }
        return new RtpParameters(list);
    }
}
