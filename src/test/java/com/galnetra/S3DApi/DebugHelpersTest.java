/*
 * Checks the debug calls against the server folder: parameter reload, camera parameters per device
 * model, image upload and the eye dump.
 */
package com.galnetra.S3DApi;

import static com.galnetra.S3DApi.TestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DebugHelpersTest {
    @Test
    public void debugCallsWorkOnTheServerFolder() throws Exception {
        Activity activity = phone(true);
        File folder = server(PARAMS);
        S3DApi api = TestSupport.init(new S3DApi.Builder(), activity, new InitResult());

        assertEquals(folder.getPath(), S3DApi.DebugHost());
        // A value changed locally is put back to the server's 2.5 by GetDebugPara.
        api.setUserMove(9);
        assertTrue(api.GetDebugPara());
        assertEquals(2.5, api.getUserMove(), 0);

        assertFalse(api.getNetCamPara("other"));
        // Only the model name Robolectric reports finds parameters.
        assertTrue(api.getNetCamPara("robolectric"));

        assertTrue(api.SendCameraImg(new byte[] {1, 2, 3}, "http://host/upload/face.jpg", 2));
        // The upload lands in the folder under a name made of the call's index and the URL's last
        // segment.
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(folder, "2-face.jpg").toPath()));
        api.EyeSetValue(1, 2, 3);
        api.SaveDebug();
        // The dump's first line holds x, y, distance and whether a face is seen.
        assertEquals("1.0 2.0 3.0 true", Files.readAllLines(new File(folder, "debug.txt").toPath()).get(0));
    }
}
