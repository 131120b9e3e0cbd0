/*
 * Checked viewer exception for an unset save path; it has only the default constructor, so it
 * carries no message.
 */
package com.bravano.vvportal.viewer.push.exception;

public class Viewer_NotSetSavePath_Exception extends Viewer_Exception {
	
	/**
	 * 没有设置书籍保存路径异常
	 */
	private static final long serialVersionUID = 5718828956604203160L;

}
