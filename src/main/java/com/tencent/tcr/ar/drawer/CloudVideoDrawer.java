/*
 * Draws a video frame, held in an external OES texture, as a full-screen quad. initialize must run
 * first with a GL context current: it creates the texture and fills fixed vertex and
 * texture-coordinate buffers. It builds the shader program only while programId is still -1. draw
 * then binds the texture to unit 0, points the uTexture sampler at that unit and draws the quad,
 * leaving the attribute arrays enabled.
 */
package com.tencent.tcr.ar.drawer;

import android.content.Context;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLES30;

import com.tencent.tcr.ar.renderer.GlUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws the cloud video texture as a full-screen quad.
 */
public class CloudVideoDrawer {
    public final float[] quadVertices = {
        -1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f,};

    /**
     * Each vertex pairs with one coordinate here: the bottom vertices get v = 1 and the top
     * vertices get v = 0.
     */
    public final float[] quadTexCoords = {
        0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f,};

    public Context appContext;

    /**
     * Holds the generated texture name; draw binds textureIds[0], so it is valid only after
     * initialize.
     */
    public int[] textureIds;
    public int textureId = -1;
    /**
     * -1 means no program yet; a second initialize call reuses the linked program but still
     * generates a new texture.
     */
    public int programId = -1;
    public int positionAttrib = -1;
    public int texCoordAttrib = -1;
    public int textureUniform = -1;

    public FloatBuffer vertexBuffer;
    public FloatBuffer texCoordBuffer;

    public void initialize(Context context) throws IOException {
        // The application context is kept for shader loading, so no shorter-lived context such as
        // an activity is held.
        appContext = context.getApplicationContext();

        // Generate textures.
        textureIds = new int[1];
        GLES20.glGenTextures(1, textureIds, 0);
        textureId = textureIds[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);

        // Make sure we have bilinear filtering.
        GLES20.glTexParameterf(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

        // Make sure we have clamp to edge wrap mode.
        GLES20.glTexParameterf(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        // Allocate vertices.
        ByteBuffer bbVertices = ByteBuffer.allocateDirect(quadVertices.length * Float.BYTES);
        bbVertices.order(ByteOrder.nativeOrder());
        vertexBuffer = bbVertices.asFloatBuffer();
        vertexBuffer.put(quadVertices);
        vertexBuffer.position(0);

        // Allocate tex-coords.
        ByteBuffer bbTexCoordsTransformed =
            ByteBuffer.allocateDirect(quadTexCoords.length * Float.BYTES);
        bbTexCoordsTransformed.order(ByteOrder.nativeOrder());
        texCoordBuffer = bbTexCoordsTransformed.asFloatBuffer();
        // These coordinates are filled once here and never transformed afterwards.
        texCoordBuffer.put(quadTexCoords);
        texCoordBuffer.position(0);

        // Compile shaders.
        if (programId == -1) {
            int vertexShader =
                GlUtils.loadGLShader("CloudVideoDrawer", appContext, GLES20.GL_VERTEX_SHADER,
                    "shaders/cloudvideoquad.vert");
            int fragmentShader =
                GlUtils.loadGLShader("CloudVideoDrawer", appContext, GLES20.GL_FRAGMENT_SHADER,
                    "shaders/cloudvideoquad.frag");

            programId = GLES20.glCreateProgram();
            GLES20.glAttachShader(programId, vertexShader);
            GLES20.glAttachShader(programId, fragmentShader);
            GLES20.glLinkProgram(programId);

            // These names must match those declared in the two shader files; a name that is
            // missing gives -1.
            positionAttrib = GLES20.glGetAttribLocation(programId, "aPosition");
            texCoordAttrib = GLES20.glGetAttribLocation(programId, "aCoordinate");
            textureUniform = GLES20.glGetUniformLocation(programId, "uTexture");

            GlUtils.checkGlError("CloudVideoDrawer", "CloudVideoDraw");
        }

        GLES20.glUseProgram(programId);
    }

    public void draw() {
        GlUtils.checkGlError("CloudVideoDrawer", "CloudVideoDraw");

        // Activate texture.
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
        // textureIds[0] is the same name as textureId.
        GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureIds[0]);

        GLES30.glUseProgram(programId);
        // The uTexture sampler reads from texture unit 0, the unit made active above.
        GLES20.glUniform1i(textureUniform, 0);
        GlUtils.checkGlError("CloudVideoDrawer", "CloudVideoDraw");

        // Setup vertex positions and texture coordinates.
        GLES20.glVertexAttribPointer(
            positionAttrib, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glVertexAttribPointer(
            texCoordAttrib, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);
        GlUtils.checkGlError("CloudVideoDrawer", "CloudVideoDraw");

        // Draw to screen.
        GLES20.glEnableVertexAttribArray(positionAttrib);
        GLES20.glEnableVertexAttribArray(texCoordAttrib);
        GlUtils.checkGlError("CloudVideoDrawer", "CloudVideoDraw");

        // Four strip vertices make two triangles covering the viewport; the attribute arrays stay
        // enabled after this call.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GlUtils.checkGlError("CloudVideoDrawer", "CloudVideoDraw");
    }
}
