/*
 * Holds the terms of each speak record as rows of speak ID, term ID and term name, one row per
 * term. Its methods run no transactions of their own; SpeakTable calls them inside its
 * transactions so term changes commit or roll back with the speak row. Reads rebuild TermSubData
 * lists from rows selected by speak ID.
 */
package com.brarotro.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brarotro.data.TermSubData;

import java.util.ArrayList;

public class SpeakTermTable {
    private final String TABLE_NAME = "SpeakTerm_tb";

    public final static String KEY_SPEAK_ID = "_speak_id"; // integer
    public final static String KEY_TERMID = "termID"; //integer
    public final static String KEY_TERMNAME = "termName"; //char[256]

    /**
     * Speak Term 테이블 생성
     */
    public void createTables(SQLiteDatabase db) {
        String stringSQL = String.format(
                "create table %s(%s int,%s int,%s char[256])",
                TABLE_NAME,
                KEY_SPEAK_ID,
                KEY_TERMID,
                KEY_TERMNAME
        );

        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        // Called from SpeakTable.createTables right after the speak table is reset, so both start
        // empty together.
        db.execSQL(stringSQL);
    }

    // Term 레코드 삽입
    public void insertTermRecord(int talkID, SQLiteDatabase db, ArrayList<TermSubData> termIDArray) {

        // A null list throws here; an empty list inserts nothing.
        int num = termIDArray.size();

        for (int i = 0; i < num; i++) {
            TermSubData data = termIDArray.get(i);
            int id = data.mID;
            String name = data.mName;

            String recordData = String.format("insert into %s(%s,%s,%s) values(?,?,?)",
                    TABLE_NAME,
                    KEY_SPEAK_ID,
                    KEY_TERMID,
                    KEY_TERMNAME
            );

            // Each term becomes its own row; the same term ID can be stored twice for one speak
            // ID, as nothing here checks for it.
            db.execSQL(recordData, new Object[]{talkID, id, name});
        }
    }

    /**
     * 해당 Speak ID에 대한 Term을 가져온다.
     */
    public ArrayList<TermSubData> getNextTermIDArrayRecord(SQLiteDatabase db, int id) {
        Cursor mCursor = null;
        ArrayList<TermSubData> dataArray = null;

        String sql = String.format("select * from %s where %s=%d", TABLE_NAME, KEY_SPEAK_ID, id);

        try {
            mCursor = db.rawQuery(sql, null);
            if (mCursor != null) {
                mCursor.moveToFirst();

                // Created only after the query succeeds, so a failed query returns null while no
                // matching rows returns an empty list.
                dataArray = new ArrayList<TermSubData>();

                while (!mCursor.isAfterLast()) {
                    TermSubData data = new TermSubData();

                    // Indices 1 and 2 are termID and termName in the create statement's column
                    // order.
                    int termID = mCursor.getInt(1);
                    String termName = mCursor.getString(2);

                    data.mID = termID;
                    data.mName = termName;

                    dataArray.add(data);

                    mCursor.moveToNext();
                }
            }
        } catch (Exception e) {
            // An exception mid-loop returns the terms read so far.
            e.printStackTrace();
        } finally {
            if (mCursor != null)
                mCursor.close();
        }

        return dataArray;
    }

    /**
     * Speak ID에 대한 Term 리스트를 삭제한다.
     */
    public void deleteFromSpeakID(int associationID, SQLiteDatabase db) {
        // Removes all terms of one speak ID; updateRecord follows it with a fresh insert to
        // replace the list.
        String sql = String.format("delete from %s where %s=%d", TABLE_NAME, KEY_SPEAK_ID, associationID);
        db.execSQL(sql);
    }

    // 삭제할 때 Term 무조건 하나
    public void deleteFromSpeakIDAndTermId(int SpeakID, int termID, SQLiteDatabase db) {

        String sql = String.format(
                "delete from %s where %s=%d and %s=%d",
                TABLE_NAME,
                KEY_SPEAK_ID,
                SpeakID,
                KEY_TERMID,
                termID
                );

        // Deletes every row with this speak ID and term ID pair.
        db.execSQL(sql);

    }
}
