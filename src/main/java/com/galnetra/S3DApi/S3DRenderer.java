/*
 * Renders either a bitmap or a video stream in two passes on the GL thread, using S3DDraw for
 * both. onDrawFrame first draws the source texture into an offscreen framebuffer sized to the
 * source resolution. It then clears the view's framebuffer and draws that framebuffer's texture
 * into a window letterboxed according to the display mode. setViewImage and getVideoSurface choose
 * the renderer type, and video frames arrive through onFrameAvailable, which sets a flag under the
 * object lock that onDrawFrame consumes. OnSnapshot reads pixels back for a background auto-detect
 * thread and a snapshot listener thread, and nothing is drawn until setS3DDraw has been called.
 */
package com.galnetra.S3DApi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class S3DRenderer implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {

    /**
     * Detection moves from None to Buffer when OnSnapshot copies pixels, to Using while the
     * detector thread runs, and back to None when it finishes.
     */
    public final class DetectStatus {
        public static final int None = 0;
        public static final int Buffer = 1;
        public static final int Using = 2;
    }

    /**
     * Image is set by setViewImage and Video by getVideoSurface; while the type is None,
     * onDrawFrame draws nothing into the offscreen framebuffer but still runs the screen pass.
     */
    public final class RendererType {
        public static final int None = 0;
        public static final int Image = 1;
        public static final int Video = 2;
    }

    /**
     * The buffer holds width*height*4 RGBA bytes read back from the source-resolution pass, and
     * the callback runs on a newly started thread.
     */
    public interface OnSnapAvailableListener {
        void onSnapAvailable(byte[] buffer, int width, int height );
    }

    /**
     * snaplock guards snapBuffer, and recordlock guards recordBytes between the GL thread and the
     * snapshot listener thread.
     */
    private static Object snaplock = new Object();
    private static Object recordlock = new Object();
    private Context mContext;
    private GLSurfaceView mGLSurfaceView;
    private S3DDraw mS3DDraw;
    private S3DApi mS3DApi;
    private Bitmap mViewImage;
    private Surface mVideoSurface;
    private SurfaceTexture mVideoSurfaceTexture;
    /**
     * When set, the next onDrawFrame rebuilds the offscreen framebuffer at mResWidth x mResHeight.
     */
    private boolean mResChange = false;
    private boolean isDrawCamera = false;
    /**
     * Colour components run from 0 to 1 in RGBA order; the default is opaque black.
     */
    private float[] bgRGBAColor;
    private boolean mImageChange = false;
    private int[] mImageTextures = new int[1]; // Image texture
    private int[] mVideoTextures = new int[1]; // Video texture
    /**
     * Set by onFrameAvailable and cleared by onDrawFrame, always under this object's lock.
     */
    private boolean needUpdateSurface = false;
    private S3DApi.S3DResultListener listener;
    private float[] mSTMatrix = new float[16];
    private int mResWidth = 0;
    private int mResHeight = 0;
    /**
     * The first pass renders the source into this framebuffer and its colour texture, and the
     * second pass samples that texture.
     */
    private int[] mFrameBuffers = new int[1];
    private int[] mFrameTextures = new int[1];
    private int mRendererType;
    /**
     * Holds the last adjust mode seen, so a test image is generated only when the mode changes.
     */
    private int mADJustMode = 0;
    private long fpsTimestamp = 0;
    private double fps;
    private int refresh;
    private byte[] detectBytes;
    private int detectWidth, detectHeight;
    private byte[] recordBytes;
    private int recordWidth, recordHeight;
    private int detectStatus = DetectStatus.None;
    private int frameIndex = 0;
    /**
     * With a skip of 12, detection is launched on every 13th AUTO snapshot, because the counter is
     * compared before it is incremented.
     */
    private int frameSkip = 12;
    private boolean isStartDraw = false;
    /**
     * S3DDraw.onCreate runs once, on the first drawn frame, because it needs the GL context.
     */
    private volatile boolean isCreateDraw = false;
    private int mADJustSetp= 0;
    private Display display;
    private WindowManager wm ;
    DisplayMetrics dm ;
    /**
     * The draw window is the target rectangle of the screen pass, the view window is the view's
     * screen position and size, and lcdW/lcdH hold the real display size in pixels.
     */
    private  int drawX, drawY, drawW, drawH,
            viewX, viewY,viewW,viewH,
            lcdW, lcdH;
    private ByteBuffer snapBuffer;
    private OnSnapAvailableListener mSnapListener = null;
    private static String TAG = "S3DRenderer";

    /**
     * Only stores the view and looks up the default display, so it needs no GL context.
     */
    public S3DRenderer(Context context, GLSurfaceView glSurfaceView ) {
        mContext = context;
        wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        display = wm.getDefaultDisplay();
        dm = new DisplayMetrics();
        mGLSurfaceView = glSurfaceView;
        mViewImage = null;
        mVideoSurface = null;
        mRendererType = RendererType.None;
        bgRGBAColor = new float[] {
                0.0f, 0.0f, 0.0f, 1.0f
        };
    }

    /**
     * Drawing starts only after this call, and the GL objects of the new S3DDraw are created later
     * on the GL thread.
     */
    public void setS3DDraw(S3DApi s3DApi) {
        mS3DApi = s3DApi;
        mS3DDraw = new S3DDraw(mContext, mS3DApi);
        isStartDraw= true;
    }

    /**
     * The previous bitmap is recycled, so a caller must not keep using it, and bmp must be
     * non-null because its size is read. Texture upload and framebuffer resizing are deferred to
     * the next onDrawFrame through the two flags.
     */
    public void setViewImage( Bitmap bmp ) {
        if (mViewImage != null) {
            mViewImage.recycle();
        }
        mViewImage = bmp;
        mImageChange = true;

        mResWidth = mViewImage.getWidth();
        mResHeight = mViewImage.getHeight();
        mResChange = true;
        mRendererType = RendererType.Image;
        mGLSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
    }

    /**
     * The listener receives the setupFBO result on the GL thread when the framebuffer is rebuilt.
     */
    public void setViewImage( Bitmap bmp, S3DApi.S3DResultListener l) {
        listener = l;
        setViewImage(bmp);
    }

    /**
     * The texture calls need the GL context to be current on the calling thread. The surface is
     * created once and reused, so later calls only switch the type and render mode. In when-dirty
     * mode, frames are drawn only when onFrameAvailable requests them.
     */
    public Surface getVideoSurface() {
        if (mVideoSurface == null) {
            GLES20.glDeleteTextures(1, mVideoTextures, 0);
            OpenGLUtil.genTexturesOES(mVideoTextures, 1);

            mVideoSurfaceTexture = new SurfaceTexture(mVideoTextures[0]);
            mVideoSurfaceTexture.setOnFrameAvailableListener(this);
            mVideoSurface = new Surface(mVideoSurfaceTexture);
            synchronized (this) {
                needUpdateSurface = false;
            }
        }
        mRendererType = RendererType.Video;
        mGLSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        return mVideoSurface;
    }

    /**
     * The video size must be supplied here because the surface does not provide it; the
     * framebuffer is rebuilt on the next frame.
     */
    public void setVideoSize(int width, int height) {
        mResWidth = width;
        mResHeight = height;
        mResChange = true;
    }

    /**
     * The colour is read as ARGB, so 0x80FF0000 gives r=1.0, g=0, b=0 and a=128/255≈0.502. The
     * unsigned shift keeps alpha from going negative.
     */
    public void setBackgroudColor(int color) {
        bgRGBAColor[0] = ((color & 0x00ff0000) >> 16) / 255.0f;
        bgRGBAColor[1] = ((color & 0x0000ff00) >> 8) / 255.0f;
        bgRGBAColor[2] = (color & 0x000000ff) / 255.0f;
        bgRGBAColor[3] = ((color & 0xff000000) >>> 24) / 255.0f;
    }

    /**
     * The call is ignored before setS3DDraw has created the drawer.
     */
    public void setImageRotate(int rotate) {
        if (mS3DDraw != null) {
            mS3DDraw.setImageRotate(rotate);
        }
    }

    /**
     * Once set, this flag is passed to the video and snapshot draws and is never cleared here.
     */
    public void setCameraParam() {
        isDrawCamera = true;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        OpenGLUtil.checkGlError("onSurfaceCreated");
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        OpenGLUtil.checkGlError("onSurfaceChanged");
    }

    /**
     * refresh counts calls since fpsTimestamp, and once more than 1000 ms have passed fps =
     * refresh*1000/elapsed; for example, 31 frames in 1034 ms gives about 29.98. The first call
     * only records the start time.
     */
    public void calcDrawFPS() {
        long timestamp = System.currentTimeMillis() - fpsTimestamp;
        if ( fpsTimestamp == 0 ) {
            fpsTimestamp = System.currentTimeMillis();
        }
        else if ( timestamp > 1000 ) {
            fps = refresh * 1000.0 / timestamp;

            fpsTimestamp = System.currentTimeMillis();
            refresh = 0;
        }
        ++refresh;
    }

    /**
     * The thread does nothing unless a buffer is waiting, and the Using state stops OnSnapshot
     * from replacing detectBytes while detection runs.
     */
    public void AutoDetectThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if ( detectStatus == DetectStatus.Buffer ) {
                    detectStatus = DetectStatus.Using;

                    long timestamp = System.currentTimeMillis();
                    int result = mS3DApi.AutoDetect(detectBytes, detectWidth, detectHeight );
                    Log.i(TAG, "getImageType:" + result +  ", timestamp:" + (System.currentTimeMillis() - timestamp) );
                    // AUTO only: detection result 1 selects SBS input, and any other result
                    // selects S2D.
                    if (S3DApi.S3DType.AUTO == mS3DApi.getS3DType()) {
                        if (result == 1) {
                            S3DParamJni.nativeSetInputType(S3DApi.InputType.SBS);
                        } else {
                            S3DParamJni.nativeSetInputType(S3DApi.InputType.S2D);
                        }
                    }
                    // Returning to None lets the next snapshot supply a fresh buffer.
                    detectStatus = DetectStatus.None;
                }
            }
        }).start();
    }

    /**
     * The lock keeps the GL thread from swapping recordBytes and its size while the listener is
     * being called.
     */
    public void SnapListenerThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (recordlock) {
                    if (mSnapListener != null) {
                        mSnapListener.onSnapAvailable(recordBytes, recordWidth, recordHeight );
                    }
                }
            }
        }).start();
    }

    /**
     * This runs inside onDrawFrame while the offscreen framebuffer is bound. It draws the source
     * at full resolution, reads it back as RGBA, and then clears it so the visible draw that
     * follows starts from the background colour.
     */
    public void OnSnapshot() {
        if (mRendererType == RendererType.Video) {
            mS3DDraw.setTextureId(mVideoTextures[0], GLES11Ext.GL_TEXTURE_EXTERNAL_OES );
        } else if ( mRendererType == RendererType.Image){
            mS3DDraw.setTextureId(mImageTextures[0], GLES20.GL_TEXTURE_2D);
        }
        // Input type None applies only to this readback; the previous value is restored for the
        // visible draw.
        int preInputType = S3DParamJni.nativeGetInputType();
        S3DParamJni.nativeSetInputType(S3DApi.InputType.None);
        mS3DDraw.setDrawWindow( 0, 0, mResWidth, mResHeight );
        mS3DDraw.setViewWindow( 0, 0, mResWidth, mResHeight );
        mS3DDraw.onDraw(true, isDrawCamera );
        S3DParamJni.nativeSetInputType(preInputType);

        synchronized (snaplock) {
            // A new buffer is allocated on every call; for example, 1920x1080 needs 8,294,400
            // bytes. glReadPixels reads from the framebuffer that is currently bound, which is the
            // offscreen one.
            snapBuffer = ByteBuffer.allocateDirect( mResWidth * mResHeight * 4);
            snapBuffer.position(0);
            GLES20.glReadPixels(0, 0, mResWidth, mResHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, snapBuffer);

            // Pixels are copied only when no detection is pending or running, so the detector's
            // array is never overwritten underneath it.
            if ( S3DApi.S3DType.AUTO == mS3DApi.getS3DType() && detectStatus ==  DetectStatus.None ) {
                snapBuffer.position(0);
                detectBytes = new byte[mResWidth * mResHeight * 4];
                snapBuffer.get(detectBytes);
                detectWidth = mResWidth;
                detectHeight = mResHeight;
                detectStatus = DetectStatus.Buffer;
            }
            if (mSnapListener != null) {
                synchronized (recordlock) {
                    snapBuffer.position(0);
                    // A new array is assigned rather than filling the old one, so an array already
                    // handed to a listener is left unchanged.
                    recordBytes = new byte[mResWidth * mResHeight * 4];
                    snapBuffer.get(recordBytes);
                    recordWidth = mResWidth;
                    recordHeight = mResHeight;
                }
            }
        }

        // Clearing removes the snapshot draw so it does not remain under the visible draw.
        GLES20.glClearColor(bgRGBAColor[0], bgRGBAColor[1], bgRGBAColor[2], bgRGBAColor[3]);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        if (S3DApi.S3DType.AUTO == mS3DApi.getS3DType()) {
            // Only snapshots taken while the S3D type is AUTO advance the counter.
            if ( frameIndex++ >= frameSkip ) {
                AutoDetectThread();
                frameIndex = 0;
            }
        }

        // A new thread is started for each snapshot.
        if ( mSnapListener != null ) {
            SnapListenerThread();
        }
    }

    /**
     * Each frame makes an offscreen pass at source resolution followed by a screen pass into the
     * letterboxed window.
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        if (!isStartDraw) {
            return;
        }
        if (!isCreateDraw) {
            isCreateDraw = true;
            mS3DDraw.onCreate();
        }
        // The flag is cleared whatever setupFBO returns, and the result goes only to the listener.
        if (mResChange) {
            boolean res = OpenGLUtil.setupFBO(mResWidth, mResHeight, mFrameBuffers, mFrameTextures);
            if (listener != null) {
                listener.onResult(res);
            }
            mResChange = false;
        }

        // The current binding is saved so the screen pass can return to the view's framebuffer,
        // whatever its id.
        int[] prevFramebuffer = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, prevFramebuffer, 0);

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffers[0]);

        GLES20.glClearColor(bgRGBAColor[0], bgRGBAColor[1], bgRGBAColor[2], bgRGBAColor[3]);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        // Mode 1 shows full grey, mode 2 shows half black and half grey, mode 3 shows bars and
        // mode 4 shows the screen pattern. Each goes through setViewImage, so the upload below
        // happens in this same frame, but the framebuffer resize takes effect only on the next
        // one.
        if ( mRendererType == RendererType.Image ) {
            int adjustMode = mS3DApi.GetADJustMode();
            if ( mADJustMode != adjustMode ) {
                mADJustMode = adjustMode;
                if ( 1 == mADJustMode ) {
                    SetADJustImage(0);
                } else if ( 2 == mADJustMode ) {
                    SetADJustImage(1);
                } else if ( 3 == mADJustMode ) {
                    setTestMoveImage();
                } else if (4 == mADJustMode ) {
                    setTestScreenImage();
                }
            }
            // In mode 1, any change in the step redraws the image as all black (status 2).
            if ( mADJustMode == 1 ) {
                int adjustSetp = mS3DApi.GetADJustSetp();
                if ( mADJustSetp != adjustSetp ) {
                    mADJustSetp = adjustSetp;
                    SetADJustImage(2);
                }
            }
            // The upload happens here because it needs the GL context.
            if ( mImageChange ) {
                if ( mViewImage != null ) {
                    GLES20.glDeleteTextures(1, mImageTextures, 0);
                    OpenGLUtil.genTexturesByBitmap(mImageTextures,mViewImage);
                }
                mImageChange = false;
            }

            // For images, a snapshot is taken only in AUTO mode; the snapshot listener alone does
            // not trigger one.
            if ( S3DApi.S3DType.AUTO == mS3DApi.getS3DType() ) {
                OnSnapshot();
            }

            mS3DDraw.setTextureId( mImageTextures[0], GLES20.GL_TEXTURE_2D);
            mS3DDraw.setDrawWindow( 0, 0, mResWidth, mResHeight );
            mS3DDraw.setViewWindow( 0, 0, mResWidth, mResHeight );
            mS3DDraw.onDraw( true, false );

        } else if ( mRendererType == RendererType.Video  ) {
            boolean newData = false;
            synchronized (this) {
                // updateTexImage needs the GL context, and doing it under the lock keeps the flag
                // paired with onFrameAvailable.
                if (needUpdateSurface) {
                    mVideoSurfaceTexture.updateTexImage();
                    mVideoSurfaceTexture.getTransformMatrix(mSTMatrix);
                    mS3DDraw.setSTMatrix(mSTMatrix);
                    needUpdateSurface = false;
                    newData = true;
                }
            }

            // FPS counts only frames that carried new video data.
            if ( newData ) {
                calcDrawFPS();
            }
            if ( newData && ( S3DApi.S3DType.AUTO == mS3DApi.getS3DType() || mSnapListener != null ) ) {
                OnSnapshot();
            }

            mS3DDraw.setTextureId(mVideoTextures[0], GLES11Ext.GL_TEXTURE_EXTERNAL_OES );
            mS3DDraw.setDrawWindow( 0, 0, mResWidth, mResHeight );
            mS3DDraw.setViewWindow( 0, 0, mResWidth, mResHeight );
            mS3DDraw.onDraw(true, isDrawCamera );
        }

        // The view's framebuffer is restored before the screen pass.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, prevFramebuffer[0]);

        // The draw window defaults to the whole view and is narrowed below.
        drawX = 0;
        drawY = 0;
        drawW = mGLSurfaceView.getWidth();
        drawH = mGLSurfaceView.getHeight();

        int[] loc = new int[2];
        mGLSurfaceView.getLocationOnScreen(loc);

        viewX = loc[0];
        viewY = loc[1];
        viewW = mGLSurfaceView.getWidth();
        viewH = mGLSurfaceView.getHeight();

        // getRealMetrics reports the full display size, including any area covered by system bars.
        display.getRealMetrics(dm);
        lcdW = dm.widthPixels;
        lcdH = dm.heightPixels;

        // Letterboxing is skipped in adjust mode and in Fill mode, where the source stretches to
        // the view.
        if ( !mS3DApi.getIsAdjustMode() && mS3DApi.getDisplayMode() != S3DApi.DisplayMode.Fill ) {
            if (mResWidth > 0 && mResHeight > 0) {
                float srcAspect = (float) mResWidth / mResHeight;
                // AsFitFull, or a ratio above 2.5, is treated as two images side by side. For
                // example, 3840x1080 (3.56) becomes 1920/1080 ≈ 1.78.
                if (mS3DApi.getDisplayMode() == S3DApi.DisplayMode.AsFitFull
                        || srcAspect > 2.5
                ) {
                    // side-by-side source: use the aspect of a single half
                    srcAspect = (float) (mResWidth / 2) / mResHeight;
                } else if (mS3DApi.getDisplayMode() == S3DApi.DisplayMode.Aspect) {
                    srcAspect = mS3DApi.getDisplayAspect();
                }

                // Example: a 16:9 source (1.78) in a 1080x1920 view (0.5625) gives drawH =
                // 1080/1.78 ≈ 607 and drawY = (1920-607)/2 = 656.
                float drawAspect = (float) drawW / drawH;
                if (srcAspect > drawAspect) {
                    drawH = (int) (drawW / srcAspect);
                    drawY = (viewH - drawH) / 2;
                } else {
                    drawW = (int) (drawH * srcAspect);
                    drawX = (viewW - drawW) / 2;
                }
            }
        }

        GLES20.glClearColor(bgRGBAColor[0], bgRGBAColor[1], bgRGBAColor[2], bgRGBAColor[3]);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        // The screen pass samples the texture rendered in the first pass.
        mS3DDraw.setTextureId(mFrameTextures[0], GLES20.GL_TEXTURE_2D);
        mS3DDraw.setDrawWindow(drawX, drawY, drawW, drawH);
        mS3DDraw.setViewWindow(viewX, viewY, viewW, viewH);
        mS3DDraw.setLcdWH(lcdW, lcdH);

        mS3DDraw.onDraw(false, false);

        OpenGLUtil.checkGlError("onDrawFrame"); // Check for any errors while rendering
    }

    /**
     * The pattern is sized to the last draw window, with four 150-pixel bands (600/4) alternating
     * between the left and right halves on black. For drawH 1920, startY is 660, so the bands
     * start at 660, 810, 960 and 1110.
     */
    private void setTestMoveImage() {
        Bitmap bitmap = Bitmap.createBitmap(drawW, drawH, Bitmap.Config.ARGB_8888);
        int h = 600;
        int startY = (drawH - h) / 2;

        Paint blackPaint = new Paint();
        blackPaint.setColor(Color.BLACK);
        blackPaint.setStyle(Paint.Style.FILL);

        Paint backPaint = new Paint();
        backPaint.setColor(Color.rgb(128, 128, 128));
        backPaint.setStyle(Paint.Style.FILL);

        Canvas canvas = new Canvas(bitmap);
        canvas.drawRect(new Rect(0, 0, drawW, drawH), blackPaint);

        int LineH = h / 4;
        canvas.drawRect(new Rect(0, startY, drawW / 2, startY + LineH), backPaint);
        startY += LineH;
        canvas.drawRect(new Rect(drawW / 2, startY, drawW, startY + LineH), backPaint);
        startY += LineH;
        canvas.drawRect(new Rect(0, startY, drawW / 2, startY + LineH), backPaint);
        startY += LineH;
        canvas.drawRect(new Rect(drawW / 2, startY, drawW, startY + LineH), backPaint);

        setViewImage(bitmap);
    }

    /**
     * Produces a 64x64 pattern whose left half is black and right half is grey.
     */
    private void setTestScreenImage() {
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        Paint blackPaint = new Paint();
        blackPaint.setColor(Color.BLACK);
        blackPaint.setStyle(Paint.Style.FILL);

        Paint backPaint = new Paint();
        backPaint.setColor(Color.rgb(128, 128, 128));
        backPaint.setStyle(Paint.Style.FILL);

        Canvas canvas = new Canvas(bitmap);
        canvas.drawRect(new Rect(0, 0, 64, 64), backPaint);
        canvas.drawRect(new Rect(0, 0, 32, 64), blackPaint);

        setViewImage(bitmap);
    }

    /**
     * Status 0 gives all grey, status 1 gives a grey left half and a black right half, and status
     * 2 gives all black.
     */
    private void SetADJustImage( int status ) {
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);

        Paint blackPaint = new Paint();
        blackPaint.setColor(Color.BLACK);
        blackPaint.setStyle(Paint.Style.FILL);

        Paint lightPaint = new Paint();
        lightPaint.setColor(Color.GREEN);
        lightPaint.setStyle(Paint.Style.FILL);

        Paint backPaint = new Paint();
        backPaint.setColor(Color.rgb(128, 128, 128));
        backPaint.setStyle(Paint.Style.FILL);

        Canvas canvas = new Canvas(bitmap);
        canvas.drawRect(new Rect(0, 0, 64, 64), blackPaint);
        if ( status != 2 ) {
            if ( status == 1 ) {
                canvas.drawRect(new Rect(0, 0, 32, 64), backPaint);
            } else {
                canvas.drawRect(new Rect(0, 0, 64, 64), backPaint);
            }
        }

        setViewImage(bitmap);
    }

    /**
     * The callback can arrive on a thread other than the GL thread, so the flag is set under the
     * same lock that onDrawFrame uses.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        synchronized (this) {
            mGLSurfaceView.requestRender();
            needUpdateSurface = true;
        }
    }

    /**
     * Setting null stops the copying to recordBytes, the listener threads, and video snapshots
     * when the type is not AUTO.
     */
    public void setSnapAvailableListener(OnSnapAvailableListener listener) {
        mSnapListener = listener;
    }
}
