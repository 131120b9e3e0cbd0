/*
 * A Paint subclass marked Serializable with a fixed serialVersionUID, adding nothing else.
 */
package com.bravano.vvportal.viewer.push.paint;

import android.graphics.Paint;

import java.io.Serializable;

public class MyPaint extends Paint implements Serializable{
     private static final long serialVersionUID = 1L;
}
