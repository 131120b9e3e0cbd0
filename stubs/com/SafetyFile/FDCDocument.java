// Stand-in for the DRM SDK's com.SafetyFile.FDCDocument (native, not served): merges a page's
// device-bound auth part (.repa, made by FRCDocument) into its body part (.pb) in place, giving the
// page file com.stspdf.PDFDocument opens: "STPG" + repa length + repa + body (see DrmParts).
package com.SafetyFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

public class FDCDocument {
	public static final int OK = 0;
	public static final int ERR_READ = -1;
	public static final int ERR_FORMAT = -2;
	public static final int ERR_WRITE = -3;

	private String bodyPath;

	public FDCDocument(String bodyPath) {
		this.bodyPath = bodyPath;
	}

	/** Rewrites the body file as the merged page; 0 on success, a negative code otherwise. */
	public int fileRebirth(String reauthPath) {
		byte[] body;
		byte[] reauth;
		try {
			body = DrmParts.read(bodyPath);
			reauth = DrmParts.read(reauthPath);
		} catch (Exception e) {
			return ERR_READ;
		}
		if (!startsWith(body, DrmParts.BODY_MAGIC) || !startsWith(reauth, DrmParts.REAUTH_MAGIC)) {
			return ERR_FORMAT;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(DrmParts.PAGE_MAGIC);
			out.write(ByteBuffer.allocate(4).putInt(reauth.length).array());
			out.write(reauth);
			out.write(body);
			Files.write(new File(bodyPath).toPath(), out.toByteArray());
		} catch (Exception e) {
			return ERR_WRITE;
		}
		return OK;
	}

	public void freeFildcrypt() {
		bodyPath = null;
	}

	private static boolean startsWith(byte[] data, byte[] magic) {
		return data.length >= magic.length && Arrays.equals(Arrays.copyOf(data, magic.length), magic);
	}
}
