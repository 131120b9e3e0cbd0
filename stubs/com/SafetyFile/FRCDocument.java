// Stand-in for the DRM SDK's com.SafetyFile.FRCDocument (native, not served): re-encrypts a page's
// auth part (.pa, sealed with the publisher key, see DrmParts) for one device token into the .repa
// file, with the creator, company, reading window and user rights set here. Only that token's key
// opens the .repa, so a page merged from it (FDCDocument) opens on that device only.
package com.SafetyFile;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

public class FRCDocument {
	public static final int OK = 0;
	public static final int ERR_READ = -1;
	public static final int ERR_AUTH = -2;
	public static final int ERR_WRITE = -3;

	private String inPath;
	private String outPath;
	private String creator = "";
	private String deviceInfo = "";
	private char cryptMode = '0';
	private String company = "";
	private long beginTime;
	private long endTime;
	private ArrayList<S_USERMAP_R> users = new ArrayList<>();

	public void setReDocFilePath(String path) {
		inPath = path;
	}

	public void setReDocFileOutPath(String path) {
		outPath = path;
	}

	public void setReDocCreator(String creator) {
		this.creator = creator == null ? "" : creator;
	}

	/** The device token the page is bound to (null binds it to the empty token). */
	public void setDocReDeviceinfo(String deviceInfo) {
		this.deviceInfo = deviceInfo == null ? "" : deviceInfo;
	}

	public void setDocReEnCryptmode(char mode) {
		cryptMode = mode;
	}

	public void setReDocCompanyinfo(String company) {
		this.company = company == null ? "" : company;
	}

	/** Reading starts now. */
	public void setDefDocReBeginReadTime() {
		beginTime = System.currentTimeMillis() / 1000L;
	}

	/** No end of the reading window (each user's own time still applies). */
	public void setDefReDocEndReadTime() {
		endTime = 0;
	}

	public void setDocReUsermap(ArrayList<S_USERMAP_R> users) {
		this.users = users == null ? new ArrayList<S_USERMAP_R>() : users;
	}

	/** Writes the device-bound auth part; 0 on success, a negative code otherwise. */
	public int reCryptFile() {
		byte[] in;
		try {
			in = DrmParts.read(inPath);
		} catch (Exception e) {
			return ERR_READ;
		}
		JSONObject bound;
		try {
			JSONObject auth = new JSONObject(new String(
					DrmParts.open(DrmParts.AUTH_MAGIC, DrmParts.publisherKey(), in, 0, in.length), StandardCharsets.UTF_8));
			JSONArray rights = new JSONArray();
			for (S_USERMAP_R u : users) {
				rights.put(new JSONObject()
						.put("name", u.userName)
						.put("print", u.print)
						.put("dispense", u.dispense)
						.put("extract", u.extract)
						.put("time", u.time)
						.put("reads", u.readCounts));
			}
			bound = new JSONObject()
					.put("key", auth.getString("key"))
					.put("book", auth.optInt("book"))
					.put("page", auth.optInt("page"))
					.put("device", deviceInfo)
					.put("creator", creator)
					.put("company", company)
					.put("mode", String.valueOf(cryptMode))
					.put("begin", beginTime)
					.put("end", endTime)
					.put("users", rights);
		} catch (Exception e) {
			return ERR_AUTH;
		}
		try {
			byte[] out = DrmParts.seal(DrmParts.REAUTH_MAGIC, DrmParts.deviceKey(deviceInfo),
					bound.toString().getBytes(StandardCharsets.UTF_8));
			Files.write(new File(outPath).toPath(), out);
		} catch (Exception e) {
			return ERR_WRITE;
		}
		return OK;
	}

	/** Releases what the re-encryption held. */
	public void freeFileRecrypt() {
		users = new ArrayList<>();
		deviceInfo = "";
	}
}
