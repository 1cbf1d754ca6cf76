/*
 * Copies a SQLite database bundled in the app's assets into the folder Android uses for the named
 * database, unless a readable copy already exists or a refresh is requested. The constructor works
 * out the target folder, databaseExists probes it by opening the file read-only, and
 * ensureDatabase uses that answer to decide whether to call copyDatabase. The open-helper
 * callbacks are empty, so all tables come from the copied file, at version 1.
 */
package app.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetDatabaseHelper extends SQLiteOpenHelper{
	private final Context context;
	private SQLiteDatabase database;
	/**
	 * Static, so it holds the folder from whichever instance was constructed last; it always ends
	 * with "/" so a file name can be appended directly.
	 */
	private static String databasePath="";
	
	public AssetDatabaseHelper(Context context,String dbName){
		super(context, dbName, null, 1);
		this.context=context;
		// getDatabasePath returns the full file path for dbName; its parent plus "/" is the folder
		// the copy is written into.
		databasePath=context.getDatabasePath(dbName).getParent()+"/";
	}
	
	// Copies the bundled asset database into the app's databases folder
	private boolean copyDatabase(String dbName) throws IOException{
		// Opening the asset happens outside the try, and the closes in finally also throw, so
		// those IOExceptions reach the caller instead of producing false.
		InputStream myInput=context.getAssets().open(dbName);
		Log.e("sample","Starting copying");
		String outFileName=databasePath+dbName;
		File folder=new File(databasePath);
		boolean blnSuccess=false;
		OutputStream out=null;
		try {
			if(!folder.exists())
			{
				folder.mkdir();
			}
			out=new FileOutputStream(outFileName);
			byte[] buffer=new byte[1024];
			int length;
			// read returns -1 at end of stream, which ends the loop; data is moved in chunks of up
			// to 1024 bytes.
			while((length=myInput.read(buffer))>0){
				out.write(buffer, 0 , length);
			}
			
			out.flush();
			out.close();
			myInput.close();
			// Reached only after the whole copy completes; IO errors caught below leave this
			// false.
			blnSuccess=true;

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			myInput.close();
			if(out!=null)
				out.close();
		}
		return blnSuccess;
		
	}
	
	public boolean databaseExists(String dbName){
		boolean blnDbExists=false;
		SQLiteDatabase myDb=null;
		try {
			String myPath=databasePath+dbName;
			// A missing or non-database file raises SQLiteException, which is swallowed and leaves
			// myDb null.
			myDb=SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
		} catch (SQLiteException e) {
		}
		if(myDb!=null)
		{myDb.close();}			
		blnDbExists= myDb!=null?true:false;
		return blnDbExists;
		
	}
	
	public boolean ensureDatabase(boolean blnUpdate,String dbName){
		boolean blnDbCheck=false;
		blnDbCheck=databaseExists(dbName);
		// blnUpdate forces a copy over an existing file; otherwise the copy runs only when the
		// probe failed, and the result is then the copy's success flag.
		if(blnUpdate||!blnDbCheck){
			try {
				blnDbCheck=copyDatabase(dbName);
			
			} catch (IOException e) {
				// An IOException from the copy becomes an Error that propagates, not a false
				// return.
				throw new Error ("Error copying database");
			}
		}
		return blnDbCheck;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
	
	@Override
	public synchronized void close() {
		if(database!=null)
			database.close();
		super.close();
		
	}

	
}
