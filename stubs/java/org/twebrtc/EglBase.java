/*
 * Stand-in for org.twebrtc.EglBase of the WebRTC fork (stubs/, see README), written from this
 * project's callers; not the library's code.
 */
package org.twebrtc;

/** No EGL here: a context is only an identity that renderers and helpers are given. */
public interface EglBase {
    interface Context {
    }

    int[] CONFIG_PLAIN = {0x3024, 8, 0x3023, 8, 0x3022, 8, 0x3038};
    int[] CONFIG_RGBA = {0x3024, 8, 0x3023, 8, 0x3022, 8, 0x3021, 8, 0x3038};

    static EglBase create() {
        return create(null, CONFIG_PLAIN);
    }

    static EglBase create(Context sharedContext, int[] configAttributes) {
        final Context context = new Context() {
            @Override
            public String toString() {
                return "EglBase.Context(stand-in)";
            }
        };
        return new EglBase() {
            @Override
            public Context getEglBaseContext() {
                return context;
            }

            @Override
            public void release() {
            }
        };
    }

    Context getEglBaseContext();

    void release();
}
