/*
 * Persists small pieces of device data to files: a bitmap compressed as JPEG, and a token string
 * written to and read back from the file FileTool supplies. Errors are logged through LogTool
 * rather than thrown, so a failed write is silent and a failed read returns null.
 */
package com.bravano.vvportal.worker;

import android.graphics.Bitmap;

import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.tools.LogTool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileModel {

    public static void saveHeadImg(Bitmap bitmap) {
        File file = FileTool.getHeadImgFile();
        saveBitmap(bitmap, file);
    }

    public static void saveBitmap(Bitmap bitmap, File file) {
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(file.getAbsolutePath());
            // Quality 80 of 100 trades file size for fidelity, and JPEG keeps no alpha channel.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fOut);
            fOut.flush();
        } catch (IOException e) {
            LogTool.logE(e);
        } finally {
            try {
                if (fOut != null)
                    fOut.close();
            } catch (IOException e) {
                LogTool.logE(e);
            }
        }
    }

    /**
     * 保存token到文件
     */
    public static void writeToken(String strToken) {
        // The file holds whatever string the caller passes; InitDeviceModel writes token_timestamp
        // here, so readToken returns that combined form.
        File file = FileTool.getTokenFile();

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(strToken.getBytes());
            fos.close();
        } catch (IOException e) {
            LogTool.logE(e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    LogTool.logE(e);
                }
            }
        }
    }

    public static String readToken() {
        String token = null;

        File file = FileTool.getTokenFile();

        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(file, "r");

            // The buffer is sized to the whole file length, so one readFully returns the entire
            // contents; a missing file throws and leaves token null.
            byte[] buf = new byte[(int) raf.length()];

            raf.readFully(buf);

            token = new String(buf);
        } catch (IOException e) {
            LogTool.logE(e);
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }

        return token;
    }


}
