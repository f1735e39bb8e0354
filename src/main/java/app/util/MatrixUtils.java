/*
 * Builds a Matrix rotating about the origin by the orientation's degrees, e.g. 90 for
 * LANDSCAPE_RIGHT.
 */
package app.util;

import android.graphics.Matrix;

import app.display.Orientation;

public final class MatrixUtils {

    public static Matrix createRotationMatrix(Orientation orientation) {
        Matrix matrix = new Matrix();
        matrix.setRotate(orientation.degrees);
        return matrix;
    }
}
