/*
 * Viewer helpers that build a device identifier from the Wi-Fi MAC address or ANDROID_ID, and that
 * recycle bitmaps one at a time or a whole map at once.
 */
package com.bravano.vvportal.viewer.push.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.bravano.vvportal.viewer.push.crypt.MD5;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ViewerUtil {
	
	public static String getDeviceId(Context context) throws NoSuchAlgorithmException {
		
		String deviceId = null;
		WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wInfo = wm.getConnectionInfo();
		String id = wInfo.getMacAddress();
		// An empty MAC string counts as missing, the same as null. The chosen value goes through
		// MD5.crypt, and the method returns null when neither source gives a non-empty value.
		if(id!=null&&!id.equals("")){
			deviceId = MD5.crypt(id);
		}else{
			// no MAC address available, fall back to ANDROID_ID
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID); 
			if(id!=null&&!id.equals("")){
				deviceId = MD5.crypt(id);
			}
		}
		return deviceId;
	}
	
	/**
	 * Every value is recycled but the entries stay in the map, so callers should clear or drop the
	 * map afterwards. Null values are skipped by recyle.
	 */
	public static void recyleMaps(HashMap<Integer, Bitmap> bits){
		Iterator iter = bits.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<Integer, Bitmap> entry = (Map.Entry<Integer, Bitmap>) iter.next();
			Bitmap bit = entry.getValue();
			recyle(bit);
		}
	}
	
	public static void recyle(Bitmap bit){
		// Checking isRecycled lets the same bitmap be passed more than once, for example when it
		// is stored under two keys.
		if(bit != null && !bit.isRecycled())
			bit.recycle();
	}
}
