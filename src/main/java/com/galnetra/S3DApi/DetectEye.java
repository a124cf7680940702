/*
 * Opens the first front-facing camera, runs its preview and face detection, and turns each
 * detection into eye positions in preview pixels for the S3DApi, optionally mirroring them onto a
 * DetectView. start must come before any callback: it sets mPreviewW and mPreviewH, which toX and
 * toY scale by, and gives the preview a target. That target is a detached SurfaceTexture, the
 * TextureView's texture, or that texture once onSurfaceTextureAvailable fires. Each detection
 * reports either both eye points or an eye centre and distance estimated from the face box. stop
 * shuts the camera down step by step and clears the view.
 */
package com.galnetra.S3DApi;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;
import android.view.TextureView;

import java.io.IOException;

/**
 * Tracks the viewer's eyes with the front camera's face detection and hands them to the API in
 * preview pixels; with a TextureView and a DetectView, it also shows the preview and each face.
 */
public class DetectEye implements Camera.FaceDetectionListener, TextureView.SurfaceTextureListener {
    private static final String TAG = "DetectEye";
    // the eyes' distance as a share of the face's width, where the camera gives no eye points
    private static final float EYES_PER_FACE = 0.4f;

    private final S3DApi mApi;
    private final TextureView mTextureView;
    private final DetectView mDetectView;
    /**
     * Null until start finds a front camera and again after stop; start and stop both treat it as
     * the open-or-closed flag.
     */
    private Camera mCamera;
    private int mPreviewW, mPreviewH;

    public DetectEye(Context context, S3DApi api) {
        this(context, api, null, null);
    }

    public DetectEye(Context context, S3DApi api, TextureView textureView, DetectView detectView) {
        mApi = api;
        mTextureView = textureView;
        mDetectView = detectView;
    }

    public void start() {
        if (mCamera != null) {
            return;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The loop ends at the first front-facing camera, because the mCamera check fails once one
        // is open.
        for (int i = 0; i < Camera.getNumberOfCameras() && mCamera == null; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                mCamera = Camera.open(i);
            }
        }
        if (mCamera == null) {
            Log.e(TAG, "no front camera.");
            return;
        }
        Camera.Size size = mCamera.getParameters().getPreviewSize();
        mPreviewW = size.width;
        mPreviewH = size.height;
        // The API gets the long side first whatever the preview's orientation, so 640x480 and
        // 480x640 both give (640, 480).
        mApi.EyeSetHW(Math.max(mPreviewW, mPreviewH), Math.min(mPreviewW, mPreviewH));
        try {
            if (mTextureView == null) {
                // With no view to show it, a detached texture still gives the preview somewhere to
                // go.
                mCamera.setPreviewTexture(new SurfaceTexture(0));
            } else if (mTextureView.isAvailable()) {
                mCamera.setPreviewTexture(mTextureView.getSurfaceTexture());
            } else {
                mTextureView.setSurfaceTextureListener(this);
            }
        } catch (IOException e) {
            Log.e(TAG, "preview: " + e);
        }
        mCamera.setFaceDetectionListener(this);
        mCamera.startPreview();
        // Face detection needs a running preview, so it starts after startPreview.
        mCamera.startFaceDetection();
    }

    public void stop() {
        if (mCamera == null) {
            return;
        }
        // The listener is removed first so that no detection reaches onFaceDetection while the
        // camera is being shut down and released.
        mCamera.setFaceDetectionListener(null);
        mCamera.stopFaceDetection();
        mCamera.stopPreview();
        mCamera.release();
        mCamera = null;
        if (mDetectView != null) {
            mDetectView.setFace(null);
        }
    }

    /**
     * Faces come in the camera's -1000..1000 space; the first one is the viewer.
     */
    @Override
    public void onFaceDetection(Camera.Face[] faces, Camera camera) {
        if (faces == null || faces.length == 0) {
            mApi.EyeSetNoFace();
            if (mDetectView != null) {
                mDetectView.setFace(null);
            }
            return;
        }
        Camera.Face face = faces[0];
        Rect r = face.rect;
        float l = toX(r.left), t = toY(r.top), rr = toX(r.right), b = toY(r.bottom);
        float xl, yl, xr, yr;
        if (face.leftEye != null && face.rightEye != null) {
            xl = toX(face.leftEye.x);
            yl = toY(face.leftEye.y);
            xr = toX(face.rightEye.x);
            yr = toY(face.rightEye.y);
            mApi.EyeAllSetValue(xl, yl, xr, yr);
        } else {
            // With no eye points, the eyes sit on the box's middle line, 0.4 of its width apart
            // and centred in it: a box from 160 to 480 gives d = 128, xl = 256 and xr = 384.
            float d = (rr - l) * EYES_PER_FACE;
            xl = (l + rr - d) / 2;
            xr = xl + d;
            yl = yr = (t + b) / 2;
            mApi.EyeSetValue((l + rr) / 2, yl, d);
        }
        if (mDetectView != null) {
            // The view may differ in size from the preview, so each axis is scaled on its own: a
            // 640-wide preview in a 200-wide view gives sx = 0.3125.
            float sx = (float) mDetectView.getWidth() / mPreviewW;
            float sy = (float) mDetectView.getHeight() / mPreviewH;
            mDetectView.setFace(new face3d(l * sx, t * sy, rr * sx, b * sy, xl * sx, yl * sy, xr * sx, yr * sy));
        }
    }

    private float toX(int x) {
        // Maps camera space -1000..1000 onto 0..mPreviewW: -1000 gives 0, 0 gives half the width
        // and 1000 the full width.
        return (x + 1000) * mPreviewW / 2000f;
    }

    private float toY(int y) {
        return (y + 1000) * mPreviewH / 2000f;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        try {
            if (mCamera != null) {
                mCamera.setPreviewTexture(surface);
            }
        } catch (IOException e) {
            Log.e(TAG, "preview: " + e);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
