/*
 * Reads single entries of an Android Matrix. getScale reads only MSCALE_X, so it gives the scale
 * only when the x and y scales match, and translations are truncated toward zero to ints.
 */
package com.bravano.vvportal.viewer.push.paint;

import android.graphics.Matrix;

/**
 * Reads the scale and translation of a scale-and-translate Matrix.
 */
public class MatrixUtil {

	public static float getScale(Matrix matrix) {
		return getValue(matrix, Matrix.MSCALE_X);
	}

	public static int getTransX(Matrix matrix) {
		return (int) getValue(matrix, Matrix.MTRANS_X);
	}

	public static int getTransY(Matrix matrix) {
		return (int) getValue(matrix, Matrix.MTRANS_Y);
	}

	private static float getValue(Matrix matrix, int index) {
		float[] values = new float[9];
		matrix.getValues(values);
		return values[index];
	}
}
