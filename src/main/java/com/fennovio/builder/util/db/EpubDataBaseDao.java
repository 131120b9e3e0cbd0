/*
 * Saves and loads one book record, plus its per-section page numbers, across the two tables the
 * helper creates. setEpubInfo first calls getEpubInfo to decide between insert and update, then
 * writes the book row and one section row per array entry. Both methods share the helper, the
 * database field and the cursor field. They close the database after each query, and each step
 * reopens it before use.
 */
package com.fennovio.builder.util.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class EpubDataBaseDao {
	private EpubSQLiteOpenHelper mHelper;
	/**
	 * Reassigned on every query; close() releases whatever handle this field and mCursor hold at
	 * that moment.
	 */
	private SQLiteDatabase mDatabase;
	private Cursor mCursor;
	public EpubDataBaseDao(Context context) {
		mHelper = new EpubSQLiteOpenHelper(context);
	}
	
	/**
	 * A null argument does nothing. Otherwise the book id decides whether new rows are inserted or
	 * existing ones updated.
	 */
	public void setEpubInfo(EpubInfo mEpubInfo){
		if(mEpubInfo !=null ){
			// getEpubInfo closes the database before returning, so the next line must open it
			// again.
			EpubInfo temp = getEpubInfo(mEpubInfo.getId());
			mDatabase = mHelper.getWritableDatabase();
			ContentValues conValues = new ContentValues();
			conValues.put("epub_id", mEpubInfo.getId());
			conValues.put("epub_name", mEpubInfo.getName());
			conValues.put("epub_auth", mEpubInfo.getAuth());
			conValues.put("epub_path", mEpubInfo.getPath());
			conValues.put("epub_bgcolor", mEpubInfo.getBgColor());
			conValues.put("epub_border_down", mEpubInfo.getBorderDown());
			conValues.put("epub_border_up", mEpubInfo.getBorderUp());
			conValues.put("epub_char_space", mEpubInfo.getCharSpace());
			conValues.put("epub_cost", mEpubInfo.getCost());
			conValues.put("epub_fontsize", mEpubInfo.getFontSize());
			conValues.put("epub_line_space", mEpubInfo.getLineSpace());
			conValues.put("epub_section_num", mEpubInfo.getSectionNum());
			int[] sectionInfo = mEpubInfo.getSectionInfo();
			// No stored row for this id, so insert the book and number its sections from 1. For
			// example, {12, 30} becomes section 1 on page 12 and section 2 on page 30.
			if(temp ==null){
				mDatabase.insert("epub_book", null, conValues);
				for(int i = 0; i<sectionInfo.length ; i++){
					ContentValues conValues2 = new ContentValues();
					conValues2.put("epub_section_num", i+1);
					conValues2.put("epub_section_pageno", sectionInfo[i]);
					conValues2.put("epub_id", mEpubInfo.getId());
					mDatabase.insert("epub_section", null, conValues2);
				}
			}else{
				// Existing book: its columns are overwritten, and each section row is matched by
				// book id and the same 1-based section number used on insert.
				mDatabase.update("epub_book", conValues, "epub_id = "+mEpubInfo.getId(), null);
				for(int i = 0; i<sectionInfo.length ; i++){
					ContentValues conValues2 = new ContentValues();
					conValues2.put("epub_section_pageno", sectionInfo[i]);
					mDatabase.update("epub_section", conValues2, "epub_id = ? and epub_section_num = ?", new String[]{""+mEpubInfo.getId(),""+(i+1)});
				}
			}
			close();
		}
	}
	
	/**
	 * Returns null when no book row has this id. Otherwise it fills every book column, then loads
	 * section page numbers in ascending section order.
	 */
	public EpubInfo getEpubInfo(int bookId){
		EpubInfo ep = null;
		mDatabase = mHelper.getWritableDatabase();
		mCursor = mDatabase.query("epub_book", null,
				"epub_id = "+bookId, null, null,
				null, null);
		int count = mCursor.getCount();
		if(count>0){
			ep = new EpubInfo();
			mCursor.moveToPosition(0);
			ep.setId(mCursor.getInt(mCursor.getColumnIndex("epub_id")));
			ep.setName(mCursor.getString(mCursor.getColumnIndex("epub_name")));
			ep.setAuth(mCursor.getString(mCursor.getColumnIndex("epub_auth")));
			ep.setSectionNum(mCursor.getInt(mCursor.getColumnIndex("epub_section_num")));
			ep.setBgColor(mCursor.getInt(mCursor.getColumnIndex("epub_bgcolor")));
			ep.setFontSize(mCursor.getInt(mCursor.getColumnIndex("epub_fontsize")));
			ep.setBorderUp(mCursor.getInt(mCursor.getColumnIndex("epub_border_up")));
			ep.setBorderDown(mCursor.getInt(mCursor.getColumnIndex("epub_border_down")));
			ep.setCharSpace(mCursor.getInt(mCursor.getColumnIndex("epub_char_space")));
			ep.setLineSpace(mCursor.getInt(mCursor.getColumnIndex("epub_line_space")));
			ep.setPath(mCursor.getString(mCursor.getColumnIndex("epub_path")));
			ep.setCost(mCursor.getInt(mCursor.getColumnIndex("epub_cost")));
			// The first cursor and database are closed here, before the section query reopens
			// them.
			close();
			mDatabase = mHelper.getWritableDatabase();
			mCursor = mDatabase.query("epub_section", null,
					"epub_id = "+bookId, null, null,
					null, "epub_section_num asc");
			count = mCursor.getCount();
			if(count>0){
				// The array length comes from the stored section count, and cursor row i fills
				// index i.
				int[] sectionInfo = new int[ep.getSectionNum()];
				for(int i = 0; i<count; i++){
					mCursor.moveToPosition(i);
					// The page numbers are collected here and set on the returned object.
					sectionInfo[i] = mCursor.getInt(mCursor.getColumnIndex("epub_section_pageno"));
				}
				ep.setSectionInfo(sectionInfo);
				close();
			}else{
				close();
			}
		}else{
			close();
		}
		return ep;
	}

	private void close(){
		if (mCursor != null)
			mCursor.close();
		if (mDatabase != null)
			mDatabase.close();
	}
}
