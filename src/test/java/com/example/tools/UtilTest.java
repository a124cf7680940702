/*
 * Checks that each Util.GetUUID call logs the same callback line, carrying the id from
 * S3DApi.getUUID.
 */
package com.example.tools;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.galnetra.S3DApi.S3DApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    @Test
    public void getUUIDSendsTheDeviceIdToUnity() {
        Application context = RuntimeEnvironment.getApplication();
        // Two calls give two log lines, and since both carry one id, the id stays the same between
        // calls.
        Util.GetUUID(context);
        Util.GetUUID(context);

        String expected = "PluginCanvas.UUIDCallBack(" + S3DApi.getUUID(context) + ")";
        assertEquals(2, ShadowLog.getLogsForTag("Unity").size());
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            assertEquals(expected, item.msg);
        }
    }
}
