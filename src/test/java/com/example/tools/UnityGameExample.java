/*
 * Walks through a game's plug-in calls under Robolectric. It prints what Util.GetUUID logs for the
 * game, starts the game API, waits for the start to finish and then prints the display mode,
 * output type and eye state.
 */
package com.example.tools;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.hardware.Camera;
import android.os.Looper;

import com.galnetra.S3DApi.S3DApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: what a Unity game does with the plug-in, on Robolectric's phone, with the
 * parameter-server stand-in at s3d.paramServer (stubs/params by default).
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {
    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Camera permission and a front camera 0 are set up first, so the start finds both.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);

        // GetUUID hands its answer on through the log, so the test reads it back from there.
        Util.GetUUID(activity);
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            System.out.println("Unity receives: " + item.msg);
        }

        new S3DApi(activity).createGameApi(activity);
        String result = null;
        // Polls up to 500 times, about five seconds with the 10 ms sleeps, running main-looper
        // work and scanning the S3DApi log for one of four final messages; result stays null if
        // none appears.
        for (int i = 0; i < 500 && result == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("S3DApi")) {
                if (item.msg.startsWith("createGameApi success") || item.msg.startsWith("s3dapi init error")
                        || item.msg.startsWith("no 3d param") || item.msg.startsWith("get init activity error")) {
                    result = item.msg;
                }
            }
            Thread.sleep(10);
        }
        System.out.println("init: " + result);
        System.out.println("display mode: " + S3DApi.gameApi.getDisplayMode()
                + ", output type: " + S3DApi.gameApi.getOutType()
                + ", eye state: " + S3DApi.gameApi.getDetectEyesState());
    }
}
