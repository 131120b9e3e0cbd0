/*
 * Saves and reads single string values in named SharedPreferences files opened in private mode
 * (0). Each call reopens the file by name and overwrites the shared static handle, so the two
 * methods share no other state and need no setup order.
 */
package com.fennovio.builder.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 操作文件的工具类
 * 
 *  
 */
public class SetAndGetDataUtil{
	private static SharedPreferences sp;

	/**
	 * 保存数据
	 * 
	 * @param context
	 * @param key
	 * @param value
	 */
	public static void SetData(Context context, String filename, String key,String value) {
		sp = context.getSharedPreferences(filename, 0);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(key, value);
		// commit() writes synchronously, so a GetData that follows sees the new value.
		editor.commit();
	}

	/**
	 * 获取数据
	 * 
	 * @param context
	 * @param key
	 */
	public static String GetData(Context context,String filename, String key) {
		sp = context.getSharedPreferences(filename, 0);
		// A key that was never saved returns the supplied default instead of null.
		return sp.getString(key, "");
	}
}
