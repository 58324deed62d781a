/*
 * Stand-in for org.twebrtc.VideoCodecStatus of the WebRTC fork (stubs/, see README), written from this
 * project's callers; not the library's code.
 */
package org.twebrtc;

public enum VideoCodecStatus {
    OK, ERROR, FALLBACK_SOFTWARE
}
