/*
 * Static helpers for the book viewer. They check on local storage whether a page's two image files
 * exist, pick which pages around the one about to be read still need loading, and extract a zip
 * archive that may be password-protected. Page images live under the app book directory as
 * bookId/bookinfo/g_<page> with the extensions .cdh and .cdhh, and a page counts as present only
 * when both files exist.
 */
package com.bravano.vvportal.viewer.util;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.viewer.push.lcy.util.ConstantsSelf;

import java.io.File;
import java.util.ArrayList;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

public class CommonUtils {

    /**
     * @Description 返回将要阅读页及其前后页中图片尚不存在的页码，将要阅读页放在最后
     */
    public static ArrayList needLoadPages(int bookId, int willReadPage) {
        // The window is the target page and its two neighbours; pages below 1 or above
        // ConstantsSelf.allPageNo are skipped.
        int startPg = willReadPage - 1;
        int endPg = willReadPage + 1;
        ArrayList needLoadPageArr = new ArrayList();
        // Stays zero when the target page already has its images or lies outside the book.
        int readPageNo = 0;
        for (int iLoop = startPg; iLoop <= endPg; iLoop++) {
            if ((iLoop > 0) && (iLoop <= ConstantsSelf.allPageNo)) {
                boolean isExist = imageExists(bookId, iLoop);
                if (!isExist) {
                    if (willReadPage == iLoop) {
                        readPageNo = iLoop;
                    } else {
                        needLoadPageArr.add(Integer.valueOf(iLoop));
                    }
                }
            }
        }
        // For example, reading page 1 of a 10-page book with pages 1 and 2 missing checks pages 0
        // to 2, skips 0, and returns [2, 1].
        if (readPageNo != 0) {
            needLoadPageArr.add(Integer.valueOf(readPageNo));
        }

        return needLoadPageArr;

    }

    /**
     * @Description 判断指定页的.cdh和.cdhh图片文件是否都存在
     */
    public static boolean imageExists(int bookId, int pageNo) {
        boolean exists = false;
        // If storage is not usable, the page is reported missing.
        if (FileTool.sdCardIsOk()) {
            String strh = MyApplication.APP_BOOK_DIR + "/" + bookId + "/bookinfo" + "/g_" + pageNo + ".cdh";
            String strm = MyApplication.APP_BOOK_DIR + "/" + bookId + "/bookinfo" + "/g_" + pageNo + ".cdhh";
            File fh = new File(strh);
            File fm = new File(strm);
            if (fh.exists() && fm.exists()) {
                exists = true;
            }
        }
        return exists;
    }

    /**
     * @Description 判断所有指定页的.cdh和.cdhh图片文件是否都存在
     */
    public static boolean imageExists(int bookId, int[] pageNos) {
        boolean exists = false;
        if (FileTool.sdCardIsOk()) {
            int imageCount = 0;
            for (int iLoop = 0; iLoop < pageNos.length; iLoop++) {
                String strh = MyApplication.APP_BOOK_DIR + "/" + bookId + "/bookinfo" + "/g_" + pageNos[iLoop] + ".cdh";
                File fh = new File(strh);
                if (fh.exists()) {
                    imageCount++;
                }
                String strm = MyApplication.APP_BOOK_DIR + "/" + bookId + "/bookinfo" + "/g_" + pageNos[iLoop] + ".cdhh";
                File fm = new File(strm);
                if (fm.exists()) {
                    imageCount++;
                }
            }
            // Each page adds up to 2, one per file, so all files exist only when the count reaches
            // twice the number of pages. An empty array gives 0 == 0 and returns true when storage
            // is usable.
            if (imageCount == (pageNos.length * 2))
                exists = true;
        }
        return exists;
    }

    /**
     * Throws ZipException when the source is not a valid zip. The password is applied only to
     * encrypted archives, and then every entry is extracted into the destination path.
     */
    public static void unzip(String zipFileSrcPath, String zipFileDestPath, String passwd) throws ZipException {
        String cachePathTemp = zipFileSrcPath;

        File zipFile = new File(cachePathTemp);
        ZipFile zFile = new ZipFile(zipFile);
        if (!zFile.isValidZipFile()) {
            throw new ZipException("压缩文件不合法,可能被损坏.");
        }
        File destDir = new File(zipFileDestPath);
        if (destDir.isDirectory() && !destDir.exists()) {
            destDir.mkdir();
        }
        if (zFile.isEncrypted()) {
            zFile.setPassword(passwd.toCharArray());
        }
        zFile.extractAll(zipFileDestPath);
    }
}
