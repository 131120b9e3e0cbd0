/*
 * Callbacks for the choice and text kinds of click result.
 */
package com.bravano.vvportal.viewer.push.pdfpaper;

abstract class PassClickResultVisitor
{
	public abstract void visitChoice(PassClickResultChoice r);
	public abstract void visitText(PassClickResultText r);
}
