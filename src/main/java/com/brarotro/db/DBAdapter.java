/*
 * Wraps one SQLite database in methods that forward to two table helpers: one for file-play
 * programs and their terms, one for speak records. Most methods open a writable handle, pass it to
 * the matching helper and close it in finally, so each call stands alone. Failures are only
 * printed, and methods that return a value give -1 or false instead. Iteration works differently:
 * openDb or openDb2 keeps a handle in mDB or mDB2, the matching getNext method reads through it,
 * and closeDb or closeDb2 ends the pass.
 */
package com.brarotro.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brarotro.data.LogonInfo;
import com.brarotro.data.PlayProgramData;
import com.brarotro.data.ProgramPlayData;
import com.brarotro.data.SpeakData;
import com.brarotro.data.TermSubData;
import com.brarotro.manager.OneProgramManager;

import java.util.ArrayList;

public class DBAdapter {
	private static final String TAG = "DBAdapter";
	/**
	 * Name of the database file the helper opens; a different name means a different, separate
	 * database.
	 */
	private static final String DATABASE_NAME = "netipbroaddb";
	/**
	 * Raising this makes the helper call onUpgrade the next time the database is opened.
	 */
	private static final int DATABASE_VERSION = 5;

	private final Context context;
	private FilePlayTable mFilePlayTable;
	private SpeakTable mSpeakTable;

	private DatabaseHelper DBHelper;
	/**
	 * Handle kept open from openDb until closeDb for getNextFilePlayRecord; it is null until
	 * openDb gets a handle.
	 */
	SQLiteDatabase mDB = null;
	/**
	 * Plays the same role as mDB for the speak-record pass through openDb2, getNextSpeakRecord and
	 * closeDb2.
	 */
	SQLiteDatabase mDB2 = null;

	public DBAdapter(Context ctx) {
		this.context = ctx;
		this.mFilePlayTable = new FilePlayTable();
		this.mSpeakTable = new SpeakTable();
		DBHelper = new DatabaseHelper(context);

		// Opening once here makes the helper run onCreate or onUpgrade while the adapter is built,
		// before any other call. The returned handle is not kept, and any error is only printed.
		try {
			DBHelper.getWritableDatabase();
		} catch (Exception e) {
			if (null != e) {
				e.printStackTrace();
			}
		}
	}

	public void insertFilePlayRecord(OneProgramManager programManager) {
		SQLiteDatabase db = null;
		try {
			db = this.DBHelper.getWritableDatabase();
			// Each record is tagged with the user name that the LogonInfo singleton holds at the
			// moment of the insert.
			String strName = LogonInfo.getInstance().getUserName();
			this.mFilePlayTable.insertFilePlayRecord(db,
					programManager, strName);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				// The finally block runs on success and on failure alike, so a handle opened by
				// one of these per-call methods never outlives the call.
				db.close();
			}
		}
	}

	public void insertOneProgramRecord(int associationID,
			PlayProgramData oneProgramData) {
		SQLiteDatabase db = null;
		try {
			db = this.DBHelper.getWritableDatabase();
			this.mFilePlayTable.insertOneProgramRecord(db,
					associationID, oneProgramData);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	public void updateFilePlayRecord(OneProgramManager programManager) {
		SQLiteDatabase db = null;
		try {
			db = this.DBHelper.getWritableDatabase();
			this.mFilePlayTable.updateFilePlayRecord(db,
					programManager);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	public void updateTermRecord(OneProgramManager programManager) {
		SQLiteDatabase db = null;
		try {
			db = this.DBHelper.getWritableDatabase();
			this.mFilePlayTable.updateTermRecord(db,
					programManager);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	public void updatePlayMode(int nId, boolean bCircle,
			boolean bRandom) {
		SQLiteDatabase db = null;
		try {
			db = this.DBHelper.getWritableDatabase();
			this.mFilePlayTable.updatePlayMode(db, nId,
					bCircle, bRandom);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	public void updateSessionVol(int nId, int nSessionVol) {
		SQLiteDatabase db = null;
		try {
			db = this.DBHelper.getWritableDatabase();
			this.mFilePlayTable.updateSessionVol(db, nId,
					nSessionVol);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	public void updatePreSessionIDRecord(int nId, int nPreSessionID) {
		SQLiteDatabase db = null;
		try {
			db = this.DBHelper.getWritableDatabase();
			this.mFilePlayTable.updatePreSessionIDRecord(db,
					nId, nPreSessionID);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	public int getPreSessionIDRecord(int nId) {
		// Stays -1 if opening the database or the lookup throws; otherwise it holds whatever the
		// table helper returned.
		int i = -1;
		SQLiteDatabase db = null;
		try {
			db = this.DBHelper.getWritableDatabase();
			i = this.mFilePlayTable.getPreSessionIDRecord(db,
					nId);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return i;
	}

	/**
	 * Starts a read pass over the file-play records of strUser and returns false if opening
	 * throws. mDB stays open for getNextFilePlayRecord until closeDb.
	 */
	public boolean openDb(String strUser) {
		try {
			mDB = DBHelper.getWritableDatabase();
			mFilePlayTable.open(mDB, strUser);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Closes the table helper before the handle it reads from; mDB itself is left non-null.
	 */
	public void closeDb() {
		try {
			if (mDB != null) {
				mFilePlayTable.close();
				mDB.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads through mDB without opening or closing anything itself, so openDb must have been
	 * called first and closeDb must not have run yet.
	 */
	public ProgramPlayData getNextFilePlayRecord() {
		return mFilePlayTable.getNextFilePlayRecord(mDB);
	}

	public void deleteFilePlayRecord(int associationID) {
		SQLiteDatabase db = null;
		try {
			db = this.DBHelper.getWritableDatabase();
			this.mFilePlayTable.deleteFilePlayRecord(associationID,
					db);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	public void deleteProgram(int associationID, int nID, boolean bLocal) {
		SQLiteDatabase db = null;
		try {
			db = this.DBHelper.getWritableDatabase();
			this.mFilePlayTable.deleteProgram(associationID, nID,
					bLocal, db);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	public void deleteTerm(int associationID, int termID) {
		SQLiteDatabase db = null;
		try {
			db = this.DBHelper.getWritableDatabase();
			this.mFilePlayTable.deleteTerm(associationID, termID,
					db);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	public int insertSpeakRecord(String name,
			ArrayList<TermSubData> termArray) {
		// Returned as -1 when an exception occurs; otherwise it is the value returned by
		// SpeakTable.insertRecord.
		int i = -1;
		SQLiteDatabase db = null;
		try {
			db = this.DBHelper.getWritableDatabase();
			String strName = LogonInfo.getInstance().getUserName();
			i = this.mSpeakTable.insertRecord(db, strName,
					name, termArray);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return i;
	}

	public void updateSpeankRecord(int speakID,
			String name,
			ArrayList<TermSubData> termArray) {
		SQLiteDatabase db = null;
		try {
			db = this.DBHelper.getWritableDatabase();
			this.mSpeakTable.updateRecord(db, speakID,
					name, termArray);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * Follows the same pattern as openDb, but starts a pass over the speak records of the given
	 * user through mDB2.
	 */
	public boolean openDb2(String user) {
		try {
			mDB2 = DBHelper.getWritableDatabase();
			mSpeakTable.open(mDB2, user);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Closes mSpeakTable before mDB2, the same order closeDb uses.
	 */
	public void closeDb2() {
		try {
			if (mDB2 != null) {
				mSpeakTable.close();
				mDB2.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Like getNextFilePlayRecord, this relies on openDb2 having been called and closeDb2 not yet.
	 */
	public SpeakData getNextSpeakRecord() {
		return mSpeakTable.getNextSpeakRecord(mDB2);
	}

	public void deleteSpeakRecord(int speakID) {
		SQLiteDatabase db = null;
		try {
			db = this.DBHelper.getWritableDatabase();
			this.mSpeakTable.deleteSpeakRecord(speakID, db);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	public void deleteSpeakTerm(int speakID, int termID) {
		SQLiteDatabase db = null;
		try {
			db = this.DBHelper.getWritableDatabase();
			this.mSpeakTable.deleteTerm(speakID, termID,
					db);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	public boolean IsExistSpeak(int speakID) {
		SQLiteDatabase db = null;
		try {
			db = this.DBHelper.getWritableDatabase();
			boolean bool = this.mSpeakTable.IsExistSpeak(speakID,
					db);
			// The finally block still closes the handle before this value reaches the caller.
			return bool;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
		// Reached only after an exception, so a failed check returns the same value as a missing
		// record.
		return false;
	}

	/**
	 * Declared as an inner class so its callbacks can reach the adapter's two table helpers.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context ctx) {
			super(ctx, DBAdapter.DATABASE_NAME, null,
					DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Both table helpers create their tables in the same database during one onCreate
			// call.
			mFilePlayTable.createTables(db);
			mSpeakTable.createTables(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// A version change reruns the same creation steps as a fresh install; there is no
			// separate migration step.
			onCreate(db);
		}
	}
}
