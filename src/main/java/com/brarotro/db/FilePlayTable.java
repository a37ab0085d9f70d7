/*
 * Persists play sequences: one row per sequence in this table, with program rows in ProgramTable
 * and term rows in TermTable, all linked by a shared association id. Writes that touch several
 * tables run inside one SQLite transaction, so an exception (printed, not rethrown) leaves none of
 * them applied. Reading is cursor based: open selects the rows, each getNextFilePlayRecord call
 * rebuilds one ProgramPlayData with its terms and programs and then advances, and close releases
 * the cursor. createTables drops and recreates this table and then has the program and term tables
 * create theirs.
 */
package com.brarotro.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.brarotro.data.PlayProgramData;
import com.brarotro.data.ProgramPlayData;
import com.brarotro.data.ProgramTreeBranch;
import com.brarotro.data.TermSubData;
import com.brarotro.manager.OneProgramManager;

import java.util.ArrayList;

public class FilePlayTable {
	private final String TABLE_NAME = "FilePlay_tb";

	/**
	 * The association id is the link column; ProgramTable uses the same column name for the rows
	 * of a sequence.
	 */
	public static final String KEY_ASSOCIATION_ID = "_association_id";
	public static final String KEY_BCIRCLE = "bCircle";
	public static final String KEY_BRANDOM = "bRandom";
	public static final String KEY_PRESESSION = "PreSessionID";
	public static final String KEY_USER = "User";
	public static final String KEY_NAME = "Name";
	public static final String KEY_SESSIONVOL = "SessionVol";

	private ProgramTable mProgramTable;
	private TermTable mTermTable;
	/**
	 * Cursor kept between open, getNextFilePlayRecord and close; its position marks the next
	 * sequence to read.
	 */
	Cursor mCursor;

	public FilePlayTable() {
		mProgramTable = new ProgramTable();
		mTermTable = new TermTable();
	}

	public void createTables(SQLiteDatabase db) {
		// 创建table文件
		StringBuffer strbuf = new StringBuffer();

		strbuf.append("create table %s(");
		strbuf.append("%s int,"); // association id
		strbuf.append("%s int,"); // bCircle
		strbuf.append("%s int,"); // bRandom
		strbuf.append("%s int,"); // PreSessionID
		strbuf.append("%s varchar(100),"); // User
		strbuf.append("%s varchar(100),"); // Name
		strbuf.append("%s int"); // SessionVol
		strbuf.append(")");

		String strSql = String.format(strbuf.toString(), TABLE_NAME, KEY_ASSOCIATION_ID, KEY_BCIRCLE, KEY_BRANDOM,
				KEY_PRESESSION, KEY_USER, KEY_NAME, KEY_SESSIONVOL);

		// Dropping first turns table creation into a reset, so any stored sequences are lost.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		db.execSQL(strSql);

		// 创建子组件
		mProgramTable.createTables(db); // 程序数据
		mTermTable.createTables(db); // 场次数据
	}

	/**
	 * 获得下一个关联id（最大值加1，没有记录时为1）
	 * 
	 * @param db
	 * @return 新的关联id
	 */
	private int getAssociationID(SQLiteDatabase db) {
		int orderNum = 1;
		Cursor c = null;
		try {
			// The aggregate always yields one row. On an empty table max is NULL, which getInt
			// reads as 0, so the result is 1; with ids 1 to 4 stored it returns 5. On an error the
			// default 1 is returned.
			c = db.rawQuery("select max(" + KEY_ASSOCIATION_ID + ") from " + TABLE_NAME, null);
			if (c != null) {
				c.moveToFirst();
				if (!c.isAfterLast()) {
					orderNum = c.getInt(0) + 1;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return orderNum;
	}

	/**
	 * 插入一条播放序列
	 * 
	 * @param db
	 * @param mProgramManager
	 * @param strUser
	 */
	public void insertFilePlayRecord(SQLiteDatabase db, OneProgramManager mProgramManager, String strUser) {
		try {
			db.beginTransaction();

			// The id is computed before the child inserts because every program and term row
			// stores it as its link.
			int nId = getAssociationID(db);

			mProgramTable.insertProgramRecord(nId, db, mProgramManager);
			mTermTable.insertTermRecord(nId, db, mProgramManager);

			String strName = mProgramManager.getProgramPlayData().getProgramPlayName();
			int nbCircle = ((mProgramManager.getProgramPlayData().getCirclePlay()) ? 1 : 0);
			int nbRandom = ((mProgramManager.getProgramPlayData().getRandomPlay()) ? 1 : 0);
			int nSessionVol = mProgramManager.getProgramPlayData().getSessionVol();

			// PreSessionID starts at -1, the same value getPreSessionIDRecord returns when nothing
			// is found. Numbers are formatted into the SQL text, while user and name are bound as
			// arguments.
			String insertSql = String.format(
					"insert into %s(%s,%s,%s,%s,%s,%s,%s) values(%d,%d,%d,%d,?,?,%d)", TABLE_NAME,
					KEY_ASSOCIATION_ID, KEY_BCIRCLE, KEY_BRANDOM, KEY_PRESESSION, KEY_USER, KEY_NAME, KEY_SESSIONVOL,
					nId, nbCircle, nbRandom, -1, nSessionVol);

			// String.valueOf turns a null user or name into the text "null".
			db.execSQL(insertSql, new Object[] { String.valueOf(strUser), String.valueOf(strName) });

			// Writes the new id back so later update and delete calls for this sequence can find
			// its rows.
			mProgramManager.getProgramPlayData().setAssociationID(nId);

			// Skipped when anything above throws, so endTransaction rolls back the rows already
			// inserted into all three tables.
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * 插入一个节目
	 * 
	 * @param db
	 * @param associationID
	 * @param oneProgramData
	 */
	public void insertOneProgramRecord(SQLiteDatabase db, int associationID, PlayProgramData oneProgramData) {
		try {
			db.beginTransaction();

			// Appends one program to an existing sequence; a local file (program id -1) gets its
			// next local file id inside this transaction.
			mProgramTable.insertOneProgramRecord(associationID, db, oneProgramData);

			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * 更新文件播放序列
	 * 
	 * @param db
	 * @param mProgramManager
	 */
	public void updateFilePlayRecord(SQLiteDatabase db, OneProgramManager mProgramManager) {
		try {
			db.beginTransaction();

			// Relies on the id set earlier by insertFilePlayRecord or getNextFilePlayRecord.
			int nId = mProgramManager.getProgramPlayData().getAssociationID();
			// Child rows are replaced wholesale from the current in-memory lists, so removed
			// programs and terms disappear and local files are renumbered from 1.
			mProgramTable.deleteFromAssociationID(nId, db);
			mTermTable.deleteFromAssociationID(nId, db);

			mProgramTable.insertProgramRecord(nId, db, mProgramManager);
			mTermTable.insertTermRecord(nId, db, mProgramManager);

			String strName = mProgramManager.getProgramPlayData().getProgramPlayName();
			int nbCircle = ((mProgramManager.getProgramPlayData().getCirclePlay()) ? 1 : 0);
			int nbRandom = ((mProgramManager.getProgramPlayData().getRandomPlay()) ? 1 : 0);

			// Only the circle and random flags and the name change; SessionVol and PreSessionID
			// keep their stored values.
			String updateSql = String.format("update %s set %s = %d, %s = %d, %s = ? where %s = %d", TABLE_NAME,
					KEY_BCIRCLE, nbCircle, KEY_BRANDOM, nbRandom, KEY_NAME, KEY_ASSOCIATION_ID, nId);

			db.execSQL(updateSql, new Object[] { String.valueOf(strName) });

			mProgramManager.getProgramPlayData().setAssociationID(nId);

			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * 更新term
	 * 
	 * @param db
	 * @param mProgramManager
	 */
	public void updateTermRecord(SQLiteDatabase db, OneProgramManager mProgramManager) {
		try {
			db.beginTransaction();

			int nId = mProgramManager.getProgramPlayData().getAssociationID();

			// Only the terms are replaced; programs and this table's row stay as they are.
			mTermTable.deleteFromAssociationID(nId, db);

			mTermTable.insertTermRecord(nId, db, mProgramManager);

			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Each single-column setter from here on runs in its own transaction; an id with no row
	 * updates nothing and raises no error.
	 */
	public void updatePlayMode(SQLiteDatabase db, int nId, boolean bCircle, boolean bRandom) {
		try {
			db.beginTransaction();

			String updateSql = String.format("update %s set %s = %d, %s = %d where %s = %d", TABLE_NAME, KEY_BCIRCLE,
					((bCircle) ? 1 : 0), KEY_BRANDOM, ((bRandom) ? 1 : 0), KEY_ASSOCIATION_ID, nId);

			db.execSQL(updateSql);

			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	public void updateSessionVol(SQLiteDatabase db, int nId, int nSessionVol) {
		try {
			db.beginTransaction();

			// Stores the value as given; no range is checked here.
			String updateSql = String.format("update %s set %s = %d where %s = %d", TABLE_NAME, KEY_SESSIONVOL,
					nSessionVol, KEY_ASSOCIATION_ID, nId);

			db.execSQL(updateSql);

			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	public void updatePreSessionIDRecord(SQLiteDatabase db, int nId, int nPreSessionID) {
		try {
			db.beginTransaction();

			String updateSql = String.format("update %s set %s = %d where %s = %d", TABLE_NAME, KEY_PRESESSION,
					nPreSessionID, KEY_ASSOCIATION_ID, nId);

			db.execSQL(updateSql);

			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	public int getPreSessionIDRecord(SQLiteDatabase db, int nId) {
		// -1 means no row for this id or a failed query.
		int nPreSessionID = -1;
		Cursor c = null;
		try {
			String strSql = String.format("select %s from %s where %s = %d", KEY_PRESESSION, TABLE_NAME,
					KEY_ASSOCIATION_ID, nId);
			c = db.rawQuery(strSql, null);
			if (c == null) {
				return nPreSessionID;
			}

			c.moveToFirst();

			if (c.isAfterLast() == false) {
				nPreSessionID = c.getInt(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				try {
					c.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return nPreSessionID;
	}

	public void open(SQLiteDatabase db, String strUser) {
		String strSql = null;
		String[] selectionArgs = null;
		// A null or empty user lists every sequence; otherwise only that user's rows are selected,
		// with the user bound as an argument.
		if (TextUtils.isEmpty(strUser)) {
			strSql = String.format("select * from %s", TABLE_NAME);
		} else {
			strSql = String.format("select * from %s where %s=?", TABLE_NAME, KEY_USER);
			selectionArgs = new String[] { strUser };
		}
		// The cursor stays open after this returns and must be released with close once reading is
		// done.
		mCursor = db.rawQuery(strSql, selectionArgs);

		if (mCursor != null) {
			mCursor.moveToFirst();
		}
	}

	public void close() {
		if (mCursor != null) {
			mCursor.close();
		}
	}

	public ProgramPlayData getNextFilePlayRecord(SQLiteDatabase db) {
		ProgramPlayData playData = null;

		// Returns null once all rows selected by open have been read, or if open has not run.
		if (mCursor == null || mCursor.isAfterLast() == true) {
			return playData;
		}

		playData = new ProgramPlayData();

		// Columns are read by position in createTables order; index 4, the user, is not loaded.
		// Adding or reordering columns means changing these indexes.
		int nAssciationID = mCursor.getInt(0);
		int nbCircle = mCursor.getInt(1);
		int nbRandom = mCursor.getInt(2);
		int nPreSession = mCursor.getInt(3);
		String strName = mCursor.getString(5);
		int nSessionVol = mCursor.getInt(6);

		playData.setCirclePlay((1 == nbCircle));
		playData.setRandomPlay((1 == nbRandom));
		playData.setAssociationID(nAssciationID);
		playData.setPreSessionID(nPreSession);
		playData.setSessionVol(nSessionVol);

		// 获得所有Term
		ArrayList<TermSubData> TermIDArray = mTermTable.getNextTermIDArrayRecord(db, nAssciationID);
		int nCount = TermIDArray.size();
		for (int i = 0; i < nCount; i++) {
			TermSubData termSubData = TermIDArray.get(i);
			playData.addTermID(termSubData);
		}

		// 添加PlayData中的program数据
		ArrayList<ProgramTreeBranch> ProgramsArray = mProgramTable.getNextProgramArrayRecord(db, nAssciationID);
		nCount = ProgramsArray.size();
		for (int i = 0; i < nCount; i++) {
			PlayProgramData oneppd = new PlayProgramData();
			ProgramTreeBranch ptb = ProgramsArray.get(i);
			oneppd.setID(ptb.mProgramID);
			oneppd.setTotalDuration(ptb.nduraion);
			oneppd.setName(ptb.mstrProgramName);
			oneppd.setLocalFileID(ptb.nLocalFileID);

			playData.addProgram(oneppd);

			// The stored name is applied only when the sequence has at least one program, so a
			// sequence without programs is returned without it.
			if (0 == i) {
				playData.setProgramPlayName(strName);
			}
		}

		// Advancing last makes the next call return the following sequence.
		mCursor.moveToNext();

		return playData;
	}

	public void deleteFilePlayRecord(int associationID, SQLiteDatabase db) {
		try {
			db.beginTransaction();

			// The parent row and its program and term rows are removed in one transaction.
			String deleteSql = "delete from " + TABLE_NAME + " where " + KEY_ASSOCIATION_ID + "=" + associationID;
			db.execSQL(deleteSql);

			mProgramTable.deleteFromAssociationID(associationID, db);
			mTermTable.deleteFromAssociationID(associationID, db);

			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * 删除一个节目
	 * 
	 * @param db
	 * @param associationID
	 * @param nID
	 * @param bLocal
	 *            是否是本地文件
	 */
	public void deleteProgram(int associationID, int nID, boolean bLocal, SQLiteDatabase db) {
		try {
			db.beginTransaction();

			// bLocal tells whether nID is a local file id or a program id.
			mProgramTable.deleteFromAssociationIDAndProgramID(associationID, nID, bLocal, db);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * 删除一个term
	 * 
	 * @param db
	 * @param association
	 * @param nTermid
	 */
	public void deleteTerm(int association, int nTermid, SQLiteDatabase db) {
		try {
			db.beginTransaction();

			// Removes a single term of the sequence and leaves its other terms in place.
			mTermTable.deleteFromAssociationIDAndTermId(association, nTermid, db);

			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}
}
