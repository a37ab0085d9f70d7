/*
 * Stores the programs of each play sequence, one row per program, keyed by the association id that
 * FilePlayTable assigns. Programs with id -1 are local files and get a local file id numbered
 * within their sequence; others store 0 there. The insert and delete methods catch nothing, so an
 * SQL error reaches the calling FilePlayTable method, whose transaction then rolls back.
 */
package com.brarotro.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brarotro.data.PlayProgramData;
import com.brarotro.data.ProgramTreeBranch;
import com.brarotro.manager.OneProgramManager;

import java.util.ArrayList;

/**
 * 节目播放队列调度表
 */
public class ProgramTable {
	private final String TABLE_NAME = "Program_tb";

	public static final String KEY_ASSOCIATION_ID = "_association_id";
	public static final String KEY_PROGRAMID = "programID"; // 节目编号
	public static final String KEY_PROGRAMNAME = "programName"; // 节目名称
	public static final String KEY_DURATION = "duraion"; // 节目时长
	public static final String KEY_LOCALFILEID = "localFileID"; // 本地文件id

	public ProgramTable() {
	}

	public void createTables(SQLiteDatabase db) {
		StringBuffer strbuf = new StringBuffer();

		strbuf.append("create table %s(");
		strbuf.append("%s int,"); // association id
		strbuf.append("%s int,"); // program ID
		strbuf.append("%s char[256],"); // program name
		strbuf.append("%s int,"); // program duration
		strbuf.append("%s int"); // localFileID
		strbuf.append(")");

		String strSql = String.format(strbuf.toString(), TABLE_NAME, KEY_ASSOCIATION_ID, KEY_PROGRAMID,
				KEY_PROGRAMNAME, KEY_DURATION, KEY_LOCALFILEID);

		// Dropping first erases every stored program row.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		db.execSQL(strSql);
	}

	/**
	 * 获得下一个本地文件id（最大id加1），如果没有则为1
	 * 
	 * @param db
	 * @param ID
	 *            association ID
	 * @return 新的本地文件id
	 */
	private int getLocalFileID(SQLiteDatabase db, int ID) {
		int orderNum = 1;
		Cursor c = null;
		try {
			// The max is taken only over this sequence, so local ids repeat across sequences.
			// Example: sequence 3 holding local ids 1 and 2 gets 3; a sequence with no rows gets
			// 1, as max is NULL and reads as 0.
			String strSql = String.format("select max(%s) from %s where %s=%d", KEY_LOCALFILEID, TABLE_NAME,
					KEY_ASSOCIATION_ID, ID);
			c = db.rawQuery(strSql, null);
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
	 * 从节目管理中将节目信息插入数据库
	 * 
	 * @param ID
	 * @param db
	 * @param mProgramManager
	 */
	public void insertProgramRecord(int ID, SQLiteDatabase db, OneProgramManager mProgramManager) {
		// 更新program中的数据
		PlayProgramData oneppd;
		ArrayList<PlayProgramData> ProgramsArray = mProgramManager.getProgramPlayData().getProgramArray();
		int nCount = ProgramsArray.size();
		for (int i = 0; i < nCount; i++) {
			String insertSql = null;

			oneppd = ProgramsArray.get(i);
			// Each local program queries the max after the previous insert, so three local files
			// in a freshly cleared sequence get 1, 2 and 3.
			if (-1 == oneppd.getID()) {
				// 只有本地文件才需要设置fileID
				int nLocalFileID = getLocalFileID(db, ID);
				insertSql = String.format("insert into %s(%s,%s,%s,%s,%s) values(%d,%d,?,%d,%d)", TABLE_NAME,
						KEY_ASSOCIATION_ID, KEY_PROGRAMID, KEY_PROGRAMNAME, KEY_DURATION, KEY_LOCALFILEID, ID,
						oneppd.getID(), oneppd.getTotalDuration(), nLocalFileID);
				// Written back to the in-memory program so it can later be deleted by local file
				// id.
				oneppd.setLocalFileID(nLocalFileID);
			} else {
				insertSql = String.format("insert into %s(%s,%s,%s,%s,%s) values(%d,%d,?,%d,%d)", TABLE_NAME,
						KEY_ASSOCIATION_ID, KEY_PROGRAMID, KEY_PROGRAMNAME, KEY_DURATION, KEY_LOCALFILEID, ID,
						oneppd.getID(), oneppd.getTotalDuration(), 0);
			}

			// The name is bound as an argument; a null name is stored as the text "null".
			db.execSQL(insertSql, new Object[] { String.valueOf(oneppd.getName()) });
		}
	}

	/**
	 * 插入一个节目
	 * 
	 * @param ID
	 * @param db
	 * @param oneppd
	 */
	public void insertOneProgramRecord(int ID, SQLiteDatabase db, PlayProgramData oneppd) {
		String insertSql = null;
		// Same numbering rule as insertProgramRecord, applied to one program appended to the
		// sequence.
		if (-1 == oneppd.getID()) {
			// 只有本地文件才需要设置fileID
			int nLocalFileID = getLocalFileID(db, ID);
			insertSql = String.format("insert into %s(%s,%s,%s,%s,%s) values(%d,%d,?,%d,%d)", TABLE_NAME,
					KEY_ASSOCIATION_ID, KEY_PROGRAMID, KEY_PROGRAMNAME, KEY_DURATION, KEY_LOCALFILEID, ID,
					oneppd.getID(), oneppd.getTotalDuration(), nLocalFileID);
			oneppd.setLocalFileID(nLocalFileID);
		} else {
			insertSql = String.format("insert into %s(%s,%s,%s,%s,%s) values(%d,%d,?,%d,%d)", TABLE_NAME,
					KEY_ASSOCIATION_ID, KEY_PROGRAMID, KEY_PROGRAMNAME, KEY_DURATION, KEY_LOCALFILEID, ID,
					oneppd.getID(), oneppd.getTotalDuration(), 0);
		}

		db.execSQL(insertSql, new Object[] { String.valueOf(oneppd.getName()) });
	}

	public ArrayList<ProgramTreeBranch> getNextProgramArrayRecord(SQLiteDatabase db, int ID) {
		ArrayList<ProgramTreeBranch> ProgramTreeBranchArray = null;
		Cursor mCursor = null;

		try {
			String strSql = "select * from " + TABLE_NAME + " where " + KEY_ASSOCIATION_ID + "=" + ID;
			mCursor = db.rawQuery(strSql, null);

			if (mCursor == null) {
				return ProgramTreeBranchArray;
			}

			mCursor.moveToFirst();

			// The list exists only once a cursor does: null means no cursor or an error before
			// reading, an empty list means no programs, and an error during reading returns the
			// rows read so far.
			ProgramTreeBranchArray = new ArrayList<ProgramTreeBranch>();
			while (mCursor.isAfterLast() == false) {
				// Positions follow createTables; index 0, the association id, is skipped.
				int nProgramID = mCursor.getInt(1);
				String strProgramName = mCursor.getString(2);
				int nDuration = mCursor.getInt(3);
				int nLocalFileID = mCursor.getInt(4);

				ProgramTreeBranch ptb = new ProgramTreeBranch();
				ptb.mProgramID = nProgramID;
				ptb.mstrProgramName = strProgramName;
				ptb.nduraion = nDuration;
				ptb.nLocalFileID = nLocalFileID;

				ProgramTreeBranchArray.add(ptb);

				mCursor.moveToNext();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (mCursor != null) {
				mCursor.close();
			}
		}

		return ProgramTreeBranchArray;
	}

	public void deleteFromAssociationID(int associationID, SQLiteDatabase db) {
		String deleteSql = "delete from " + TABLE_NAME + " where " + KEY_ASSOCIATION_ID + "=" + associationID;
		db.execSQL(deleteSql);
	}

	/**
	 * 删除一个program
	 * 
	 * @param associationID
	 * @param nID
	 * @param bLocal
	 *            是否是本地文件
	 * @param db
	 */
	public void deleteFromAssociationIDAndProgramID(int associationID, int nID, boolean bLocal, SQLiteDatabase db) {
		String deleteSql = "delete from " + TABLE_NAME + " where " + KEY_ASSOCIATION_ID + "=" + associationID;

		// Local files all share program id -1, so they are matched by local file id; other
		// programs are matched by program id.
		if (bLocal) {
			deleteSql = String.format("delete from %s where %s=%d and %s=%d", TABLE_NAME, KEY_ASSOCIATION_ID,
					associationID, KEY_LOCALFILEID, nID);
		} else {
			deleteSql = String.format("delete from %s where %s=%d and %s=%d", TABLE_NAME, KEY_ASSOCIATION_ID,
					associationID, KEY_PROGRAMID, nID);
		}

		db.execSQL(deleteSql);
	}

	public String getTableName() {
		return TABLE_NAME;
	}

}
