/*
 * Stores three kinds of local records in one SQLite file through a private SQLiteOpenHelper:
 * history rows keyed by dataID and dataType, search keywords keyed by source and text, and chat
 * messages keyed by user number. The save methods first look up a row's pkid, then update that row
 * or insert a new one. Each data method opens a connection from the shared helper for its own
 * call. Database failures are caught and printed, and the method returns a default such as -1, 0,
 * false, an empty string or an empty list. Any change of schema version drops and recreates every
 * table, discarding stored rows.
 */
package com.sydara.dgwq.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 管理底层数据库
 * 
 */
public class DatabaseManager {

	/**
	 * One helper is shared by all methods; it creates or rebuilds the schema on first open and
	 * supplies the connection each call uses.
	 */
	private DatabaseHelper mDbHelper;

	public static final int SearchHistorySource_Question = 1;
	public static final int SearchHistorySource_News = 2;
	public static final String TABLE_HISTORY = "history";
	public static final String TABLE_SEARCH_HISTORY = "search_history";
	/**
	 * Only referenced when dropping tables during a version change; onCreate never creates this
	 * table.
	 */
	public static final String TABLE_SEARCH_QUESTION = "search_question";
	public static final String TABLE_CHAT = "chat";

	public DatabaseManager(Context context) {
		mDbHelper = new DatabaseHelper(context);
	}

	/**
	 * Returns a connection from the shared helper without closing it, unlike the data methods
	 * below.
	 */
	public SQLiteDatabase getReadableDatabase() {
		return mDbHelper.getReadableDatabase();
	}

	/**
	 * Upsert keyed on (id, type): a positive pkid means a row exists and is rewritten, otherwise a
	 * new row is inserted; title and summary are stored as empty strings either way. Under
	 * AUTOINCREMENT pkid starts at 1, so the -1 from an empty or failed lookup leads to an insert.
	 */
	public void saveHistory(int id, int type, String content, long editTime) {
		try {
			long idx = getHistoryPKID(id, type);
			if (idx > 0) {
				updateHistory(idx, "", "", content, editTime);
			} else {
				addHistory(id, type, "", "", content, editTime);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Same lookup-then-write order as the shorter overload, but it passes title and summary
	 * through; it has no try block of its own because both callees catch their own failures.
	 */
	public void saveHistory(int id, int type, String title, String summary,
			String content, long editTime) {
		long idx = getHistoryPKID(id, type);
		if (idx > 0) {
			updateHistory(idx, title, summary, content, editTime);
		} else {
			addHistory(id, type, title, summary, content, editTime);
		}
	}

	/**
	 * The column mapping differs from the parameter names: summary goes into the content column
	 * and content goes into dataXml. Returns the new row id, or -1 when opening or insertOrThrow
	 * throws.
	 */
	public long addHistory(int id, int type, String title, String summary,
			String content, long editTime) {
		long retID = -1;
		try {
			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("dataID", id);
			values.put("dataType", type);
			values.put("title", title);
			values.put("content", summary);
			values.put("editTime", editTime);
			values.put("dataXml", content);
			retID = db.insertOrThrow(TABLE_HISTORY, null, values);
			db.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return retID;
	}

	public void updateHistory(long pkid, String title, String summary,
			String content, long editTime) {
		try {
			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("title", title);
			values.put("content", summary);
			values.put("editTime", editTime);
			values.put("dataXml", content);
			// The row is chosen by primary key only; dataID and dataType keep their values while
			// the text fields and editTime are overwritten.
			db.update(TABLE_HISTORY, values, "pkid = " + pkid, null);
			db.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Walks every matching row and keeps the last pkid, so if (id, type) ever matched several
	 * rows, the last one the cursor yields wins; -1 means no row or an error.
	 */
	public long getHistoryPKID(int id, int type) {
		long pkid = -1;
		try {
			SQLiteDatabase db = mDbHelper.getReadableDatabase();
			Cursor cursor = db.query(TABLE_HISTORY, new String[] { "pkid" },
					"dataID = " + id + " and dataType=" + type, null, null,
					null, null);
			while (cursor.moveToNext()) {
				pkid = cursor.getLong(0);
			}
			cursor.close();
			db.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return pkid;
	}

	/**
	 * Returns a two-element array read from the first matching row: the title column first,
	 * despite the local name editTime, then the content column (the saved summary); it returns two
	 * empty strings when nothing matches.
	 */
	public String[] getHistory(int id, int type) {
		String summary = "";
		String editTime = "";
		try {
			SQLiteDatabase db = mDbHelper.getReadableDatabase();
			// The projection is a single string, so SQLite receives the four names as one
			// comma-separated column list; index 0 is title and index 1 is content.
			Cursor cursor = db.query(TABLE_HISTORY,
					new String[] { "title,content,dataID,dataType" },
					"dataID = " + id + " and dataType=" + type, null, null,
					null, null);
			if (cursor.moveToNext()) {
				editTime = cursor.getString(0);
				summary = cursor.getString(1);
			}
			cursor.close();
			db.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return new String[] { editTime, summary };
	}

	/**
	 * Returns the dataXml text of the first matching row, which is the content argument given to
	 * saveHistory, or an empty string when none exists.
	 */
	public String getHistoryDataXml(int id, int type) {
		String content = "";
		try {
			SQLiteDatabase db = mDbHelper.getReadableDatabase();
			Cursor cursor = db.query(TABLE_HISTORY, new String[] { "dataXml" },
					"dataID = " + id + " and dataType=" + type, null, null,
					null, null);
			if (cursor.moveToNext()) {
				content = cursor.getString(0);
			}
			cursor.close();
			db.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return content;
	}

	/**
	 * Upsert on (keys, sourceID): repeating a search refreshes searchTime on the existing row
	 * instead of adding a second one.
	 */
	public void saveSearchHistory(String keys, int sourceID, long editTime) {
		long idx = getSearchHistoryPKID(keys, sourceID);
		if (idx > 0) {
			updateSearchHistory(idx, keys, editTime);
		} else {
			addSearchHistory(keys, sourceID, editTime);
		}
	}

	public long addSearchHistory(String keys, int sourceID, long searchTime) {
		long retID = -1;
		try {
			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("keys", keys);
			values.put("searchTime", searchTime);
			values.put("sourceID", sourceID);
			retID = db.insertOrThrow(TABLE_SEARCH_HISTORY, null, values);
			db.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return retID;
	}

	public void updateSearchHistory(long pkid, String keys, long searchTime) {
		try {
			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("keys", keys);
			values.put("searchTime", searchTime);
			db.update(TABLE_SEARCH_HISTORY, values, "pkid = " + pkid, null);
			db.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public long getSearchHistoryPKID(String keys, int sourceID) {
		long pkid = -1;
		try {
			SQLiteDatabase db = mDbHelper.getReadableDatabase();
			Cursor cursor = db.query(TABLE_SEARCH_HISTORY,
					new String[] { "pkid" }, "sourceID=" + sourceID
							+ " and keys = '" + keys.replace("'", "''") + "' ",
					null, null, null, null);
			while (cursor.moveToNext()) {
				pkid = cursor.getLong(0);
			}
			cursor.close();
			db.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return pkid;
	}

	/**
	 * Keywords of one source, most recently searched first, because every save refreshes
	 * searchTime.
	 */
	public ArrayList<String> getAllSearchHistoryKeys(int sourceID) {
		ArrayList<String> list = new ArrayList<String>();
		try {
			SQLiteDatabase db = mDbHelper.getReadableDatabase();
			Cursor cursor = db.query(TABLE_SEARCH_HISTORY,
					new String[] { "keys" }, "sourceID=" + sourceID, null,
					null, null, "searchTime desc");
			while (cursor.moveToNext()) {
				String keys = cursor.getString(0);
				list.add(keys);
			}
			cursor.close();
			db.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return list;
	}

	/**
	 * Removes every keyword of the given source; true only means the statement ran without
	 * throwing, not that any row was deleted.
	 */
	public boolean deleteAllSearchHistoryKeys(int sourceID) {
		boolean ret = false;
		try {
			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			String sql = "delete from " + TABLE_SEARCH_HISTORY
					+ " where sourceID=" + sourceID;
			db.execSQL(sql);
			ret = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return ret;
	}

	/**
	 * Inserts one chat message and returns its pkid, or -1 on failure; that pkid is the key used
	 * by updateChatStatusAndChatID and by the paging queries.
	 */
	public long addChat(int userPNo, long chatID, int sourceType, int status,
			String content, long postTime) {
		long retID = -1;
		try {
			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("userPNo", userPNo);
			values.put("chatID", chatID);
			values.put("sourceType", sourceType);
			values.put("status", status);
			values.put("content", content);
			values.put("postTime", postTime);
			retID = db.insertOrThrow(TABLE_CHAT, null, values);
			db.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return retID;
	}

	/**
	 * Rewrites only status and chatID of the row chosen by pkid; content and postTime stay
	 * unchanged.
	 */
	public void updateChatStatusAndChatID(long pkid, int chatID, int status) {
		try {
			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("status", status);
			values.put("chatID", chatID);
			db.update(TABLE_CHAT, values, "pkid = " + pkid, null);
			db.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Deletes a user's messages that carry this status value; true only means execSQL did not
	 * throw.
	 */
	public boolean deleteChat(int userPNo, int statusID) {
		boolean ret = false;
		try {
			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			String sql = "delete from " + TABLE_CHAT + " where userPNo="
					+ userPNo + " and status=" + statusID;
			db.execSQL(sql);
			ret = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return ret;
	}

	/**
	 * Loads a page of older messages: up to pageSize rows with pkid below topPKID, newest postTime
	 * first, each inserted at index 0 so the list runs oldest to newest. Example: rows with pkid 5
	 * to 12, posted in that order, topPKID 10 and pageSize 3 make the query yield 9, 8, 7 and the
	 * list 7, 8, 9.
	 */
	public List<ChatItem> getChatListByUserPNo(int userPNo, int pageSize,
			long topPKID) {
		List<ChatItem> chatItems = Collections
				.synchronizedList(new ArrayList<ChatItem>());
		try {
			SQLiteDatabase db = mDbHelper.getReadableDatabase();
			// The limit clause is appended to the orderBy argument, which the query places after
			// ORDER BY, so SQLite applies the page size.
			Cursor cursor = db.query(TABLE_CHAT, new String[] { "pkid",
					"chatID", "sourceType", "status", "content", "postTime" },
					"userPNo=" + userPNo + " and pkid<" + topPKID, null, null,
					null, "postTime desc limit 0," + pageSize);
			while (cursor.moveToNext()) {
				ChatItem chatItem = new ChatItem();
				chatItem.setPkid(cursor.getInt(0));
				chatItem.setChatID(cursor.getInt(1));
				chatItem.setSourceType(cursor.getInt(2));
				chatItem.setStatus(cursor.getInt(3));
				chatItem.setContent(cursor.getString(4));
				chatItem.setPostTime(cursor.getLong(5));
				chatItems.add(0, chatItem);
			}
			cursor.close();
			db.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return chatItems;
	}

	/**
	 * Returns every row of the user from startPKID upward, queried by pkid descending and reversed
	 * by add(0, ...); with startPKID 8 and rows 5 to 12, the list is 8, 9, 10, 11, 12.
	 */
	public List<ChatItem> getChatListByUserPNo(int userPNo, long startPKID) {
		List<ChatItem> chatItems = Collections
				.synchronizedList(new ArrayList<ChatItem>());
		try {
			SQLiteDatabase db = mDbHelper.getReadableDatabase();
			Cursor cursor = db.query(TABLE_CHAT, new String[] { "pkid",
					"chatID", "sourceType", "status", "content", "postTime" },
					"userPNo=" + userPNo + " and pkid>=" + startPKID, null,
					null, null, "pkid desc");
			while (cursor.moveToNext()) {
				ChatItem chatItem = new ChatItem();
				chatItem.setPkid(cursor.getInt(0));
				chatItem.setChatID(cursor.getInt(1));
				chatItem.setSourceType(cursor.getInt(2));
				chatItem.setStatus(cursor.getInt(3));
				chatItem.setContent(cursor.getString(4));
				chatItem.setPostTime(cursor.getLong(5));
				chatItems.add(0, chatItem);
			}
			cursor.close();
			db.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return chatItems;
	}

	/**
	 * Latest ten messages of a user by postTime, reordered oldest first the same way; a user with
	 * fewer rows gets all of them, and a user with none gets an empty list.
	 */
	public List<ChatItem> getChatListByUserPNo(int userPNo) {
		List<ChatItem> chatItems = Collections
				.synchronizedList(new ArrayList<ChatItem>());
		try {
			SQLiteDatabase db = mDbHelper.getReadableDatabase();
			Cursor cursor = db.query(TABLE_CHAT, new String[] { "pkid",
					"chatID", "sourceType", "status", "content", "postTime" },
					"userPNo=" + userPNo, null, null, null,
					"postTime desc limit 0,10");
			while (cursor.moveToNext()) {
				ChatItem chatItem = new ChatItem();
				chatItem.setPkid(cursor.getInt(0));
				chatItem.setChatID(cursor.getInt(1));
				chatItem.setSourceType(cursor.getInt(2));
				chatItem.setStatus(cursor.getInt(3));
				chatItem.setContent(cursor.getString(4));
				chatItem.setPostTime(cursor.getLong(5));
				chatItems.add(0, chatItem);
			}
			cursor.close();
			db.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return chatItems;
	}

	/**
	 * Counts a user's chat rows through getCount; the table name is written literally here instead
	 * of through TABLE_CHAT.
	 */
	public long getUserChatCount(int userPNo) {
		String sql = "select count(*) from chat where userPNo=" + userPNo;
		return getCount(sql);
	}

	/**
	 * Runs any raw SQL and returns the first column of the first row as a long, which suits
	 * count(*) queries; it returns 0 when there are no rows or anything fails.
	 */
	public long getCount(String sql) {
		long ret = 0;
		try {
			SQLiteDatabase db = mDbHelper.getReadableDatabase();
			Cursor cursor = db.rawQuery(sql, null);
			if (cursor.moveToNext()) {
				ret = cursor.getLong(0);
			}
			cursor.close();
			db.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return ret;
	}

	/**
	 * Owns the schema: onCreate builds three tables and their indexes, and any mismatch with
	 * DB_VERSION triggers drop and recreate.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {

		/**
		 * Raising or lowering this value makes the next open call onUpgrade or onDowngrade, and
		 * both wipe all stored rows.
		 */
		private static final int DB_VERSION = 12;
		private static final String DB_FILE = "dgwq.db";
		private static final String SQLCMD_CREATE_TABLE_HISTORY = "CREATE TABLE "
				+ TABLE_HISTORY
				+ "( pkid INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, dataID	INTEGER NOT NULL, dataType INTEGER NOT NULL, title nvarchar(100),content text, editTime INTEGER,dataXml text );";
		/**
		 * Serves the dataID and dataType filter used by every history lookup.
		 */
		private static final String SQLCMD_CREATE_INDEX_HISTORY = "CREATE INDEX History_idx_id ON "
				+ TABLE_HISTORY
				+ "(dataType ASC,dataID ASC);";
		private static final String SQLCMD_CREATE_TABLE_SEARCH_HISTORY = "CREATE TABLE "
				+ TABLE_SEARCH_HISTORY
				+ "( pkid INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, sourceID INTEGER NOT NULL, keys nvarchar(100),searchTime INTEGER );";
		/**
		 * Matches the sourceID plus keys filter in getSearchHistoryPKID; the sourceID-only index
		 * below serves listing and deleting by source.
		 */
		private static final String SQLCMD_CREATE_INDEX_SEARCH_HISTORY = "CREATE INDEX SEARCH_QUESTION_idx_sourceIDAndKeys ON "
				+ TABLE_SEARCH_HISTORY
				+ "(sourceID ASC,keys ASC);";
		private static final String SQLCMD_CREATE_INDEX_SEARCH_HISTORY2 = "CREATE INDEX SEARCH_QUESTION_idx_sourceID ON "
				+ TABLE_SEARCH_HISTORY + "(sourceID ASC);";
		/**
		 * postTime is declared decimal(14,0) but is written and read as a long; SQLite's numeric
		 * affinity stores whole numbers as integers.
		 */
		private static final String SQLCMD_CREATE_TABLE_CHAT = "CREATE TABLE "
				+ TABLE_CHAT
				+ "( pkid INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, userPNo INTEGER NOT NULL,chatID INTEGER,sourceType INTEGER,status INTEGER, content nvarchar(500),postTime decimal(14,0) );";
		private static final String SQLCMD_CREATE_INDEX_CHAT = "CREATE INDEX CHAT_idx_userPNo ON "
				+ TABLE_CHAT + "(userPNo ASC);";

		private static final String SQLCMD_DROP_TABLE_HISTORY = "drop table if exists "
				+ TABLE_HISTORY + ";";
		private static final String SQLCMD_DROP_TABLE_SEARCH_HISTORY = "drop table if exists "
				+ TABLE_SEARCH_HISTORY + ";";
		/**
		 * The if exists clause lets this drop succeed whether or not a search_question table is
		 * present, since onCreate never makes one.
		 */
		private static final String SQLCMD_DROP_TABLE_SEARCH_QUESTION = "drop table if exists "
				+ TABLE_SEARCH_QUESTION + ";";
		private static final String SQLCMD_DROP_TABLE_CHAT = "drop table if exists "
				+ TABLE_CHAT + ";";

		public DatabaseHelper(Context context) {
			// 版本修改
			super(context, DB_FILE, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(SQLCMD_CREATE_TABLE_HISTORY);
			db.execSQL(SQLCMD_CREATE_INDEX_HISTORY);
			db.execSQL(SQLCMD_CREATE_TABLE_SEARCH_HISTORY);
			db.execSQL(SQLCMD_CREATE_INDEX_SEARCH_HISTORY);
			db.execSQL(SQLCMD_CREATE_INDEX_SEARCH_HISTORY2);
			db.execSQL(SQLCMD_CREATE_TABLE_CHAT);
			db.execSQL(SQLCMD_CREATE_INDEX_CHAT);
		}

		/**
		 * Drops all four tables before recreating them, so any upgrade loses history, search
		 * keywords and chat messages; no table references another, so the drop order does not
		 * matter.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL(SQLCMD_DROP_TABLE_HISTORY);
			db.execSQL(SQLCMD_DROP_TABLE_SEARCH_QUESTION);
			db.execSQL(SQLCMD_DROP_TABLE_SEARCH_HISTORY);
			db.execSQL(SQLCMD_DROP_TABLE_CHAT);
			onCreate(db);
		}

		/**
		 * Performs the same wipe as onUpgrade; without this override, SQLiteOpenHelper throws when
		 * the file's version is newer than DB_VERSION.
		 */
		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {
			db.execSQL(SQLCMD_DROP_TABLE_HISTORY);
			db.execSQL(SQLCMD_DROP_TABLE_SEARCH_QUESTION);
			db.execSQL(SQLCMD_DROP_TABLE_SEARCH_HISTORY);
			db.execSQL(SQLCMD_DROP_TABLE_CHAT);
			onCreate(db);
		}
	}
}
