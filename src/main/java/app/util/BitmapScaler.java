package app.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public final class BitmapScaler {

    private BitmapScaler() {}

    public static Bitmap scale(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /** The whole bitmap drawn through the matrix. */
    public static Bitmap transform(Bitmap bitmap, Matrix matrix) {
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
