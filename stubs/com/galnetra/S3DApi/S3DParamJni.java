/*
 * Stand-in for the maker's native library (the Java face of its JNI calls) and for its parameter
 * and licence servers, which can't be had here.
 * - Settings and user values are kept and given back.
 * - The parameter server is a local folder named by the system property s3d.paramServer: one
 *   file <model>.json a phone model, {"Version":n,"User":{"State":"true","Data":{...}},"CotB":...}.
 *   The local copy is s3dparam.json in the app's files folder.
 * - Activation is a licence: every activation call refuses.
 * - GPU drawing and camera-frame analysis are plain stand-ins that let the code run.
 */
package com.galnetra.S3DApi;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class S3DParamJni {
    private static final String LOCAL_FILE = "s3dparam.json";
    private static final double EYE_DISTANCE_MM = 63;
    private static final int ADJUST_STEPS = 4;

    private static int inputType, outputType, displayMode, plusMode, oriention, adjustMode, moIndex, othersType;
    private static float displayAspect;
    private static double xDepth, yDepth;
    private static double userRotate, userMove, userWpFix, userDFix;
    private static double cameraXfix, cameraYfix, restX, restY;
    private static boolean eyeJust, hasFace, save, updated;
    private static double eyeX, eyeY, eyeDistance;
    private static int eyeW, eyeH;
    private static JSONObject params = new JSONObject();
    private static String filesDir, model;
    private static String adjustPath;
    private static double[] adjustLight = new double[ADJUST_STEPS];
    private static int adjustStep;
    private static double adjustBase;

    private static synchronized void changed() {
        updated = true;
    }

    // ---- the parameter server and the local copy ----

    private static File serverFile(String model) {
        String folder = System.getProperty("s3d.paramServer");
        return folder == null ? null : new File(folder, model + ".json");
    }

    /** The model's file on the server, or null where there is none or no server. */
    private static JSONObject serverJson(String model) {
        File server = serverFile(model);
        return server == null ? null : read(server);
    }

    private static JSONObject read(File file) {
        try {
            return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean download(String strFile, String model) {
        File server = serverFile(model);
        if (server == null || !server.isFile()) {
            return false;
        }
        try {
            Files.copy(server.toPath(), new File(strFile, LOCAL_FILE).toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Takes the panel and user values of a parameter file; its user values are then unsaved. */
    private static synchronized boolean load(JSONObject json) {
        if (json == null) {
            return false;
        }
        params = json;
        setReset();
        save = true;
        changed();
        return true;
    }

    private static void setReset() {
        JSONObject user = params.optJSONObject("User");
        JSONObject data = user == null ? null : user.optJSONObject("Data");
        if (data == null) {
            data = new JSONObject();
        }
        userRotate = data.optDouble("Rotate", 0);
        userMove = data.optDouble("Move", 0);
        userWpFix = data.optDouble("WpFix", 0);
        userDFix = data.optDouble("DFix", 0);
        moIndex = data.optInt("MIndex", 0);
    }

    /** Loads the local copy where there is one, else starts with no parameters. */
    public static synchronized void nativeInit(Context context, String strModel, String strUUID, String strFile, String strResPath) {
        filesDir = strFile;
        model = strModel;
        File local = new File(strFile, LOCAL_FILE);
        if (!local.isFile() || !load(read(local))) {
            params = new JSONObject();
            setReset();
            save = false;
        }
    }

    public static int nativeGetMoParamVer(String strModel, String strUUID, String strResPath) {
        if (filesDir != null) {
            File local = new File(filesDir, LOCAL_FILE);
            if (local.isFile() && read(local) == null) {
                return -99;
            }
        }
        JSONObject json = serverJson(strModel);
        return json == null ? -3 : json.optInt("Version", -3);
    }

    public static int nativeGetLocalJsonParamVer(String strFile) {
        JSONObject json = read(new File(strFile, LOCAL_FILE));
        return json == null ? -1 : json.optInt("Version", -1);
    }

    /** Compares with the local copy and, where the server's is newer, downloads and loads it. */
    public static synchronized boolean nativeCheckUpdateParaVer(int nver) {
        if (filesDir == null || nver <= nativeGetLocalJsonParamVer(filesDir)) {
            return false;
        }
        return download(filesDir, model) && load(read(new File(filesDir, LOCAL_FILE)));
    }

    public static boolean nativeDownloadParamFile(String strFile, String strModel, String strUUID, String strResPath, boolean needDownload) {
        if (!needDownload && new File(strFile, LOCAL_FILE).isFile()) {
            return true;
        }
        return download(strFile, strModel);
    }

    public static String nativeGetNetUserParaStr(String strModel, String strUUID) {
        JSONObject json = serverJson(strModel);
        if (json == null || json.optJSONObject("User") == null) {
            return "";
        }
        return json.optJSONObject("User").toString();
    }

    public static boolean nativeCheckParams(String path) {
        return new File(path, LOCAL_FILE).isFile();
    }

    public static boolean nativeDeleteParams(String path) {
        return new File(path, LOCAL_FILE).delete();
    }

    public static synchronized boolean nativeGetSave() {
        return save;
    }

    public static synchronized void nativeSetSave() {
        save = false;
    }

    public static synchronized void nativeSetReset() {
        setReset();
        changed();
    }

    public static String nativeDebugHost() {
        return System.getProperty("s3d.paramServer", "");
    }

    /** Loads the phone model's parameters straight from the server folder. */
    public static boolean nativeGetDebugPara() {
        return model != null && load(serverJson(model));
    }

    /** Takes the camera fix values (CameraXFix, CameraYFix) of a device's server file. */
    public static boolean nativeGetNetCamPara(String deviceinfo) {
        JSONObject json = serverJson(deviceinfo);
        if (json == null || !json.has("CameraXFix")) {
            return false;
        }
        cameraXfix = json.optDouble("CameraXFix");
        cameraYfix = json.optDouble("CameraYFix");
        return true;
    }

    /** Puts a camera image into the server folder under the last part of its address. */
    public static boolean nativeSendCameraImg(byte[] data, String strUrl, int nType) {
        String folder = System.getProperty("s3d.paramServer");
        if (folder == null) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(new File(folder, nType + "-" + new File(strUrl).getName()))) {
            out.write(data);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Appends the eye values held now to debug.txt in the server folder. */
    public static synchronized void nativeSaveDebug() {
        String folder = System.getProperty("s3d.paramServer");
        if (folder == null) {
            return;
        }
        try (FileWriter out = new FileWriter(new File(folder, "debug.txt"), true)) {
            out.write(eyeX + " " + eyeY + " " + eyeDistance + " " + hasFace + "\n");
        } catch (IOException ignored) {
        }
    }

    // ---- activation: a licence, always refused here ----

    public static boolean nativeGetActivationStatus(String strModel, String strUUID) {
        return false;
    }

    public static int nativeSetActivation(String strModel, String strUUID, String termid, String customer, String protime) {
        return -1;
    }

    public static boolean nativeSet155Activation(String strModel, String strUUID, String rotate, String wpfix) {
        return false;
    }

    public static String nativeGetActivationDevices(String strModel, String strUUID, String starRow, String pageSize) {
        return "{\"State\":\"false\",\"Msg\":\"not activated\"}";
    }

    public static boolean nativeUpdateActivationUUID(String strModel, String lastUuid, String strUUID) {
        return false;
    }

    // ---- settings ----

    public static synchronized void nativeSetInputType(int type) { inputType = type; changed(); }
    public static synchronized int nativeGetInputType() { return inputType; }
    public static synchronized void nativeSetOutputType(int type) { outputType = type; changed(); }
    public static synchronized int nativeGetOutputType() { return outputType; }
    public static synchronized void nativeSetDisplayMode(int mode) { displayMode = mode; changed(); }
    public static synchronized void nativeSetDisplayMode2(int mode, float aspect) { displayMode = mode; displayAspect = aspect; changed(); }
    public static synchronized int nativeGetDisplayMode() { return displayMode; }
    public static synchronized void nativeSetPlusMode(int mode) { plusMode = mode; changed(); }
    public static synchronized int nativeGetPlusMode() { return plusMode; }
    public static synchronized void nativeSetOriention(int value) { oriention = value; changed(); }
    public static synchronized int nativeGetOriention() { return oriention; }
    public static synchronized void nativeSetADJustMode(int mode) { adjustMode = mode; changed(); }
    public static synchronized int nativeGetADJustMode() { return adjustMode; }
    public static synchronized int nativeGetADJustSetp() { return adjustStep; }
    public static synchronized void nativeSetxDepth(double value) { xDepth = value; changed(); }
    public static synchronized void nativeSetyDepth(double value) { yDepth = value; changed(); }
    public static synchronized void nativeSetOthersTypePara(int type) { othersType = type; }
    public static synchronized void nativeEyeSetJust(boolean isFace) { eyeJust = isFace; }
    public static synchronized double nativeGetCameraXfix() { return cameraXfix; }
    public static synchronized double nativeGetCameraYfix() { return cameraYfix; }
    public static synchronized void nativeDetectSetRestXY(double x, double y) { restX = x; restY = y; }
    public static synchronized void nativeDetectRestPoint() { restX = eyeX; restY = eyeY; }
    public static int nativeGetErrorCode() { return 0; }

    // ---- user values ----

    public static synchronized void nativeSetUserRotate(double value) { userRotate = value; changed(); }
    public static synchronized double nativeGetUserRotate() { return userRotate; }
    public static synchronized void nativeSetUserMove(double value) { userMove = value; changed(); }
    public static synchronized double nativeGetUserMove() { return userMove; }
    public static synchronized double nativeGetSaveUserMove() { return userMove; }
    public static synchronized void nativeSetUserWpFix(double value) { userWpFix = value; changed(); }
    public static synchronized double nativeGetUserWpFix() { return userWpFix; }
    public static synchronized void nativeSetUserDFix(double value) { userDFix = value; changed(); }
    public static synchronized double nativeGetUserDFix() { return userDFix; }
    public static synchronized void nativeSetMoIndex(int value) { moIndex = value; changed(); }
    public static synchronized int nativeGetMoIndex() { return moIndex; }

    // ---- panel values of the loaded parameters ----

    public static synchronized double nativeGetLcdCotB() { return params.optDouble("CotB", 0); }
    public static synchronized double nativeGetLcdD() { return params.optDouble("D", 0); }
    public static synchronized double nativeGetLcdWp() { return params.optDouble("Wp", 0); }
    public static synchronized double nativeGetLcdLineWidth() { return params.optDouble("LineWidth", 0); }
    public static synchronized double nativeGetLcdCover() { return params.optDouble("Cover", 0); }
    public static synchronized double nativeGetLcdBestL() { return params.optDouble("BestL", 0); }
    public static synchronized double nativeGetPlusOnLightValue() { return params.optDouble("PlusOnLight", 0); }
    public static synchronized double nativeGetPlusOffLightValue() { return params.optDouble("PlusOffLight", 0); }
    public static synchronized int nativeGetScreenCurvedValue() { return params.optInt("ScreenCurved", 0); }
    public static synchronized double nativeAutoLineRatio() { return params.optDouble("LineRatio", 0); }

    // ---- the viewer's eyes ----

    public static synchronized void nativeEyeSetValue(double x, double y, double z) {
        eyeX = x;
        eyeY = y;
        eyeDistance = z;
        hasFace = true;
        changed();
    }

    public static synchronized void nativeEyeSetNoFace() {
        hasFace = false;
        eyeDistance = 0;
        changed();
    }

    public static synchronized void nativeEyeSetHW(int last, int other) {
        eyeW = last;
        eyeH = other;
    }

    /** 1 while a face is seen, 0 with none. */
    public static synchronized int nativeGetEyeStat() {
        return hasFace ? 1 : 0;
    }

    public static synchronized void nativeGetEyeInfo(EyeInfo info) {
        info.x = eyeX;
        info.y = eyeY;
        info.distance = eyeDistance;
        info.hasFace = hasFace;
    }

    /** 1 once after the eyes or a setting changed, else 0. */
    public static synchronized int nativeGetS3DUpdate() {
        int ret = updated ? 1 : 0;
        updated = false;
        return ret;
    }

    /**
     * The viewer's distance in mm from the eyes' distance in preview pixels, taking a focal length
     * of the preview's width; infinite with no face.
     */
    public static synchronized double nativeGetLcdCurrL() {
        return EYE_DISTANCE_MM * eyeW / eyeDistance;
    }

    // ---- camera frames ----

    /** 1 (side by side) where the two halves of the RGBA frame match, else 0 (2D). */
    public static int nativeAutoDetect(byte[] frame, int width, int height) {
        int half = width / 2;
        long diff = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < half * 4; x++) {
                int row = y * width * 4;
                diff += Math.abs((frame[row + x] & 0xff) - (frame[row + half * 4 + x] & 0xff));
            }
        }
        return half > 0 && diff < 8L * half * 4 * height ? 1 : 0;
    }

    public static synchronized void nativeAutoAdjustInit(String pathname) {
        adjustPath = pathname;
        adjustStep = 0;
        adjustBase = userMove;
    }

    /**
     * Calibration by sweeping the user move over one line width in ADJUST_STEPS steps: each frame
     * is the camera's view of the pattern at the current step, and the darkest step (least
     * crosstalk) is kept and written to adjust.txt in the folder given to nativeAutoAdjustInit.
     * Answers -1 for a frame with no light, 6 for an overexposed one, 0 to go on, 10 when done.
     */
    public static synchronized int nativeAutoAdjustProcess(byte[] data) {
        int luma = data.length * 2 / 3;
        long sum = 0;
        for (int i = 0; i < luma; i++) {
            sum += data[i] & 0xff;
        }
        double light = luma == 0 ? 0 : (double) sum / luma;
        if (light < 16) {
            return -1;
        }
        if (light > 235) {
            return 6;
        }
        adjustLight[adjustStep++] = light;
        int best = adjustStep;
        if (adjustStep == ADJUST_STEPS) {
            best = 0;
            for (int i = 1; i < ADJUST_STEPS; i++) {
                if (adjustLight[i] < adjustLight[best]) {
                    best = i;
                }
            }
        }
        userMove = adjustBase + best * nativeGetLcdLineWidth() / ADJUST_STEPS;
        changed();
        if (adjustStep < ADJUST_STEPS) {
            return 0;
        }
        adjustStep = 0;
        try (FileWriter out = new FileWriter(new File(adjustPath, "adjust.txt"))) {
            out.write("move " + userMove + "\n");
        } catch (IOException ignored) {
        }
        return 10;
    }

    // ---- GPU drawing and the debug detector: plain stand-ins ----

    public static int nativeCreate3DProgram() { return 0; }
    public static void nativeDrawTemp(int type, int left, int top, int right, int bottom, int width, int height, int depth) { }
    public static int nativeDrawCamearTexture() { return 0; }
    public static boolean nativeDrawCamearFix(int textureid, int nwidth, int nheight, int noritation, int ntype) { return textureid > 0; }
    public static void nativeInitDetectEyes(AssetManager assets) { }
    public static boolean nativeDetectProcessbuf(byte[] data, Bitmap bitmap) { return false; }
}
