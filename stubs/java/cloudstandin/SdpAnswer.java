/*
 * Part of the cloud stand-in (stubs/, see README): stands in for the cloud instance's WebRTC
 * answerer. Not code of any cloud service; written from the SDK's offer format.
 */
package cloudstandin;

import java.util.ArrayList;
import java.util.List;

import org.twebrtc.Transport;

/**
 * Writes an answer to a client offer: one section per offered m-section, in the same order, with
 * the first H264 codec for video, opus for audio, the data channels, and the cloud's candidate.
 * The cloud sends video and audio, so a sendrecv section is answered sendrecv and a recvonly one
 * sendonly.
 */
final class SdpAnswer {

    private SdpAnswer() {
    }

    static String answer(String offer, int port) {
        List<List<String>> sections = new ArrayList<>();
        List<String> current = null;
        for (String line : offer.split("\r?\n")) {
            if (line.startsWith("m=")) {
                current = new ArrayList<>();
                sections.add(current);
            }
            if (current != null && !line.isEmpty()) {
                current.add(line);
            }
        }
        if (sections.isEmpty()) {
            throw new IllegalArgumentException("offer has no m= section");
        }
        StringBuilder mids = new StringBuilder();
        StringBuilder body = new StringBuilder();
        int index = 0;
        for (List<String> section : sections) {
            String mid = value(section, "a=mid:", String.valueOf(index));
            mids.append(' ').append(mid);
            body.append(answerSection(section, mid, port));
            index++;
        }
        return "v=0\r\n"
                + "o=- " + (System.nanoTime() & 0x7fffffffL) + " 2 IN IP4 127.0.0.1\r\n"
                + "s=-\r\n"
                + "t=0 0\r\n"
                + "a=group:BUNDLE" + mids + "\r\n"
                + "a=msid-semantic: WMS cloud\r\n"
                + body;
    }

    private static String answerSection(List<String> section, String mid, int port) {
        String[] m = section.get(0).substring(2).split(" ");
        String media = m[0];
        StringBuilder sb = new StringBuilder();
        List<String> codecLines = new ArrayList<>();
        String pt = null;
        if (media.equals("video") || media.equals("audio")) {
            String codec = media.equals("video") ? "H264/" : "opus/";
            for (String line : section) {
                if (line.startsWith("a=rtpmap:") && line.contains(" " + codec)) {
                    pt = line.substring("a=rtpmap:".length(), line.indexOf(' '));
                    break;
                }
            }
            if (pt != null) {
                for (String line : section) {
                    if (line.startsWith("a=rtpmap:" + pt + " ") || line.startsWith("a=fmtp:" + pt + " ")
                            || line.startsWith("a=rtcp-fb:" + pt + " ")) {
                        codecLines.add(line);
                    }
                }
            }
        }
        String fmt = pt != null ? pt : (m.length > 3 ? m[3] : "0");
        sb.append("m=").append(media).append(" 9 ").append(m[2]).append(' ')
                .append(media.equals("application") ? join(m, 3) : fmt).append("\r\n");
        sb.append("c=IN IP4 127.0.0.1\r\n");
        sb.append("a=mid:").append(mid).append("\r\n");
        // The ICE credentials and the DTLS fingerprint are fixed strings here, the same for every
        // session and every section; a WebRTC answerer following JSEP generates its own ICE
        // username fragment and password and gives the fingerprint of the certificate it actually
        // uses for DTLS.
        sb.append("a=ice-ufrag:cloud\r\n");
        sb.append("a=ice-pwd:cloudstandinpassword0000\r\n");
        sb.append("a=fingerprint:sha-256 00:11:22:33:44:55:66:77:88:99:AA:BB:CC:DD:EE:FF:00:11:22:33:44:55:66:77:88:99:AA:BB:CC:DD:EE:FF\r\n");
        sb.append("a=setup:active\r\n");
        sb.append(Transport.candidateLine(port)).append("\r\n");
        if (media.equals("application")) {
            sb.append("a=sctp-port:5000\r\n");
            return sb.toString();
        }
        String direction = answerDirection(section, pt != null);
        sb.append("a=").append(direction).append("\r\n");
        if (direction.startsWith("send")) {
            sb.append("a=msid:cloud ").append(media).append("0\r\n");
        }
        sb.append("a=rtcp-mux\r\n");
        for (String line : codecLines) {
            sb.append(line).append("\r\n");
        }
        return sb.toString();
    }

    private static String answerDirection(List<String> section, boolean hasCodec) {
        if (!hasCodec) {
            return "inactive";
        }
        if (section.contains("a=recvonly")) {
            return "sendonly";
        }
        if (section.contains("a=sendonly")) {
            return "recvonly";
        }
        if (section.contains("a=inactive")) {
            return "inactive";
        }
        return "sendrecv";
    }

    private static String value(List<String> section, String prefix, String def) {
        for (String line : section) {
            if (line.startsWith(prefix)) {
                return line.substring(prefix.length()).trim();
            }
        }
        return def;
    }

    private static String join(String[] parts, int from) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < parts.length; i++) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(parts[i]);
        }
        return sb.toString();
    }
}
