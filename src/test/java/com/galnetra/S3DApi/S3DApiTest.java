/*
 * Checks, under Robolectric, how S3DApi starts, fetches and stores parameter files and keeps its
 * settings. Each test first points the parameter server at a fresh folder with server(), then
 * builds the API through the builder or the plain constructor. It waits for init either by polling
 * an InitResult listener with await or by draining the API's thread pool with finished. Results
 * are read back from the API's getters, from the "runIdentifier" preferences where user values are
 * saved, and from S3DParamJni's static state.
 */
package com.galnetra.S3DApi;

import static com.galnetra.S3DApi.TestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class S3DApiTest {
    /**
     * phone(true) grants the CAMERA permission and registers a front camera.
     */
    private final Activity activity = phone(true);
    /**
     * Mode 0 is MODE_PRIVATE; the tests read saved user values such as userMove and moIndex from
     * this file.
     */
    private final SharedPreferences prefs = activity.getSharedPreferences("runIdentifier", 0);

    @Test
    public void initThroughBuilderDownloadsSavesAndReplaysSettings() throws Exception {
        // PARAMS carries user data Move 2.5 and MIndex 1, which the preference checks below
        // expect.
        server(PARAMS);
        InitResult result = new InitResult();
        S3DApi api = init(new S3DApi.Builder().s3dType(S3DApi.S3DType.TOB).outputType(S3DApi.OutputType.SBS)
                .displayType(S3DApi.DisplayMode.Aspect).plusMode(1).orientation(3).adjustMode(true), activity, result);

        assertTrue(result.success);
        // InitResult compares the calling looper with the main looper, so this asserts that
        // onSuccess is delivered on the main thread.
        assertTrue(result.onMainThread);
        assertEquals(2.5f, prefs.getFloat("userMove", 0), 0);
        assertEquals(1, prefs.getInt("moIndex", 0));
        assertTrue(S3DApi.checkParams(activity));
        assertEquals(S3DApi.InputType.TOB, S3DParamJni.nativeGetInputType());
        assertEquals(S3DApi.OutputType.SBS, api.getOutType());
        assertEquals(S3DApi.DisplayMode.Aspect, api.getDisplayMode());
        assertEquals(1, api.getPlusMode());
        assertEquals(3, api.getOriention());
        assertTrue(api.getIsAdjustMode());
        // A new API made with the plain constructor reports adjust mode off, so the builder's
        // adjustMode(true) is not replayed for it.
        assertFalse(finished(new S3DApi(activity)).getIsAdjustMode());
    }

    @Test
    public void initReportsNoParamWithoutServerFileAndErrorForUnreadableLocalCopy() throws Exception {
        // An empty server folder has no file for the model, so nativeGetMoParamVer answers -3.
        server(null);
        InitResult noParam = new InitResult();
        init(new S3DApi.Builder(), activity, noParam);
        assertEquals(S3DApi.InitFailed.NOPARAM, noParam.code);

        server(PARAMS);
        File local = new File(activity.getFilesDir(), "s3dparam.json");
        // A local copy that is not valid JSON makes nativeGetMoParamVer answer -99; init must then
        // report ERROR and remove the file.
        Files.write(local.toPath(), "{broken".getBytes());
        InitResult error = new InitResult();
        init(new S3DApi.Builder(), activity, error);
        assertEquals(S3DApi.InitFailed.ERROR, error.code);
        assertFalse(local.exists());
    }

    @Test
    public void s3dLoadStoresUserValuesAndDeleteParamsKeepsTheDeviceId() throws Exception {
        // Read first so the last step can show that deleteParams leaves the device id unchanged.
        String uuid = S3DApi.getUUID(activity);
        // user data without WpFix is not stored, and its loader does not crash
        server(PARAMS.replace("\"WpFix\":\"0.25\",", ""));
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // s3dLoad works on threads of its own, so errors are caught from any thread, and the
        // threads alive before the call are remembered.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> crashes.add(error));
        Set<Thread> running = Thread.getAllStackTraces().keySet();
        S3DApi.s3dLoad(activity);
        // Joins each thread started by the load, for up to 5 s each, so the asserts run after it
        // ends.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!running.contains(thread)) {
                thread.join(5000);
            }
        }
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertEquals(List.of(), crashes);
        assertFalse(S3DApi.checkParams(activity));

        // Move becomes 1.75, so the stored userMove proves the values come from this download.
        server(PARAMS.replace("\"2.5\"", "\"1.75\""));

        S3DApi.s3dLoad(activity);
        // moIndex is polled as the sign that the background load has written its values.
        await(() -> prefs.contains("moIndex"));
        assertEquals(0.5f, prefs.getFloat("userRotate", 0), 0);
        assertEquals(1.75f, prefs.getFloat("userMove", 0), 0);
        assertEquals(0.25f, prefs.getFloat("userWpFix", 0), 0);
        assertEquals(0.125f, prefs.getFloat("userDFix", 0), 0);
        assertEquals(1, prefs.getInt("moIndex", 0));
        assertTrue(S3DApi.checkParams(activity));

        assertTrue(S3DApi.deleteParams(activity));
        assertFalse(S3DApi.checkParams(activity));
        assertFalse(prefs.contains("userMove"));
        assertEquals(uuid, S3DApi.getUUID(activity));
    }

    @Test
    public void activationAlwaysRefuses() throws Exception {
        server(PARAMS);
        S3DApi.s3dLoad(activity);
        await(() -> prefs.contains("moIndex"));

        assertFalse(S3DApi.getActivationStatus(activity));
        // The activation calls answer -1 or false, so setActivation must give a non-zero code.
        assertNotEquals(0, S3DApi.setActivation(activity, "term", "2099-12-31", "me"));
        assertFalse(S3DApi.set155Activation(activity, 1.5f, 0.5f));
        assertTrue(S3DApi.getActivationDevices(activity, "0", "10").contains("\"false\""));
        assertFalse(S3DApi.updateActivationDeviceUUID(activity, "old"));
        // a refusal wipes nothing
        assertTrue(S3DApi.checkParams(activity));
    }

    @Test
    public void settingsAreGuardedUntilInitAndSetBeforeItAreReplayed() throws Exception {
        // With no server file init cannot succeed, so the getters answer -1 and eye detection
        // refuses to open.
        server(null);
        S3DApi unstarted = finished(new S3DApi(activity));
        assertEquals(-1, unstarted.getOutType());
        assertEquals(-1, unstarted.getDisplayMode());
        assertFalse(unstarted.openDetectEyes(true));

        server(PARAMS);
        InitResult result = new InitResult();
        // The setters below run right after create, before init reports; they are expected to hold
        // once it does.
        S3DApi api = new S3DApi.Builder().s3dType(S3DApi.S3DType.SBS).initListener(result).create(activity);
        api.setS3DType(S3DApi.S3DType.AUTO);
        api.setDisplayMode(S3DApi.DisplayMode.Fill);
        api.setOutType(S3DApi.OutputType.S2D);
        await(() -> result.success != null);

        assertEquals(S3DApi.S3DType.AUTO, api.getS3DType());
        // The native input type keeps the builder's SBS while getS3DType answers AUTO.
        assertEquals(S3DApi.InputType.SBS, S3DParamJni.nativeGetInputType());
        assertEquals(S3DApi.DisplayMode.Fill, api.getDisplayMode());
        assertEquals(S3DApi.OutputType.S2D, api.getOutType());
        api.setDisplayMode(S3DApi.DisplayMode.Aspect, 1.5f);
        assertEquals(S3DApi.DisplayMode.Aspect, api.getDisplayMode());
        // An unknown output type is ignored, whereas setS3DType(99) is expected to throw
        // IllegalStateException.
        api.setOutType(99);
        assertEquals(S3DApi.OutputType.S2D, api.getOutType());
        assertThrows(IllegalStateException.class, () -> api.setS3DType(99));

        // with params saved, an API without listener or view ends its init too
        S3DApi plain = finished(new S3DApi(activity));
        plain.setCameraParam();
        assertEquals(S3DApi.DisplayMode.Aspect, plain.getDisplayMode());
    }

    @Test
    public void userAndPanelValuesCarryBothWays() throws Exception {
        server(PARAMS);
        S3DApi api = init(new S3DApi.Builder(), activity, new InitResult());
        // These come from CotB 3.0, LineWidth 6.0 and BestL 400 of PARAMS.
        assertEquals(3.0, api.getLcdCotB(), 0);
        assertEquals(6.0, api.getLcdLineWidth(), 0);
        assertEquals(400, api.getLcdBestL(), 0);

        // Starting from MIndex 1 of the file, two calls give 0 and then 1.
        api.SetMoIndex();
        assertEquals(0, S3DParamJni.nativeGetMoIndex());
        api.SetMoIndex();
        assertEquals(1, S3DParamJni.nativeGetMoIndex());

        api.setUserMove(4.0);
        api.setUserRotate(0.75);
        // setSave is expected to store the user values in the preferences and to clear the native
        // save flag.
        api.setSave();
        assertEquals(4.0f, prefs.getFloat("userMove", 0), 0);
        assertFalse(S3DParamJni.nativeGetSave());

        // setReset reloads the file's Move of 2.5; getSave then brings back the saved 4.0 and
        // 0.75.
        api.setReset();
        assertEquals(2.5, api.getUserMove(), 0);
        api.getSave();
        assertEquals(4.0, api.getUserMove(), 0);
        assertEquals(0.75, api.getUserRotate(), 0);

        prefs.edit().putFloat("userDFix", 0.5f).commit();
        // The preferences are read back into the user values only while every key is present;
        // removing userWpFix makes it answer false.
        assertTrue(api.getLocalUserParaAndUpdate());
        assertEquals(0.5, api.getUserDFix(), 0);
        prefs.edit().remove("userWpFix").commit();
        assertFalse(api.getLocalUserParaAndUpdate());
    }
}
