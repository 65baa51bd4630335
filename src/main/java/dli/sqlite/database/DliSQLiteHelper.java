/*
 * SQLiteOpenHelper subclass fixed at version 1 whose create and upgrade callbacks only log, so
 * tables come from DliDataBase; it holds the static database name and default table that
 * DliDataBase reads and writes.
 */
package dli.sqlite.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import dli.log.RTILog;

public class DliSQLiteHelper extends SQLiteOpenHelper {
			

	/**
	 * DESC：DATABASE信息
	 */
	public static String DB_TABLE;
	public static String DB_NAME;
	private static final String TAG = "DliSQLiteHelper";
	public static String[] TABLE_KEY ;
	private static final int DB_VERSION = 1;
	public DliSQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
		super(context, name, null, DB_VERSION);
		// Each new helper overwrites the shared static name.
		DB_NAME=name;
	}
	
	@Override
	public void onCreate(SQLiteDatabase _db) {
		RTILog.w(TAG, "onCreate database");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		RTILog.w(TAG,"Upgrading database");
	}
}
