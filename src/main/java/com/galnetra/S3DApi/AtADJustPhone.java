/*
 * Runs an automatic 3D adjustment by feeding front-camera frames to S3DApi's AutoAdjustProcess.
 * The constructor chooses between the camera2 pipeline and the legacy Camera API from the hardware
 * level of camera "1". start prepares the test3d folder, calls AutoAdjustInit and opens the
 * camera. Camera2 frames arrive through an ImageReader on cHandlerThread and are packed by
 * getImageBate, while legacy frames arrive through a buffered preview callback; both paths sample
 * frames with the shared framesNum counter. Code 7 reopens capture at 640x480, and a negative code
 * or 10 goes through resultHandler, which stops the camera and calls OnAdjustResultCallback.
 */
package com.galnetra.S3DApi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build.VERSION_CODES;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.Display;
import android.view.Surface;
import android.view.Window;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

public class AtADJustPhone implements SurfaceTexture.OnFrameAvailableListener {
    private static final String TAG = "AtADJustPhone";
    /**
     * Filled by the camera2 branch of openCamera, and getPreviewRequestBuilder uses its first
     * entry as the AE target range. Because the field is static, all instances share the value
     * read last.
     */
    private static Range<Integer>[] fpsRanges;
    CaptureRequest previewRequest = null;
    CaptureRequest.Builder previewRequestBuilder = null;
    /**
     * Counts frames since the last processed one. The camera2 listener processes a frame when the
     * count reaches 4 (one frame in five), the legacy callback when it reaches 7 (one in eight),
     * and both then reset it to 0.
     */
    private int framesNum;
    Camera mCamera;
    CameraDevice mCameraDevice;
    private Camera.Parameters mCameraParameters;
    Handler mHandler;
    HandlerThread mHandlerThread;
    private ImageReader mImageReader;
    int mOrientation;
    CameraCaptureSession mSession;
    CameraCaptureSession.CaptureCallback previewCallback;
    public OnAdjustResultCallback resultCallback;
    CameraDevice.StateCallback mDeviceOpenCallback = null;
    private Surface mCaptureSurface = null;
    /**
     * Makes getCaptureSurface use the 640x480 size instead of 1920x1080; start clears it and
     * startVga sets it.
     */
    private boolean isvga = false;
    private int mCamWidth = 1920;
    private int mCamHeight = 1080;
    private int mVgaWidth = 640;
    private int mVgaHeight = 480;
    /**
     * True while the camera2 pipeline is being torn down or reopened; getImageBate returns null
     * then, so no frame is processed.
     */
    boolean isStop = false;
    private S3DApi mS3DApi = null;
    private Activity mActivity = null;
    /**
     * Set once by the constructor from the hardware level, and every other method branches on it
     * between camera2 and the legacy Camera API.
     */
    private boolean isCamera2 = true;
    /**
     * -1 means no camera has been chosen yet; openCamera calls chooseCamera only in that case, so
     * the id picked first is reused on every reopen.
     */
    private int mCameraId = -1;
    /**
     * Tracks whether the legacy preview is running, so adjustCameraParameters and startVga stop
     * and restart only a live preview.
     */
    private boolean mShowingPreview = false;
    private final Camera.CameraInfo mCameraInfo = new Camera.CameraInfo();
    /**
     * Single callback buffer for legacy preview frames, sized by stratprev; it is set to null to
     * force a new size, as after the switch to VGA.
     */
    private byte[] previewBuffer = null;
    // Stops the adjustment and reports the result code on the main thread
    Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            Log.e("3d", "what=" + message.what);
            AtADJustPhone.this.stop();
            if (AtADJustPhone.this.resultCallback != null) {
                AtADJustPhone.this.resultCallback.callBack(message.what);
            }
        }
    };
    private Context mContext;
    private CameraManager mManager;
    SurfaceTexture mSurface;

    public static void deleteDir(String dir) {
        deleteDirWihtFile(new File(dir));
    }

    /**
     * Deletes every file under dir and descends into subdirectories, but leaves the directories
     * themselves in place. A missing path, or one that is not a directory, does nothing.
     */
    public static void deleteDirWihtFile(File dir) {
        if(dir != null && dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles();
            int count = files.length;

            for(int i = 0; i < count; ++i) {
                File file = files[i];
                if(file.isFile()) {
                    file.delete();
                } else if(file.isDirectory()) {
                    deleteDirWihtFile(file);
                }
            }
        }

    }

    /**
     * Returns the INFO_SUPPORTED_HARDWARE_LEVEL of camera id "1", or 0 when its characteristics
     * cannot be read.
     */
    private int getIsCamerea2() {
        try {
            CameraCharacteristics characteristics = this.mManager.getCameraCharacteristics("1");
            return characteristics.get( CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
        } catch (CameraAccessException e) {
            Log.i(TAG, Log.getStackTraceString(e));
            return 0;
        }
    }

    public void changeViewFullBrightness() {
        Window window = this.mActivity.getWindow();
        android.view.WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.screenBrightness = 1.0F;
        window.setAttributes(layoutParams);
    }

    public AtADJustPhone(Display display, Context context, Activity activity) {
        this.mActivity = activity;
        this.mContext = context;
        this.mManager = (CameraManager)this.mContext.getSystemService(Context.CAMERA_SERVICE);
        // The platform levels LIMITED (0), FULL (1) and LEGACY (2) all take the legacy Camera
        // path, and only higher values such as LEVEL_3 (3) use camera2. A read failure returns 0,
        // so it also falls back to the legacy path.
        if(this.getIsCamerea2() <= 2) {
            this.isCamera2 = false;
            // The legacy path needs a texture target for its preview; openCamera attaches mSurface
            // with setPreviewTexture.
            this.mSurface = new SurfaceTexture(this.createTextureID());
            this.mSurface.setOnFrameAvailableListener(this);
        } else {
            this.isCamera2 = true;
        }

        Log.e("3dv","isCamera2=" + this.isCamera2);

        try {
            // Clears files left in test3d by an earlier run, and start then recreates the folder
            // and hands it to AutoAdjustInit. Failures here are only printed.
            deleteDir(Environment.getExternalStorageDirectory().getCanonicalPath() + "/test3d");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs through resultHandler, on the thread that constructed this object. Joining
     * cHandlerThread from that thread itself would never return.
     */
    public void stop() {
        // The camera2 branch tears down in the reverse order of setup: session, device, reader,
        // handler thread, then the request builder.
        if(this.isCamera2) {
            Log.i(TAG, "stop...");
            // Set first so that an image still arriving makes getImageBate return null.
            this.isStop = true;
            if(this.mSession != null) {
                try {
                    this.mSession.stopRepeating();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                this.mSession.close();
                this.mSession = null;
            }

            Log.i(TAG, "stop...130");
            if(this.mCameraDevice != null) {
                this.mCameraDevice.close();
                this.mCameraDevice = null;
            }

            if(this.mImageReader != null) {
                this.mImageReader.close();
                this.mImageReader = null;
            }

            if(this.mHandlerThread != null) {
                this.mHandlerThread.quitSafely();

                try {
                    // Waits for the thread to end, and only then clears the fields, so the next
                    // getCHandler starts a fresh thread. If the join is interrupted, the fields
                    // keep pointing at the quitting thread.
                    this.mHandlerThread.join();
                    this.mHandlerThread = null;
                    this.mHandler = null;
                } catch (InterruptedException e) {
                    Log.i(TAG, Log.getStackTraceString(e));
                }
            }

            // Dropping the builder lets getPreviewRequestBuilder build a new one against the next
            // session and reader.
            if(this.previewRequestBuilder != null) {
                if(this.mCaptureSurface != null) {
                    this.previewRequestBuilder.removeTarget(this.mCaptureSurface);
                }

                this.previewRequestBuilder = null;
            }
        } else {
            if(this.mCamera != null) {
                this.mCamera.setPreviewCallback(null);
                this.mCamera.stopPreview();
            }

            // Cleared before releaseCamera so that the next openCamera's adjustCameraParameters
            // does not stop or restart a preview that is not running.
            this.mShowingPreview = false;
            this.releaseCamera();
        }
    }

    /**
     * Raises the screen brightness, creates the test3d folder and calls AutoAdjustInit on it, then
     * resets the counters and opens the camera. isStop is cleared after openCamera, and on camera2
     * the open completes asynchronously on cHandlerThread. An IOException from the path becomes a
     * RuntimeException, and the method always returns true.
     */
    public boolean start(S3DApi api) {
        this.mS3DApi = api;
        this.changeViewFullBrightness();

        try {
            String path = String.format("%s/test3d", Environment.getExternalStorageDirectory().getCanonicalPath());
            File file = new File(path);
            if(!file.exists()) {
                file.mkdir();
            }

            this.mS3DApi.AutoAdjustInit(path);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        this.framesNum = 0;
        this.isvga = false;
        this.openCamera();
        this.isStop = false;
        return true;
    }

    /**
     * Called from a frame callback when processing returns 7. On camera2 it closes the session,
     * device and reader as stop does but keeps the handler thread, because onImageAvailable calls
     * it on that thread; it then reopens at 640x480. On the legacy path it only changes the
     * preview size of the open camera.
     */
    private void startVga() {
        if(this.isCamera2) {
            this.isStop = true;
            if(this.mSession != null) {
                try {
                    this.mSession.stopRepeating();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                this.mSession.close();
                this.mSession = null;
            }

            if(this.mCameraDevice != null) {
                this.mCameraDevice.close();
                this.mCameraDevice = null;
            }

            if(this.mImageReader != null) {
                this.mImageReader.close();
                this.mImageReader = null;
            }

            if(this.previewRequestBuilder != null) {
                if(this.mCaptureSurface != null) {
                    this.previewRequestBuilder.removeTarget(this.mCaptureSurface);
                }

                this.previewRequestBuilder = null;
            }

            this.isvga = true;
            this.openCamera();
            this.isStop = false;
        } else {
            if(this.mShowingPreview) {
                this.mCamera.stopPreview();
            }

            this.mCameraParameters.setPreviewSize(this.mVgaWidth, this.mVgaHeight);
            this.mCamera.setParameters(this.mCameraParameters);
            if(this.mShowingPreview) {
                // Null forces stratprev to allocate a buffer that fits the new 640x480 size.
                this.previewBuffer = null;
                this.stratprev();
                this.mCamera.startPreview();
                Log.e("3dv","vga start");
            }
        }

    }

    /**
     * Passes the result to resultHandler's thread, where stop runs and the callback fires; the
     * result code travels as Message.what.
     */
    private void postResult(int ret) {
        this.resultHandler.sendEmptyMessage(ret);
    }

    public void setOnAdjustResultCallback(AtADJustPhone.OnAdjustResultCallback callback) {
        this.resultCallback = callback;
    }

    @SuppressLint({"MissingPermission"})
    private void openCamera() {
        // Legacy path: picks the front camera once, reopens it, sets a 1920x1080 preview and
        // starts the buffered preview.
        if(!this.isCamera2) {
            if(this.mCameraId < 0) {
                this.chooseCamera();
            }

            if(this.mCamera != null) {
                this.releaseCamera();
            }

            this.mCamera = Camera.open(this.mCameraId);
            this.mCameraParameters = this.mCamera.getParameters();
            this.adjustCameraParameters();

            // On one device model, a horizontal view angle under 40 degrees is recorded as
            // isUnusualDevice=1 in the runIdentifier preferences, and commit writes it
            // synchronously.
            if(Utils.getDeviceModel(this.mContext).equals("Redmi Note 8 Pro")) {
                if(this.mCameraParameters.getHorizontalViewAngle() < 40.0F) {
                    SharedPreferences prefs = this.mContext.getSharedPreferences("runIdentifier", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("isUnusualDevice", 1);
                    editor.commit();
                }
            }

            try {
                if(this.mSurface != null) {
                    this.mCamera.setPreviewTexture(this.mSurface);
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

            // Reset so that the first processed frame is the eighth one after the preview starts.
            this.framesNum = 0;
            this.mShowingPreview = true;
            this.stratprev();
        } else {

            this.mManager = (CameraManager) this.mContext.getSystemService(Context.CAMERA_SERVICE);


            // Camera id "1" is hard-coded, matching getIsCamerea2. The output sizes are only
            // logged; the capture size comes from mCamWidth/mCamHeight or from the VGA fields.
            try {
                CameraCharacteristics characteristics = this.mManager.getCameraCharacteristics("1");
                Log.e("3dv","LEVEL=" + characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL));
               StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

               Size[] sizes = map.getOutputSizes(SurfaceTexture.class);
               for(int i =0;i<sizes.length;i++){
                   Log.e("3dv","size:"+sizes[i].toString());
               }

                // Saved for getPreviewRequestBuilder, which runs later in onConfigured.
                fpsRanges = characteristics.get( CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);

                this.mOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                // The open is asynchronous: onOpened runs on cHandlerThread and creates the
                // session, and the session's onConfigured starts the repeating request.
                this.mManager.openCamera("1", this.getCDeviceOpenCallback(), this.getCHandler());
            } catch (CameraAccessException e) {
                Log.i(TAG, Log.getStackTraceString(e));
            }
        }

    }

    /**
     * Copies a YUV_420_888 image into a packed array and drops row-stride padding. For
     * width 640 with row stride 704, the last 64 bytes of each row are skipped.
     */
    public byte[] getImageBate(Image img) {
        Log.e("3dv", "w=" + img.getWidth() +",h="+img.getHeight());
        if(this.isStop)  return null;
        byte[] data;
        Image.Plane[] planes = img.getPlanes();
        // Only the layout with Y pixel stride 1 and chroma pixel stride 2 is accepted, and any
        // other layout returns null. Plane 1 is then copied as it stands, pixel stride included,
        // so each chroma row contributes pixw bytes.
        if(planes.length < 3 || planes[0].getPixelStride() != 1 || planes[1].getPixelStride() != 2) {
            return null;
        }

        ByteBuffer buffer0 = planes[0].getBuffer();
        boolean withChroma;
        // Large frames carry only the Y plane; small ones get Y plus interleaved UV
        if(img.getWidth() > 640) {
            // Y only: a 1920x1080 frame gives 2073600 bytes, plus 4 trailing bytes that stay zero.
            data = new byte[img.getWidth() * img.getHeight() + 4];
            withChroma = false;
        } else {
            // getBitsPerPixel(YUV_420_888) is 12, so a 640x480 frame needs 460800 bytes: 307200
            // of Y followed by 153600 of chroma.
            data = new byte[img.getWidth() * img.getHeight() * ImageFormat.getBitsPerPixel(ImageFormat.YUV_420_888) / 8];
            withChroma = true;
        }

        int sizeofb0 = buffer0.limit() - buffer0.position();
        int pixw = img.getWidth();
        int pixh = img.getHeight();
        int uvoff = img.getWidth() * img.getHeight();

        int xpixel = 0, ypixel = 0;
        // Walks the plane byte by byte, with xpixel counting within a row stride. Bytes past pixw
        // in a row, or past row pixh, are dropped.
        for(int i = 0; i < sizeofb0; ++i) {
            byte b = buffer0.get();
            if(xpixel < pixw && ypixel < pixh) {
                data[xpixel + ypixel*pixw] = b;
            }
            ++xpixel;
            if(xpixel == planes[0].getRowStride()) {
                ypixel ++;
                xpixel = 0;
            }

        }
        // Chroma has half as many rows (pixh/2) and is written after the Y block at offset uvoff;
        // for 640x480 that is 240 rows of 640 bytes starting at 307200.
        if(withChroma) {
            ByteBuffer buffer1 = planes[1].getBuffer();
            int sizeofb1 = buffer1.limit() - buffer1.position();
            xpixel = 0;
            ypixel = 0;

            for(int i = 0; i < sizeofb1; ++i) {
                byte b = buffer1.get();
                if(xpixel < pixw &&  ypixel < pixh/2) {
                    data[ypixel*pixw + xpixel + uvoff] = b;
                }
                ++xpixel;
                if(xpixel == planes[1].getRowStride()) {
                    ypixel ++;
                    xpixel = 0;
                }

            }
        }
        return data;
    }

    private Surface getCaptureSurface() {
        if(this.mImageReader == null) {
            if(this.isvga) {
                // maxImages is 1, so each acquired image must be closed before the reader can
                // deliver another.
                this.mImageReader = ImageReader.newInstance(this.mVgaWidth, this.mVgaHeight, ImageFormat.YUV_420_888, 1);
            } else {
                this.mImageReader = ImageReader.newInstance(this.mCamWidth, this.mCamHeight, ImageFormat.YUV_420_888, 1);
            }
            // Runs on cHandlerThread, and each sampled frame goes through getImageBate and then
            // AutoAdjustProcess.
            this.mImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                public void onImageAvailable(ImageReader reader) {
                    Image image = reader.acquireLatestImage();
                    if(image == null) {
                        return;
                    }

                    // Processes one frame in five: counts 0 to 3 increment, and the fifth frame
                    // (count 4) is processed and resets the count to 0.
                    if(AtADJustPhone.this.framesNum == 4) {
                        int ret;
                        byte[] picbuffer = getImageBate(image);
                        if(picbuffer != null) {
                            ret = AtADJustPhone.this.mS3DApi.AutoAdjustProcess(picbuffer);
                            // A negative code or 10 ends the run through postResult, and 10 calls
                            // setSave first. Code 7 switches to VGA and returns at once, and other
                            // codes just keep sampling.
                            if(ret < 0) {
                                Log.e("3dv","3dv ret=" + ret);
                                AtADJustPhone.this.postResult(ret);
                            }else if(ret == 7) {
                                AtADJustPhone.this.startVga();
                                return;
                            }else if(ret == 10) {
                                AtADJustPhone.this.mS3DApi.setSave();
                                AtADJustPhone.this.postResult(ret);
                                Log.e("3dv","3dv ook ret=" + ret);
                            }
                        }
                        AtADJustPhone.this.framesNum = 0;
                    } else {
                        ++AtADJustPhone.this.framesNum;
                    }

                    // Closing frees the reader's single image slot for the next frame.
                    image.close();
                }
            }, this.getCHandler());
            // Rebuilt only when the reader is null; stop and startVga null the reader, so the next
            // call creates one at the current size.
            this.mCaptureSurface = this.mImageReader.getSurface();
        }

        return this.mCaptureSurface;
    }

    /**
     * The session has a single output, the ImageReader surface, which is created here if needed.
     */
    private List<Surface> getSurfaceList() {
        return Arrays.asList(this.getCaptureSurface());
    }

    /**
     * Created once and reused across reopens, because it only reads and writes this object's
     * fields.
     */
    private CameraDevice.StateCallback getCDeviceOpenCallback() {
        if(this.mDeviceOpenCallback == null) {
            this.mDeviceOpenCallback = new CameraDevice.StateCallback() {
                public void onOpened(@NonNull CameraDevice camera) {
                    // Stored so that stop and startVga can close the device.
                    mCameraDevice = camera;

                    try {
                        camera.createCaptureSession(AtADJustPhone.this.getSurfaceList(), new CameraCaptureSession.StateCallback() {
                            @RequiresApi(api = VERSION_CODES.M)
                            public void onConfigured(@NonNull CameraCaptureSession session) {
                                // Must be assigned before getPreviewRequest runs, because
                                // getPreviewRequestBuilder gets the device through mSession.
                                mSession = session;

                                try {
                                    // Repeats until stopRepeating in stop or startVga. Frames
                                    // reach the reader listener, while the capture callback
                                    // ignores results.
                                    session.setRepeatingRequest(getPreviewRequest(), getPreviewCallback(), getCHandler());
                                } catch (Exception e) {
                                    Log.i(TAG, "open camera failed," + Log.getStackTraceString(e));
                                }

                            }

                            public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                                session.close();
                            }
                        }, AtADJustPhone.this.getCHandler());
                    } catch (CameraAccessException e) {
                        Log.i(TAG, Log.getStackTraceString(e));
                    }

                }

                // No result is posted here, so the run simply receives no further frames.
                public void onDisconnected(@NonNull CameraDevice camera) {
                    Log.e(TAG, "camera disconnected.");
                    camera.close();
                }

                public void onError(@NonNull CameraDevice camera, int error) {
                    Log.e(TAG, "camera error," +  error );
                    camera.close();
                }

                public void onClosed(@NonNull CameraDevice camera) {
                    super.onClosed(camera);
                    Log.d(TAG, "camera closed");
                }
            };
        }

        return this.mDeviceOpenCallback;
    }

    /**
     * Lazily starts cHandlerThread, on which every camera2 callback and the reader listener run.
     * stop clears mHandler after joining, so a later start creates a new thread.
     */
    private Handler getCHandler() {
        if(this.mHandler == null) {
            this.mHandlerThread = new HandlerThread("cHandlerThread");
            this.mHandlerThread.start();
            this.mHandler = new Handler(this.mHandlerThread.getLooper());
        }

        return this.mHandler;
    }

    @SuppressLint("NewApi")
    private CaptureRequest getPreviewRequest() {
        // Builds a new request on each call from the cached builder.
        previewRequest = this.getPreviewRequestBuilder().build();
        return this.previewRequest;
    }

    /**
     * This needs mSession and mImageReader to exist, so it is
     * called only from onConfigured.
     */
    private CaptureRequest.Builder getPreviewRequestBuilder() {
        // The builder targets the reader surface, uses automatic control mode and takes the first
        // AE FPS range read in openCamera.
        if(this.previewRequestBuilder == null) {
            try {
                this.previewRequestBuilder = this.mSession.getDevice().createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                this.previewRequestBuilder.addTarget(this.mImageReader.getSurface());
                this.previewRequestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
                previewRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fpsRanges[0]);
            } catch (CameraAccessException e) {
                Log.i(TAG, Log.getStackTraceString(e));
            }
        }

        return this.previewRequestBuilder;
    }

    @SuppressLint("NewApi")
    private CameraCaptureSession.CaptureCallback getPreviewCallback() {
        // Created once and passed to setRepeatingRequest; it does nothing with completed results.
        if(this.previewCallback == null) {
            this.previewCallback = new CameraCaptureSession.CaptureCallback() {
                public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
                }
            };
        }

        return this.previewCallback;
    }

    /**
     * GL_TEXTURE_EXTERNAL_OES is the target a camera SurfaceTexture needs. A GL context must be
     * current on the calling thread.
     */
    private int createTextureID() {
        int[] texture = new int[1];
        OpenGLUtil.genTexturesOES(texture, 1);
        return texture[0];
    }

    /**
     * Releases the legacy camera and drops the callback buffer, so the next stratprev sizes a new
     * one.
     */
    private void releaseCamera() {
        if(this.mCamera != null) {
            this.mCamera.release();
            this.mCamera = null;
        }

        if(this.previewBuffer != null) {
            this.previewBuffer = null;
        }

    }

    /**
     * Sets the 1920x1080 preview size, and stops and restarts the preview around setParameters
     * only when a preview is already running.
     */
    void adjustCameraParameters() {
        if(this.mShowingPreview) {
            this.mCamera.stopPreview();
        }

        this.mCameraParameters.setPreviewSize(this.mCamWidth, this.mCamHeight);

        this.mCamera.setParameters(this.mCameraParameters);
        if(this.mShowingPreview) {
            this.mCamera.startPreview();
        }

    }

    /**
     * Picks the first front-facing camera and leaves -1 when none exists.
     */
    private void chooseCamera() {
        int numberOfCameras = Camera.getNumberOfCameras();

        for(int i = 0; i < numberOfCameras; ++i) {
            Camera.getCameraInfo(i, this.mCameraInfo);
            if(this.mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                this.mCameraId = i;
                return;
            }
        }

        this.mCameraId = -1;
    }

    private void stratprev() {
        // Reads the camera's current preview size, so after startVga the size is 640x480.
        int width = this.mCamera.getParameters().getPreviewSize().width;
        int height = this.mCamera.getParameters().getPreviewSize().height;
        // For a 12-bit format such as NV21, 1920x1080 needs 3110400 bytes and 640x480 needs
        // 460800.
        if(this.previewBuffer == null) {
            this.previewBuffer = new byte[width * height * ImageFormat.getBitsPerPixel(this.mCamera.getParameters().getPreviewFormat()) / 8];
        }

        // With a single buffer, the next frame is delivered only after the buffer is queued again
        // at the end of onPreviewFrame.
        this.mCamera.addCallbackBuffer(this.previewBuffer);
        this.mCamera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
            public void onPreviewFrame(byte[] rawData, Camera camera) {
                // Processes one frame in eight: counts 0 to 6 increment, and the eighth frame goes
                // to AutoAdjustProcess and resets the count.
                if(AtADJustPhone.this.framesNum == 7)
                {
                    int ret = AtADJustPhone.this.mS3DApi.AutoAdjustProcess(rawData);
                    if(ret < 0)
                    {
                        Log.e("3dv","3dv ret=" + ret);
                        AtADJustPhone.this.postResult(ret);
                    }
                    else if(ret == 7)
                    {
                        // Through stratprev, startVga queues a freshly sized buffer, so the return
                        // skips queuing the old one.
                        AtADJustPhone.this.startVga();
                        return;
                    }else if(ret == 10) {
                        AtADJustPhone.this.mS3DApi.setSave();
                        AtADJustPhone.this.postResult(ret);
                        Log.e("3dv","3dv ook ret=" + ret);
                    }

                    // Code 6 is checked on its own: the exposure lock is released and compensation
                    // is set to the lowest value the camera supports, applied while the preview
                    // runs.
                    if(ret == 6)
                    {
                        AtADJustPhone.this.mCameraParameters.setAutoExposureLock(false);
                        AtADJustPhone.this.mCameraParameters.setExposureCompensation(AtADJustPhone.this.mCameraParameters.getMinExposureCompensation());
                        AtADJustPhone.this.mCamera.setParameters( AtADJustPhone.this.mCameraParameters);
                    }

                    AtADJustPhone.this.framesNum = 0;
                }
                else ++AtADJustPhone.this.framesNum;
                
                // Queues the buffer again so that the next frame can be delivered.
                camera.addCallbackBuffer(AtADJustPhone.this.previewBuffer);
            }
        });
        this.mCamera.startPreview();
    }

    /**
     * Frames are read through the preview callback in stratprev, so nothing happens here.
     */
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
    }

    /**
     * Receives the code passed to postResult, which is a negative value or 10.
     */
    public interface OnAdjustResultCallback {
        void callBack(int result);
    }
}
