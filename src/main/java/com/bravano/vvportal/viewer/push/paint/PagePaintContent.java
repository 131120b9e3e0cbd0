/*
 * Holds the strokes drawn on one page together with the page's shown size and whether it is the
 * left page of a two-page spread, and is stored with Java serialization. getObjectByNum reads one
 * back from paint/<num>.lim under imgPath; drawSelf replays the strokes on a live canvas, drawPage
 * bakes them into a scaled copy of a page bitmap, and undoPaint drops the newest stroke while
 * updating the shared counters in PaintConstracts.
 */
package com.bravano.vvportal.viewer.push.paint;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.bravano.vvportal.viewer.push.common.ViewerConstants;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Iterator;

/*
 * 可序列化的PagePaintContent类
 */
public class PagePaintContent implements Serializable {
	private static final long serialVersionUID = 10086L;
	private boolean isFirstPage;                //是否是当前双页中第一页
	private int pageNum;                //页码
	private int picWidth;              //当前页图片的宽
	private int picHeight;             //当前页图片的高
	private int screenState;              //屏幕状态：0单页 非0横屏双页
	/**
	 * Strokes are kept in drawing order; undoPaint removes from the end, so the newest stroke goes
	 * first.
	 */
	private ArrayList<PaintMark> pageMarks = new ArrayList<PaintMark>();
	public int paintNum;
	public int getPageNum() {
		return pageNum;
	}
	public void setPageNum(int pageNum) {
		this.pageNum = pageNum;
	}
	// 从本地文件读取PagePaintContent对象
	public static PagePaintContent getObjectByNum(int picNum) {
		// Returns null after printing the stack trace on any of the caught failures, including a
		// missing file; a file holding another type raises a ClassCastException, which is not
		// caught here.
		PagePaintContent ppc = null;
		try {
			ObjectInputStream ois = new ObjectInputStream(new FileInputStream(
					ViewerConstants.imgPath + "/paint/" + picNum + ".lim"));
			ppc = (PagePaintContent) ois.readObject();
			ois.close();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return ppc;
	}
	// 将所有笔迹绘制到缩放后的页面位图上
	public Bitmap drawPage(Bitmap page) {
		// The marks go onto a separate transparent layer of the page's size, and that layer is
		// drawn over the scaled page, so the caller gets one bitmap with the page and the strokes.
		Bitmap newBitmap = Bitmap.createScaledBitmap(page, picWidth, picHeight,
				false);
		Bitmap tempBitmap = Bitmap.createBitmap(picWidth, picHeight,
				Bitmap.Config.ARGB_4444); // 生成全透明位图
		Iterator<PaintMark> markI = pageMarks.iterator();
		Canvas tempCanvas = new Canvas(tempBitmap);
		while (markI.hasNext()) {
			PaintMark tempPaintMark = markI.next();
			tempPaintMark.drawSelf(tempCanvas);
		}
		Canvas pageCanvas = new Canvas(newBitmap);
		pageCanvas.drawBitmap(tempBitmap, 0, 0, new MyPaint());
		return newBitmap;
	}
	/**
	 * screenState is not set here, so it stays 0 (single page) until updateScreenState is called.
	 */
	public PagePaintContent(boolean isFirstPage, int picWidth, int picHeight) {
		this.isFirstPage=isFirstPage;
		this.picWidth = picWidth;
		this.picHeight = picHeight;
	}
	public int getPicWidth() {
		return picWidth;
	}
	public int getPicHeight() {
		return picHeight;
	}

	public void addMark(PaintMark pm) {         //添加笔迹
		pageMarks.add(pm);
	}

	// 画当前对象，加入重绘因子
	public void drawSelf(Canvas canvas,boolean isRestore) {
		// E.g. on a 1280 wide canvas the right page is clipped to x 640 to 1280 and shifted by
		// 640, so strokes stored in page-local coordinates land on the right half.
		int screenHeight=canvas.getHeight();
		int screenWidth=canvas.getWidth();
		int widthOffMiddle=screenWidth/2;//中线位置
		
		// save and restore undo the clip and translate, so later drawing on the same canvas is not
		// confined to one half.
		canvas.save();
		if(screenState!=0){        //如果是横屏双屏，计算裁剪的区域
		    if(isFirstPage){       //画左边
			    canvas.clipRect(0, 0, widthOffMiddle, screenHeight);
		    }else{                 //画右边
		       canvas.clipRect(widthOffMiddle, 0, screenWidth, screenHeight);
		       canvas.translate(widthOffMiddle, 0);    //平移坐标系
		    }
		}
		Iterator<PaintMark> markI = pageMarks.iterator();
		while(markI.hasNext()){
			PaintMark tempPaintMark = markI.next();
			tempPaintMark.drawSelf(canvas,isRestore);
		}
		canvas.restore();
	}

	// 尾部去除一笔涂鸦
	public boolean undoPaint() {                //撤销画
		// Decrements the static PaintConstracts.paintNum, not this object's paintNum field. E.g. a
		// count of 1 becomes 0 and isRecoverOver turns true; on an empty list nothing changes and
		// false is returned.
		if (pageMarks.size() > 0) {
			pageMarks.remove(pageMarks.size() - 1);
			PaintConstracts.paintNum--;
			if(PaintConstracts.paintNum<=0){
				PaintConstracts.isRecoverOver=true;
			}else{
				PaintConstracts.isRecoverOver=false;
			}
			return true;
		} else {
			return false;
		}
	}
    
	public void updateScreenState(int screenState){
		this.screenState=screenState;
	}
}
