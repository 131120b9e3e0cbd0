package com.bravano.vvportal.viewer.push.paint;

/**
 * Shared static state for the paint screen; the values live for the whole process, not for one
 * activity.
 */
public class PaintConstracts {
	/**Page object suffix*/
	public static final String PAGE_OBJECT_SUFFIX = ".cdh";
	/**paint object suffix*/
	public static final String PAINT_OBJECT_SUFFIX = ".lim";
	
	/**Maximum times to enlarge the page*/
	public static final int MAX_SCALE_NUM = 4;
	
	/**Paint line number*/
	public static int paintNum = 0;
	/**Undo step*/
	public static int recoverSteps = 0;
	/**Enable eraser*/
	public static boolean isEarse = false;
	/**Enable undo*/
	public static boolean isUndo = false;
	/**Undo over*/
	public static boolean isRecoverOver = false;
	/**HighRes Pic/Normal Pic Size ratio*/
	public static float picBaseZoomNum = 0.0f;
	
}
