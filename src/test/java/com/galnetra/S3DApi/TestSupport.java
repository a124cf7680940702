package com.galnetra.S3DApi;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.hardware.Camera;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** Shared set-up: the phone, the parameter server and waiting for init. */
class TestSupport {
    static final String PARAMS = "{\"Version\":3,\"User\":{\"State\":\"true\",\"Data\":{\"Rotate\":\"0.5\","
            + "\"Move\":\"2.5\",\"WpFix\":\"0.25\",\"DFix\":\"0.125\",\"MIndex\":\"1\"}},\"CotB\":3.0,\"LineWidth\":6.0,"
            + "\"BestL\":400,\"CameraXFix\":0.5,\"CameraYFix\":-0.5}";

    /** An activity with the CAMERA permission and a front camera. */
    static Activity phone(boolean cameraPermission) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        if (cameraPermission) {
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        return activity;
    }

    /** Points the parameter-server stand-in at a new folder holding json (if any) for this model. */
    static File server(String json) throws Exception {
        File folder = Files.createTempDirectory("server").toFile();
        if (json != null) {
            Files.write(new File(folder, "robolectric.json").toPath(), json.getBytes("UTF-8"));
        }
        System.setProperty("s3d.paramServer", folder.getPath());
        return folder;
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** Waits for the init work of an API that has no listener. */
    static S3DApi finished(S3DApi api) throws InterruptedException {
        api.threadPool.shutdown();
        api.threadPool.awaitTermination(5, java.util.concurrent.TimeUnit.SECONDS);
        return api;
    }

    /** Records what init reports. */
    static class InitResult implements S3DApi.S3DInitListener {
        volatile Boolean success;
        volatile int code = -1;
        volatile boolean onMainThread;

        @Override
        public void onSuccess() {
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
            success = true;
        }

        @Override
        public void onFailure(int errorcode) {
            code = errorcode;
            success = false;
        }
    }

    /** Builds the API through the builder and waits for its init to report. */
    static S3DApi init(S3DApi.Builder builder, Activity activity, InitResult result) throws InterruptedException {
        S3DApi api = builder.initListener(result).create(activity);
        await(() -> result.success != null);
        return api;
    }
}
