package com.bravano.vvportal.viewer.push.pdfpaper;

/**
 * A link to another page of the book; pageNumber is 0-based.
 */
public class LinkInfoInternal extends LinkInfo
{
	public final int pageNumber;

	public LinkInfoInternal(float l, float t, float r, float b, int p) {
		super(l, t, r, b);
		pageNumber = p;
	}

	public void acceptVisitor(LinkInfoVisitor visitor) {
		visitor.visitInternal(this);
	}
}
