package com.bravano.vvportal.viewer.push.pdfpaper;

/**
 * A link into another document; the viewers ignore it.
 */
public class LinkInfoRemote extends LinkInfo
{
	public LinkInfoRemote(float l, float t, float r, float b) {
		super(l, t, r, b);
	}

	public void acceptVisitor(LinkInfoVisitor visitor) {
		visitor.visitRemote(this);
	}
}
