/*
 * Holds a face's bounding box and two points built from eight constructor floats, stored in
 * package-private fields.
 */
package com.galnetra.S3DApi;

import android.graphics.PointF;
import android.graphics.RectF;

public class face3d {
    public face3d( float l, float t, float r, float b, float xleft, float yleft, float xright, float yright)
    {
        box = new RectF(l, t, r, b);
        left = new PointF(xleft, yleft);
        right = new PointF(xright, yright);
    }

    RectF box;
    PointF left;
    PointF right;
}
