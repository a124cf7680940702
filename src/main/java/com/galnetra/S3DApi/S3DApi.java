/*
 * Wraps a native 3D display parameter library in one Java facade. A Builder collects input,
 * output, display, frame and orientation settings. Construction then loads stored user parameters
 * into native code on a worker thread, checks for newer parameters when asked or when none are
 * stored, and reports the result to an init listener. Most setters and getters are gated on the
 * isInitEnd flag that this init sets; the gated setters still copy their value into the builder,
 * so initParam can replay it later. User calibration values (rotate, move, WpFix, DFix and module
 * index) move between native code and the "runIdentifier" shared preferences. Optional eye
 * tracking starts a camera detector and a handler loop that polls native code for 3D updates.
 */
package com.galnetra.S3DApi;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance holds its own renderer, surface view, handler, builder and init state; only
 * gameApi is static and shared.
 */
public class S3DApi {
    private static final String TAG = "S3DApi";

    /**
     * Filled once by createGameApi. While it is non-null, later createGameApi calls leave it
     * unchanged.
     */
    public static S3DApi gameApi = null;//游戏专用

    /**
     * Stays 0.0 until setDisplayMode(mode, aspect) runs after init. The single-argument
     * setDisplayMode leaves it unchanged.
     */
    private float mDisplayAspect;//Aspect 模式中的长宽比，格式为横长/竖长
    /**
     * Created only by setGLSurfaceView. Every method that forwards to it checks for null first, so
     * an instance built without a view silently skips renderer work.
     */
    private S3DRenderer mS3DRenderer;

    /**
     * Cached copy of the display mode. It is written by both setDisplayMode overloads and
     * refreshed from native code by getDisplayMode.
     */
    private int mDisplayMode;
    /**
     * Holds the caller's chosen type, including AUTO, even though native code receives SBS for
     * AUTO. getS3DType therefore reports what the caller asked for.
     */
    private int s3dType;
    private GLSurfaceView mGLSurfaceView;

    /**
     * Created on the thread that opens eye detection. The update runnable reposts itself only
     * while this field is non-null, so clearing it ends the polling loop.
     */
    private Handler mHandler;

    /**
     * Scratch value used only by SetMoIndex to flip the native module index.
     */
    private int mMoIndex;


    /**
     * Each instance owns its own pool of three threads; the init work in the constructor runs
     * here, off the caller's thread, and the pool shuts down once that work is done.
     */
    public ExecutorService threadPool = Executors.newFixedThreadPool(3);


    /**
     * Set to true on the pool thread, and only when user parameters were loaded. Nothing in this
     * class sets it back to false.
     */
    private boolean isInitEnd;//初始化是否成功

    /**
     * Overwritten in the constructor from the builder; it is false when there is no builder. It
     * changes afterwards only through changeAdJustMode.
     */
    private boolean isAdjustMode = false;//默认关闭调节模式
    private Context mContext;


    /**
     * Kept after construction so initParam can replay its settings. The gated setters write into
     * it even before init, so initParam applies the latest values.
     */
    protected Builder builder = null; // 参数设置对象


    /**
     * 游戏层级专用，启动相机，无法单独调整初始值
     * @param context
     */
    public void createGameApi(Context context) {
        // Only the first call builds an instance. Its builder has no GLSurfaceView, so the
        // instance has no renderer until setGLSurfaceView is called on it. gameApi is assigned as
        // soon as create returns, while init is still running on the pool thread.
        if (gameApi == null) {
            gameApi = new Builder()
                    .s3dType(S3DType.SBS)
                    .outputType(OutputType.S3D)
                    .displayType(DisplayMode.AsFit)
                    .plusMode(1)
                    .isUpdate(false)
                    .openDetectEyes(true)
                    .initListener(new S3DInitListener() {
                        @Override
                        public void onSuccess() {
                            Log.d(TAG, "createGameApi success.");
                        }

                        @Override
                        public void onFailure(int errorcode) {

                        }
                    })
                    .create(context);
        }
    }


    /**
     * 获取设备的唯一码
     * 
     * @param context
     * @return
     */
    public static String getUUID(Context context) {
        // Returns the same identifier that the constructor and the static activation helpers send
        // to native code as the device UUID.
        return Utils.getDeviceUUID(context);
    }

    // 3D初始化回调
    private S3DInitListener initListener;
    /**
     * Callbacks can run on either thread. onSuccess, the NOCAMERA failure and failures carrying an
     * internal code are posted with runOnUiThread. The -99 path, the missing-activity path and the
     * missing-parameter path call onFailure directly on the pool thread.
     */
    public interface S3DInitListener {
        void onSuccess();

        void onFailure(int errorcode); // 回调码见InitFailed
    }

    /**
     * The worker reads this field when it reports. A listener set after construction is used only
     * if it is in place before the result is delivered.
     */
    public void setInitListener(S3DInitListener listener) {
        initListener = listener;
    }

    // 初始化错误码
    public static final class InitFailed {
        /**
         * Codes passed to onFailure. The constructor's init path produces NOTSUPPORT, NOPARAM,
         * ERROR and NOCAMERA, but never this one.
         */
        public static final int NOTACTIVATED = 0;// 未激活
        public static final int NOTSUPPORT = 1; // 当前机型不支持
        public static final int NOPARAM = 2; // 当前机型暂无初始化参数
        public static final int ERROR = 3;// 出现错误
        /**
         * Sent when initParam returns false on the UI thread. That happens when there is no
         * builder, or when openDetectEyes fails: no context, or no CAMERA permission.
         */
        public static final int NOCAMERA = 11; // 摄像头打开失败
    }

    /**
     * Public input types. setS3DType maps them to InputType before calling native code; AUTO
     * becomes the native SBS input.
     */
    public static final class S3DType {
        public static final int None = 0;
        public static final int S2D = 1;
        public static final int SBS = 2;
        public static final int TOB = 3;
        public static final int AUTO = 4; // 自动识别
    }

    /**
     * Passed to nativeSetOutputType unchanged by setOutType. Values outside this set are ignored
     * there.
     */
    public static final class OutputType {
        public static final int None = 0;
        public static final int S2D = 1;
        public static final int S3D = 2;
        public static final int SBS = 3;
    }

    /**
     * Internal input values sent to nativeSetInputType. None through TOB have the same numbers as
     * S3DType, but AUTO has no entry here.
     */
    protected final class InputType { // 内部使用此种方式
        public static final int None = 0;
        public static final int S2D = 1;
        public static final int SBS = 2;
        public static final int TOB = 3;
        // 内部无Auto选项
    }

    /**
     * Passed straight to nativeSetDisplayMode or nativeSetDisplayMode2 without checking.
     */
    public static final class DisplayMode {
        public static final int Fill = 0;
        public static final int Aspect = 1;
        public static final int AsFit = 2;
        public static final int AsFitFull = 3;
    }

    /**
     * These numbers differ from Android's Configuration constants (portrait 1, landscape 2), so
     * initParam converts them when it reads the orientation from the configuration.
     */
    public static final class S3DOrientation {
        public static final int ORIENTATION_PORTRAIT = 0; // 竖屏
        public static final int ORIENTATION_LANDSCAPE = 3; // 横屏
    }

    /**
     * 构造器，用于设置 S3DApi 的各种属性。
     */
    public static class Builder {
        /**
         * Filled only by create, just before the constructor reads it.
         */
        Context context;
        /**
         * Besides forcing a version check during init, initParam passes this flag to
         * openDetectEyes as its usenew argument.
         */
        boolean isUpdate = false; // 是否更新参数
        boolean isAdjustMode = false; // 是否打开调整模式
        boolean openDetectEyes = false; // 是否打开相机追踪
        /**
         * The -1 defaults here and below mean "not set". initParam skips any of these fields that
         * are still -1 and leaves the native default in place.
         */
        int s3dType = -1; // 图像输入类型
        int outPutType = -1; // 图像输出类型
        int displayType = -1; // 显示类型
        int plusMode = -1; // 插帧模式
        int orientation = -1; // 旋转方向
        /**
         * When this stays null, the constructor creates no renderer, and the renderer-backed
         * methods only log or do nothing.
         */
        GLSurfaceView glSurfaceView = null; // GLSurfaceView
        S3DInitListener s3DInitListener;
        OnS3DUpdateListener s3DUpdateListener;

        /**
         * 设置是否需要更新参数
         * @param isUpdate true: 重新从网络获取数据，false: 直接使用本地已被保存的参数
         * @return Builder
         */
        public Builder isUpdate(boolean isUpdate) {
            this.isUpdate = isUpdate;
            return this;
        }

        /**
         * 设置是否需要人为介入参数便宜
         * @param isAdjustMode true: 不使用脸部识别和IMU纠正，自行按键控制
         *                     false:正常使用脸部识别和IMU纠正
         * @return Builder
         */
        public Builder adjustMode(boolean isAdjustMode) {
            this.isAdjustMode = isAdjustMode;
            return this;
        }

        /**
         * 设置是否使用Camera进行脸部识别
         * @param openDetectEyes true: 使用Camera进行脸部识别
         *                       false: 不使用Camera进行脸部识别
         * @return Builder
         */
        public Builder openDetectEyes(boolean openDetectEyes) {
            this.openDetectEyes = openDetectEyes;
            return this;
        }

        /**
         * Any int is stored here. Once init has finished, setS3DType throws IllegalStateException
         * for a value outside S3DType.
         */
        public Builder s3dType(int s3dType) {
            this.s3dType = s3dType;
            return this;
        }

        /**
         * Stored unchecked. setOutType later ignores values outside OutputType but still requests
         * a render.
         */
        public Builder outputType(int outputType) {
            this.outPutType = outputType;
            return this;
        }

        public Builder displayType(int displayType) {
            this.displayType = displayType;
            return this;
        }

        /**
         * Leaving this at -1 makes initParam take the orientation from the current Configuration
         * instead.
         */
        public Builder orientation(int orientation) {
            this.orientation = orientation;
            return this;
        }

        public Builder glSurfaceView(GLSurfaceView glSurfaceView) {
            this.glSurfaceView = glSurfaceView;
            return this;
        }

        public Builder plusMode(int plusMode) {
            this.plusMode = plusMode;
            return this;
        }

        /**
         * 设置初始化回调
         * @param onS3DInitListener S3DInitListener
         * @return Builder
         */
        public Builder initListener(S3DInitListener onS3DInitListener) {
            this.s3DInitListener = onS3DInitListener;
            return this;
        }

        /**
         * 设置 S3D 更新监听器。
         * @param onS3DUpdateListener OnS3DUpdateListener
         * @return Builder
         */
        public Builder s3DUpdateListener(OnS3DUpdateListener onS3DUpdateListener) {
            this.s3DUpdateListener = onS3DUpdateListener;
            return this;
        }

        /**
         * 使用当前设置的参数创建一个 S3DApi 实例。
         *
         * @param context 当前上下文
         * @return S3DApi
         */
        public S3DApi create(Context context) {
            // The returned instance has already started init on its pool thread. It is not usable
            // for gated calls until the listener reports success.
            this.context = context;
            return new S3DApi(this);
        }
    }

    /**
     * 私有化构造器，禁止直接调用。
     *
     * @param builder Builder
     */
    private S3DApi(Builder builder) {
        // Passes the builder's isUpdate flag as the constructor's separate update argument.
        this(builder.context, builder.isUpdate, builder);
    }

    /**
     * 构造器，使用外部参数
     *
     * @param context
     */
    public S3DApi(Context context) {
        // Without a builder, initParam returns false. A listener added through setInitListener
        // therefore gets NOCAMERA even after parameters load.
        this(context, false, null);
    }

    /**
     * 构造器，使用外部参数
     *
     * @param context
     * @param isUpdate  是否更新参数，true:重新从云端获取数据，false:直接使用本地数据
     */
    public S3DApi(Context context, boolean isUpdate) {
        this(context, isUpdate, null);
    }

    /**
     * s3d构造器
     *
     * @param context   上下文
     * @param isUpdate  是否更新参数
     * @param builder
     */
    public S3DApi(Context context, boolean isUpdate, Builder builder) {
        mContext = context;
        // The builder's listener replaces the field only when it is non-null. The surface view is
        // attached here, on the calling thread, so the renderer exists before the worker finishes.
        if (builder != null) {
            this.builder = builder;
            if (builder.s3DInitListener != null) {
                initListener = builder.s3DInitListener;
            }
            if (builder.glSurfaceView != null) {
                setGLSurfaceView(builder.glSurfaceView);
            }
        }

        // These four strings are computed on the calling thread and captured by the worker lambda.
        // The static helpers below pass the same values.
        String strModel = Utils.getDeviceModel(mContext);
        String strUUID = Utils.getDeviceUUID(mContext);
        String strFile = context.getFilesDir().toString();
        String strResPath = context.getPackageName();

        S3DLog.i("uuid:"+strUUID+",model:"+strModel);

        // Adjust mode comes only from the builder here. Instances made with the public
        // constructors start with it off.
        isAdjustMode = builder != null && builder.isAdjustMode;

        threadPool.execute(()->{
            // nativeInit runs first in the task, before any other native call in this block.
            S3DParamJni.nativeInit(mContext, strModel, strUUID, strFile, strResPath);

            // Returns false when any of the four float keys is missing from preferences. In that
            // case nothing is pushed to native code.
            boolean hasParam = getLocalUserParaAndUpdate();
            int nver = 0;
            int failed = 0;//出错时的回调错误码，0表示无错误
            // The version check runs only when an update is requested or nothing is stored.
            // Otherwise the stored values are used as they are.
            if(isUpdate || !hasParam)
            {
                nver = S3DParamJni.nativeGetMoParamVer(strModel, strUUID, strResPath);//获取最新的模组参数版本号
                // Maps the negative results that have a case to InitFailed codes. Any other value,
                // including a valid version number, leaves failed at 0.
                switch (nver)
                {
                    case -2://该模组类型暂不支持
                        failed = InitFailed.NOTSUPPORT;
                        break;
                    case -3:
                        failed = InitFailed.NOPARAM;
                        break;
                    case -10:
                    case -11://设备参数不匹配
                        failed = InitFailed.ERROR;
                        break;
                    // Clears both the preferences and the native parameter files. The check below
                    // then reports ERROR and ends the task, so no later step runs.
                    case -99:
                    {
                        deleteParams(mContext);//删除本地的无效数据
                        break;
                    }
                    default:
                        break;
                }

                S3DLog.i("nver:"+nver+",model:"+strModel);
                if(nver == -99)
                {
                    if(initListener != null)
                        initListener.onFailure(InitFailed.ERROR);
                    return;
                }

                // For -2, -3, -10 and -11 the flow still reaches this point with failed already
                // set, so a download can still happen.
                boolean needDownloadParam = S3DParamJni.nativeCheckUpdateParaVer(nver);//先比较新的模组参数版本号
                if(needDownloadParam || !hasParam)
                {
                    // 联网更新3D数据
                    S3DLog.i("update new param.");
                    // getSave either copies native values into preferences or pushes stored
                    // preferences into native code. The reload then sets hasParam to true only if
                    // all four keys now exist.
                    getSave();
                    hasParam = getLocalUserParaAndUpdate();
                }
            }

            // 以下是回调给用户的init结果确认
            Activity activity = Utils.getActivity(mContext);
            S3DLog.i("activity="+activity);
            // Both failure paths here and the missing-parameter path below call the listener
            // directly on the pool thread. Only the later callbacks go through runOnUiThread.
            if (activity == null) { // 当前所在页面为空，回调提示失败，
                Log.e(TAG, "get init activity error!");
                if(initListener != null)
                    initListener.onFailure(InitFailed.ERROR);
                return;
            }
            // A finishing activity ends the task without any callback, even though isInitEnd stays
            // false.
            if (activity.isFinishing()) { // 当前页面已被回收
                Log.d(TAG, "init activity is isFinishing!");
                return;
            }
            // An internal code is reported even when parameters exist. Then onSuccess can follow
            // it: for example, isUpdate true, nver -3 and stored values post onFailure(NOPARAM)
            // and then the success path.
            if (failed != 0 && initListener != null) { // 内部出错，回调错误码
                Log.e(TAG, "s3dapi init error:" + failed);
                // failed is reassigned above, so the lambda needs this effectively final copy.
                int failedCode = failed;
                activity.runOnUiThread(()->{
                    if(initListener != null)
                        initListener.onFailure(failedCode);
                });
            }
            if(hasParam)
            {
                // Set before initParam runs, because the gated setters initParam calls would
                // otherwise return early. With no listener, initParam is never called, so the
                // builder's settings are not applied.
                isInitEnd = true;
                if(initListener != null)
                {
                    activity.runOnUiThread(()->{
                        // initParam runs on the UI thread, where openDetectEyes can create its
                        // Handler on a thread that has a Looper.
                        if (!initParam()) {

                            initListener.onFailure(InitFailed.NOCAMERA);
                            return;
                        }
                        Log.d(TAG, "init s3dapi success.");
                        // The renderer receives this instance only after initParam succeeds and
                        // only when a view was attached.
                        if(mS3DRenderer != null)
                        {
                            mS3DRenderer.setS3DDraw(S3DApi.this);
                        }
                        initListener.onSuccess();
                    });
                }
            }else {
                Log.e(TAG, "no 3d param...");
                // When parameters are missing, NOPARAM is sent only if no other code was found.
                // Otherwise the listener has already been given that code through the UI-thread
                // post above.
                if(failed == 0 && initListener != null) // 数据为空的话，如果不是内部错误，则一定是没有对应的数据
                    initListener.onFailure(InitFailed.NOPARAM);
            }
        });
        // The task already submitted still runs. After this call the pool accepts no more work, so
        // each instance's pool serves this init only.
        threadPool.shutdown();
    }

    /**
     * 初始化参数，使用此应该自行实现错误处理策略
     */
    public boolean initParam()
    {
        // Applies the builder's settings in a fixed order: plus mode, display mode, input type,
        // output type, orientation, update listener, then eye tracking. Each setter needs
        // isInitEnd to be true. The result is false only without a builder or when openDetectEyes
        // fails.
        if(builder == null)
            return false;
        if(builder.plusMode != -1)
            setPlusMode(builder.plusMode);
        if (builder.displayType != -1)
            setDisplayMode(builder.displayType);
        if(builder.s3dType != -1)
            setS3DType(builder.s3dType);
        if(builder.outPutType != -1)
            setOutType(builder.outPutType);
        if(builder.orientation != -1)
            setOriention(builder.orientation);
        else {
            // Example: landscape (2) becomes 3 and portrait (1) becomes 0. Undefined (0) passes
            // through unchanged, and 0 is also ORIENTATION_PORTRAIT.
            int ori = mContext.getResources().getConfiguration().orientation;
            if (ori == Configuration.ORIENTATION_LANDSCAPE)
                ori = S3DOrientation.ORIENTATION_LANDSCAPE;
            else if (ori == Configuration.ORIENTATION_PORTRAIT)
                ori = S3DOrientation.ORIENTATION_PORTRAIT;
            setOriention(ori);
        }
        if(builder.s3DUpdateListener != null)
        {
            setS3DUpdateEventListener(builder.s3DUpdateListener);
        }
        // The builder's isUpdate flag doubles as the tracking-algorithm choice, and
        // openDetectEyes' result becomes initParam's result.
        if(builder.openDetectEyes)
            return openDetectEyes(builder.isUpdate);
        return true;
    }


    /**
     * The version lookup runs on the calling thread. A result of -99 wipes stored parameters and
     * returns before any background work starts.
     */
    public static void s3dLoad(Context context)
    {
        String strModel = Utils.getDeviceModel(context);
        String strUUID = Utils.getDeviceUUID(context);
        String strFile = context.getFilesDir().toString();
        String strResPath = context.getPackageName();
        int nver = S3DParamJni.nativeGetMoParamVer(strModel, strUUID, strResPath);//获取最新的模组参数版本号
        if (nver == -99) {
            deleteParams(context);
            return;
        }
        // Compares the local JSON version with nver. Example: local 3 and nver 5 set the download
        // flag; local 5 leaves it false. nativeDownloadParamFile is called either way, with that
        // flag.
        new Thread(()->{
            boolean needDownloadParam = false;
            int verlocal = S3DParamJni.nativeGetLocalJsonParamVer(strFile);
            if(verlocal < nver) {
                S3DLog.d("have new params,download json...");
                needDownloadParam = true;
            }
            S3DLog.i("check 3d result:"
                    + S3DParamJni.nativeDownloadParamFile(strFile, strModel, strUUID, strResPath, needDownloadParam));

            //保存用户参数
            try {
                // An empty or null string, for example without network, saves nothing, and the
                // existing preferences stay as they are.
                String str = S3DParamJni.nativeGetNetUserParaStr(strModel, strUUID);
                if (str != null && !str.isEmpty()) {
                    JSONObject jsonL = new JSONObject(str);
                    String state = jsonL.optString("State");
                    // Params are stored only when State is the string "true", Data holds both
                    // Rotate and Move and every value parses. Values arrive as strings.
                    if (state.equals("true")) {
                        JSONObject json = jsonL.getJSONObject("Data");
                        if(!json.has("Rotate") || !json.has("Move"))
                        {
                            S3DLog.e("Network json no params.");
                            // Returning here ends only the background thread; the preferences are
                            // left untouched.
                            return;
                        }
                        // WpFix, DFix and MIndex are not checked with has. If one is absent,
                        // optString yields an empty string and valueOf throws
                        // NumberFormatException. The catch below then skips saving, so the five
                        // values are written all together or not at all.
                        Float rotate = Float.valueOf(json.optString("Rotate"));
                        Float move = Float.valueOf(json.optString("Move"));
                        Float wpfix = Float.valueOf(json.optString("WpFix"));//WpFix
                        Float dfix = Float.valueOf(json.optString("DFix"));
                        int moIndex = Integer.valueOf(json.optString("MIndex"));// 极性
                        // Same preference file that getUserParaIsSaved and
                        // getLocalUserParaAndUpdate read. commit writes synchronously on this
                        // background thread.
                        SharedPreferences preferences = context.getSharedPreferences("runIdentifier", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putFloat("userRotate", rotate);
                        editor.putFloat("userMove", move);
                        editor.putFloat("userWpFix", wpfix);
                        editor.putFloat("userDFix", dfix);
                        editor.putInt("moIndex", moIndex);
                        editor.commit();
                    }

                }
                else {
                    S3DLog.e("Netwrok user params are empty,Maybe the network is not connected...");
                }
            } catch (JSONException | NumberFormatException e)
            {
                e.printStackTrace();
            }

        }).start();
    }

    /**
     * clear removes every key in the file, including isUnusualDevice and the runIdentifier flag.
     * The return value reflects only the native file deletion.
     */
    public static boolean deleteParams(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences("runIdentifier", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.commit();
        String path = context.getFilesDir().toString();
        return S3DParamJni.nativeDeleteParams(path);
    }

    public static boolean checkParams(Context context)
    {
        String path = context.getFilesDir().toString();
        // Incomplete preferences return false before native code checks the parameter files.
        if(!getUserParaIsSaved(context))
            return false;

        return S3DParamJni.nativeCheckParams(path);
    }

    public static boolean getActivationStatus(Context context)
    {
        String strModel = Utils.getDeviceModel(context);
        String strUUID = Utils.getDeviceUUID(context);
        return S3DParamJni.nativeGetActivationStatus(strModel, strUUID);
    }

    /**
     * 激活
     * @param context 上下文
     * @param termid 激活码
     * @param protime 使用成期
     * @param customer 用户字符串
     * @return 返回结果，成功返回0
     */
    public static int setActivation(Context context, String termid, String protime, String customer)
    {
        String strModel = Utils.getDeviceModel(context);
        String strUUID = Utils.getDeviceUUID(context);
        // The native call takes customer before protime, the reverse of this method's parameter
        // order. A result of 0 wipes the stored parameters, so the next init has to fetch them
        // again.
        int nRet = S3DParamJni.nativeSetActivation(strModel, strUUID, termid, customer, protime);

        if(nRet == 0)
            deleteParams(context);
        return nRet;
    }

    /**
     * 1.55模组激活
     * @param context 上下文
     * @param fRotate 要设置的旋转角
     * @param fWpFix 要设置的WpFix值
     * @return
     */
    public static boolean set155Activation(Context context, float fRotate, float fWpFix)
    {
        String strModel = Utils.getDeviceModel(context);
        String strUUID = Utils.getDeviceUUID(context);

        // The floats are sent as strings through concatenation; for example, 1.5f becomes "1.5".
        return S3DParamJni.nativeSet155Activation(strModel, strUUID,""+fRotate, "" + fWpFix);
    }

    /**
     * 获取该设备激活的子设备列表
     * @param context 上下文
     * @param starRow 开始行
     * @param pageSize 每页最大数量
     * @return 返回Json包
     */
    public static String getActivationDevices(Context context, String starRow, String pageSize)
    {
        String strModel = Utils.getDeviceModel(context);
        String strUUID = Utils.getDeviceUUID(context);
        return S3DParamJni.nativeGetActivationDevices(strModel, strUUID,starRow, pageSize);
    }

    /**
     * 使用旧的UUID更新激活设备
     * @param context 上下文
     * @param lastUuid 旧UUID
     * @return 返回bool
     */
    public static boolean updateActivationDeviceUUID(Context context, String lastUuid)
    {
        String strModel = Utils.getDeviceModel(context);
        String strUUID = Utils.getDeviceUUID(context);
        // The native call takes the old UUID before the current one. On success the stored
        // parameters are wiped, as after setActivation.
        boolean ret = S3DParamJni.nativeUpdateActivationUUID(strModel, lastUuid, strUUID);
        if(ret) deleteParams(context);
        return ret;
    }

    /**
     * 设置图像旋转
     * @param rotateType 旋转类型
     */
    public void setImageRotate(int rotateType)
    {
        // Like most of the renderer and native setters below, this logs and does nothing until the
        // worker has set isInitEnd.
        if(!isInitEnd) {
            Log.e(TAG, "s3dapi not init success.");
            return;
        }
        if(mS3DRenderer != null)
        {
            mS3DRenderer.setImageRotate(rotateType);
        }
        else
        {
           Log.e(TAG, "render is null.");
        }
    }



    @Override
    protected void finalize() {
        mHandler = null;
    }

    /**
     * Reports only the Java flag set by the builder or changeAdJustMode. It is separate from the
     * native adjust mode set by setADJustMode.
     */
    protected boolean getIsAdjustMode()
    {
        return isAdjustMode;
    }

    /**
     * 更改调节模式
     * @param isAdjustMode 要设置的调节模式
     */
    public void changeAdJustMode(boolean isAdjustMode)
    {
        // Changes only the Java-side flag; native code is not told. The native adjust mode is set
        // separately through setADJustMode.
        this.isAdjustMode = isAdjustMode;
    }

    /**
     * 检测3D调节过程中是否有错误，需要根据自己应用情况来处理错误接口
     * @return 错误码
     */
    public int GetErrorCode()
    {
        return S3DParamJni.nativeGetErrorCode();
    }

    /**
     * 创建3D程序，调节参数时仅调用一次
     */
    public int Create3DProgram()
    {
        return S3DParamJni.nativeCreate3DProgram();
    }


    /**
     * 获取当前调节模式，这个要在反转屏幕时重新设置
     * @return 调节模式
     */
    public int GetADJustMode()
    {
        return S3DParamJni.nativeGetADJustMode();
    }

    /**
     * 获取当前调节的值
     * @return 调节的值
     */
    public int GetADJustSetp()
    {
        return S3DParamJni.nativeGetADJustSetp();
    }

    /**
     * 调节画图时使用，其它时候不要使用
     * @param type
     * @param left
     * @param top
     * @param right
     * @param bottom
     * @param width
     * @param height
     * @param depth
     */
    public void DrawTemp(int type, int left, int top, int right, int bottom, int width, int height, int depth) {
        // Not gated on init; the values go straight to native code.
        S3DParamJni.nativeDrawTemp(type, left, top, right, bottom, width, height, depth);
    }

    /**
     * 设置图像或视频， glSurfaceView.requestRender() 时自动刷新。
     *
     * @param sourceBitmap Bitmap 图像
     */
    public void setViewImage(Bitmap sourceBitmap)
    {
        // A null bitmap returns before the init check, so it is dropped without any log.
        if(null == sourceBitmap)
            return;

        if(!isInitEnd) {
            Log.e(TAG, "s3dapi not init success.");
            return;
        }
        if(mS3DRenderer != null)
        {
            mS3DRenderer.setViewImage(sourceBitmap);
        }
    }

    /**
     * 设置图像或视频， glSurfaceView.requestRender() 时自动刷新。
     *
     * @param sourceBitmap Bitmap 图像
     * @param resultListener 设置结果回调
     */
    public void setViewImage(Bitmap sourceBitmap, S3DResultListener resultListener)
    {
        if(null == sourceBitmap)
            return;

        if(!isInitEnd) {
            Log.e(TAG, "s3dapi not init success.");
            return;
        }
        if(mS3DRenderer != null)
        {
            mS3DRenderer.setViewImage(sourceBitmap, resultListener);
        }
    }

    /**
     * 获取视频 Surface， glSurfaceView.requestRender() 时自动刷新。
     * @return Surface
     */
    public Surface getVideoSurface()
    {
        // Returns null both before init and when no view was attached, so callers must check for
        // null.
        if(!isInitEnd) {
            Log.e(TAG, "s3dapi not init success.");
            return null;
        }

        if(mS3DRenderer != null)
        {
            return mS3DRenderer.getVideoSurface();
        }
        else
        {
            Log.e(TAG, "s3dapi render is null.");
            return null;
        }
    }

    /**
     * 设置视频尺寸（解码前）
     *
     * @param width 视频宽
     * @param height 视频高
     */
    public void setVideoSize(int width, int height)
    {
        if(!isInitEnd) {
            Log.e(TAG, "s3dapi not init success.");
            return;
        }

        if(mS3DRenderer != null)
        {
            mS3DRenderer.setVideoSize(width, height);
        }
    }

    /**
     * 设置 GLSurfaceView 背景颜色。
     *
     * @param color int color
     */
    public void setGLBackgroud(int color)
    {
        if(!isInitEnd) {
            Log.e(TAG, "s3dapi not init success.");
            return;
        }

        // Without a renderer the color is dropped silently.
        if(mS3DRenderer != null)
        {
            mS3DRenderer.setBackgroudColor(color);
        }
    }

    /**
     * 设置 GLSurfaceView 背景颜色。
     *
     * @param color string color
     */
    public void setGLBackgroud(String color)
    {
        if(!isInitEnd) {
            Log.e(TAG, "s3dapi not init success.");
            return;
        }

        // Color.parseColor throws IllegalArgumentException for an unknown string. "#FF0000"
        // parses; a bare "FF0000" does not. The int overload then checks init a second time.
        setGLBackgroud(Color.parseColor(color));
    }

    /**
     * 设置截图回调
     *
     * @param listener 截图回调函数
     */
    public void setSnapAvailableListener(S3DRenderer.OnSnapAvailableListener listener)
    {
        if(!isInitEnd) {
            Log.e(TAG, "s3dapi not init success.");
            return;
        }

        // The listener is stored only when a renderer exists, so calling this before
        // setGLSurfaceView has no effect.
        if(mS3DRenderer != null)
        {
            mS3DRenderer.setSnapAvailableListener(listener);
        }
    }

    /**
     * 设置结果回调接口
     */
    public interface S3DResultListener
    {
        void onResult(boolean bRet);
    }

    /**
     * 初始化 S3DRenderer，s3dapi需随GLSurfaceView使用。
     */
    public void setGLSurfaceView(GLSurfaceView glSurfaceView)
    {
        // Each call replaces the renderer. GLSurfaceView needs setEGLContextClientVersion before
        // setRenderer, and setRenderer may be called only once per view, so call this once per
        // view and before it is shown.
        mGLSurfaceView = glSurfaceView;
        mS3DRenderer = new S3DRenderer(mContext, mGLSurfaceView);
        mGLSurfaceView.setEGLContextClientVersion(2);
        mGLSurfaceView.setRenderer(mS3DRenderer);
    }

    private OnS3DUpdateListener mS3DUpdateListener = null;

    public interface OnS3DUpdateListener
    {
        void onS3DUpdate();
    }

    /**
     * Polls native code every 20 ms on mHandler. If mGLSurfaceView is null, it returns without
     * reposting, which ends the loop for good.
     */
    private Runnable mS3DUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            if(mGLSurfaceView == null)
                return;

            int b = S3DParamJni.nativeGetS3DUpdate();//判断是否需要更新
            // Only a native result of exactly 1 triggers the listener; any other value means
            // nothing to report this round.
            if(1 == b)
            {
                if(mS3DUpdateListener != null)
                    mS3DUpdateListener.onS3DUpdate();
            }
            // closeDetectEyes clears mHandler. The next run then sees null and stops reposting,
            // although a callback that is already queued still runs once.
            if(mHandler != null)
                mHandler.postDelayed(this, 20);
        }
    };

    /**
     * 设置3D事件回调
     * @param listener 回调函数
     */
    public void setS3DUpdateEventListener(OnS3DUpdateListener listener)
    {
        // The listener is called on the thread of the handler made in openDetectEyes, which is the
        // UI thread when initParam opens tracking.
        mS3DUpdateListener = listener;
    }

    public void setReset()
    {
        S3DParamJni.nativeSetReset();
    }

    // 判断UserParam是否已保存过。true：保存过，false：未保存过
    protected static boolean getUserParaIsSaved(Context mContext) {

        SharedPreferences preferences = mContext.getSharedPreferences("runIdentifier",
                Context.MODE_PRIVATE);
        // moIndex is not required here. Preferences holding only the four floats count as saved,
        // and moIndex is then loaded as 0.
        if (!preferences.contains("userRotate") || !preferences.contains("userMove")
                || !preferences.contains("userWpFix") || !preferences.contains("userDFix")) {
            Log.d(TAG, "no userpara...");
            return false;
        } else {
            return true;
        }
    }

    /**
     * 获取保存在本地的用户参数，并写入用户参数
     */
    public boolean getLocalUserParaAndUpdate()
    {
        // Pushes stored preferences into native code; if anything is missing, it pushes nothing.
        // The constructor calls it before and after a download to decide hasParam.
        boolean isCompleted = getUserParaIsSaved(mContext);

        if (!isCompleted) {
            return false;
        }
        SharedPreferences preferences = mContext.getSharedPreferences("runIdentifier",
                Context.MODE_PRIVATE);
        S3DParamJni.nativeSetUserRotate(preferences.getFloat("userRotate", 0));
        S3DParamJni.nativeSetUserMove(preferences.getFloat("userMove", 0));
        S3DParamJni.nativeSetUserWpFix(preferences.getFloat("userWpFix", 0));
        S3DParamJni.nativeSetUserDFix(preferences.getFloat("userDFix", 0));
        S3DParamJni.nativeSetMoIndex(preferences.getInt("moIndex", 0));
        return true;
    }


    public void getSave() {
        // When native code reports a saved state, setSave copies the native values into
        // preferences. Otherwise complete preferences are pushed into native code, and incomplete
        // ones are left alone.
        boolean get = S3DParamJni.nativeGetSave();
        if (!get) {
            boolean isCompleted = false;
            SharedPreferences preferences = mContext.getSharedPreferences("runIdentifier",
                    Context.MODE_PRIVATE);
            isCompleted = getUserParaIsSaved(mContext);

            if (!isCompleted) {
                return;
            }
            S3DParamJni.nativeSetUserRotate(preferences.getFloat("userRotate", 0));
            S3DParamJni.nativeSetUserMove(preferences.getFloat("userMove", 0));
            S3DParamJni.nativeSetUserWpFix(preferences.getFloat("userWpFix", 0));
            S3DParamJni.nativeSetUserDFix(preferences.getFloat("userDFix", 0));
            S3DParamJni.nativeSetMoIndex(preferences.getInt("moIndex", 0));

        } else {
            setSave();
        }
    }

    public void setSave() {
        final SharedPreferences preferences = mContext.getSharedPreferences("runIdentifier",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // userMove is read through nativeGetSaveUserMove, not the nativeGetUserMove getter that
        // getUserMove uses.
        editor.putFloat("userRotate", (float) S3DParamJni.nativeGetUserRotate());
        editor.putFloat("userMove", (float) S3DParamJni.nativeGetSaveUserMove());
        editor.putFloat("userWpFix", (float) S3DParamJni.nativeGetUserWpFix());
        editor.putFloat("userDFix", (float) S3DParamJni.nativeGetUserDFix());
        editor.putInt("moIndex", S3DParamJni.nativeGetMoIndex());
        // Writes a boolean flag under the same name as the file. No code in this class reads it.
        editor.putBoolean("runIdentifier", true);
        editor.commit();
        // nativeSetSave is called only after commit has returned.
        S3DParamJni.nativeSetSave();


    }

    /**
     * 获取s3d当前的输入模式（mS3DType）
     * 
     * @return S3DType.S2D		// 2D
     * @return S3DType.SBS		// 左右3D
     * @return S3DType.TOB		// 上下3D
     * @return S3DType.AUTO		// 自动识别
     */
    public int getS3DType() {
        // Not gated. It returns 0 (S3DType.None) until setS3DType succeeds after init.
        return s3dType;
    }

    /**
     * 设置s3d当前的输入类型（mS3DType）
     * 
     * @param type
     * S3DType.S2D		// 2D
     * S3DType.SBS		// 左右3D
     * S3DType.TOB		// 上下3D
     * S3DType.AUTO		// 自动识别
     */
    public void setS3DType(int type) {
        // The builder is updated before the init check, so a call made before init still reaches
        // native code when initParam replays the builder.
        if (builder != null)
            builder.s3dType = type;
        if(!isInitEnd) {
            Log.e(TAG, "s3dapi not init success.");
            return;
        }

        // The field is assigned before the switch, so an invalid type is already stored when the
        // exception below is thrown.
        s3dType = type;

        switch (s3dType) {
            case S3DType.None:
                S3DParamJni.nativeSetInputType(InputType.None);
                break;
            case S3DType.S2D:
                S3DParamJni.nativeSetInputType(InputType.S2D);
                break;
            case S3DType.SBS:
                S3DParamJni.nativeSetInputType(InputType.SBS);
                break;
            case S3DType.TOB:
                S3DParamJni.nativeSetInputType(InputType.TOB);
                break;
            case S3DType.AUTO:
                // 自动识别部分底层处理
                // 利用 S3DType.AUTO 设置为底层的 InputType.SBS 状态
                S3DParamJni.nativeSetInputType(InputType.SBS);
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + s3dType);
        }

        // requestRender redraws the view with the new input type; without it, a view that renders
        // only on request would keep showing the old frame.
        if(mGLSurfaceView != null) {
            mGLSurfaceView.requestRender();
        }
    }


    /**
     * 获取s3d当前的输出模式（mOutType）
     *
     * @return OutputType.S2D		// 2D
     * @return OutputType.S3D		// 全屏3D
     * @return OutputType.SBS		// SBS
     */
    public int getOutType() {
        // -1 marks "not initialised" and is not a valid OutputType.
        if(!isInitEnd) {
            Log.e(TAG, "s3dapi not init success.");
            return -1;
        }

        return S3DParamJni.nativeGetOutputType();
    }

    /**
     * 设置s3d当前的输出类型（mOutType）
     *
     * @param type
     * OutputType.S2D		// 2D
     * OutputType.S3D		// 全屏3D
     * OutputType.SBS		// SBS
     */
    public void setOutType(int type) {
        if (builder != null)
            builder.outPutType = type;
        if(!isInitEnd) {
            Log.e(TAG, "s3dapi not init success.");
            return;
        }

        // Known values pass through unchanged. Unknown values are ignored, but a render is still
        // requested below.
        switch (type)
        {
            case OutputType.S2D:
                S3DParamJni.nativeSetOutputType(OutputType.S2D);
                break;
            case OutputType.S3D:
                S3DParamJni.nativeSetOutputType(OutputType.S3D);
                break;
            case OutputType.SBS:
                S3DParamJni.nativeSetOutputType(OutputType.SBS);
                break;
            default:
                break;
        }

        if(mGLSurfaceView != null) {
            mGLSurfaceView.requestRender();
        }

    }

    /**
     * 获取当前的UserRotate
     * 
     * @return double UserRotate
     */
    public double getUserRotate() {
        // These user-value getters and setters are not gated. A new value takes effect in native
        // code at once, but it reaches preferences only through setSave.
        return S3DParamJni.nativeGetUserRotate();
    }

    /**
     * 设置当前的UserRotate
     * 
     * @param userRotate 要设置的UserRotate值
     */
    public void setUserRotate(double userRotate) {
        S3DParamJni.nativeSetUserRotate(userRotate);
    }

    /**
     * 获取当前的UserMove
     * 
     * @return double UserMove
     */
    public double getUserMove() {
        return S3DParamJni.nativeGetUserMove();
    }

    /**
     * 设置当前的UserMove
     * 
     * @param userMove 要设置的UserMove值
     */
    public void setUserMove(double userMove) {
        S3DParamJni.nativeSetUserMove(userMove);
    }

    /**
     * 获取当前的DisplayMode（mDisplayMod）
     *
     * @return DisplayMode.Fill				// 填充
     * @return DisplayMode.Aspect			// 原比例最大化
     * @return DisplayMode.AsFit			// 拉伸填充,可能油黑边
     * @return DisplayMode.AsFitFull		// 拉伸,无可能黑边
     */
    public int getDisplayMode() {
        if(!isInitEnd) {
            Log.e(TAG, "s3dapi not init success.");
            return -1;
        }
        // The cache is refreshed from native code, so a mode native code changed by itself is seen
        // here.
        mDisplayMode = S3DParamJni.nativeGetDisplayMode();
        return mDisplayMode;
    }


    /**
     * 获取Aspect模式下的长宽比
     * @return
     */
    public float getDisplayAspect() {
        // Not gated; it returns the last value set through the two-argument setDisplayMode.
        return mDisplayAspect;
    }

    /**
     * 设置当前的DisplayMode（mDisplayMode）
     *
     * @param mode
     * DisplayMode.Fill				// 填充
     * DisplayMode.Aspect			// 原比例最大化
     * DisplayMode.AsFit			// 拉伸填充,可能油黑边
     * DisplayMode.AsFitFull		// 拉伸,无可能黑边
     */
    public void setDisplayMode(int mode) {
        // Only this overload updates the builder. The overload that also takes an aspect does not,
        // so initParam cannot replay an aspect.
        if (builder != null)
            builder.displayType = mode;
        if(!isInitEnd) {
            Log.e(TAG, "s3dapi not init success.");
            return;
        }
        S3DParamJni.nativeSetDisplayMode(mode);//mode
        mDisplayMode = mode;

        if(mGLSurfaceView != null) {
            mGLSurfaceView.requestRender();
        }
    }

    /**
     * 设置当前的DisplayMode（mDisplayMode）及长宽比
     *
     * @param mode 显示模式
     * @param aspect 长宽比
     */
    public void setDisplayMode(int mode, float aspect) {
        if(!isInitEnd) {
            Log.e(TAG, "s3dapi not init success.");
            return;
        }

        S3DParamJni.nativeSetDisplayMode2(mode, aspect);//mode
        mDisplayMode = mode;
        mDisplayAspect = aspect;
        if(mGLSurfaceView != null) {
            mGLSurfaceView.requestRender();
        }
    }

    /**
     * 获取当前的PlusMode（mPlusFrameMode）
     */
    public int getPlusMode() {
        if(!isInitEnd) {
            Log.e(TAG, "s3dapi not init success.");
            return -1;
        }
        // Returns -1 before init, so -1 cannot be told apart from a real native value of -1.
        return S3DParamJni.nativeGetPlusMode();
    }


    /**
     * 设置当前的PlusMode（mPlusFrameMode）
     *
     * @param mode
     */
    public void setPlusMode(int mode) {
        if (builder != null)
            builder.plusMode = mode;
        if(!isInitEnd) {
            Log.e(TAG, "s3dapi not init success.");
            return;
        }

        S3DParamJni.nativeSetPlusMode(mode);
    }

    /**
     * 获取竖屏或横屏
     * 
     * @return S3DOrientation.ORIENTATION_PORTRAIT				// 竖屏
     * @return S3DOrientation.ORIENTATION_LANDSCAPE				// 横屏
     */
    public int getOriention() {
        // Returns 0 before init, and 0 is also ORIENTATION_PORTRAIT, so callers cannot tell "not
        // ready" from portrait.
        if(!isInitEnd) {
            Log.e(TAG, "s3dapi not init success.");
            return 0;
        }
        return S3DParamJni.nativeGetOriention();
    }

    /**
     * 设置竖屏或横屏的方向
     * 
     * @param Oriention
     * 最好不要乱调，会影响三维效果
     * S3DOrientation.ORIENTATION_PORTRAIT				// 竖屏
     * S3DOrientation.ORIENTATION_LANDSCAPE				// 横屏
     */
    public void setOriention(int Oriention) {
        // Logs at error level on every call, even when it succeeds.
        Log.e(TAG,"setOriention:"+Oriention +",isInitEnd="+isInitEnd);
        if (builder != null)
            builder.orientation = Oriention;
        if(!isInitEnd) {
            Log.e(TAG, "s3dapi not init success.");
            return;
        }
        S3DParamJni.nativeSetOriention(Oriention);

    }

    /** 设置调整模式
     * 
     * @param ADJustMode 调整模式
     */
    public void setADJustMode(int ADJustMode)
    {
        if(!isInitEnd) {
            Log.e(TAG, "s3dapi not init success.");
            return;
        }
        S3DParamJni.nativeSetADJustMode(ADJustMode);
    }

    /**
     * 设置 XDepth 值
     *
     * @param value Float 值
     */
    public void setXDepth(float value)
    {
        if(!isInitEnd) {
            Log.e(TAG, "s3dapi not init success.");
            return;
        }

        S3DParamJni.nativeSetxDepth(value);
    }

    /**
     * 设置 YDepth 值
     *
     * @param value Float 值
     */
    public void setYDepth(float value)
    {
        if(!isInitEnd) {
            Log.e(TAG, "s3dapi not init success.");
            return;
        }

        S3DParamJni.nativeSetyDepth(value);
    }

    /**
     * Created on the first successful open and reused afterwards; closeDetectEyes stops it but
     * keeps the instance.
     */
    private DetectEye detectEye = null;//人脸跟踪

    /**
     * 获取detectEye的返回值
     * @return eyeState
     */
    public int getDetectEyesState() {
        if(!isInitEnd) {
            Log.e(TAG, "s3dapi not init success.");
            return -1;
        }
        // Returns -1 before init; after init the value comes straight from native code.
        return S3DParamJni.nativeGetEyeStat();
    }

    /**
     * 打开摄像头脸部跟踪功能
     *
     * @param usenew 是否使用新版本算法
     */
    public boolean openDetectEyes(Boolean usenew) {
        // Returns false before init, without a context, or without the CAMERA permission. The
        // no-argument Handler constructor used below needs the calling thread to have a Looper.
        if(!isInitEnd) {
            Log.e(TAG, "s3dapi not init success.");
            return false;
        }
        if(mContext == null) {
            Log.e(TAG, "open camera failed,context is null.");
            return false;
        }
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "open camera failed,no camera permission!");
            return false;
        }

        // The camera reset offsets are sent only when the detector is first created.
        if(detectEye == null)
        {
            detectEye = new DetectEye(mContext,this);
            SetRestXY();
        }

        EyeSetJust(usenew);//true = 新版跟踪算法 false=旧版跟踪算法

        if(detectEye != null)
            detectEye.start();

        // Device-specific camera settings are applied after the detector starts, on every open.
        setOtherCameraPara();

        // Replaces mHandler. The first poll runs 100 ms later and then every 20 ms.
        mHandler = new Handler();
        mHandler.postDelayed(mS3DUpdateRunnable, 100);
        return true;
    }
    /**
     * TextureView 脸部识别方式
     * @param usenew 是否使用新版本人脸检测方式
     * @param textureView 显示摄像头数据的 textureView
     * @param detectView 显示识别结果的自定义布局
     */
    public void openDetectEyesEx(Boolean usenew, TextureView textureView, DetectView detectView){
        // Unlike openDetectEyes, this variant neither checks the CAMERA permission nor reports a
        // result.
        if(!isInitEnd) {
            Log.e(TAG, "s3dapi not init success.");
            return;
        }

        if(detectEye == null) {
            detectEye = new DetectEye(mContext, this, textureView,detectView);
            SetRestXY();
        }
        EyeSetJust(usenew);//true = 新版跟踪算法 false=旧版跟踪算法

        if(detectEye != null)
            detectEye.start();

        setOtherCameraPara();
        mHandler = new Handler();
        mHandler.postDelayed(mS3DUpdateRunnable, 100);
    }

    /**
     * 停止摄像头脸部跟踪功能
     */
    public void closeDetectEyes() {
        // Stops the detector and clears the handler. The detector object is kept, so a later open
        // reuses it without resending the reset offsets.
        if(detectEye != null)
            detectEye.stop();
        mHandler = null;
    }

    private void setOtherCameraPara()
    {
        SharedPreferences preferences = mContext.getSharedPreferences("runIdentifier",
                Context.MODE_PRIVATE);
        // A missing key counts as 0. Only positive values reach native code, and deleteParams
        // removes this key along with the others.
        int nCameratype = preferences.getInt("isUnusualDevice",0);
        S3DLog.d("isUnusualDevice value:"+nCameratype);
        if(nCameratype > 0)
            S3DParamJni.nativeSetOthersTypePara(nCameratype);
    }

    /**
     * 获取眼睛位置信息
     * @param eyeinfo 输出参数，不可传null
     */
    public void getEyeLocationInfo(EyeInfo eyeinfo)
    {
        if(!isInitEnd) {
            Log.e(TAG, "s3dapi not init success.");
            return;
        }

        // Native code fills the caller's object in place; before init the object is left as it
        // was.
        S3DParamJni.nativeGetEyeInfo(eyeinfo);
    }


    /**
     * 获取UserWpFix （Wp补正用户补正值）
     * 
     * @return double WpFix
     */
    public double getUserWpFix() {
        return S3DParamJni.nativeGetUserWpFix();
    }

    /**
     * 设置UserWpFix
     * 
     * @param userWpFix 要设置的UserWpFix值
     */
    public void setUserWpFix(double userWpFix) {
        S3DParamJni.nativeSetUserWpFix(userWpFix);
    }

    /**
     * 获取UserDFix
     * 
     * @return double UserDFix
     */
    public double getUserDFix() {
        return S3DParamJni.nativeGetUserDFix();
    }

    /**
     * 设置UserDFix
     * 
     * @param userDFix 要设置的UserDFix值
     */
    public void setUserDFix(double userDFix) {
        S3DParamJni.nativeSetUserDFix(userDFix);
    }

    /**
     * 保存滤波数据
     */
    public void SaveDebug()
    {
        S3DParamJni.nativeSaveDebug();
    }


    /**
     * 设置Mo极性
     * 
     */
    public void SetMoIndex() {
        // Flips the module index: 1 becomes 0, and any other value (0, 2, -1) becomes 1. The
        // change reaches preferences only through setSave.
        mMoIndex = S3DParamJni.nativeGetMoIndex();
        if (mMoIndex == 1) {
            mMoIndex = 0;
        }
        else {
            mMoIndex = 1;
        }
        S3DParamJni.nativeSetMoIndex(mMoIndex);
    }

    /**
     * 获取当前机型模组CotB
     * @return double CotB
     */
    public double getLcdCotB() {
        return S3DParamJni.nativeGetLcdCotB();
    }

    /**
     * 获取当前机型模组D
     * @return double D
     */
    public double getLcdD() {
        return S3DParamJni.nativeGetLcdD();
    }

    /**
     * 获取当前机型模组Wp
     * @return double Wp
     */
    public double getLcdWp() {
        return S3DParamJni.nativeGetLcdWp();
    }

    /** 获取当前机型模组LineWidth
     * 
     * @return double LineWidth
     */
    public double getLcdLineWidth() {
        return S3DParamJni.nativeGetLcdLineWidth();
    }

    /**
     * 获取当前机型overCover
     * 
     * @return double overCover
     */
    public double getLcdCover() {
        return S3DParamJni.nativeGetLcdCover();
    }

    /** 获取当前机型BestL
     * 
     * @return double BestL
     */
    public double getLcdBestL() {
        return S3DParamJni.nativeGetLcdBestL();
    }

    /** 获取当前机型当前的L
     * 
     * @return double CurrL
     */
    public double getLcdCurrL() {
        double d = S3DParamJni.nativeGetLcdCurrL();
        // Infinity from native code is reported as 0. NaN is not infinite and is returned
        // unchanged.
        if (Double.isInfinite(d)) {
            d = 0;
        }
        return d;
    }

    /** 获取当前sail类模组mlight值
     *
     */
    public double getPlusOnLight() {
        return S3DParamJni.nativeGetPlusOnLightValue();
    }

    /** 获取当前sail类模组gammai值
     *
     */
    public double getPlusOffLight() {
        return S3DParamJni.nativeGetPlusOffLightValue();
    }

    /**
     * 获取曲面屏调节值
     *
     */
    public int getScreenCurved()
    {
        return S3DParamJni.nativeGetScreenCurvedValue();
    }
    /**
     * 通知底层设置坐标
     *
     * @param x 坐标
     * @param y 坐标
     * @param z 坐标
     */
    public void EyeSetValue(double x, double y, double z) {
        S3DParamJni.nativeEyeSetValue(x, y, z);
    }

    /**
     * 通知底层设置坐标，传入两眼坐标，换算为中点和两眼距离
     * 
     * @param xl
     * @param yl
     * @param xr
     * @param yr
     */
    public void EyeAllSetValue(double xl, double yl, double xr, double yr) {
        // Example: left eye (100,200) and right eye (160,120) give dx -60, dy 80, midpoint
        // (130,160) and distance 100. The distance is passed in the slot that EyeSetValue uses for
        // z.
        double dx = xl - xr;
        double dy = yl - yr;
        double x = (xl + xr) / 2;
        double y = (yl + yr) / 2;
        double d = Math.sqrt(dx * dx + dy * dy);

        S3DParamJni.nativeEyeSetValue(x, y, d);
    }
    /**
     * 通知没有人脸
     */
    public void EyeSetNoFace() {
        S3DParamJni.nativeEyeSetNoFace();
    }

    /**
     * 通知底层最新预览Size 需要在摄像头调整到正式预览时同步修改
     * @param last 长
     * @param other 短
     */
    public void EyeSetHW(int last,int other)
    {
        // The longer side goes first and the shorter side second.
        S3DParamJni.nativeEyeSetHW(last, other);
    }

    public void EyeSetJust(boolean isFace)
    {
        // Chooses the tracking algorithm: true selects the new one, false the old one. Both open
        // methods call this before starting the detector.
        S3DParamJni.nativeEyeSetJust(isFace);
    }

    /**
     * 自动调节初始化测试用
     * @param pathname
     */
    public void AutoAdjustInit(String pathname)
    {
        S3DParamJni.nativeAutoAdjustInit(pathname);
    }

    /**
     * 测试用，自动调节 ， 当自动调节中返回0 ，则完成调节
     * @param data
     * @return
     */
    public int AutoAdjustProcess(byte[] data)
    {
        // Not gated on init; the frame data goes straight to native code.
        return S3DParamJni.nativeAutoAdjustProcess(data);
    }

    public double GetAutoLineRatio()
    {
        return S3DParamJni.nativeAutoLineRatio();
    }

    public int AutoDetect(byte[] data, int width, int height)
    {
          return S3DParamJni.nativeAutoDetect(data, width, height);
    }

    /**
     * 初始化调试模式检测
     */
    public void InitDetectEyes()
    {
        // Gives native code the app's AssetManager.
        S3DParamJni.nativeInitDetectEyes(mContext.getAssets());
    }

    /**
     * debug模式摄像头检测
     * @param data 图片数组
     * @param bitmap bitmap空间,debug模式有用
     * @return 返回bool值，false为失败
     */
    public boolean DetectProcessbuf(byte[] data,Bitmap bitmap)
    {
        return S3DParamJni.nativeDetectProcessbuf(data, bitmap);
    }

    /**
     * 调试模式，调整眼睛坐标原点，一般不用
     */
    public void DetectRestPoint()
    {
        S3DParamJni.nativeDetectRestPoint();
    }

    private void SetRestXY()
    {
        // Reads the camera fix values from native code and passes them straight back as the
        // detector's reset point.
        S3DParamJni.nativeDetectSetRestXY(S3DParamJni.nativeGetCameraXfix(),S3DParamJni.nativeGetCameraYfix());
    }

    /**
     * 获取调试用的网络host
     * @return host
     */
    public static String DebugHost()
    {
        // Static and not gated, so it can be called without an instance.
        return S3DParamJni.nativeDebugHost();
    }

    /**
     * 网络获取3D参数，内部使用
     * @return bRet
     */
    public boolean GetDebugPara()
    {
        return S3DParamJni.nativeGetDebugPara();
    }

    /**
     * 传递Camera参数
     *
     */
    public void setCameraParam()
    {
        if (!isInitEnd) {
            Log.e(TAG, "s3dapi not init success.");
            return;
        }

        // Without a renderer the call does nothing, and it logs nothing.
        if(mS3DRenderer != null)
            mS3DRenderer.setCameraParam();
    }

    public boolean getNetCamPara(String deviceinfo)
    {
        return S3DParamJni.nativeGetNetCamPara(deviceinfo);
    }

    /**
     * Debug 模式摄像头检测
     *
     * @param data 图片数组
     * @param strUrl 网络路径
     * @param nType 检测底层类型
     * @return bool 是否正常
     */

    public boolean SendCameraImg(byte[] data, String strUrl, int nType)
    {
        // Not gated on init; returns whatever native code reports.
        return S3DParamJni.nativeSendCameraImg(data, strUrl, nType);
    }

    public void SendDebugData(byte[] postions)
    {
    }

    public int DrawCamearTexture() {
        return S3DParamJni.nativeDrawCamearTexture();
    }
    public boolean DrawCamearFix(int textureid, int nwidth, int nheight, int noritation, int ntype) {
        return S3DParamJni.nativeDrawCamearFix(textureid, nwidth, nheight, noritation, ntype);
    }

    /**
     * Returns a fixed 1 and does not read native code, unlike the other getLcd getters.
     */
    public double getLcdCotA()
    {
        return 1;
    }

    /**
     * The step getters return fixed constants and never read native code, so every device model
     * gets the same increments.
     */
    public double getUserDFixStep()
    {
        return 0.005;
    }

    /** 获取UserMove移动步长
     * 
     * @return double UserMove
     */
    public double getUserMoveStep() {
        // Fixed step for UserMove; twenty steps add up to 1.0.
        return 0.05;
    }

    /**
     * 获取UserRotate移动步长
     * 
     * @return double UserRotate
     */
    public double getUserRotateStep() {
        // Fixed step for UserRotate.
        return 0.0002;
    }

    /**
     * Fixed step for UserWpFix, the smallest of the four step constants.
     */
    public double getUserWpFixStep() {
        return 0.00002;
    }
}
