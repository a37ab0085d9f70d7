/*
 * Stores named speak records, each keyed by an integer speak ID and tagged with a user, and
 * delegates each record's term list to a SpeakTermTable that shares the same ID. Inserts, updates
 * and deletes wrap both tables in one transaction, so the speak row and its term rows commit or
 * roll back together. Reading is a cursor walk: open() runs the query and keeps the cursor in a
 * field, getNextSpeakRecord() is called repeatedly until it returns null, and close() releases the
 * cursor.
 */
package com.brarotro.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.brarotro.data.SpeakData;
import com.brarotro.data.TermSubData;

import java.util.ArrayList;

public class SpeakTable {
    /**
     * Column order in the create statement is _speak_id, User, Name; getNextSpeakRecord reads
     * columns by index 0 and 2 and depends on that order.
     */
    private final String TABLE_NAME = "SpeakTable_tb";

    public final static String KEY_ASSOCIATION_ID = "_speak_id"; // integer
    public final static String KEY_USER = "User"; //varchar(100)
    public final static String KEY_NAME = "Name"; //varchar(100)

    /**
     * Shared by open, getNextSpeakRecord and close; it stays open between those calls, so close
     * must follow every open.
     */
    Cursor mCursor;

    public SpeakTable() {
        mSpeakTermTable = new SpeakTermTable();
    }

    /**
     * Owns the term rows for every speak ID; created once in the constructor and used inside this
     * class's transactions.
     */
    private SpeakTermTable mSpeakTermTable;

    public void createTables(SQLiteDatabase db) {
        String stringSQL = String.format(
                "create table %s(%s int,%s varchar(100),%s varchar(100))",
                TABLE_NAME,
                KEY_ASSOCIATION_ID,
                KEY_USER,
                KEY_NAME
                );


        // Dropping first makes this a reset: any existing speak rows are lost, and the term table
        // below is reset the same way.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        db.execSQL(stringSQL);

        mSpeakTermTable.createTables(db);
    }


    /**
     * Next ID is one above the current maximum, e.g. a maximum of 4 gives 5; if the query throws,
     * the default of 1 is returned.
     */
    private int getSpeakID(SQLiteDatabase db) {
        Cursor mCursor = null;
        int id = 1;

        try {

            String query = "select max(_speak_id) from " + TABLE_NAME;

            mCursor = db.rawQuery(query, null);
            if (mCursor != null) {
                mCursor.moveToFirst();
                // An aggregate query yields a single row, so this branch is taken even when the
                // table is empty.
                if (!mCursor.isAfterLast()) {
                    id = mCursor.getInt(0);
                    id++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (mCursor != null)
                mCursor.close();
        }

        return id;
    }

    // Speak 레코드 삽입
    public int insertRecord(SQLiteDatabase db, String user, String name, ArrayList<TermSubData> termArray) {

        int associationID;

        try {
            db.beginTransaction();

            // Read inside the transaction so the max lookup and the insert that uses it belong to
            // the same unit of work.
            associationID = getSpeakID(db);

            String recordData = String.format("insert into %s(%s,%s,%s) values(?,?,?)",
                    TABLE_NAME,
                    KEY_ASSOCIATION_ID,
                    KEY_NAME,
                    KEY_USER
            );

            // Values follow the column list above (ID, Name, User), not the parameter order of
            // this method.
            db.execSQL(recordData, new Object[]{associationID, name, user});

            // Term에 대한 내용을 삽입
            mSpeakTermTable.insertTermRecord(associationID, db, termArray);

            db.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();
            // The finally block still runs; endTransaction without setTransactionSuccessful rolls
            // back the speak row and any term rows already written.
            return -1;
        } finally {
            db.endTransaction();
        }
        return associationID;
    }

    /**
     * Replaces the whole term list and the name for an existing ID; the User column is left as it
     * was. Failures are rolled back and only printed, so callers get no signal.
     */
    public void updateRecord(SQLiteDatabase db, int speakID, String name, ArrayList<TermSubData> termArray ) {
        try {
            db.beginTransaction();

            // Delete term
            mSpeakTermTable.deleteFromSpeakID(speakID, db);

            // Insert Term
            mSpeakTermTable.insertTermRecord(speakID, db, termArray);

            // 이름 수정
            String recordData = String.format("update %s set %s = ? where %s = %d",
                    TABLE_NAME,
                    KEY_NAME,
                    KEY_ASSOCIATION_ID,
                    speakID
            );

            db.execSQL(recordData, new Object[]{name});

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * DB Open
     */
    public void open(SQLiteDatabase db, String user) {
        // An empty or null user selects every speak row; otherwise only rows whose User matches,
        // bound as a parameter.
        String query = TextUtils.isEmpty(user) ?
                "select * from " + TABLE_NAME
                : String.format("select * from %s where %s=?", TABLE_NAME, KEY_USER);

        mCursor = db.rawQuery(query, TextUtils.isEmpty(user) ? null : new String[]{user});

        if (mCursor != null)
            mCursor.moveToFirst(); // 커서를 제일 처음으로 이동
    }

    /**
     * DB Close
     */
    public void close() {
        if (mCursor != null)
            mCursor.close();
    }

    /**
     * 다음 레코드의 Speak 데이터를 반환
     */
    public SpeakData getNextSpeakRecord(SQLiteDatabase db) {
        SpeakData speakData = null;

        // Null marks the end of the walk, also when open was never called.
        if (mCursor == null || mCursor.isAfterLast())
            return null;

        speakData = new SpeakData();

        int AssociationID = mCursor.getInt(0);
        String name = mCursor.getString(2);

        // Runs one extra query per speak row to load its terms.
        ArrayList<TermSubData> termArray = mSpeakTermTable.getNextTermIDArrayRecord(db, AssociationID);

        speakData.setSpeakID(AssociationID);
        speakData.setName(name);
        speakData.setTermArray(termArray);

        // Advancing after reading leaves the cursor on the next row for the following call.
        mCursor.moveToNext();
        return speakData;
    }

    /**
     * Speak ID에 대한 레코드를 지운다.
     */
    public void deleteSpeakRecord(int SpeakID, SQLiteDatabase db) {

        try {
            db.beginTransaction();

            // The speak row and its terms go in one transaction, so a failure leaves both in
            // place.
            String sql = String.format("delete from %s where %s=%d", TABLE_NAME, KEY_ASSOCIATION_ID, SpeakID);

            db.execSQL(sql);

            // Speak ID에 해당하는 Term의 정보를 삭제
            mSpeakTermTable.deleteFromSpeakID(SpeakID, db);

            db.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    // 삭제할 때 Term 무조건 하나
    public void deleteTerm(int SpeakID, int termID, SQLiteDatabase db) {

        try {
            db.beginTransaction();

            // Speak ID와 Term ID에 해당하는 Term의 정보를 삭제
            mSpeakTermTable.deleteFromSpeakIDAndTermId(SpeakID, termID, db);

            db.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Speak ID가 DB에 존재하는지 여부를 리턴
     */
    public boolean IsExistSpeak(int SpeakID, SQLiteDatabase db) {
        boolean result = false;
        // A local cursor, so the cursor held by open() for iteration is not disturbed.
        Cursor mCursor = null;

        try {
            String sql = String.format("select * from %s where %s=%d", TABLE_NAME, KEY_ASSOCIATION_ID, SpeakID);
            mCursor = db.rawQuery(sql, null);

            if (mCursor != null) {
                mCursor.moveToFirst();
                // Any matching row counts; a query failure reports false.
                if (!mCursor.isAfterLast()) {
                    result = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mCursor != null)
                mCursor.close();
        }

        return result;
    }
}
