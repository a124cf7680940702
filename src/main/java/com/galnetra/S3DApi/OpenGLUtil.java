/*
 * OpenGL ES 2.0 helpers that log pending GL errors and create linearly filtered, edge-clamped
 * textures, either for external streams or from a Bitmap. They also build an offscreen framebuffer
 * with one colour texture. Each creator ends with checkGlError, so any failure shows in the log
 * under the step's name, and each needs a current GL context on the calling thread.
 */
package com.galnetra.S3DApi;

import android.graphics.Bitmap;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

public class OpenGLUtil {
    private static final String TAG = "OpenGLUtil";

    /**
     * Logs each pending GL error with the name of the step that left it.
     */
    public static void checkGlError(String op) {
        int error;
        // GL can hold several error flags and each glGetError returns and clears one, so the loop
        // runs until none is left.
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e(TAG, op + ": glError " + error);
        }
    }

    private static void setTextureParameters(int target) {
        // A non-mipmap min filter keeps a texture without mipmaps complete; external textures also
        // accept only CLAMP_TO_EDGE wrapping.
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    public static void genTexturesOES(int[] textures, int n) {
        GLES20.glGenTextures(n, textures, 0);
        // textures must hold at least n entries; the last one stays bound to the external target.
        for (int i = 0; i < n; i++) {
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[i]);
            setTextureParameters(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        }
        checkGlError("genTexturesOES");
    }

    public static void genTexturesByBitmap(int[] textures, Bitmap bitmap) {
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        setTextureParameters(GLES20.GL_TEXTURE_2D);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        checkGlError("genTexturesByBitmap");
    }

    /**
     * Makes (or remakes) framebuffers[0] with a width x height RGBA texture in textures[0] and
     * answers whether it is complete. The framebuffer bound before stays bound.
     */
    public static boolean setupFBO(int width, int height, int[] framebuffers, int[] textures) {
        // A nonzero id means an earlier call made a pair, so that framebuffer and texture are
        // deleted before new ones are made, as on a resize.
        if (framebuffers[0] != 0) {
            GLES20.glDeleteFramebuffers(1, framebuffers, 0);
            GLES20.glDeleteTextures(1, textures, 0);
        }
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        setTextureParameters(GLES20.GL_TEXTURE_2D);
        // A null pixel pointer only reserves width x height RGBA storage to render into.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);

        int[] previous = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, previous, 0);
        GLES20.glGenFramebuffers(1, framebuffers, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffers[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, textures[0], 0);
        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        // The status is read while the new framebuffer is bound, and then the earlier binding is
        // restored.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, previous[0]);
        checkGlError("setupFBO");
        return status == GLES20.GL_FRAMEBUFFER_COMPLETE;
    }
}
