/*
 * Drives S3DApi's eye detection by reaching, through reflection, the camera that DetectEye opened
 * and calling its face listener directly. It then checks the eye values, detection state, update
 * callbacks, camera release and what a DetectView is given.
 */
package com.galnetra.S3DApi;

import static com.galnetra.S3DApi.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.TextureView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class DetectEyeTest {
    private Activity activity;
    /**
     * Counts calls of the update listener handed to the builder.
     */
    private final AtomicInteger updates = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        server(PARAMS);
    }

    private S3DApi init(boolean permission) throws Exception {
        activity = phone(permission);
        return TestSupport.init(new S3DApi.Builder().glSurfaceView(new GLSurfaceView(activity))
                .s3DUpdateListener(updates::incrementAndGet), activity, new InitResult());
    }

    private static Object field(Class<?> type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static Camera camera(S3DApi api) throws Exception {
        // The camera is found through S3DApi's detectEye field and then that object's mCamera.
        return (Camera) field(DetectEye.class, field(S3DApi.class, api, "detectEye"), "mCamera");
    }

    /** Hands faces to the camera's face listener, as the camera does. */
    private static void detect(Camera camera, Camera.Face... faces) throws Exception {
        ((Camera.FaceDetectionListener) field(Camera.class, camera, "mFaceListener")).onFaceDetection(faces, camera);
    }

    private static Camera.Face face(boolean eyes) {
        Camera.Face face = new Camera.Face();
        // The middle half of camera space on both axes, with eye points at -200 and 200, which map
        // to 0.4 and 0.6 of the preview width.
        face.rect = new Rect(-500, -500, 500, 500);
        if (eyes) {
            face.leftEye = new Point(-200, 0);
            face.rightEye = new Point(200, 0);
        }
        return face;
    }

    private static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void faceReachesTheApiAndFiresUpdatesUntilClosed() throws Exception {
        S3DApi api = init(true);
        assertTrue(api.openDetectEyes(true));
        Camera camera = camera(api);
        Camera.Size preview = camera.getParameters().getPreviewSize();

        detect(camera, face(true));
        EyeInfo info = new EyeInfo();
        api.getEyeLocationInfo(info);
        // Eyes at 0.4 and 0.6 of the width give a mid point at half of it and a distance of 0.2 of
        // it, for example 128 for a 640-wide preview.
        assertEquals(preview.width / 2.0, info.x, 0.01);
        assertEquals(preview.height / 2.0, info.y, 0.01);
        assertEquals(preview.width * 0.2, info.distance, 0.01);
        assertEquals(1, api.getDetectEyesState());
        assertEquals(63 * 5, api.getLcdCurrL(), 0.01);
        // Reset after detection so that only the updates within the next 150 ms are counted, and
        // those must be exactly one.
        updates.set(0);
        idle(150);
        assertEquals(1, updates.get());

        // An empty face array resets both the state and the current value to 0.
        detect(camera);
        assertEquals(0, api.getDetectEyesState());
        assertEquals(0, api.getLcdCurrL(), 0);

        api.closeDetectEyes();
        assertTrue(shadowOf(camera).isReleased());
        // Pending updates run out before counting starts, so none left from before closing is
        // taken for a new one.
        idle(50);
        updates.set(0);
        api.EyeSetValue(1, 2, 3);
        idle(100);
        assertEquals(0, updates.get());

        // Reopening gets a camera that is not released, unlike the one before.
        assertTrue(api.openDetectEyes(false));
        assertFalse(shadowOf(camera(api)).isReleased());
    }

    @Test
    public void withoutCameraPermissionTrackingIsRefused() throws Exception {
        S3DApi api = init(false);
        assertFalse(api.openDetectEyes(true));

        InitResult result = new InitResult();
        // With the builder asked to open detection and no permission, init fails with NOCAMERA.
        TestSupport.init(new S3DApi.Builder().openDetectEyes(true), activity, result);
        assertEquals(S3DApi.InitFailed.NOCAMERA, result.code);
    }

    @Test
    public void detectViewShowsTheFace() throws Exception {
        S3DApi api = init(true);
        DetectView detectView = new DetectView(activity);
        // A 200 x 100 view, so sx = 200 / preview width.
        detectView.layout(0, 0, 200, 100);
        api.openDetectEyesEx(true, new TextureView(activity), detectView);
        Camera camera = camera(api);

        detect(camera, face(false));
        face3d shown = (face3d) field(DetectView.class, detectView, "mFace");
        // The box spans a quarter to three quarters of the width, 50 to 150 in the view, and the
        // estimated eyes at 0.4 and 0.6 give 80 and 120.
        assertEquals(50, shown.box.left, 0.01);
        assertEquals(150, shown.box.right, 0.01);
        assertEquals(80, shown.left.x, 0.01);
        assertEquals(120, shown.right.x, 0.01);
        EyeInfo info = new EyeInfo();
        api.getEyeLocationInfo(info);
        // The estimate from the box gives the same 0.2-width distance as the eye points did.
        assertEquals(camera.getParameters().getPreviewSize().width * 0.2, info.distance, 0.01);

        // A detection with no faces clears the view's face.
        detect(camera);
        assertNull(field(DetectView.class, detectView, "mFace"));
    }
}
