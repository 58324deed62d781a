package com.tencent.tcr.ar.renderer;

import android.content.Context;
import android.opengl.GLES20;

import com.tencent.component.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * GL helpers of the drawers. Call them on the GL thread.
 */
public final class GlUtils {

    /**
     * glGetError is read at most this many times per check, in case the context is lost and it keeps reporting.
     */
    private static final int MAX_ERRORS = 16;

    private GlUtils() {
    }

    /**
     * Compiles a shader from an asset.
     *
     * @return the shader name, or 0 if it did not compile (the compiler's log is written)
     * @throws IOException if the asset cannot be read
     */
    public static int loadGLShader(String tag, Context context, int type, String filename) throws IOException {
        String code = readAsset(context, filename);
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, code);
        GLES20.glCompileShader(shader);

        int[] compileStatus = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
        if (compileStatus[0] == 0) {
            LogUtils.e(tag, "Error compiling shader " + filename + ": " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            shader = 0;
        }
        return shader;
    }

    /**
     * Writes every pending GL error to the log; the render loop goes on.
     */
    public static void checkGlError(String tag, String label) {
        int error;
        for (int i = 0; i < MAX_ERRORS && (error = GLES20.glGetError()) != GLES20.GL_NO_ERROR; i++) {
            LogUtils.e(tag, label + ": glError " + error);
        }
    }

    private static String readAsset(Context context, String filename) throws IOException {
        try (InputStream in = context.getAssets().open(filename)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
