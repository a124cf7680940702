/*
 * Drives AtADJustPhone through calibration on the old camera path by feeding it preview frames of
 * uniform brightness. It checks the saved user move, the result callback, exposure handling and
 * camera release, and also the copy of camera2 frames.
 */
package com.galnetra.S3DApi;

import static com.galnetra.S3DApi.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.Image;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/** Calibration on the old camera path: a front camera, and camera "1" at the LEGACY level. */
@RunWith(RobolectricTestRunner.class)
public class AtADJustPhoneTest {
    /**
     * phone(true) is the activity with camera permission granted.
     */
    private final Activity activity = phone(true);
    /**
     * Integer.MIN_VALUE marks that no result has come yet; frames stops feeding once it changes.
     */
    private final AtomicInteger result = new AtomicInteger(Integer.MIN_VALUE);
    private AtADJustPhone adjust;

    @Before
    public void start() throws Exception {
        server(PARAMS);
        S3DApi api = TestSupport.init(new S3DApi.Builder(), activity, new InitResult());
        CameraCharacteristics legacy = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(legacy).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        shadowOf((CameraManager) activity.getSystemService(Context.CAMERA_SERVICE)).addCamera("1", legacy);

        adjust = new AtADJustPhone(activity.getWindowManager().getDefaultDisplay(), activity, activity);
        adjust.setOnAdjustResultCallback(result::set);
        // start must succeed, because every test drives the mCamera it opened.
        assertTrue(adjust.start(api));
    }

    /** Delivers preview frames of one brightness, as the camera does: every eighth is processed. */
    private void frames(Camera camera, int light, int count) {
        // 1920 x 1080 luma bytes plus half as many chroma bytes, 3,110,400 in all; filling every
        // byte gives the whole frame one brightness.
        byte[] frame = new byte[1920 * 1080 * 3 / 2];
        Arrays.fill(frame, (byte) light);
        for (int i = 0; i < count && result.get() == Integer.MIN_VALUE; i++) {
            shadowOf(camera).invokePreviewCallback(frame);
            // Running main-looper work after each frame lets posted processing and callbacks
            // finish before the next frame.
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
    }

    /** A 4x4 YUV_420_888 frame whose chroma planes have the given pixel stride. */
    private static Image yuv(int chromaPixelStride) {
        Image.Plane[] planes = new Image.Plane[3];
        for (int i = 0; i < 3; i++) {
            int pixelStride = i == 0 ? 1 : chromaPixelStride;
            // Each plane has row stride 4: the luma plane holds 16 bytes and each chroma plane 8.
            ByteBuffer bytes = ByteBuffer.wrap(new byte[i == 0 ? 16 : 8]);
            planes[i] = new Image.Plane() {
                @Override public int getRowStride() { return 4; }
                @Override public int getPixelStride() { return pixelStride; }
                @Override public ByteBuffer getBuffer() { return bytes; }
            };
        }
        return new Image() {
            @Override public int getFormat() { return ImageFormat.YUV_420_888; }
            @Override public int getWidth() { return 4; }
            @Override public int getHeight() { return 4; }
            @Override public long getTimestamp() { return 0; }
            @Override public int getTransform() { return 0; }
            @Override public int getScalingMode() { return 0; }
            @Override public Image.Plane[] getPlanes() { return planes; }
            @Override public void close() { }
        };
    }

    @Test
    public void camera2FramesAreCopiedOnlyWithInterleavedChroma() {
        // Pixel stride 1 means separate chroma planes and gives null; stride 2 gives a whole 4 x 4
        // frame of 4 * 4 * 3 / 2 = 24 bytes.
        assertNull(adjust.getImageBate(yuv(1)));
        assertEquals(4 * 4 * 3 / 2, adjust.getImageBate(yuv(2)).length);
    }

    @Test
    public void calibrationSavesTheDarkestStepAndReleasesTheCamera() {
        Camera camera = adjust.mCamera;
        // Eight frames per step give one processed frame each, and 60, in the second step, is the
        // darkest.
        int[] light = {120, 60, 90, 100};
        for (int step = 0; step < 4; step++) {
            frames(camera, light[step], 8);
        }
        assertEquals(10, result.get());
        // the darkest of four steps over LineWidth 6 is the second: 2.5 + 1.5
        assertEquals(4.0f, activity.getSharedPreferences("runIdentifier", 0).getFloat("userMove", 0), 0);
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void overexposureLowersExposureAndDarknessIsAnError() {
        Camera camera = adjust.mCamera;
        // A minimum of -3 gives the exposure room to be lowered.
        camera.getParameters().set("min-exposure-compensation", -3);
        // Near-white frames push the compensation down to that minimum.
        frames(camera, 250, 8);
        assertEquals(-3, camera.getParameters().getExposureCompensation());
        // All-black frames end calibration with -1 and still release the camera.
        frames(camera, 0, 8);
        assertEquals(-1, result.get());
        assertTrue(shadowOf(camera).isReleased());
    }
}
