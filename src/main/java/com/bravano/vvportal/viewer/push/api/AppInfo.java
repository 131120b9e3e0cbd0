/*
 * Holds process-wide static values and turns resource names into resource IDs by looking them up
 * against the static resources and packageName fields. Viewer's constructor fills those two
 * fields, and every lookup helper here depends on them being set. bookHi, bookWi and the status
 * bar height are plain static slots that callers read and write.
 */
package com.bravano.vvportal.viewer.push.api;

import android.content.res.Resources;

public class AppInfo {
	public static Resources resources;
	public static String packageName;

	private static int bookHi;
	private static int bookWi;
	private static float statusBarHeight;
	
	public static final int getBookHi(){
		return bookHi;
	}
	
	public final static void setBookHi(int bookHi){
		AppInfo.bookHi = bookHi;
	}
	
	public final static int getBookWi(){
		return bookWi;
	}
	
	public final static void setBookWi(int bookWi){
		AppInfo.bookWi = bookWi;
	}
	
	public static float getStatusBarHeight() {
		return statusBarHeight;
	}

	public static void setStatusBarHeight(float statusBarHeight) {
		AppInfo.statusBarHeight = statusBarHeight;
	}

	/**
	 * Resources.getIdentifier returns 0 when no resource of that name and type exists in
	 * packageName. Each typed helper below only fixes the type argument.
	 */
	public static int getIdentifier( String str , String identifierName ) {
		return resources.getIdentifier( str, identifierName, packageName );
	}
	
	public static int getLayoutIdentifier( String str ) {
		return getIdentifier( str , "layout" );
	}
	
	public static int getIdIdentifier( String str ) {
		return getIdentifier( str , "id" );
	}
	
	public static int getDrawableIdentifier( String str ) {
		return getIdentifier( str , "drawable" );
	}
	
	public static int getStringIdentifier( String str ) {
		return getIdentifier( str , "string" );
	}
	
	/**
	 * An unknown name gives ID 0, and Resources.getString then throws Resources.NotFoundException.
	 */
	public static String getString( String str ){
		return resources.getString( getStringIdentifier( str ) );
	}
	
	public static int getAnimIdentifier( String str ) {
		return getIdentifier( str , "anim" );
	}
	
	public static String[] getStringArray( String str ) {
		return resources.getStringArray( getIdentifier( str , "array" ) );
	}
	
}
