/*
 * Drives S3DRenderer after an init that was given a GLSurfaceView, calling onSurfaceCreated and
 * onDrawFrame on the test thread. Private fields of the renderer are read by reflection to see
 * where it draws, which image it holds and what it hands to listeners. Each test starts from
 * PARAMS, adjust mode 0, a 1080 by 1920 view and the AsFit display mode. The tests cover fitting
 * images to the view, video frames with snapshots, AUTO type detection and the adjust patterns.
 */
package com.galnetra.S3DApi;

import static com.galnetra.S3DApi.TestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLSurfaceView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;

/** Drives S3DRenderer as Android's GL thread would, after init. */
@RunWith(RobolectricTestRunner.class)
public class S3DRendererTest {
    /**
     * No CAMERA permission, but a front camera is registered.
     */
    private final Activity activity = phone(false);
    private final GLSurfaceView view = new GLSurfaceView(activity);
    private S3DApi api;
    private S3DRenderer renderer;

    @Before
    public void init() throws Exception {
        server(PARAMS);
        // The adjust mode is static state, so it is reset before init and a mode left over from
        // another test is not replayed.
        S3DParamJni.nativeSetADJustMode(0);
        // The asserted draw windows follow from this 1080 by 1920 size.
        view.layout(0, 0, 1080, 1920);
        api = TestSupport.init(new S3DApi.Builder().glSurfaceView(view).displayType(S3DApi.DisplayMode.AsFit), activity, new InitResult());
        renderer = (S3DRenderer) field(api, "mS3DRenderer");
        renderer.onSurfaceCreated(null, null);
    }

    /**
     * getDeclaredField searches only the object's own class, so a field declared in a superclass
     * throws NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * The renderer's draw window as x, y, width and height.
     */
    private int[] drawWindow() throws Exception {
        return new int[] {(int) field(renderer, "drawX"), (int) field(renderer, "drawY"),
                (int) field(renderer, "drawW"), (int) field(renderer, "drawH")};
    }

    @Test
    public void imageIsDrawnFittedByDisplayMode() throws Exception {
        AtomicReference<Boolean> result = new AtomicReference<>();
        api.setViewImage(Bitmap.createBitmap(3840, 1080, Bitmap.Config.ARGB_8888), result::set);
        // The listener given to setViewImage gets its answer once a frame is drawn.
        renderer.onDrawFrame(null);
        assertTrue(result.get());
        // The window is 1080 wide and 607 high (1080*1080/1920 = 607.5, rounded down), centred at
        // y 656 = (1920-607)/2, rounded down.
        assertArrayEquals(new int[] {0, 656, 1080, 607}, drawWindow());

        view.layout(0, 0, 1920, 1080);
        api.setViewImage(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888));
        renderer.onDrawFrame(null);
        // After the view turns to landscape, the same numbers move to the other axis: 607 wide,
        // centred at x 656.
        assertArrayEquals(new int[] {656, 0, 607, 1080}, drawWindow());

        api.setDisplayMode(S3DApi.DisplayMode.Fill);
        renderer.onDrawFrame(null);
        // Fill covers the whole view.
        assertArrayEquals(new int[] {0, 0, 1920, 1080}, drawWindow());

        api.setGLBackgroud("#FF0000");
        // The colour string becomes RGBA floats from 0 to 1, so #FF0000 gives {1, 0, 0, 1}; an
        // unreadable string must throw.
        assertArrayEquals(new float[] {1, 0, 0, 1}, (float[]) field(renderer, "bgRGBAColor"), 0);
        assertThrows(IllegalArgumentException.class, () -> api.setGLBackgroud("not a colour"));
    }

    @Test
    public void videoFramesAreDrawnAndSnapshotsReachTheListener() throws Exception {
        assertNotNull(api.getVideoSurface());
        api.setVideoSize(64, 32);
        AtomicReference<String> snapshot = new AtomicReference<>();
        // Recording the buffer length with the size shows which size the snapshot was taken at.
        api.setSnapAvailableListener((buffer, width, height) -> snapshot.set(buffer.length + " " + width + "x" + height));

        renderer.onDrawFrame(null);
        // No frame has been announced yet, so refresh stays 0.
        assertEquals(0, field(renderer, "refresh"));
        // Announces a video frame on the renderer's own SurfaceTexture, as the video decoder
        // would.
        renderer.onFrameAvailable((android.graphics.SurfaceTexture) field(renderer, "mVideoSurfaceTexture"));
        // the size changes before the listener's thread gets the snapshot
        synchronized (field(renderer, "recordlock")) {
            renderer.onDrawFrame(null);
            api.setVideoSize(32, 16);
        }
        assertEquals(1, field(renderer, "refresh"));
        await(() -> snapshot.get() != null);
        // 64*32*4 = 8192 bytes: one RGBA frame at the size in force while drawing, not the 32x16
        // set afterwards.
        assertEquals(64 * 32 * 4 + " 64x32", snapshot.get());
    }

    @Test
    public void autoTypeDetectsOnTheThirteenthSnapshot() throws Exception {
        api.setViewImage(Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888));
        api.setS3DType(S3DApi.S3DType.AUTO);
        // Starting from S2D makes a switch to SBS visible as the result of detection.
        S3DParamJni.nativeSetInputType(S3DApi.InputType.S2D);
        for (int i = 0; i < 12; i++) {
            renderer.onDrawFrame(null);
            if (i == 0) {
                // a new size while the first snapshot waits for detection
                api.setViewImage(Bitmap.createBitmap(128, 32, Bitmap.Config.ARGB_8888));
            }
        }
        // Gives any detection thread time to run, so the check shows that twelve frames do not
        // lead to detection.
        Thread.sleep(100);
        assertEquals(S3DApi.InputType.S2D, S3DParamJni.nativeGetInputType());
        renderer.onDrawFrame(null);
        // A blank bitmap has equal halves, so nativeAutoDetect finds a difference of 0 and answers
        // 1 (side by side).
        await(() -> S3DParamJni.nativeGetInputType() == S3DApi.InputType.SBS);
    }

    @Test
    public void adjustModesSwapInTheirPatterns() throws Exception {
        api.setViewImage(Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888));
        renderer.onDrawFrame(null);
        int[] window = drawWindow();
        // Pattern widths for modes 1 to 4: 64, 64, the width of the image's draw window, and 64.
        int[] expected = {64, 64, window[2], 64};
        // Expected pixels at x 10 and x 50 of row 32 for each mode; mode 3 is checked by width
        // only.
        int[] grey = {Color.rgb(128, 128, 128), Color.rgb(128, 128, 128), Color.BLACK, Color.BLACK};
        int[] rightHalf = {Color.rgb(128, 128, 128), Color.BLACK, Color.BLACK, Color.rgb(128, 128, 128)};
        for (int mode = 1; mode <= 4; mode++) {
            api.setADJustMode(mode);
            renderer.onDrawFrame(null);
            Bitmap pattern = (Bitmap) field(renderer, "mViewImage");
            assertEquals(expected[mode - 1], pattern.getWidth());
            if (mode != 3) {
                assertEquals(grey[mode - 1], pattern.getPixel(10, 32));
                assertEquals(rightHalf[mode - 1], pattern.getPixel(50, 32));
            }
        }

        // a calibration step in mode 1 shows the black pattern once, not on every frame
        api.setADJustMode(1);
        // Starts calibration at step 0, using the current user move as its base.
        api.AutoAdjustInit(activity.getFilesDir().getPath());
        renderer.onDrawFrame(null);
        byte[] frame = new byte[96];
        java.util.Arrays.fill(frame, (byte) 100);
        // 96 bytes give 64 luma bytes averaging 100, which lies between 16 and 235, so the first
        // of four steps answers 0 to go on.
        assertEquals(0, api.AutoAdjustProcess(frame));
        renderer.onDrawFrame(null);
        Bitmap black = (Bitmap) field(renderer, "mViewImage");
        assertEquals(Color.BLACK, black.getPixel(10, 32));
        renderer.onDrawFrame(null);
        // The same Bitmap is kept on the next frame, so the black pattern is not rebuilt.
        assertSame(black, field(renderer, "mViewImage"));
    }
}
