/*
 * Thin wrapper over an SQLite database for creating tables, adding columns, and inserting,
 * updating, deleting and querying rows by a key column. The database name and the current default
 * table are static fields of DliSQLiteHelper, and the column key, type and attribute arrays are
 * static here. Every instance therefore shares them, and the last open or creatTable call decides
 * the default table. A caller opens the database first, since the other methods use the handle
 * that open sets. Listeners can be registered to receive error strings.
 */
package dli.sqlite.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class DliDataBase {
	private Context context=null;
	private DliSQLiteHelper dbHelper=null;
	private SQLiteDatabase dli_sql=null;
	/**
	 * Parallel arrays: entry i of each describes column i when createSqlString builds the table.
	 */
	public static String[] TABLE_KEY ;
	public static String[] TABLE_TYPE ;
	public static String[] TABLE_ATTR ;
	
	private List<DataBaseListener> listenerPool = new ArrayList<DataBaseListener>();
	static public class DataBaseListener {
		public void  onCreatTable(boolean state){};
		public void  onaddColumn(boolean state){};
		public void  onCreatData(boolean state){};
		public void  onDeleteData(boolean state){};
		public void  onUpdateData(boolean state){};
		public void  onDataBaseError(String state){};
	}

	public DliDataBase(Context context,String db_Name) {
		this.context = context;
		DliSQLiteHelper.DB_NAME=db_Name;
	}

	public DliDataBase open(String tab_name) {
		if(tab_name!=null){
		   	DliSQLiteHelper.DB_TABLE=tab_name;		
		   	return this.open();
		}
		return null;

	}
	public DliDataBase openReadOnly(){
		dbHelper=new DliSQLiteHelper(context,DliSQLiteHelper.DB_NAME,null);  
		dli_sql= dbHelper.getReadableDatabase();	     
	    return this;	
	}
	
	/**
	 * A new helper is made on each call, but an existing handle is replaced only when it has been
	 * closed.
	 */
	public DliDataBase open() {
		dbHelper=new DliSQLiteHelper(context,DliSQLiteHelper.DB_NAME,null);  
		if(dli_sql!=null){
			if(!dli_sql.isOpen()){
			    dli_sql= dbHelper.getWritableDatabase();	
			}	
		
		}else{
		     dli_sql= dbHelper.getWritableDatabase();	
		}
		return this;

	}	 
	public void close() {
		dbHelper.close();
		
	}	
	public void creatTable(String tbName, String[] Tab_cloums, String[] Tab_type, String[] Tab_attr) {
		DliSQLiteHelper.DB_TABLE=tbName;
		// Null when the table does not exist yet, since getColumnNames checks existence first.
		DliDataBase.TABLE_KEY=getColumnNames(DliSQLiteHelper.DB_TABLE);
		// An existing table is left as it is, with its real column names kept in TABLE_KEY.
		if(!tabbleIsExist(tbName)){
			DliDataBase.TABLE_KEY=Tab_cloums;
			DliDataBase.TABLE_TYPE=Tab_type;
			DliDataBase.TABLE_ATTR=Tab_attr;
			dli_sql.execSQL(createSqlString(tbName));
		}
		
	}

	public boolean creat(String tab_name,String[] tab_colum,String[] value){
		ContentValues initialValues = new ContentValues();
		///的時候如果有傳入tabname，否則預設為建表時給的tab
		if(tab_name==null){//如果沒傳入tab params
			if (DliSQLiteHelper.DB_TABLE==null)//如果給的tabname和建表時給的預設值都是空的
				return false;
			else
				tab_name=DliSQLiteHelper.DB_TABLE;
		
		}
		///的時候如果有傳入tab_colum，否則預設建表時給的cloums
		if(tab_colum==null){//如果沒傳入tab_cloum params
			//預設為建表時給的tab cloum,這裡肯定有值因為是建表後的動作。
			tab_colum=getColumnNames(tab_name);//可以保護防止傳入錯誤table name
		}
			
		
		//----end of colum_name處理----------
		
		//start if element is not EXIST in table
		if(!rawExists(tab_name,tab_colum[0],value[0])){	
			// Reached only when no row holds value[0] in the first column, so that column acts as
			// a unique key; value needs at least as many entries as the column list.
			int len=tab_colum.length;
			for (int i = 0; i < len; i++) {
				initialValues.put(tab_colum[i],value[i]);
			}
			dli_sql.insert(tab_name, null, initialValues);
			// True means an insert was attempted; the row id returned by insert is not checked.
			return true;
		}
		return false;
	}
	
	
	
	public boolean update( String tab_name,
			String key_cloum_name, String key_value,
			String[] update_colum, String[] update_value){
		ContentValues args= new ContentValues();
		
		int len=0;
		///的時候如果有傳入tabname，否則預設為建表時給的tab
		if(tab_name==null){//如果沒傳入tab params
			if (DliSQLiteHelper.DB_TABLE==null)//如果給的tabname和建表時給的預設值都是空的
				return false;
			else
				tab_name=DliSQLiteHelper.DB_TABLE;
		} else {
			//檢查DI_TableS中是否有此table name
			if(!tabbleIsExist(tab_name))
				return false;
		}
		if(update_colum!=null){
			len=update_colum.length;
			for (int i = 0; i < len; i++) {
				args.put(update_colum[i],update_value[i]);
		
			}
		}
		
		// True only if at least one row matched key_value.
		if( dli_sql.update(tab_name, args, key_cloum_name + "=?", new String[]{key_value})>0)
			return true;
		return false;
		
	 }
	
	
	public boolean delete(String tab_name, String key_cloumn_name, String[] values){
		boolean result=true;
		// values must not be null, since its length is read before the table check.
		int len=values.length;
		if(tab_name!=null && tabbleIsExist(tab_name)){
			
			if(len>0){
				//以下逐個刪除的功能不是很有效率，可以改善
				for (int i = 0; i < len; i++) {
					dli_sql.delete(tab_name, key_cloumn_name + "=?", new String[]{values[i]});
				}
			}
		} else result=false;
		// True whenever the table exists, even if no row matched; an empty values array deletes
		// nothing.
		return result;
	}
	
	
	
	public Cursor fetchAll(String tab_name, String[] tab_columns) {
	    return dli_sql.query(tab_name, tab_columns, null, null, null, null, null);
	}

	public Cursor fetchRow(String tab_name,String tab_key,String tab_key_value, String[] tab_columns) {
	    Cursor mCursor =
	            dli_sql.query(true, tab_name, tab_columns, 
	                    tab_key + "=?", new String[]{tab_key_value},
	                    null, null, null, null);
	    if (mCursor != null) {
	        // Positions the cursor on the first match so the caller can read it directly; an empty
	        // result leaves no current row.
	        mCursor.moveToFirst();
	    }
	    return mCursor;
	}
	public void addColum( String tab_name, String[] Tab_cloums, String[] Tab_type, String[] Tab_attr, int newVersion) {

		// getVersion returns the stored user version, which SQLiteOpenHelper sets to 1 here, so
		// only a newVersion of 2 or more adds columns. The version is not raised, so repeat calls
		// rely on columnIsExist to skip existing columns.
		if(newVersion>dli_sql.getVersion()){
			int len=Tab_cloums.length;
			
			if(tabbleIsExist(tab_name)){
				for(int i=0;i<len;i++){
					//確認是否存在，若不存在就加入當中，在新table裡沒有值的column，就會為null
					if(!(columnIsExist(tab_name,Tab_cloums[i])))
						dli_sql.execSQL(addColumSqlString( tab_name, Tab_cloums[i],Tab_type[i],Tab_attr[i]));
				}
			}
			// Refreshed from the default table, not from tab_name.
			DliDataBase.TABLE_KEY=getColumnNames(DliSQLiteHelper.DB_TABLE);//更新key
		}
	}
		
	
	
	public String[] getColumnNames(String tab_name){
		if(tabbleIsExist(tab_name))
			return dli_sql.query(tab_name, null,null, null, null, null, null).getColumnNames();
		return null;
	}

	/**
 	* DESC：判斷表是否存在
 	* @param tabName 表的名称
 	* @return boolean 存在
 	*/
	public boolean tabbleIsExist(String tabName){
		//若有可能造成runtime錯誤，return false
		boolean result = false;//預設false
		if(tabName != null){
			try {
				//以下為確認是否存在於SQLITE_mater裡
				String sql = "select count(*) as c from Sqlite_master  where type ='table' and name = ? " ;
				// Counts sqlite_master entries of type table with the trimmed name; any exception,
				// such as no open handle, gives false.
				Cursor cursor=dli_sql.rawQuery(sql, new String[]{tabName.trim()});
				if(cursor.moveToNext()){
					int count = cursor.getInt(0);
					if(count>0)result = true;
				}
				cursor.close();
			}catch(Exception e){
				//如果有其他問題即為fASLE
			}	
		}
		return result;
	}
	/**
 	* DESC：判斷記錄是否存在
 	*/
	public boolean rawExists(String tab_name,String key,String value) {
	    boolean exists = false;
	    if(key==null) return false;
	    else {
		    // Table and key names are joined into the SQL text; only the value is bound as a
		    // parameter.
		    Cursor c = dli_sql.rawQuery("select * from "+tab_name+" where "+key+" = ?",new String[]{value});
		    int count =c.getCount();
		    if(count>0)
		        exists =true;
		    c.close();
	    }   
	    return exists;
    }
	
	/**
 	* 判斷某columm是否存在
 	* @param tab_name 表名
 	* @param colum 欄位名
 	* @return boolean 是否存在
 	*/
	public boolean columnIsExist(String tab_name,String colum) {
		boolean result = false;	
		if(colum == null){
			result = false;
		}else{
			try{
				String[] columns;
				// Any exception, for instance from a missing table, makes the answer false.
				columns=dli_sql.query(tab_name, null, null, null, null, null, null).getColumnNames();
				int len=columns.length;
				for (int i = 0; i < len; i++) {
					if(columns[i].equals(colum)){
						return true;
					}
				}
			}catch (Exception e){
				return false;
			}
		}
		return result;
	}
	///////////////////////////////禁忌勿碰///////////////////////////////////////////
	
	public void addDataBaseListener(DataBaseListener listener){
		// Adds each listener once; a second add of the same one is ignored.
		if(listenerPool == null)listenerPool =new ArrayList<DataBaseListener>();
		boolean isNotFound =true;
		if(listenerPool.contains(listener))isNotFound = false;
		if(isNotFound){ 
			listenerPool.add(listener);
		}
	}
	
	public void removeDataBaseListener(DataBaseListener listener){
		if(listenerPool != null)
			if(listenerPool.contains(listener)) 
				listenerPool.remove(listener);		
	}
	
	/**
	 * Passes the string to every registered listener in order of registration.
	 */
	public void DataBaseError(String errorString){
		for (DataBaseListener listener:listenerPool){
			 listener.onDataBaseError(errorString);
		}		
	}
	///////////////////////////////禁忌勿碰///////////////////////////////////////////

	/**
	 * DESC：生成創建表
	 */
	private String createSqlString(String tab_name){
		String strSql = "create table ";
		if (tab_name != null)
			strSql += tab_name +"(";

		// With TABLE_KEY {id, name}, TABLE_TYPE {INTEGER, TEXT} and TABLE_ATTR {PRIMARY KEY, ""}
		// on table t, this builds "create table t(id INTEGER PRIMARY KEY ,name TEXT  )"; the
		// closing parenthesis is added only after the last column.
		if (TABLE_KEY.length > 0){	
			int len=TABLE_KEY.length;
			for (int i = 0; i < len; i++) {
				strSql += TABLE_KEY[i] + " " + TABLE_TYPE[i] + " " + TABLE_ATTR[i] + " ";
				if (i != len-1) {
					strSql += ",";
				} else {
					strSql += ")";
				}
			}
		}		

		return strSql;
		
	}
	private String addColumSqlString(String tab_name,String Tab_cloum,String Tab_type,String Tab_attr){
		// For column age, type INTEGER and an empty attribute on table t, this gives "ALTER TABLE
		// t ADD COLUMN age INTEGER ;".
		String strSql="ALTER TABLE "+ tab_name+" ADD COLUMN " + Tab_cloum + " "+Tab_type+" "+Tab_attr+";";
		return strSql;
	}
	
}
