/*
 * Callbacks for an EpubParser user; initepubs calls initFaild or initSecsses depending on whether
 * the book opened.
 */
package com.fennovio;

public interface EpubParserCallBack {
/**当share加载epub出现出错时候回调**/
	public void initFaild();
	/** 当share加载epub成功回调**/
	public void initSecsses();
	/** 当解析完整本书籍回调 **/
	void parserAllSectionOk(int pageNum,int nowPage);
	/**整个书籍解析开始的回调**/
	void parserAllSectionStart();
	/**当整个书籍解析中的回调当前解析到第几节**/
	void parserAllSectioning(int section);
	
}
