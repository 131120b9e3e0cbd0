/*
 * Base checked exception that the specific viewer exceptions extend; adds nothing to Exception.
 */
package com.bravano.vvportal.viewer.push.exception;

public class Viewer_Exception extends Exception {
	
	/**
	 * Viewer异常基类
	 */
	private static final long serialVersionUID = 307661184518561058L;

}
