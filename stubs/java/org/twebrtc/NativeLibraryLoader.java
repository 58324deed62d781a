/*
 * Stand-in for org.twebrtc.NativeLibraryLoader of the WebRTC fork (stubs/, see README), written from this
 * project's callers; not the library's code.
 */
package org.twebrtc;

public interface NativeLibraryLoader {
    boolean load(String name);
}
