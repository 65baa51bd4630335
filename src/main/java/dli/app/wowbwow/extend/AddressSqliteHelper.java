/*
 * Gives read access to an address-region SQLite database shipped as a raw resource. openDatabase
 * copies the resource into the app's databases folder on first use and then opens the file
 * directly. This bypasses the SQLiteOpenHelper create and upgrade path, which is why onCreate and
 * onUpgrade do nothing. The open handle lives in the database field, which regionQuery,
 * closeDatabase and close all use, so openDatabase or setDatabase must run before them.
 */
package dli.app.wowbwow.extend;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import dli.app.wowbwow.R;
import dli.log.RTILog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class AddressSqliteHelper extends SQLiteOpenHelper {
	public static final String PACKAGE_NAME = "dli.app.wowbwow";
	/**
	 * Environment.getDataDirectory() is normally "/data", which gives
	 * "/data/data/dli.app.wowbwow/databases/".
	 */
	public static final String DB_PATH = "/data"
			+ Environment.getDataDirectory().getAbsolutePath() + "/" + PACKAGE_NAME
			+ "/databases/";
	public static final String DB_NAME = "address.db"; // 儲存的資料庫名稱
	private Context context;
	private SQLiteDatabase database;
	private final int BUFFER_SIZE = 400000;// 緩衝大小

	public AddressSqliteHelper(Context context) {
		super(context, DB_NAME, null, 1);
		this.context = context;
	}

	public SQLiteDatabase getDatabase(){
		return database;
	}
	public void setDatabase(SQLiteDatabase sqLiteDatabase){
		database = sqLiteDatabase;
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	// 檢查資料庫是否有存在
	public void openDatabase() {
		RTILog.e("openDataBase", DB_PATH + DB_NAME);
		this.database = this.openDatabase(DB_PATH + DB_NAME);

	}

	/**
	 * Returns null if the copy fails with an IOException, and openDatabase() then stores that null
	 * in the field.
	 */
	private SQLiteDatabase openDatabase(String dbfile) {
		SQLiteDatabase db = null;
		try {
			File dbf = new File(dbfile);
			if (!dbf.exists()) {
				File dirf = new File(DB_PATH);
				dirf.mkdirs();
				File dbff = new File(dirf, DB_NAME);
				InputStream stream = context.getResources().openRawResource(
						R.raw.sqlite_address);
				// Writing to a ".tmp" name and renaming only after the full copy keeps a
				// half-written file from passing the exists() check on the next start.
				FileOutputStream out = new FileOutputStream(dbfile + ".tmp");
				int count = 0;
				byte[] buffer = new byte[BUFFER_SIZE];
				while ((count = stream.read(buffer)) > 0) {
					out.write(buffer, 0, count);
				}
				out.close();
				stream.close();
				new File(dbfile + ".tmp").renameTo(dbf);
			}
			db = SQLiteDatabase.openOrCreateDatabase(dbfile, null);

		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return db;
	}

	// 將資料庫關閉
	public void closeDatabase() {
		this.database.close();
	}

	@Override
	public synchronized void close() {
		// The handle from openOrCreateDatabase is closed here separately, since the parent close
		// covers only databases the helper opened itself.
		super.close();

		// 如果有开启资料库，才进行关闭
		if (database != null && database.isOpen()) {
			database.close();
		}
	}

	public ArrayList<AddressData> regionQuery(String parentId) {
		String sql = "SELECT * FROM dli_address_region WHERE parent_id = ?;";
		// A null parentId is bound as the text "null" by String.valueOf.
		Cursor cs = database.rawQuery(sql, new String[] { String.valueOf(parentId) });
		AddressData adData;
		ArrayList<AddressData> list = new ArrayList<AddressData>();
		int rows_num = cs.getCount();
		if (rows_num != 0) {
			cs.moveToFirst();
			for (int i = 0; i < rows_num; i++) {
				adData = new AddressData();
				// Columns are read by position as region id, parent id, name and type, so the
				// table's column order must stay this way.
				adData.setRegionId(cs.getString(0));
				adData.setParentId(cs.getString(1));
				adData.setName(cs.getString(2));
				adData.setType(cs.getString(3));
				list.add(adData);
				cs.moveToNext();
			}
		}
		cs.close();
		// No matching rows yields null rather than an empty list, so callers must check for null.
		if (list == null || list.size() <= 0) {
			list = null;
		}
		return list;

	}

}
