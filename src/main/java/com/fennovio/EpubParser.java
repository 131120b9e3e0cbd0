/*
 * Drives static calls on EPUBNativeClass to configure, open and page an EPUB book, returning pages
 * as bitmaps sized to the stored screen dimensions. setScreenSize should come before initepubs,
 * because every section parse passes the stored width and height to the native code. initepubs
 * applies font and layout settings, opens the file, then parses sections from 1 upward. It records
 * each section's page count in allSectionInfo and adds it to pagesumss, stopping once that sum
 * passes five, and then reports through the callback. Page requests switch the native section when
 * needed, and posTRMpage maps a book-wide page index back to a section and page.
 */
package com.fennovio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("UseSparseArrays")
public class EpubParser { 
	/** 解析回调 **/
	private EpubParserCallBack mEpubParserCallBack;
	private Context context;
	/** 当前节 **/
	public int nowSection=1;
	/** 本节页数 **/
	public int nowSectionPageSum;
	/** 整本书节数 **/
	public int allSectionSum;
	/** 屏幕宽度 **/
	private int screenWidth;
	/** 屏幕高度 **/
	private int screenHigth;
	/** 整个书的页数 **/
	public int allPageNum;
	/** 当前节的页位置 **/
	public int nowSectionNumIndex;

	/** 构造方法添加一个上下文得到字体的assets资源 **/
	public EpubParser(Context con){
		this.context=con;
	}
	
	/** 设置屏幕的大小 **/
	public void setScreenSize(int w,int h){
		this.screenWidth=w;
		this.screenHigth=h;
	}
	
	/**
	 * Running total of the pages recorded in allSectionInfo; the preload loops stop once it
	 * exceeds 5.
	 */
	public int pagesumss=0;
	/**
	 * Maps a 1-based section number to its page count.
	 */
	public Map<Integer, Integer> allSectionInfo=new HashMap<Integer, Integer>();
	
	/**
	 * 
	 * @param mCallBack
	 * 			接口回调
	 * @param epubPath
	 * 		书路径
	 * @param fontName
	 * 			字体的名字
	 * @param fontSize
	 * 			字体大小
	 * @param charSpace
	 * 			字体间距
	 * @param lineSpace
	 * 			行间距
	 * @param borderUp
	 * 			上下间距
	 * @param borderDown
	 * @param isParseLink
	 * 		是否解析出连接
	 */
	public void initepubs(EpubParserCallBack mCallBack,String epubPath,String fontName,int fontSize,int charSpace,int lineSpace,int borderUp,int borderDown,boolean isParseLink){
		mEpubParserCallBack=mCallBack;
		//设置字体资源当前路径
		EPUBNativeClass.setFontFileData(fontName,context.getAssets());//设置字体时候用assert字体
		//设置字体大小
		EPUBNativeClass.setEpubFontSize(fontSize);
		//设置字体间隔
		EPUBNativeClass.setEpubCharSpace(charSpace);
		//设置行间距
		EPUBNativeClass.setEpubLineSpace(lineSpace);
		//设置上下间距
		EPUBNativeClass.setEpubBorder(borderUp,borderDown);
		//设置是否解析连接
		EPUBNativeClass.setEpubParseLink(isParseLink);
		// 背景色
		EPUBNativeClass.setEpubBackColor(243, 236, 212, 255);
		// 字体色
		EPUBNativeClass.setEpubFontColor(48, 32, 19, 255);
		//打开书籍
		boolean isOk=EPUBNativeClass.openEpubFile(epubPath);//设置路径和字体加载之后开始解析数据
		//打开文件成功就算成功
		if(isOk){
			//解析得到书本节数
			allSectionSum=EPUBNativeClass.getEpubSectionSum();
			// Example: with sections of 3 and 4 pages, pagesumss is 3 after section 1 and 7 after
			// section 2, so the loop breaks before section 3.
			for (int i = 1; i <=allSectionSum; i++) {
				if(pagesumss>5){
					break;
				}
				getOneSection(i);
			}
			// Success is reported even when the preload stopped early, so allSectionInfo may hold
			// only the first few sections.
			mEpubParserCallBack.initSecsses();
		}else{
			mEpubParserCallBack.initFaild();
		}
	}
	
	/** 获取当前解析页的节数 **/
	public int getNowSction(){
		return	nowSection;
	}
	/** 获得当前节的总页数 **/
	public int getNowSctionPageNum(){
		return	nowSectionPageSum;
	}

	/** 获得该本书的节数 **/
	public int getSectionSum(){
		return	allSectionSum;
	}
	
	/** 返回该本书的各个节数的页数 **/
	public Map<Integer, Integer> getAllSectionInfo(){
		return	allSectionInfo;
	}
	/** 返回整本书的页数 **/
	public int getAllPageNum(){
		return	allPageNum;
	}
	/**
	 *设置当前要解析的section节
	 * @param sectionNum
	 * 		节的位置
	 */
	public void setEpubSection(int sectionNum){
		// The native side needs the section set before parseEpubPage; the parse uses screenWidth
		// and screenHigth, which are 0 if setScreenSize was never called.
		EPUBNativeClass.setEpubSectionNum(sectionNum);;
		//接着手动的调用解析方法
		EPUBNativeClass.parseEpubPage(screenWidth, screenHigth);
	}
	
	/**改变epub的字体大小**/
	public void setFontSizes(int size){
		// Clearing is needed because getOneSection stores a count only when the section has none
		// yet, so old counts would survive the font change.
		allSectionInfo.clear();
		pagesumss=0;
		EPUBNativeClass.setEpubFontSize(size);
		// difl is the fraction of the current section already read, for example page 3 of 10 gives
		// 0.3.
		float difl=(float)this.nowSectionNumIndex/(float) this.nowSectionPageSum;
		this.nowSectionNumIndex=(int)(this.nowSectionPageSum*difl);
		// After this loop the native current section is the last one parsed, which need not be the
		// one being read.
		for (int i =1 ; i <=allSectionSum; i++) {
			if(pagesumss>5){
				break;
			}
			getOneSection(i);
		}
	}
	/**
	 * 解析某个节，得到该节的页数
	 * @param section 节数
	 * 
	 */
	public boolean getOneSection(int section){
		// allSectionSum is 0 until initepubs opens a book, so every call before then returns
		// false.
		if(section<1||section>allSectionSum){
			return	false;
		}
		this.nowSection=section;
		setEpubSection(nowSection);
		nowSectionPageSum=EPUBNativeClass.getEpubPageSum();
		Integer integer=allSectionInfo.get(section);
		// A section that was already counted keeps its first count and is not added to pagesumss
		// again, though nowSectionPageSum is still updated.
		if(integer==null){
			allSectionInfo.put(section, nowSectionPageSum);
			pagesumss=pagesumss+nowSectionPageSum;
		}
		return true;
	}
	/**
	 * 解析图片
	 * @param page 页数
	 * 
	 */
	public Bitmap getNowSectionPage(int page){
		// Pages are 1-based within the current section; any page outside that range returns null.
		if(page<1||page>nowSectionPageSum){
			return	null;
		}
		this.nowSectionNumIndex=page;
		return	EPUBNativeClass.getEpubBitmap(page, 0, 0);
	}
	
	public Bitmap getEpubPage(int section,int page){
		Bitmap mBitmap;
		// If the section is already loaded, it is reused without a new parse. Otherwise
		// getOneSection switches sections, and if that fails, the page is checked against the
		// previous section's page count.
		if (this.nowSection == section) {
			Bitmap bitmap = getNowSectionPage(page);
			mBitmap=bitmap;
		} else {
			getOneSection(section);
			Bitmap bitmap = getNowSectionPage(page);
			mBitmap=bitmap;
		}
		return mBitmap;
	}
	
	/**
	 * 返回pos位置在第某个section节的第几页
	 * @param globalPos
	 * 		要找的pos 
	 */
	public	int[] posTRMpage(int globalPos){
		// globalPos is 0-based. Example: with counts {1:3, 2:4} and globalPos 5, temp is 3 after
		// section 1 and 7 after section 2. Since 7 > 5, the result is section 2 and page 5-3+1=3.
		// Positions beyond the recorded pages return {0,0}.
		int[] data=new int[2];
		int temp=0;
		for (int i = 0; i <allSectionInfo.size(); i++) {
			Integer t=allSectionInfo.get(i+1);//获得每节的页数
			if(t!=null){
				temp=temp+t;//节数页数相加
				if(temp>globalPos){//累加的页数大于第pos页
					data[0]=i+1;/*确定pos在第i+1节*/
					temp=temp-t;//跳回到上一节的分页位置
					data[1]=globalPos-temp+1;/*确定pos在第几页*/
					return data;
				}
			}
		}
		return data;
	}
	
	class ParserAllPageThread extends AsyncTask<String, Integer, Integer>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... params) {
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}
		
	}
	
}
