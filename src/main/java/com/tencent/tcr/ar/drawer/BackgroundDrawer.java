/*
 * Draws the camera image, held in an external OES texture, as a full-screen quad. initialize must
 * run first with a GL context current: it creates the texture, the vertex and texture-coordinate
 * buffers and the shader program. On each frame, updateFromFrame (ARCore) or updateFromArFrame
 * (Huawei AR Engine) refreshes the texture coordinates when the display geometry changes and then
 * calls draw. draw binds the texture and the program and draws four vertices as a triangle strip.
 */
package com.tencent.tcr.ar.drawer;

import android.content.Context;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.google.ar.core.Coordinates2d;
import com.google.ar.core.Frame;
import com.huawei.hiar.ARFrame;
import com.tencent.tcr.ar.renderer.GlUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * This class manages rendering the camera feed onto the GL surface.
 */
public class BackgroundDrawer {
    /**
     * Full-screen quad in normalized device coordinates.
     */
    public static final float[] QUAD_VERTICES = {
        -1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f,};

    /**
     * Texture coordinates paired with QUAD_VERTICES; only the Huawei path reads them, through
     * displayUvBuffer, as input to transformDisplayUvCoords.
     */
    public static final float[] QUAD_TEX_COORDS = {
        0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f,};
    public int programId;
    /**
     * Stays -1 until initialize generates the texture name; draw binds whatever value is here.
     */
    public int textureId = -1;
    public int positionAttrib;
    public int texCoordAttrib;
    public FloatBuffer vertexBuffer;
    public FloatBuffer displayUvBuffer;
    /**
     * Written only by the frame transform calls; until a frame reports a display geometry change,
     * it holds the zeros of its fresh direct allocation.
     */
    public FloatBuffer texCoordBuffer;

    public void initialize(Context context) throws IOException {
        // Generate the background texture.
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        textureId = textures[0];
        int textureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
        GLES20.glBindTexture(textureTarget, textureId);
        GLES20.glTexParameteri(
            textureTarget, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(
            textureTarget, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(
            textureTarget, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(
            textureTarget, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

        // Create the vertex buffer.
        final int bytesPerFloat = 4;
        // The quad must have four 2D vertices, because draw's glDrawArrays count of 4 relies on
        // this.
        int numVertices = 4;
        if (numVertices != QUAD_VERTICES.length / 2) {
            throw new RuntimeException("Unexpected number of vertices in BackgroundRenderer.");
        }

        // GL reads these client-side arrays as native floats, so the buffers are direct and in
        // native byte order; 8 floats × 4 bytes = 32 bytes.
        ByteBuffer bbVertices = ByteBuffer.allocateDirect(QUAD_VERTICES.length * bytesPerFloat);
        bbVertices.order(ByteOrder.nativeOrder());
        vertexBuffer = bbVertices.asFloatBuffer();
        vertexBuffer.put(QUAD_VERTICES);
        vertexBuffer.position(0);

        // 4 vertices × 2 components × 4 bytes = 32 bytes, matching the length of QUAD_TEX_COORDS.
        ByteBuffer bbDisplayUvCoords = ByteBuffer.allocateDirect(4 * 2 * bytesPerFloat);
        bbDisplayUvCoords.order(ByteOrder.nativeOrder());
        displayUvBuffer = bbDisplayUvCoords.asFloatBuffer();
        displayUvBuffer.put(QUAD_TEX_COORDS);
        displayUvBuffer.position(0);

        // Output buffer for the transformed coordinates, also 32 bytes; draw feeds it to the
        // a_TexCoord attribute.
        ByteBuffer bbTexCoordsTransformed = ByteBuffer.allocateDirect(4 * 2 * bytesPerFloat);
        bbTexCoordsTransformed.order(ByteOrder.nativeOrder());
        texCoordBuffer = bbTexCoordsTransformed.asFloatBuffer();

        int vertexShader = GlUtils.loadGLShader("BackgroundDrawer", context, GLES20.GL_VERTEX_SHADER,
            "shaders/screenquad.vert");
        int fragmentShader =
            GlUtils.loadGLShader("BackgroundDrawer", context, GLES20.GL_FRAGMENT_SHADER,
                "shaders/screenquad.frag");

        programId = GLES20.glCreateProgram();
        GLES20.glAttachShader(programId, vertexShader);
        GLES20.glAttachShader(programId, fragmentShader);
        GLES20.glLinkProgram(programId);
        GLES20.glUseProgram(programId);

        GlUtils.checkGlError("BackgroundDrawer", "Program creation");

        // Attribute locations are queried after linking, because they exist only for a linked
        // program; a name missing from the shaders gives -1.
        positionAttrib = GLES20.glGetAttribLocation(programId, "a_Position");
        texCoordAttrib = GLES20.glGetAttribLocation(programId, "a_TexCoord");

        GlUtils.checkGlError("BackgroundDrawer", "Program parameters");
    }

    /**
     * ARCore path: the NDC quad corners in vertexBuffer are mapped to camera texture coordinates
     * written into texCoordBuffer.
     */
    public void updateFromFrame(Frame frame) {
        // If display rotation changed (also includes view size change), we need to re-query the uv
        // coordinates for the screen rect, as they may have changed as well.
        if (frame.hasDisplayGeometryChanged()) {
            frame.transformCoordinates2d(
                Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES,
                vertexBuffer,
                Coordinates2d.TEXTURE_NORMALIZED,
                texCoordBuffer);
        }
        // A timestamp of 0 is taken to mean there is no camera image yet, so nothing is drawn,
        // although the coordinates above may still be refreshed.
        if (frame.getTimestamp() == 0) {
            return;
        }
        draw();
    }

    /**
     * Huawei path: the same refresh, except that it maps the texture-space corners in
     * displayUvBuffer rather than the NDC vertices.
     */
    public void updateFromArFrame(ARFrame arFrame) {
        // If display rotation changed (also includes view size change), we need to re-query the uv
        // coordinates for the screen rect, as they may have changed as well.
        if (arFrame.hasDisplayGeometryChanged()) {
            arFrame.transformDisplayUvCoords(displayUvBuffer, texCoordBuffer);
        }
        if (arFrame.getTimestampNs() == 0) {
            return;
        }
        draw();
    }

    /**
     * Leaves depth writes disabled when it returns, so the background never hides content drawn
     * after it; callers that need depth writes must enable glDepthMask again.
     */
    public final void draw() {
        // Ensure position is rewound before use.
        texCoordBuffer.position(0);

        GlUtils.checkGlError("BackgroundDrawer", "BackgroundRendererDraw");
        // With depth writes off, the full-screen quad leaves the depth buffer unchanged.
        GLES20.glDepthMask(false);
        GlUtils.checkGlError("BackgroundDrawer", "BackgroundRendererDraw");

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // Camera images arrive in an external OES texture, so it is bound to
        // GL_TEXTURE_EXTERNAL_OES and not to GL_TEXTURE_2D.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GlUtils.checkGlError("BackgroundDrawer", "BackgroundRendererDraw");

        GLES20.glUseProgram(programId);
        GlUtils.checkGlError("BackgroundDrawer", "BackgroundRendererDraw");
        // Set the vertex positions.
        GLES20.glVertexAttribPointer(
            positionAttrib, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GlUtils.checkGlError("BackgroundDrawer", "BackgroundRendererDraw");

        // Set the texture coordinates.
        GLES20.glVertexAttribPointer(
            texCoordAttrib, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);
        GlUtils.checkGlError("BackgroundDrawer", "BackgroundRendererDraw");

        // Enable vertex arrays
        GLES20.glEnableVertexAttribArray(positionAttrib);
        GLES20.glEnableVertexAttribArray(texCoordAttrib);
        GlUtils.checkGlError("BackgroundDrawer", "BackgroundRendererDraw");

        // Four strip vertices form two triangles covering the viewport: (-1,-1),(1,-1),(-1,1) and
        // (1,-1),(-1,1),(1,1).
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GlUtils.checkGlError("BackgroundDrawer", "BackgroundRendererDraw");

        // Disable vertex arrays
        GLES20.glDisableVertexAttribArray(positionAttrib);
        // The arrays are disabled again so that later draws by other programs don't read these
        // client buffers.
        GLES20.glDisableVertexAttribArray(texCoordAttrib);
        GlUtils.checkGlError("BackgroundDrawer", "BackgroundRendererDraw");

        GlUtils.checkGlError("BackgroundDrawer", "BackgroundRendererDraw");
    }
}
