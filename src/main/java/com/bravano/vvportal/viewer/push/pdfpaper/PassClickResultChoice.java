package com.bravano.vvportal.viewer.push.pdfpaper;

/**
 * A click on a list or combo box: options are the values to choose from.
 */
class PassClickResultChoice extends PassClickResult
{
	public final String [] options;

	public PassClickResultChoice(boolean _changed, String [] _options) {
		super(_changed);
		options = _options;
	}

	public void acceptVisitor(PassClickResultVisitor visitor) {
		visitor.visitChoice(this);
	}
}
