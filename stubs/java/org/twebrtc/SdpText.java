/*
 * Stand-in for the WebRTC fork org.twebrtc (stubs/, see README): not a class of the library. Plain
 * SDP text (CRLF lines), written from and read into m-sections.
 */
package org.twebrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class SdpText {
    static final class Codec {
        final int payloadType;
        final String name;
        final int clockRate;
        final int channels;
        final String fmtp;

        Codec(int payloadType, String name, int clockRate, int channels, String fmtp) {
            this.payloadType = payloadType;
            this.name = name;
            this.clockRate = clockRate;
            this.channels = channels;
            this.fmtp = fmtp;
        }
    }

    static final class Section {
        String kind;
        String mid;
        int port = 9;
        String direction = "sendrecv";
        final List<Codec> codecs = new ArrayList<>();
        String msidStream;
        String msidTrack;

        boolean sends() {
            return port != 0 && ("sendrecv".equals(direction) || "sendonly".equals(direction));
        }
    }

    private SdpText() {
    }

    /** "k1=v1;k2=v2", keys sorted; "" for no params. */
    static String fmtp(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
            if (sb.length() > 0) {
                sb.append(';');
            }
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }

    static String write(long sessionId, int version, List<Section> sections, String setup,
                        String ufrag, String pwd, String fingerprint, String candidate) {
        StringBuilder sb = new StringBuilder();
        line(sb, "v=0");
        line(sb, "o=- " + sessionId + " " + version + " IN IP4 127.0.0.1");
        line(sb, "s=-");
        line(sb, "t=0 0");
        StringBuilder bundle = new StringBuilder("a=group:BUNDLE");
        for (Section s : sections) {
            if (s.port != 0) {
                bundle.append(' ').append(s.mid);
            }
        }
        line(sb, bundle.toString());
        line(sb, "a=msid-semantic: WMS");
        for (Section s : sections) {
            if ("application".equals(s.kind)) {
                line(sb, "m=application " + s.port + " UDP/DTLS/SCTP webrtc-datachannel");
            } else {
                StringBuilder m = new StringBuilder("m=" + s.kind + " " + s.port + " UDP/TLS/RTP/SAVPF");
                for (Codec c : s.codecs) {
                    m.append(' ').append(c.payloadType);
                }
                line(sb, m.toString());
            }
            line(sb, "c=IN IP4 0.0.0.0");
            if (candidate != null && s.port != 0) {
                line(sb, candidate);
            }
            line(sb, "a=ice-ufrag:" + ufrag);
            line(sb, "a=ice-pwd:" + pwd);
            line(sb, "a=fingerprint:sha-256 " + fingerprint);
            line(sb, "a=setup:" + setup);
            line(sb, "a=mid:" + s.mid);
            if ("application".equals(s.kind)) {
                line(sb, "a=sctp-port:5000");
                continue;
            }
            line(sb, "a=" + s.direction);
            if (s.msidTrack != null) {
                line(sb, "a=msid:" + (s.msidStream == null ? "-" : s.msidStream) + " " + s.msidTrack);
            }
            line(sb, "a=rtcp-mux");
            for (Codec c : s.codecs) {
                line(sb, "a=rtpmap:" + c.payloadType + " " + c.name + "/" + c.clockRate
                        + (c.channels > 1 ? "/" + c.channels : ""));
                if (c.fmtp != null && !c.fmtp.isEmpty()) {
                    line(sb, "a=fmtp:" + c.payloadType + " " + c.fmtp);
                }
            }
        }
        return sb.toString();
    }

    static List<Section> parse(String sdp) {
        List<Section> sections = new ArrayList<>();
        Section s = null;
        List<Integer> order = new ArrayList<>();
        Map<Integer, String[]> rtpmaps = new TreeMap<>();
        Map<Integer, String> fmtps = new TreeMap<>();
        for (String raw : sdp.split("\r?\n")) {
            String line = raw.trim();
            if (line.startsWith("m=")) {
                finish(s, order, rtpmaps, fmtps);
                s = new Section();
                sections.add(s);
                String[] parts = line.substring(2).split(" ");
                s.kind = parts[0];
                s.port = parts.length > 1 ? parseInt(parts[1], 9) : 9;
                s.mid = String.valueOf(sections.size() - 1);
                order.clear();
                rtpmaps.clear();
                fmtps.clear();
                for (int i = 3; i < parts.length; i++) {
                    int pt = parseInt(parts[i], -1);
                    if (pt >= 0) {
                        order.add(pt);
                    }
                }
            } else if (s == null) {
                continue;
            } else if (line.startsWith("a=mid:")) {
                s.mid = line.substring(6);
            } else if (line.equals("a=sendrecv") || line.equals("a=sendonly")
                    || line.equals("a=recvonly") || line.equals("a=inactive")) {
                s.direction = line.substring(2);
            } else if (line.startsWith("a=msid:")) {
                String[] parts = line.substring(7).split(" ");
                s.msidStream = parts[0];
                s.msidTrack = parts.length > 1 ? parts[1] : null;
            } else if (line.startsWith("a=rtpmap:")) {
                String[] parts = line.substring(9).split(" ", 2);
                if (parts.length == 2) {
                    rtpmaps.put(parseInt(parts[0], -1), parts[1].split("/"));
                }
            } else if (line.startsWith("a=fmtp:")) {
                String[] parts = line.substring(7).split(" ", 2);
                if (parts.length == 2) {
                    fmtps.put(parseInt(parts[0], -1), parts[1]);
                }
            }
        }
        finish(s, order, rtpmaps, fmtps);
        return sections;
    }

    private static void finish(Section s, List<Integer> order, Map<Integer, String[]> rtpmaps,
                               Map<Integer, String> fmtps) {
        if (s == null) {
            return;
        }
        for (int pt : order) {
            String[] map = rtpmaps.get(pt);
            if (map == null) {
                continue;
            }
            // An rtpmap without a clock rate gets 90000 and one without a channel count gets 1,
            // though the SDP rtpmap grammar requires the rate; payload types listed on the m-line
            // but lacking an rtpmap are dropped.
            s.codecs.add(new Codec(pt, map[0], map.length > 1 ? parseInt(map[1], 90000) : 90000,
                    map.length > 2 ? parseInt(map[2], 1) : 1, fmtps.get(pt)));
        }
    }

    private static int parseInt(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static void line(StringBuilder sb, String line) {
        sb.append(line).append("\r\n");
    }
}
