/*
 * Draws one page image, or two pages side by side, scaled to fit the screen and centered. The
 * constructor and resetView both load bitmaps through decodePage, size them with calcPicPos, scale
 * the bitmap once and set matrix to a translation that centers it; onDraw then draws that bitmap
 * through matrix, and updateMatrix swaps in a new matrix to move it. screenState 0 means one page;
 * any other value joins pageNum and pageNum+1 in getBackBitmap. initEffXY, initScreenInfo,
 * getPicRealWH and getPicShowScaleNum hand the computed layout to callers.
 */
package com.bravano.vvportal.viewer.push.paint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.view.View;

import com.bravano.vvportal.viewer.push.common.ViewerConstants;
import com.bravano.vvportal.viewer.push.util.FileCache;
import com.bravano.vvportal.viewer.push.util.ViewerUtil;

import java.security.NoSuchAlgorithmException;

//背景view
public class BackgroundView extends View {
    private Bitmap backBitmap;//背景图
    private float left;//x坐标
    private float top;//y坐标
    private float picWidth;//实际展示的宽度
    private float picHeight;//实际展示的高度
    private Matrix matrix;//矩阵，用作背景图片的移动
    private Paint drawPaint;//画笔，用于绘制背景图
    private int pageNum;//本页号
    private int screenWidth;//屏幕总宽度
    private int screenHeight;//屏幕总高度
    private float values[];//长度为4，位置计算结果(x,y,宽,高)
    private int screenState;//0单页 非0横屏双页
    private int srcPicWidth;//背景原图的宽度
    private int srcPicHeight;//背景元图的高度
    private float picShowScaleNum;//背景图的缩放系数
    public BackgroundView(Context context,int screenWidth
    		,int screenHeight,int screenState,int pageNum) {
		super(context);
		this.screenWidth=screenWidth;
		this.screenHeight=screenHeight;
		this.screenState=screenState;
		this.pageNum=pageNum;
		drawPaint=new Paint();
		matrix=new Matrix();
		if(screenState==0){
			backBitmap=decodePage(pageNum);
			// A missing file makes decodePage return null, and this line then throws a
			// NullPointerException.
			srcPicWidth=backBitmap.getWidth();
			srcPicHeight=backBitmap.getHeight();
		}else{
		    backBitmap=getBackBitmap();
		}
		// For two pages this fits the already joined bitmap into the full screen; e.g. on a
		// 1280x800 screen a 1130x800 pair stays 1130x800 with left 75.
		values=calcPicPos(backBitmap.getWidth(), backBitmap.getHeight()  //计算位置值
				, screenWidth, screenHeight);
		left=values[0];
		top=values[1];
		picWidth=values[2];
		picHeight=values[3];
		if(screenState==0){
		   // Single page only; in two-page mode the ratio was already set in getBackBitmap from
		   // the first page. E.g. a 1000 px wide page shown 565 px wide gives 0.565.
		   picShowScaleNum=picWidth/srcPicWidth;//屏幕上显示时图片的缩放系数
		}
		
		// The matrix starts as identity, so it only moves the bitmap to the centered spot; the
		// scaling is baked into the bitmap just below.
		matrix.postTranslate(left, top);
		backBitmap=Bitmap.createScaledBitmap
				(backBitmap, (int)picWidth, (int)picHeight, false); //创建缩放后的位图
	}
    
    //计算屏幕上位图的位置
    private float[] calcPicPos(int picW,int picH,int screenW,int screenH){
    	// Fits a picture inside the screen keeping its aspect ratio, then centers it, returning
    	// {left, top, width, height}. Example: screen 1280x800 (ratio 1.6) and page 1000x1414
    	// (about 0.707) take the portrait picture branch: height 800, width (int)(800*0.7072)=565,
    	// left (1280-565)/2=357.5, top 0.
    	float left=0;
    	float top=0;
    	int picWidth=picW;
    	int picHeight=picH;
    	float []result=new float[4];
    	float picRadio=picW*1.0f/picH;
    	float screenRadio=screenW*1.0f/screenH;
    	
    	if(screenRadio>1.0f){       //横屏
    		if(picRadio>1.0f){       //图片横向放
    			if(picRadio>screenRadio){  //根据显示宽计算高
    				picWidth=screenW;
    				picHeight=(int) (screenW/picRadio);
    			}else{                    //根据显示高计算宽
    				picHeight=screenH;
    				picWidth=(int) (screenH*picRadio);
    			}
    		}else{                   //图片竖向放
    			picHeight=screenH;      //根据显示高计算宽
    			picWidth=(int) (screenH*picRadio);
    		}
    	}else{                    //竖屏
    		if(picRadio>1.0f){       //图片横向放
    		    picWidth=screenW;    //根据显示宽计算高
    		    picHeight=(int)(screenW/picRadio);
    		}else{                   //图片竖向放
    			// E.g. screen 800x1280 (0.625) and page ratio 0.707: the page is wider relative to
    			// the screen, so width 800, height (int)(800/0.7072)=1131, top 74.5.
    			if(picRadio>screenRadio){  //根据显示宽计算高
    				picWidth=screenW;
    				picHeight=(int) (screenW/picRadio);
    			}else{                    //根据显示高计算宽
    				picHeight=screenH;
    				picWidth=(int) (screenH*picRadio);
    			}
    		}
    	}
    	// Dividing by 2f keeps the half pixel when the leftover margin is odd.
    	left=(screenW-picWidth)/2f;
    	top=(screenH-picHeight)/2f;
	    result[0]=left;
	    result[1]=top;
	    result[2]=picWidth;
	    result[3]=picHeight;
	    return result;
    }
    //拼图获取背景图
    private Bitmap getBackBitmap(){
		// Fits each page into half the screen width, then draws the first at x 0 and the second at
		// x picWidth on one cleared bitmap twice that wide; also sets the srcPic sizes and
		// picShowScaleNum from the first page. Half width uses integer division, so 1281 gives
		// 640.
		int singleWidth=screenWidth/2;
		
		Bitmap tempBackBitmap=decodePage(pageNum);
		srcPicWidth=tempBackBitmap.getWidth();
		srcPicHeight=tempBackBitmap.getHeight();
		
		values=calcPicPos(tempBackBitmap.getWidth(),tempBackBitmap.getHeight()
				,singleWidth,screenHeight);
		left=values[0];
		top=values[1];
		picWidth=values[2];
		picHeight=values[3];
		Bitmap backBitmap=Bitmap.createBitmap
				((int)(2f*picWidth), (int)picHeight, Bitmap.Config.ARGB_4444);
		Canvas backCanvas=new Canvas(backBitmap);
		backCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		picShowScaleNum=picWidth/srcPicWidth;//屏幕上显示时图片的缩放系数
		tempBackBitmap=Bitmap.createScaledBitmap
				(tempBackBitmap,(int)picWidth, (int)picHeight, false);
		backCanvas.drawBitmap(tempBackBitmap, 0, 0, drawPaint);
		// The second page is scaled to picWidth x picHeight, which still hold the first page's
		// fitted size; the new values are not read back into those fields.
		tempBackBitmap=decodePage(pageNum+1);
		values=calcPicPos(tempBackBitmap.getWidth(),tempBackBitmap.getHeight()
				,singleWidth,screenHeight);
		tempBackBitmap=Bitmap.createScaledBitmap
		(tempBackBitmap,(int)picWidth, (int)picHeight, false);
	    backCanvas.drawBitmap(tempBackBitmap, picWidth, 0, drawPaint);
	    return backBitmap;
	}
    
    // The page images are encrypted with the device key, so they are read through FileCache.
    private Bitmap decodePage(int page){
		try {
			// The file name comes from the page number, e.g. page 3 reads imgPath/g_3.cdh; a
			// NoSuchAlgorithmException becomes a null return.
			return FileCache.getBitmap(ViewerConstants.imgPath+"/g_"+page+".cdh", page, ViewerUtil.getDeviceId(getContext()), null, false);
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
    }

    public float getPicShowScaleNum(){
    	return picShowScaleNum;
    }
    
    /**
     * eff needs at least 2 slots; the centered offset is truncated to int, e.g. 357.5 becomes 357.
     */
    public void initEffXY(int eff[]){        //初始化特效坐标
    	eff[0]=(int)left;     //初始化特效的X坐标
    	eff[1]=(int)top;     //初始化特效的Y坐标
    }
    
    public int[] getPicRealWH(){
    	return new int[]{srcPicWidth,srcPicHeight};
    }
    
    /**
     * info needs at least 4 slots.
     */
    public void initScreenInfo(int info[]){  //初始化屏幕相关信息
    	info[0]=screenWidth;         //宽
    	info[1]=screenHeight;        //高
    	info[2]=(int)picWidth;       //图片显示宽
    	info[3]=(int)picHeight;      //图片显示高
    }
     
    public void updateMatrix(Matrix newMatrix){
    	// Matrix.set copies the values, so later changes to newMatrix do not move the picture;
    	// postInvalidate lets this be called off the UI thread.
    	matrix.set(newMatrix);      //更新矩阵
    	postInvalidate();       //刷新视图
    }
    @Override
	public void onDraw(Canvas canvas) {
		canvas.drawBitmap(backBitmap, matrix, drawPaint);
	}
	/**
	 * Redoes the constructor's layout for a new screen size or mode. The pageNum field is not
	 * changed, so with ispageNext in single-page mode it shows pageNum+1, and a later call with
	 * false goes back to pageNum.
	 */
	public void resetView(int screenWidth,int screenHeight,
			int screenState,boolean ispageNext){
		this.screenWidth=screenWidth;
		this.screenHeight=screenHeight;  //重新赋值屏幕高宽
		this.screenState=screenState;
		drawPaint=new Paint();
		matrix=new Matrix();
		if(screenState==0){
			if(ispageNext){
				backBitmap=decodePage(pageNum+1);
			}else{
				backBitmap=decodePage(pageNum);
			}
			srcPicWidth=backBitmap.getWidth();
		}else{
		    backBitmap=getBackBitmap();
		}
		values=calcPicPos(backBitmap.getWidth(), backBitmap.getHeight()  //计算位置值
				, screenWidth, screenHeight);
		left=values[0];
		top=values[1];
		picWidth=values[2];
		picHeight=values[3];
		if(screenState==0){
		   picShowScaleNum=picWidth/srcPicWidth;//屏幕上显示时图片的缩放系数
		}
		matrix.postTranslate(left, top);
		backBitmap=Bitmap.createScaledBitmap
				(backBitmap, (int)picWidth, (int)picHeight, false); //创建缩放后的位图
	}
	
	public int getScreenState(){
		return screenState;
	}
	
	
}
