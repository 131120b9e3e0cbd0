/*
 * Two public float coordinates with a fixed serialVersionUID, so saved strokes stay readable as
 * long as the fields do not change.
 */
package com.bravano.vvportal.viewer.push.paint;

import java.io.Serializable;

/**
 * A point of a stroke; serializable (unlike PointF) so strokes can be saved in the paint files.
 */
public class MyPointF implements Serializable {

	private static final long serialVersionUID = 1L;

	public float x;
	public float y;

	public MyPointF(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
