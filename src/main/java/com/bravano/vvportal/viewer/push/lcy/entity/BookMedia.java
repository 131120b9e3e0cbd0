/*
 * Holds one media item's id, local path and mediaFileKey2, all set by the constructor.
 */
package com.bravano.vvportal.viewer.push.lcy.entity;

public class BookMedia {
	public BookMedia(int id, String mediaLocalPath, String mediaFileKey2) {
		this.id = id;
		this.mediaLocalPath = mediaLocalPath;
		this.mediaFileKey2 = mediaFileKey2;
	}
	public String mediaFileKey2;
	public int id;
	public String mediaLocalPath;
}
