/*
 * Holds five public static int values that any code may read or reassign at run time.
 */
package com.fennovio.builder.util;

public class EpubConst
{
	public static int FONT_SIZE = 40;
	public static int BODER_UP = 40;
	public static int BODER_DOWN = 20;
	public static int CHAR_SPACE = 8;
	public static int LINE_SPACE = 10;
}
