/*
 * Draws one textured mesh at an anchor's pose for either ARCore or HiAR frames. load, run once on
 * the GL thread, uploads the texture asset, flattens the OBJ asset into an interleaved x, y, z, u,
 * v buffer and links the shader program. Each draw fills the model, view and projection matrices
 * from the anchor and camera, multiplies them, and issues one triangle draw from that buffer.
 * readObj, addCorner and objIndex turn OBJ text into triangle corners. The matrix arrays are
 * reused by every draw, so draws must not run concurrently.
 */
package com.tencent.tcr.ar.drawer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import com.google.ar.core.Anchor;
import com.google.ar.core.Camera;
import com.google.ar.core.Frame;
import com.huawei.hiar.ARAnchor;
import com.huawei.hiar.ARCamera;
import com.huawei.hiar.ARFrame;
import com.tencent.tcr.ar.renderer.GlUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Draws a textured OBJ model (the anchor preview) at an anchor's pose.
 */
public class ObjectDrawer {
    private static final String TAG = "ObjectDrawer";

    /**
     * Floats per vertex in the buffer: x, y, z, u, v.
     */
    private static final int VERTEX_FLOATS = 5;
    /**
     * Near and far clip distances passed to the camera projection; geometry closer than 0.1 or
     * beyond 100 is clipped.
     */
    private static final float Z_NEAR = 0.1f;
    private static final float Z_FAR = 100f;

    public int programId;
    /**
     * Stays -1 until load creates the texture.
     */
    public int textureId = -1;
    public int positionAttrib;
    public int texCoordAttrib;
    public int mvpUniform;
    public int textureUniform;
    /**
     * Direct buffer in native byte order, which glVertexAttribPointer needs for client-side vertex
     * arrays.
     */
    public FloatBuffer vertexBuffer;
    /**
     * One vertex per triangle corner, so three times the triangle count.
     */
    public int vertexCount;

    /**
     * Scratch matrices overwritten on every draw, in the column-major layout android.opengl.Matrix
     * uses.
     */
    private final float[] modelMatrix = new float[16];
    private final float[] viewMatrix = new float[16];
    private final float[] projectionMatrix = new float[16];
    private final float[] modelViewMatrix = new float[16];
    private final float[] mvpMatrix = new float[16];

    /**
     * Reads the model and its texture from the assets and builds the GL program. Run it on the GL thread.
     */
    public void load(Context context, String objAssetName, String textureAssetName) throws IOException {
        Bitmap bitmap;
        try (InputStream in = context.getAssets().open(textureAssetName)) {
            bitmap = BitmapFactory.decodeStream(in);
        }
        // decodeStream returns null for data it cannot decode, so that case is turned into an
        // IOException before any GL work.
        if (bitmap == null) {
            throw new IOException("Cannot decode " + textureAssetName);
        }
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        textureId = textures[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // Clamp and linear filtering without mipmaps; no mipmaps are generated, so the min filter
        // must stay a non-mipmap mode or the texture would be incomplete.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // Uploads the bitmap into level 0 of the bound texture; GL keeps its own copy, so the
        // bitmap can be recycled right after.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        bitmap.recycle();

        float[] vertices;
        try (InputStream in = context.getAssets().open(objAssetName)) {
            vertices = readObj(in);
        }
        // Example: a single quad face becomes 2 triangles, 6 corners and 30 floats, so vertexCount
        // is 6.
        vertexCount = vertices.length / VERTEX_FLOATS;
        // Four bytes per float, so 30 floats need a 120-byte buffer.
        ByteBuffer bbVertices = ByteBuffer.allocateDirect(vertices.length * Float.BYTES);
        bbVertices.order(ByteOrder.nativeOrder());
        vertexBuffer = bbVertices.asFloatBuffer();
        vertexBuffer.put(vertices);
        vertexBuffer.position(0);

        // loadGLShader returns 0 after logging a compile error; the attach and link calls that
        // follow then raise GL errors, which checkGlError logs.
        int vertexShader = GlUtils.loadGLShader(TAG, context, GLES20.GL_VERTEX_SHADER, "shaders/object.vert");
        int fragmentShader = GlUtils.loadGLShader(TAG, context, GLES20.GL_FRAGMENT_SHADER, "shaders/object.frag");
        programId = GLES20.glCreateProgram();
        GLES20.glAttachShader(programId, vertexShader);
        GLES20.glAttachShader(programId, fragmentShader);
        GLES20.glLinkProgram(programId);
        GlUtils.checkGlError(TAG, "Program creation");

        // These names must match the declarations in the shader assets; a name that is missing or
        // optimised away gives location -1.
        positionAttrib = GLES20.glGetAttribLocation(programId, "a_Position");
        texCoordAttrib = GLES20.glGetAttribLocation(programId, "a_TexCoord");
        mvpUniform = GLES20.glGetUniformLocation(programId, "u_ModelViewProjection");
        textureUniform = GLES20.glGetUniformLocation(programId, "u_Texture");
        GlUtils.checkGlError(TAG, "Program parameters");
    }

    public void draw(Frame frame, Camera camera, Anchor anchor) {
        // Pose to model matrix, then camera view and projection, each written into the reused
        // arrays before the shared draw combines them.
        anchor.getPose().toMatrix(modelMatrix, 0);
        camera.getViewMatrix(viewMatrix, 0);
        camera.getProjectionMatrix(projectionMatrix, 0, Z_NEAR, Z_FAR);
        draw();
    }

    public void draw(ARFrame frame, ARCamera camera, ARAnchor anchor) {
        // Same steps as the ARCore overload, using the HiAR types' matching matrix calls.
        anchor.getPose().toMatrix(modelMatrix, 0);
        camera.getViewMatrix(viewMatrix, 0);
        camera.getProjectionMatrix(projectionMatrix, 0, Z_NEAR, Z_FAR);
        draw();
    }

    private void draw() {
        // MVP = projection × view × model, so the model transform is applied to a vertex first.
        Matrix.multiplyMM(modelViewMatrix, 0, viewMatrix, 0, modelMatrix, 0);
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, modelViewMatrix, 0);

        // The background drawer leaves depth writes off; the model needs them and the depth test.
        GLES20.glDepthMask(true);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);

        GLES20.glUseProgram(programId);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // The sampler reads texture unit 0, the unit activated just above.
        GLES20.glUniform1i(textureUniform, 0);
        GLES20.glUniformMatrix4fv(mvpUniform, 1, false, mvpMatrix, 0);

        // Stride 5 floats × 4 bytes = 20 bytes; positions start at float 0 and texture coordinates
        // at float 3 (byte 12).
        int stride = VERTEX_FLOATS * Float.BYTES;
        vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(positionAttrib, 3, GLES20.GL_FLOAT, false, stride, vertexBuffer);
        // The buffer position sets where a client-side pointer starts, so it is moved to 3 for the
        // texture coordinates and reset to 0 afterwards.
        vertexBuffer.position(3);
        GLES20.glVertexAttribPointer(texCoordAttrib, 2, GLES20.GL_FLOAT, false, stride, vertexBuffer);
        vertexBuffer.position(0);
        GLES20.glEnableVertexAttribArray(positionAttrib);
        GLES20.glEnableVertexAttribArray(texCoordAttrib);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexCount);

        // Turns off what this draw enabled, except the depth mask, which stays writable.
        GLES20.glDisableVertexAttribArray(positionAttrib);
        GLES20.glDisableVertexAttribArray(texCoordAttrib);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GlUtils.checkGlError(TAG, "Draw");
    }

    /**
     * Reads the "v", "vt" and "f" lines of an OBJ model into triangles of (x, y, z, u, v). Faces with more than three
     * corners are split into a fan; corners are "v", "v/vt" or "v/vt/vn", indices from 1 or negative from the end.
     */
    static float[] readObj(InputStream in) throws IOException {
        List<float[]> positions = new ArrayList<>();
        List<float[]> texCoords = new ArrayList<>();
        List<Float> out = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            // A blank line splits to a single "" and falls to the default case.
            String[] parts = line.trim().split("\\s+");
            try {
                switch (parts[0]) {
                    case "v":
                        // A "v" line with fewer than three numbers throws
                        // IndexOutOfBoundsException, which becomes an IOException below.
                        positions.add(new float[]{Float.parseFloat(parts[1]), Float.parseFloat(parts[2]),
                                Float.parseFloat(parts[3])});
                        break;
                    case "vt":
                        // OBJ counts v from the bottom of the image, GL textures from a bitmap from the top.
                        texCoords.add(new float[]{Float.parseFloat(parts[1]), 1f - Float.parseFloat(parts[2])});
                        break;
                    case "f":
                        // Fan split: corners 1, 2, 3, 4 of a quad become triangles (1, 2, 3) and
                        // (1, 3, 4); a face with fewer than three corners adds nothing.
                        for (int i = 2; i + 1 < parts.length; i++) {
                            addCorner(out, parts[1], positions, texCoords);
                            addCorner(out, parts[i], positions, texCoords);
                            addCorner(out, parts[i + 1], positions, texCoords);
                        }
                        break;
                    default:
                        break;
                }
            } catch (IndexOutOfBoundsException | NumberFormatException e) {
                // Bad numbers and out-of-range indices, including index 0, are reported together
                // with the offending line.
                throw new IOException("Bad line in model: " + line, e);
            }
        }
        // Unboxes the Float list into the flat array that load uploads.
        float[] vertices = new float[out.size()];
        for (int i = 0; i < vertices.length; i++) {
            vertices[i] = out.get(i);
        }
        return vertices;
    }

    private static void addCorner(List<Float> out, String corner, List<float[]> positions, List<float[]> texCoords) {
        // Example: "3/5/2" gives position index 3 and texture index 5; the normal index is not
        // used.
        String[] indices = corner.split("/");
        float[] p = positions.get(objIndex(indices[0], positions.size()));
        // A missing or empty texture index, as in "3" or "3//2", gives texture coordinate (0, 0).
        float[] t = indices.length > 1 && !indices[1].isEmpty()
                ? texCoords.get(objIndex(indices[1], texCoords.size())) : new float[2];
        out.add(p[0]);
        out.add(p[1]);
        out.add(p[2]);
        out.add(t[0]);
        out.add(t[1]);
    }

    private static int objIndex(String index, int count) {
        int i = Integer.parseInt(index);
        // Positive indices start at 1, negative ones count back from the last element read so far:
        // with 10 positions, 1 gives 0 and -1 gives 9.
        return i < 0 ? count + i : i - 1;
    }
}
