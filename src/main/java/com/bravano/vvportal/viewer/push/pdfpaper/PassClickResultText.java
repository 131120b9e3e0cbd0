package com.bravano.vvportal.viewer.push.pdfpaper;

/**
 * A click on a text field: text is its current value.
 */
class PassClickResultText extends PassClickResult
{
	public final String text;

	public PassClickResultText(boolean _changed, String _text) {
		super(_changed);
		text = _text;
	}

	public void acceptVisitor(PassClickResultVisitor visitor) {
		visitor.visitText(this);
	}
}
