/*
 * Stateless static helpers for the viewer's files and text. They find the folder of unpacked
 * files, write a plain copy of an XOR-coded file beside it, and write a decrypted copy of an
 * encrypted medium to the cache folder. They also convert dp to pixels and turn full-width marks
 * in search keywords into ASCII. The file helpers work directly on the file system.
 */
package com.bravano.vvportal.viewer.push.lcy.util;

import android.content.Context;

import com.bravano.vvportal.viewer.push.crypt.CryptoUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File and text helpers of the viewer: unpacked folders, data.zip's XOR-coded lists, decrypted
 * cache copies of .crypt media, dp sizes and search keywords.
 */
public class MyUtil {

    /**
     * The folder that holds the unpacked files: dir itself, or its only entry when that entry is
     * a folder (an archive packed with a top folder).
     */
    public static String findFontPath(String dir) {
        File[] files = new File(dir).listFiles();
        // listFiles returns null when dir is missing or is not a folder, and dir is then returned
        // unchanged.
        if (files != null && files.length == 1 && files[0].isDirectory()) {
            return files[0].getAbsolutePath();
        }
        return dir;
    }

    /**
     * Decodes src, whose every byte is XOR-ed with the UTF-8 bytes of key cycled from the file's
     * first byte, into the file outName beside src, and returns that file's path.
     */
    public static String decodeFile(String src, String outName, String key) throws IOException {
        byte[] keyBytes = key.getBytes("UTF-8");
        File srcFile = new File(src);
        File outFile = new File(srcFile.getParentFile(), outName);
        // try-with-resources closes both streams even when a read or write fails; an existing file
        // named outName is overwritten.
        try (InputStream in = new FileInputStream(srcFile);
             OutputStream out = new FileOutputStream(outFile)) {
            byte[] buffer = new byte[8192];
            // pos counts bytes over the whole file, not per buffer, so the key keeps cycling
            // across 8 KB reads; with a 5-byte key, byte 8192 is XOR-ed with key byte 8192 % 5 =
            // 2.
            long pos = 0;
            int len;
            while ((len = in.read(buffer)) != -1) {
                for (int i = 0; i < len; i++, pos++) {
                    buffer[i] ^= keyBytes[(int) (pos % keyBytes.length)];
                }
                out.write(buffer, 0, len);
            }
        }
        return outFile.getAbsolutePath();
    }

    /**
     * Decrypts the .crypt medium at path with key into the app's cache folder (same file name)
     * and returns the cache file's path. When the medium cannot be read or decrypted no file is
     * left there, so callers find the path missing.
     */
    public static String getCacheFile(Context context, String path, String key) {
        File cacheFile = new File(context.getCacheDir(), new File(path).getName());
        // Written under a temporary name first, so a reader never sees a half-written file.
        File tmpFile = new File(cacheFile.getPath() + "." + Thread.currentThread().getId() + ".tmp");
        try (InputStream in = new FileInputStream(path)) {
            // The whole plaintext is held in memory before anything is written.
            byte[] data = CryptoUtil.getEncrypter(key).decryptPartFile(in);
            if (data == null) {
                // A copy left from an earlier call is removed, so a failed decrypt never leaves
                // old content at the path.
                cacheFile.delete();
            } else {
                try (OutputStream out = new FileOutputStream(tmpFile)) {
                    out.write(data);
                }
                tmpFile.renameTo(cacheFile);
            }
        } catch (IOException e) {
            e.printStackTrace();
            cacheFile.delete();
        } finally {
            // Removes the temporary file when it was not renamed; after a successful rename
            // nothing is there and this does nothing.
            tmpFile.delete();
        }
        return cacheFile.getAbsolutePath();
    }

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds positive values to the nearest pixel: 3 dp at density
        // 1.5 is 4.5 + 0.5, which gives 5 px.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Turns the full-width marks an input method may type (！＃＄… and the ideographic space)
     * into their ASCII forms, so a keyword matches the page text however it was typed. Full-width
     * letters and digits are kept.
     */
    public static String convertKeywordMark(String keyword) {
        char[] chars = keyword.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            if (c == '\u3000') {
                chars[i] = ' ';
            } else if (c >= '\uFF01' && c <= '\uFF5E' && !Character.isLetterOrDigit(c)) {
                // Full-width forms lie 0xFEE0 above ASCII: '！' (U+FF01) minus 0xFEE0 is '!'
                // (U+0021).
                chars[i] = (char) (c - 0xFEE0);
            }
        }
        return new String(chars);
    }
}
