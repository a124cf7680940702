package com.galnetra.S3DApi;

/**
 * The viewer's eyes as the native layer holds them: the mid point between the eyes and their
 * distance, in preview pixels, and whether a face is seen.
 */
public class EyeInfo {
    public double x;
    public double y;
    public double distance;
    public boolean hasFace;
}
