/*
 * Turns one page of a book PDF into a text XML file and two cached page images. disposePdf frees
 * any earlier document, points the shared ViewerConstants.imgPath at the book's bookinfo folder,
 * and opens the PDF through loadPDF. It then writes only the outputs whose files are missing: the
 * extracted-text XML, an image fitted into a 600x600 box (.cdh), and one fitted to the window size
 * (.cdhh). Size, text and image always come from page 1 of the opened file, while pageNos only
 * names the outputs. The method is synchronized because pdfDocument and the page size fields are
 * instance state that drawPage reads.
 */
package com.bravano.vvportal.viewer.push.lcy.divide;

import android.content.Context;
import android.graphics.Bitmap;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.download.tool.DownloadTool;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.viewer.push.common.ViewerConstants;
import com.bravano.vvportal.viewer.push.util.FileCache;
import com.bravano.vvportal.viewer.push.util.ViewerUtil;
import com.stspdf.PDFDocument;

import java.io.File;
import java.security.NoSuchAlgorithmException;

/**
 * <b>对象PDF抽取生成图 抽取文本XML</b>
 */
public class PdfAnalytical {

    /**
     * Stays open after disposePdf returns and is freed only by the next call or a failed open.
     */
    private PDFDocument pdfDocument;
    private float pageWidth;
    private float pageHeight;
    private Context mContext;

    public PdfAnalytical(Context context){
    	mContext = context;
    }

    public synchronized void disposePdf(int bookId, int pageNos, String pdfPath, String fontPath, String username, String deviceinfo, String mDrmKey){

        // Frees the document from the previous call before loadPDF replaces the reference.
        if(pdfDocument != null){
            pdfDocument.free();
        }

        // Static field, so any reader sees the folder of the most recent book processed here.
        ViewerConstants.imgPath = MyApplication.APP_BOOK_DIR +"/"+bookId+"/bookinfo";

        File dir=new File(ViewerConstants.imgPath);
        if(!dir.exists()){
            dir.mkdirs();
        }
        loadPDF(pdfPath,fontPath,pageNos, username, deviceinfo, mDrmKey);
        // loadPDF leaves this null when open fails, and then no file is written.
        if(pdfDocument == null){
            return;
        }
        Bitmap bm=null;
        File jpgFileHD=new File(ViewerConstants.imgPath+"/g_"+pageNos+".cdhh");

        File jpgFile=new File(ViewerConstants.imgPath+"/g_"+pageNos+".cdh");
        String fileKey="";
        // If the device id lookup throws, the images are still saved, passing the initial value as
        // the key.
        try {
            fileKey= ViewerUtil.getDeviceId(mContext);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Stored in fields because drawPage divides by them to get its zoom, so they must be set
        // before any drawPage call.
        pageWidth = pdfDocument.getPageWidth(1);
        pageHeight = pdfDocument.getPageHeight(1);
        int[] mPageSize = new int[2];
        mPageSize[0] = (int)pageWidth;
        mPageSize[1] = (int)pageHeight;
        String xmlSavePath = DownloadTool.getSearchXmlPath(bookId, pageNos);
        FileTool.checkDir(xmlSavePath);
        File xmlSaveFile = new File(xmlSavePath);
        // Text is extracted only when the XML is missing; on a non-zero result any partial file is
        // deleted so a later call tries again.
        if(!xmlSaveFile.exists()){
            pdfDocument.openPage(1);
            pdfDocument.extractTextXml(1);
            int textToXMLFile = pdfDocument.textToXMLFile(xmlSavePath);
            if (textToXMLFile != 0) {
                if(xmlSaveFile.exists()){
                    xmlSaveFile.delete();
                }
            }
        }
        if (!jpgFile.exists()) {
            int boxWidth  = 600;
            int boxHeight = 600;
            int pageToBitmapWidth  = 0;
            int pageToBitmapHeight = 0;
            int patchX             = 0;
            int patchY             = 0;
            int patchWidth         = 0;
            int patchHeight        = 0;
            // Fits the page into the box by aspect ratio. For an 842x595 landscape page, 1.0 <
            // 1.415, so the width is 600 and the height is (int)(595*600/842) = 423. For a 595x842
            // portrait page the else branch gives height 600 and width 423.
            if (boxWidth / (float) boxHeight < mPageSize[0] / (float) mPageSize[1]) {
                pageToBitmapWidth = boxWidth;
                pageToBitmapHeight = (int) (mPageSize[1] * (pageToBitmapWidth / (float) mPageSize[0]));
                patchWidth = pageToBitmapWidth;
                patchHeight = (int) (mPageSize[1] * (pageToBitmapWidth / (float) mPageSize[0]));
                bm = this.drawPage(0, pageToBitmapWidth, pageToBitmapHeight, patchX, patchY, patchWidth, patchHeight);
            } else {
                pageToBitmapHeight = boxHeight;
                pageToBitmapWidth = (int) (mPageSize[0] * (pageToBitmapHeight / (float) mPageSize[1]));
                patchWidth = (int) (mPageSize[0] * (pageToBitmapHeight / (float) mPageSize[1]));
                patchHeight = pageToBitmapHeight;
                bm = this.drawPage(0, pageToBitmapWidth, pageToBitmapHeight, patchX, patchY, patchWidth, patchHeight);
            }
            // drawPage returns null when either size truncates to 0.
            FileCache.saveJpgFile(jpgFile.getAbsolutePath(), bm, fileKey);
        }
        if (!jpgFileHD.exists()) {
            // Same fit, against the window in pixels. For a 1080x1920 window and a 595x842 page,
            // 0.5625 < 0.707, so the width is 1080 and the height is (int)(842*1080/595) = 1528.
            int boxWidth  = MyApplication.mWindowWidthPixels;
            int boxHeight = MyApplication.mWindowHeightPixels;
            int pageToBitmapWidth  = 0;
            int pageToBitmapHeight = 0;
            int patchX             = 0;
            int patchY             = 0;
            int patchWidth         = 0;
            int patchHeight        = 0;
            if (boxWidth / (float) boxHeight < mPageSize[0] / (float) mPageSize[1]) {
                pageToBitmapWidth = boxWidth;
                pageToBitmapHeight = (int) (mPageSize[1] * (pageToBitmapWidth / (float) mPageSize[0]));
                patchWidth = pageToBitmapWidth;
                patchHeight = (int) (mPageSize[1] * (pageToBitmapWidth / (float) mPageSize[0]));
                bm = this.drawPage(0, pageToBitmapWidth, pageToBitmapHeight, patchX, patchY, patchWidth, patchHeight);
            } else {
                pageToBitmapHeight = boxHeight;
                pageToBitmapWidth = (int) (mPageSize[0] * (pageToBitmapHeight / (float) mPageSize[1]));
                patchWidth = (int) (mPageSize[0] * (pageToBitmapHeight / (float) mPageSize[1]));
                patchHeight = pageToBitmapHeight;
                bm = this.drawPage(0, pageToBitmapWidth, pageToBitmapHeight, patchX, patchY, patchWidth, patchHeight);
            }
            FileCache.saveJpgFile(jpgFileHD.getAbsolutePath(), bm, fileKey);
        }
    }

    /**
     * pageNo is 0-based and is converted to the library's 1-based number. The patch is the part of
     * the scaled page copied into a bitmap of patchW x patchH.
     */
    private Bitmap drawPage(int pageNo, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH){
        Bitmap bm = null;

        pageNo = pageNo + 1;

        if(patchW > 0 && patchH > 0) {
            bm = Bitmap.createBitmap(patchW, patchH, Bitmap.Config.ARGB_8888);
            pdfDocument.openPage(pageNo);

            // Both ratios are nearly equal because the caller kept the aspect ratio. Taking the
            // smaller one keeps truncation from pushing the page past the bitmap: 423/595 = 0.7109
            // against 600/842 = 0.7126 gives 0.7109.
            float zoomW = pageW / pageWidth;
            float zoomH = pageH / pageHeight;

            float zoom = zoomW < zoomH ? zoomW : zoomH;

            // Negated offsets shift the page so the patch origin lands at the bitmap's (0,0).
            pdfDocument.drawPage(pageNo, zoom, patchX * -1, patchY * -1, bm);
            pdfDocument.enforcementClear();
        }

        return bm;
    }



    /**
     * The font path and the setFC values are set before open.
     */
    private void loadPDF(String pdfPath,String fontPath,int pageNos, String username, String deviceinfo, String mDrmKey){
        pdfDocument = new PDFDocument();
        pdfDocument.setFontFilePath(fontPath);
        File fontdir = new File(fontPath);
        if(!fontdir.exists()){
        }
        pdfDocument.setFC(username, deviceinfo, mDrmKey);
        // A result of 1 means the file needs a password, and the DRM key is tried as that
        // password; the result of the check is ignored. Any other failed open frees pdfDocument
        // and leaves it null.
        int opresult = pdfDocument.open(pdfPath);
        if (opresult == 1) {
            this.authenticatePassword(mDrmKey);
        } else if (opresult != 0) {
            pdfDocument.free();
            pdfDocument = null;
        }

    }

    /**
     * True only when the library returns 0.
     */
    private boolean authenticatePassword(String password){
        int flag = pdfDocument.password(password);
        return flag==0;
    }
}
