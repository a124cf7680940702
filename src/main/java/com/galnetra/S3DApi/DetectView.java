/*
 * Draws, on the UI thread, the last face3d given to setFace: its box as an outline and both eye
 * points as filled dots, and nothing while it is null.
 */
package com.galnetra.S3DApi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the latest detected face's box and eye points, and nothing where there is none.
 */
public class DetectView extends View {
    private final Paint mPaint = new Paint();
    /**
     * Volatile, since setFace may run on another thread than onDraw; postInvalidate is used for
     * the same reason.
     */
    private volatile face3d mFace;

    public DetectView(Context context) {
        this(context, null);
    }

    public DetectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.GREEN);
        mPaint.setStrokeWidth(4);
    }

    public void setFace(face3d face) {
        mFace = face;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Read once so that the null check and the drawing use the same face even if setFace runs
        // meanwhile.
        face3d face = mFace;
        if (face == null) {
            return;
        }
        mPaint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(face.box, mPaint);
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(face.left.x, face.left.y, 8, mPaint);
        canvas.drawCircle(face.right.x, face.right.y, 8, mPaint);
    }
}
