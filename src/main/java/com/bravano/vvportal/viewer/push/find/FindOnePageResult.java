/*
 * Bundles one page's number, its height and width, and its list of FindResult entries. The
 * constructor sets all of these once, and there are getters but no setters.
 */
package com.bravano.vvportal.viewer.push.find;

import com.bravano.vvportal.viewer.push.pdfpaper.FindResult;

import java.util.List;

/**
 * 用于处理One页数据的类
 */
public class FindOnePageResult {

	/**
	 * 第几页
	 */
	private int pageId;
	
	/**
	 * 该页的搜索列表
	 */
	private List<FindResult> list;
	
	/**
	 * 该页的高
	 */
	private int pageHigh;
	
	/**
	 * 该页的宽
	 */
	private int pageWide;
		
	/**
	 * @param pageId：第几页
	 * @param pageHigh:页面高
	 * @param pageWide：页面宽
	 * @param list：该页的搜索列表
	 */
	public FindOnePageResult(int pageId, int pageHigh, int pageWide, List<FindResult> list) {
		// Height comes before width; both are int, so swapped arguments compile silently.
		this.pageId = pageId;
		this.pageHigh = pageHigh;
		this.pageWide = pageWide;
		this.list = list;
	}
	
	/**
	 * 获取该页的搜索列表
	 * @return
	 */
	public List<FindResult> getList(){
		return this.list;
	}

	public int getPageHigh() {
		return pageHigh;
	}
	
	public int getPageId() {
		return pageId;
	}
	
	public int getPageWide() {
		return pageWide;
	}
}
