/*
 * Public-field record of one audio link area; the three arrays are parallel, and the same index
 * refers to the same block in each.
 */
package com.bravano.vvportal.viewer.push.lcy.entity;

/**
 * A tap area on a page that plays audio blocks: block i is mediaPath[i] from startTime[i] to
 * endTime[i]. The position fields are fractions of the page size.
 */
public class MediaLink {
	public int linkId;
	public String[] mediaPath;
	public int[] startTime;
	public int[] endTime;

	public float positionX;
	public float positionY;
	public float positionW;
	public float positionH;
}
