/*
 * Stores title records in one SQLite table inside the content directory and reads them back as
 * Title objects. A lazily created singleton opens the database while it is being built, so
 * onCreate runs at that point for a new file. Reads swallow errors and return empty or null
 * results. Writes return success flags, and the add and update paths notify the AIR side with
 * EVENT_TITLE_LIST_UPDATED. addOrUpdateTitle looks a title up first, then either updates or
 * inserts it.
 */
package com.galnefen.ane;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DBManager extends SQLiteOpenHelper {

	private static final String LOG_TAG = DBManager.class.getName();

	private static final String DBNAME = "datastore";
	private static final int DBVERSION = 1;

	private static DBManager instance;
	/**
	 * Set to true by onCreate; nothing in this class resets it.
	 */
	public static Boolean isNewDatabase = false;

	// Create Table statements
	private static String CREATE_TITLE_TABLE_STATEMENT = "CREATE TABLE titles(id INTEGER PRIMARY KEY AUTOINCREMENT, " +
		"titleid TEXT, " +
		"name TEXT NOT NULL, " +
		"folder TEXT NOT NULL, " +
		"totalpages NUMBER DEFAULT 0, " +
		"isbn TEXT, " +
		"checksum TEXT, " +
		"image TEXT, " +
		"sizetotal NUMBER DEFAULT 0, " +
		"external TEXT, " +
		"createdon DATETIME DEFAULT CURRENT_TIMESTAMP, " +
		"UNIQUE(titleid) ON CONFLICT REPLACE);";

	/**
	 * Only the first call's context is used. If AppGlobals.CONTENT_DIRECTORY is still null then,
	 * the database path begins with the text "null".
	 */
	public static synchronized DBManager getInstance(Context context) {
		if (instance == null) {
			instance = new DBManager(context);
		}
		return instance;
	}

	private DBManager(Context context) {
		super(context, AppGlobals.CONTENT_DIRECTORY + File.separator + DBNAME, null, DBVERSION);
		Logger.Write(LOG_TAG, "DBManager initialized.");
		// Opening the writable database here makes onCreate run during construction, so the table
		// exists and isNewDatabase is set before getInstance returns.
		this.getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TITLE_TABLE_STATEMENT);
		isNewDatabase = true;
		Logger.Write(LOG_TAG, "DBManager: Created database-" + AppGlobals.CONTENT_DIRECTORY + File.separator + DBNAME);
	}

	/**
	 * Empty. While DBVERSION is 1 no migration runs, and raising the version would leave the
	 * existing table unchanged.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public List<Title> getTitles() {
		List<Title> titles = new ArrayList<Title>();
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			String q = "SELECT * FROM titles";
			// The ids come from AUTOINCREMENT, so this lists the most recently inserted row first.
			q += " ORDER BY id DESC";
			Cursor c = db.rawQuery(q, null);
			if (c != null) {
				if (c.moveToFirst()) {
					do {
						Title title = Title.fromCursor(c);
						titles.add(title);
					}
					while (c.moveToNext());
				}
			}
			c.close();
		}
		catch (Exception ex) {
			ex.printStackTrace();
			Logger.Write(LOG_TAG, ex);
		}
		return titles;
	}
	
	/**
	 * Concatenates each title's getAllDetails output inside one list element; with no titles the
	 * result is <list></list>.
	 */
	public String getTitlesXML() {
		StringBuilder sb = new StringBuilder();
		sb.append("<list>");
		try {
			List<Title> titles = this.getTitles();
			for (Title t: titles) {
				sb.append(t.getAllDetails());
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			Logger.Write(LOG_TAG, ex);
		}
		sb.append("</list>");
		return sb.toString();
	}
	
	/**
	 * Returns the first matching row, or null when no row matches or the query fails.
	 */
	public Title getTitle(String titleid) {
		Title title = null;
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			String q = "SELECT * FROM titles WHERE titleid=?";
			Cursor c = db.rawQuery(q, new String[] { titleid });
			if (c != null) {
				if (c.moveToFirst()) {
					title = Title.fromCursor(c);
				}
			}
			c.close();
		}
		catch (Exception ex) {
			ex.printStackTrace();
			Logger.Write(LOG_TAG, ex);
		}
		return title;
	}

	public boolean hasTitle(String titleId) {
		Title title = getTitle(titleId);
		return (title != null);
	}

	public long addTitle(Title title) {
		SQLiteDatabase db = this.getWritableDatabase();
		// The event is dispatched before the insert is attempted, and it is sent even when the
		// insert fails.
		AIR.dispatchEvent(AIR.EVENT_TITLE_LIST_UPDATED, "");
		// Returns the new row id, or -1 on failure. Because titleid is UNIQUE with ON CONFLICT
		// REPLACE, inserting an existing titleid replaces that row.
		return db.insert("titles", null, title.getContentValues());
	}
	
	public boolean deleteTitle(String titleid) {
		SQLiteDatabase db = this.getWritableDatabase();
		String[] whereArgs = new String[] { titleid };
		// Returns true when at least one row was removed; unlike add and update, this sends no
		// list-updated event.
		return (db.delete("titles", "titleid=?", whereArgs) > 0);
	}

	public boolean updateTitle(Title title) {
		SQLiteDatabase db = this.getWritableDatabase();
		String[] args = { title.getTitleId() };
		int r = db.update("titles", title.getContentValues(), "titleid=?", args);
		AIR.dispatchEvent(AIR.EVENT_TITLE_LIST_UPDATED, "");
		// True only when exactly one row matched; an unknown titleid gives 0 and false. The event
		// is sent either way.
		return (r == 1);
	}
	
	public boolean addOrUpdateTitle(Title title) {
		// An existing titleid goes to updateTitle, and any other goes to addTitle, where a row id
		// of -1 means failure. If the lookup throws, hasTitle returns false and the insert path
		// runs.
		if (this.hasTitle(title.getTitleId())) {
			return this.updateTitle(title);
		}
		else {
			return (this.addTitle(title) > -1);
		}
	}

}
