/*
 * Click result holding only a changed flag; its acceptVisitor calls no visitor method.
 */
package com.bravano.vvportal.viewer.push.pdfpaper;

class PassClickResult
{
	public PassClickResult(boolean _changed) {
		changed = _changed;
	}
	public void acceptVisitor(PassClickResultVisitor v) {}
	public final boolean changed;
}
