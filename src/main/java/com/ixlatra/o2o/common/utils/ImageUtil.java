package com.ixlatra.o2o.common.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * Bitmap helpers for the avatar code.
 */
public class ImageUtil {

    /**
     * Returns the bitmap turned clockwise by the given degrees, or null for a null bitmap.
     */
    public static Bitmap getRotateBitmap(Bitmap bitmap, int degrees) {
        if (bitmap == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix,
                true);
    }
}
