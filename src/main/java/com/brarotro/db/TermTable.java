/*
 * Keeps term lists per association ID, one row per term with its ID and name, in a table laid out
 * like the speak term table. Inserts take the terms from the manager's current play data rather
 * than from a list argument. None of the methods starts a transaction, so grouping several writes
 * is up to the caller.
 */
package com.brarotro.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brarotro.data.TermSubData;
import com.brarotro.manager.OneProgramManager;

import java.util.ArrayList;

/**
 * Term 테이블, 
 * 			어소시에이션 ID별 Term 목록을 갖는다.
 */
public class TermTable {
	private final String TABLE_NAME = "Term_tb";
	
	public final static String KEY_ASSOCIATION_ID = "_association_id"; // integer
	public final static String KEY_TERMID = "termID"; //integer
	public final static String KEY_TERMNAME = "termName"; //char[256]
	
	/**
	 * Term 테이블 생성
	 */
	public void createTables(SQLiteDatabase db) {
		String stringSQL = String.format(
					"create table %s(%s int,%s int,%s char[256])", 
					TABLE_NAME,
					KEY_ASSOCIATION_ID,
					KEY_TERMID,
					KEY_TERMNAME
					);
		
		// Recreating drops every stored term for all association IDs.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		db.execSQL(stringSQL);
	}
	
	// Term 레코드 삽입
	public void insertTermRecord(int talkID, SQLiteDatabase db, OneProgramManager manager) {
		
		// The list comes from the manager's play data at call time; an empty list writes no rows.
		ArrayList<TermSubData> termIDArray = manager.getProgramPlayData().getTermIDArray();
		
		int num = termIDArray.size();
		
		for(int i=0; i < num; i++) {
			TermSubData data = termIDArray.get(i);
			int id = data.mID;
			String name = data.mName;
			
			String recordData = String.format("insert into %s(%s,%s,%s) values(?,?,?)", 
					TABLE_NAME,
					KEY_ASSOCIATION_ID,
					KEY_TERMID,
					KEY_TERMNAME
					);
			
			// Each row takes talkID as its association ID, so all terms written in one call share
			// that ID.
			db.execSQL(recordData, new Object[]{talkID, id, name});
		}
	}
	
	/**
	 * 해당 어소시에이션에 대한 Term을 가져온다.
	 */
	public ArrayList<TermSubData> getNextTermIDArrayRecord(SQLiteDatabase db, int id) {
		Cursor mCursor = null;
		ArrayList<TermSubData> dataArray = null;
		
		try {
			String query = "select * from " + TABLE_NAME + " where " + KEY_ASSOCIATION_ID + "=" + id;
			
			mCursor = db.rawQuery(query, null);
			if(mCursor != null) {
				mCursor.moveToFirst();
				
				// Null is returned only if the query throws before this point; no matches give an
				// empty list.
				dataArray = new ArrayList<TermSubData>();
				
				while (!mCursor.isAfterLast()) {
					TermSubData data = new TermSubData();
					
					// Columns 1 and 2 are termID and termName given the column order in
					// createTables.
					int termID = mCursor.getInt(1);
					String termName = mCursor.getString(2);
					
					data.mID = termID;
					data.mName = termName;
					
				    dataArray.add(data);
				    
					mCursor.moveToNext();
				}
			}
		} catch(Exception e) { 
			e.printStackTrace();
		} finally {
			if(mCursor != null)
				mCursor.close();
		}
		
		return dataArray;
	}
	
	/**
	 * 어소시에이션 ID에 대한 Term 리스트를 삭제한다.
	 */
	public void deleteFromAssociationID(int associationID, SQLiteDatabase db) {
		String sql = "delete from "+ TABLE_NAME + " where " +
					KEY_ASSOCIATION_ID + "=" + associationID;
		
		// Deletes the whole term list of one association ID.
		db.execSQL(sql);
	}
	
	public void deleteFromAssociationIDAndTermId(int associationID, int termID, SQLiteDatabase db) {
		// Removes every row that matches both the association ID and the term ID.
		String sql = String.format("delete from %s where %s=%d and %s=%d", 
									TABLE_NAME, KEY_ASSOCIATION_ID, associationID, KEY_TERMID, termID);
		db.execSQL(sql);
	}
}
