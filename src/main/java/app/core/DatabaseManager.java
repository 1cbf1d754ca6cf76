/*
 * Gives raw-SQL read access to a named SQLite database through a minimal open helper. open() must
 * be called first to obtain the database; query() then returns a Cursor the caller must close, and
 * close() releases the helper.
 */
package app.core;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseManager {

	private static String databaseName="";
	private final Context context;
	private OpenHelper helper;
	private SQLiteDatabase database;
	String label="";
	public DatabaseManager(Context context,String dbName) {
		this.context = context;
		helper = new OpenHelper(context,dbName);
		databaseName=dbName;
	}
	
	public Cursor query(String sql) {
		// database is null until open() has run.
		return database.rawQuery(sql, null);
	}
	
	public void close() {
		helper.close();
	}
	
	public DatabaseManager open() {
		database = helper.getReadableDatabase();
		return this;
	}
	
	private static class OpenHelper extends SQLiteOpenHelper {

		OpenHelper(Context context,String dbName) {
			super(context,dbName , null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase sqLiteDatabase) {
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
