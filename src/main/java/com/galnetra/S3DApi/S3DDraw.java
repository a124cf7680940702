/*
 * Renders one textured full-viewport quad per onDraw call. In the source pass it samples a 2D or
 * external texture into whatever framebuffer is bound, rotated by quarter turns and oriented by
 * FLIP or the stream's matrix. In the panel pass it runs the third program with panel and user
 * values read from S3DApi and S3DParamJni. onCreate must run on the GL thread before any onDraw,
 * and the setters fix the texture, viewport and panel geometry that onDraw reads.
 */
package com.galnetra.S3DApi;

import android.content.Context;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import com.veldeno.game.tap.tunnelracing.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws a texture over the draw window with one of three programs: vertex + fragfbo for a 2D
 * texture and vertex + fragfbooes for the video's external texture, into the offscreen
 * framebuffer, and vertex + frags3d for the framebuffer's texture into the view.
 */
public class S3DDraw {
    private static final String TAG = "S3DDraw";
    // x, y, s, t of a quad over the whole viewport
    private static final float[] QUAD = {
            -1f, -1f, 0f, 0f,
            1f, -1f, 1f, 0f,
            -1f, 1f, 0f, 1f,
            1f, 1f, 1f, 1f,
    };
    // a bitmap's first row is uploaded at t = 0: flipped so that it stands upright
    private static final float[] FLIP = {
            1f, 0f, 0f, 0f,
            0f, -1f, 0f, 0f,
            0f, 0f, 1f, 0f,
            0f, 1f, 0f, 1f,
    };

    private final Context mContext;
    private final S3DApi mApi;
    /**
     * A direct, native-order buffer, because GL reads vertex data from native memory; onDraw
     * repositions it for the two attributes on each call.
     */
    private final FloatBuffer mQuad;
    private int mProgram2D, mProgramOES, mProgramS3D;
    /**
     * onDraw binds this pair in both passes, so before the view pass the caller must point it at
     * the framebuffer's texture.
     */
    private int mTextureId, mTarget = GLES20.GL_TEXTURE_2D;
    private int drawX, drawY, drawW, drawH, viewX, viewY, viewH, lcdH;
    /**
     * Starts as identity, so an external texture drawn before setSTMatrix is not transformed.
     */
    private final float[] mSTMatrix = new float[16];
    private int mRotate;

    public S3DDraw(Context context, S3DApi api) {
        mContext = context;
        mApi = api;
        mQuad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mQuad.put(QUAD).position(0);
        Matrix.setIdentityM(mSTMatrix, 0);
    }

    /**
     * Builds the programs; runs on the GL thread.
     */
    public void onCreate() {
        // One compiled vertex shader is attached to all three programs.
        int vertex = loadShader(GLES20.GL_VERTEX_SHADER, R.raw.vertex);
        mProgram2D = createProgram(vertex, loadShader(GLES20.GL_FRAGMENT_SHADER, R.raw.fragfbo));
        mProgramOES = createProgram(vertex, loadShader(GLES20.GL_FRAGMENT_SHADER, R.raw.fragfbooes));
        mProgramS3D = createProgram(vertex, loadShader(GLES20.GL_FRAGMENT_SHADER, R.raw.frags3d));
    }

    private int loadShader(int type, int rawId) {
        String source;
        try (InputStream in = mContext.getResources().openRawResource(rawId)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // read returns -1 at the end, which stops the loop; the bytes are decoded only once
            // all are read, so no UTF-8 character is split across reads.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            source = bytes.toString("UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException("shader " + rawId, e);
        }
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        // A failed compile is only logged, and the shader handle is returned either way.
        if (compiled[0] == 0) {
            Log.e(TAG, "shader " + rawId + ": " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    private int createProgram(int vertex, int fragment) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        OpenGLUtil.checkGlError("createProgram");
        return program;
    }

    public void setTextureId(int textureId, int target) {
        mTextureId = textureId;
        mTarget = target;
    }

    public void setDrawWindow(int x, int y, int width, int height) {
        drawX = x;
        drawY = y;
        drawW = width;
        drawH = height;
    }

    public void setViewWindow(int x, int y, int width, int height) {
        viewX = x;
        viewY = y;
        viewH = height;
    }

    public void setLcdWH(int width, int height) {
        lcdH = height;
    }

    public void setSTMatrix(float[] matrix) {
        System.arraycopy(matrix, 0, mSTMatrix, 0, 16);
    }

    /**
     * @param rotate quarter turns of the source
     */
    public void setImageRotate(int rotate) {
        mRotate = rotate;
    }

    /**
     * @param toFrameBuffer true: the source into the bound framebuffer (and, with drawCamera, the
     *                      camera); false: the framebuffer's texture into the view
     */
    public void onDraw(boolean toFrameBuffer, boolean drawCamera) {
        float[] texMatrix = new float[16];
        int program;
        if (toFrameBuffer) {
            boolean oes = mTarget == GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
            program = oes ? mProgramOES : mProgram2D;
            float[] rotate = new float[16];
            Matrix.setIdentityM(rotate, 0);
            // Translating to the centre, rotating and translating back turns the texture about
            // (0.5, 0.5): with mRotate 1, (s, t) becomes (1 - t, s), so corner (0, 0) samples (1,
            // 0).
            Matrix.translateM(rotate, 0, 0.5f, 0.5f, 0f);
            Matrix.rotateM(rotate, 0, 90f * mRotate, 0f, 0f, 1f);
            Matrix.translateM(rotate, 0, -0.5f, -0.5f, 0f);
            // The rotation acts on the coordinate first, then FLIP for a bitmap texture or the
            // stream's own matrix for an external one.
            Matrix.multiplyMM(texMatrix, 0, oes ? mSTMatrix : FLIP, 0, rotate, 0);
        } else {
            program = mProgramS3D;
            Matrix.setIdentityM(texMatrix, 0);
        }
        GLES20.glUseProgram(program);
        // Both passes draw into the draw window; the view window only feeds the panel origin.
        GLES20.glViewport(drawX, drawY, drawW, drawH);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(mTarget, mTextureId);
        // A name the program lacks gives location -1, on which glUniform does nothing, so such a
        // uniform is silently skipped.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "sTexture"), 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, texMatrix, 0);
        // Only the panel pass takes the types, the panel origin and the panel and user values; for
        // the origin, lcdH 2400, viewY 100 and viewH 1000 give y = 2400 - 100 - 1000 = 1300.
        if (!toFrameBuffer) {
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uOutType"), S3DParamJni.nativeGetOutputType());
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uInType"), S3DParamJni.nativeGetInputType());
            // gl_FragCoord counts from the window's lower left corner, the view's place from the
            // panel's upper left one
            GLES20.glUniform2f(GLES20.glGetUniformLocation(program, "uPanelOrigin"), viewX, lcdH - viewY - viewH);
            GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uCotB"), (float) mApi.getLcdCotB());
            GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uLineWidth"), (float) mApi.getLcdLineWidth());
            GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uMove"), (float) mApi.getUserMove());
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uMoIndex"), S3DParamJni.nativeGetMoIndex());
        }
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        // Rewound on each call because the second pointer leaves it at 2; the 16-byte stride skips
        // the other pair of each x, y, s, t vertex.
        mQuad.position(0);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, mQuad);
        GLES20.glEnableVertexAttribArray(position);
        mQuad.position(2);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, mQuad);
        GLES20.glEnableVertexAttribArray(texCoord);
        // Four strip vertices in QUAD's order make two triangles that cover the viewport.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Disabled again so later draws on the context do not read mQuad through these attributes.
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);

        if (drawCamera) {
            // After the quad, the API draws its camera texture, given the draw window size, the
            // rotation and the input type.
            mApi.DrawCamearFix(mApi.DrawCamearTexture(), drawW, drawH, mRotate, S3DParamJni.nativeGetInputType());
        }
        OpenGLUtil.checkGlError("onDraw");
    }
}
