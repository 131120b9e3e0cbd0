/*
 * Stores page images on disk in encrypted form and reads them back as bitmaps. saveJpgFile
 * compresses a bitmap to JPEG at quality 70 and encrypts it with the AESEncrypter that CryptoUtil
 * returns for the aesdecode key, and getBitmap and getThumbnail reverse this with decryptPartFile
 * and BitmapFactory. Those three methods are static synchronized, so they share one class-wide
 * lock and never run at the same time. A missing page file can fall back to a bundled blank page
 * chosen for phone or tablet.
 */
package com.bravano.vvportal.viewer.push.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.viewer.push.crypt.AESEncrypter;
import com.bravano.vvportal.viewer.push.crypt.CryptoUtil;
import com.bravano.vvportal.viewer.push.lcy.util.ConstantsSelf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileCache {

	public final static synchronized void saveJpgFile(String fileName, Bitmap bit,String aesdecode)
	{
		File f = new File(fileName);
		FileOutputStream fout = null;
		ByteArrayOutputStream baos = null;
		ByteArrayInputStream bais = null;
		try{
			// The output file is opened, which creates or truncates it, before the bitmap is
			// compressed, so a failure after this point can leave an empty or partial file behind.
			fout = new FileOutputStream(f);
			
			baos = new ByteArrayOutputStream();
			// The whole JPEG at quality 70 is buffered in memory first and then fed to the
			// encrypter as a stream.
			bit.compress(Bitmap.CompressFormat.JPEG, 70, baos);
			byte[] b = baos.toByteArray();
			bais  = new ByteArrayInputStream(b);
			
			AESEncrypter crypter = CryptoUtil.getEncrypter(aesdecode);
			
			// encryptPartFile writes the ciphertext straight into fout, and only
			// FileNotFoundException is caught here.
			crypter.encryptPartFile(bais, fout);
			
		}catch(java.io.FileNotFoundException e) {
			e.printStackTrace();
		}
		finally{
			if(fout!= null)
				try {
					fout.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

			if(bais != null)
				try {
					bais.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			if(baos != null)
					try {
						baos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			// The source bitmap is recycled on every path, success or failure, so callers must not
			// draw or reuse it after this call.
			if(bit != null)
				bit.recycle();
		}
	}	
	
	// isHD reads the high-definition file (fileName + "h")
	public final static synchronized Bitmap getBitmap(String fileName, int pageIndex, String aesdecode, BitmapFactory.Options options, boolean isHD) {
		File f = null;
		// HD pages sit beside the normal file under the same name plus a trailing h, for example
		// p3.jpg becomes p3.jpgh.
		if (isHD) {
			f = new File(fileName + "h");
		} else {
			f = new File(fileName);
		}
		Bitmap bitmap = null;
		if (!f.exists()) {
			// The placeholder is used only for an index within 1..ConstantsSelf.allPageNo. With
			// allPageNo 10, index 0 or 11 returns null, while index 5 gets the blank page.
			if (pageIndex > 0 && pageIndex <= ConstantsSelf.allPageNo) {
				bitmap =  getDefBitmap(options);
			}
		} else {  
			FileInputStream fin = null;
			try {
				AESEncrypter crypter = CryptoUtil.getEncrypter(aesdecode);
				fin = new FileInputStream(f);
				
				byte[] d = crypter.decryptPartFile(fin);
							
				// options is passed to the decoder unchanged, so any sampling or config the caller
				// set applies to the decrypted bytes.
				bitmap = BitmapFactory.decodeByteArray(d, 0, d.length, options);
				
				Log.w("cache", "file cache hit!");
				
			} catch(OutOfMemoryError e){
				e.printStackTrace();
			} catch (Exception e) {  
				Log.e("error", "FileCache.getImage:"+ fileName + ":" +e.getMessage());
				e.printStackTrace();
			} finally {
				if(fin != null)
					try {
						fin.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
		}  
		
		return bitmap;
	} 	
	
	
	/**
	 * This follows the same decrypt-and-decode path as getBitmap but has no HD variant and no
	 * placeholder, so a missing file yields null.
	 */
	public final static synchronized Bitmap getThumbnail(String fileName, int pageIndex, String aesdecode,BitmapFactory.Options options) {
		File f = null;
		f = new File(fileName);

		Bitmap bitmap = null;
		if (f.exists()) {  
			FileInputStream fin = null;
			try {
				AESEncrypter crypter = CryptoUtil.getEncrypter(aesdecode);
				fin = new FileInputStream(f);
				byte[] d = crypter.decryptPartFile(fin);
				bitmap = BitmapFactory.decodeByteArray(d, 0, d.length, options);
			} catch(OutOfMemoryError e){
				e.printStackTrace();
			} catch (Exception e) {  
				Log.e("error", "FileCache.getImage:"+ fileName + ":" +e.getMessage());
				e.printStackTrace();
			} finally {
				if(fin != null)
					try {
						fin.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
		}  
		return bitmap;
	} 	
	
	/**
	 * get default bitmap
	 */
	public static Bitmap getDefBitmap(BitmapFactory.Options options) {
		// This relies on MyApplication.instance being set and picks the drawable by the isPad
		// flag.
		Resources res = MyApplication.instance.getResources();
		Bitmap bit = null;
		if(!MyApplication.isPad){
			bit = BitmapFactory.decodeResource(res, com.bravano.vvportal.R.drawable.blankpage_iphone,options);
		}else{
			bit = BitmapFactory.decodeResource(res, com.bravano.vvportal.R.drawable.blankpage_ipad,options);
		}
		
		return bit;
	}
	
	/**
	 * get Thumb default bitmap
	 */
	public static Bitmap getThumbDefBitmap(int bitW,int bitH) {
		Resources res = MyApplication.instance.getResources();
		Bitmap bit = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the drawable's dimensions into outWidth and outHeight, and its
		// returned bitmap is replaced by the second decode.
		options.inJustDecodeBounds = true;
		if(!MyApplication.isPad){
			bit = BitmapFactory.decodeResource(res, com.bravano.vvportal.R.drawable.blankpage_iphone,options);
		}else{
			bit = BitmapFactory.decodeResource(res, com.bravano.vvportal.R.drawable.blankpage_ipad,options);
		}
		options.inJustDecodeBounds = false;
		// The second pass really decodes the image, in RGB_565 at two bytes per pixel, downsampled
		// so the result is not far above bitW by bitH.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inSampleSize = calculateInSampleSize(options.outWidth,  
                options.outHeight, bitW, bitH); 
		if(!MyApplication.isPad){
			bit = BitmapFactory.decodeResource(res, com.bravano.vvportal.R.drawable.blankpage_iphone,options);
		}else{
			bit = BitmapFactory.decodeResource(res, com.bravano.vvportal.R.drawable.blankpage_ipad,options);
		}
		return bit;
	}
	
	  /** 
     * 计算图片的缩放值 
     *  
     * @param reqWidth编辑的时候输入的期望宽，如果看最终效果的话就是imageview的长，也就是要在image空间里放下这个长 
     */  
    public static int calculateInSampleSize(int outWidth, int outHeight,  
            int reqWidth, int reqHeight) {  
        // Raw height and width of image  
        final int height = outHeight;  
        final int width = outWidth;  
        int inSampleSize = 1;  
  
        // An image already within the request keeps a factor of 1. Otherwise the factor doubles
        // while the halved sides stay above half the request. For 1000x800 and a 200x200 request
        // the halves are 500x400, and the loop goes 1, 2, 4 and stops when 100 is not above 100,
        // giving 4 and a 250x200 decode.
        if (height > reqHeight || width > reqWidth) {  
  
            final int halfHeight = height / 2;  
            final int halfWidth = width / 2;  
  
            // Calculate the largest inSampleSize value that is a power of 2 and  
            // keeps both  
            // height and width larger than the requested height and width.  
            while ((halfHeight / inSampleSize) > (reqHeight / 2)  
                    && (halfWidth / inSampleSize) > (reqWidth / 2)) {  
                inSampleSize *= 2;  
            }  
        }  
  
        return inSampleSize;  
    }
    
    
	/**
	 * The file is only opened as a plain FileInputStream and returned as is, and the caller must
	 * close it. A missing file or a failed open returns null.
	 */
	public static InputStream decryptXml(String fileName, String aesdecode) {
		File f = new File(fileName);
		
		InputStream inputStream = null;
		
		if(!f.exists()){
			Log.w("cache", "file cache don't hit!");
		}else
		{
			try {
				inputStream = new FileInputStream(f);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		
		return inputStream;
	
	}	
	
}
