/*
 * Runs generic SQLite operations through an AssetDatabaseHelper: deleting rows, selecting
 * two-column items, counting, inserting, and looking up logins by PIN. Each method asks the helper
 * for a database; delete, select and insert close it before returning, while countRows and
 * findLoginsByPin leave it open. Two Handlers dismiss the shared progress dialog whenever a
 * message arrives. logout starts the login activity with extras asking it to log out.
 */
package app.core;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;

import in.mpo.mpokiosk.LoginActivity;

import java.util.ArrayList;

public class DataRepository {

	/**
	 * The handlers read this.
	 */
	String responseText = "";
	String extra = "";
	int rowCount = 0, flagCount = 0;
	private final Context context;
	private AssetDatabaseHelper dbHelper;
	/**
	 * Static, so each new repository overwrites it for all instances.
	 */
	private static String databaseName = "";
	private ProgressDialog progressDialog;

	AlertHelper helper = new AlertHelper();



	public DataRepository(Context context, String dbName) {
		this.context = context;
		dbHelper = new AssetDatabaseHelper(context, dbName);
		databaseName = dbName;
		progressDialog = new ProgressDialog(context); // Progress Dialog
	}

	public Handler dialogHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {

			// The nested if has an empty body, so neither msg.what nor responseText changes
			// anything; the dialog is dismissed for every message, and returning false lets the
			// Handler's own handleMessage run as well.
			if (msg.what == 0)
				if (responseText.contains("Y##")) {

				}
			progressDialog.dismiss();

			return false;
		}
	});

	public Handler detailsHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 0)

				if (responseText.contains("KioskDetails")) {

				}
			progressDialog.dismiss();

			return false;
		}
	});

	// Delete function
	public long deleteRows(String strwhere, String[] whereArgs, String Tablename) {

		SQLiteDatabase dbDelete = dbHelper.getWritableDatabase();
		long deleterows = -1;
		if (dbDelete.isOpen()) {

			// An empty where counts the whole table; if it has no rows, no transaction is started
			// and -1 is returned. countRows does not close the shared database, which keeps
			// dbDelete usable here.
			int cCount = countRows(Tablename, "");

			if (cCount != 0) {
				dbDelete.beginTransaction();
				try {

					// strwhere must not be null; an empty string deletes every row in the table.
					if (!strwhere.equals(""))
						deleterows = dbDelete.delete(Tablename, strwhere, whereArgs);
					else
						deleterows = dbDelete.delete(Tablename, null, null);

					if (deleterows == -1)
						dbDelete.endTransaction();
					else
						dbDelete.setTransactionSuccessful();

				} finally {
					// endTransaction commits only if setTransactionSuccessful was called;
					// otherwise it rolls the delete back.
					dbDelete.endTransaction();
				}
			}
			dbDelete.close();
		}
		return deleterows;
	}

	// Select function
	public ArrayList<DonationTypeItem> selectRows(String[] fields, String wherestr, String[] whereArgs, String Tablename) {

		SQLiteDatabase dbSelect = dbHelper.getReadableDatabase();
		ArrayList<DonationTypeItem> fresList = new ArrayList<DonationTypeItem>();

		String strFields = "";
		if (fields.length > 0) {
			for (int index = 0; index < fields.length; index++) {
				strFields = strFields + fields[index] + ",";
			}
			// Drops the trailing comma, e.g. {"Id","Name"} becomes "Id,Name".
			strFields = strFields.substring(0, strFields.length() - 1);
		}

		String STQuery = "SELECT " + strFields + " FROM " + Tablename;

		// wherestr is appended verbatim after a space, so it must carry its own keyword, e.g.
		// "WHERE Active=1" or "ORDER BY Name".
		if (!wherestr.equals("") && wherestr.length() > 0)
			STQuery = STQuery + " " + wherestr;

		Cursor cursor = null;
		if (dbSelect.isOpen()) {
			try {
				cursor = dbSelect.rawQuery(STQuery, null);

				if (cursor.getCount() > 0) {

					if (cursor.moveToFirst()) {
						do {
							// Each row becomes an item built from the columns named by fields[0]
							// and fields[1], so at least two fields are needed; any exception is
							// printed and the rows collected so far are returned.
							fresList.add(new DonationTypeItem(cursor.getString(cursor.getColumnIndex(fields[0])), cursor.getString(cursor
									.getColumnIndex(fields[1]))));

						} while (cursor.moveToNext());

					}
				}
			} catch (Exception exception) {
				exception.printStackTrace();
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}
		if (dbSelect.isOpen()) {
			dbSelect.close();
		}
		return fresList;

	}

	// Count function
	public int countRows(String strTable, String strWhere) {

		int counter = 0;
		SQLiteDatabase dbCount = dbHelper.getWritableDatabase();

		try {
			if (dbCount.isOpen()) {
				// Unlike selectRows, "where" is added here, so strWhere holds only the condition.
				String strQuery = "Select Count(1) As Cnt From " + strTable;
				if (!strWhere.equals(""))
					strQuery = "Select Count(1) As Cnt From " + strTable + " where " + strWhere;
				Cursor cursor = dbCount.rawQuery(strQuery, null);
				cursor.moveToFirst();
				String count = cursor.getString(0);
				// Any failure, such as a missing table, is printed and the count stays 0.
				counter = Integer.parseInt(count);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return counter;
	}

	/* get Login data for PIN ENTRY */

	public ArrayList<PinEntry> findLoginsByPin(String pinNo) {
		SQLiteDatabase dbSelect = dbHelper.getReadableDatabase();
		ArrayList<PinEntry> resList = new ArrayList<PinEntry>();

		String strSQL = "SELECT * FROM KioskLoginDetails WHERE Pin = ? ";
		Cursor myCursor = null;

		if (dbSelect.isOpen()) {
			try {
				myCursor = dbSelect.rawQuery(strSQL, new String[] { pinNo });

				if (myCursor.getCount() > 0 && myCursor.moveToFirst()) {
					do {
						// Reads columns by position (1, 2, 3 and 5 of the table's order), so this
						// depends on KioskLoginDetails keeping that column order.
						resList.add(new PinEntry(myCursor.getString(1), myCursor.getString(2), myCursor.getString(3), myCursor.getString(5)));
					} while (myCursor.moveToNext());
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				if (myCursor != null)
					myCursor.close();
			}
		}
		return resList;
	}

	public long insertRow(String[] columns, String[] values, String tableName) {

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues newTaskValue = new ContentValues();
		long rowValue = -1;

		db.beginTransaction();

		if (columns != null && columns.length > 0) {
			for (int index = 0; index < columns.length; index++) {
				// values must be at least as long as columns; each value is stored as a string.
				newTaskValue.put(columns[index], values[index]);
			}

		}
		try {
			// insertOrThrow raises SQLException on failure; the finally block then ends the
			// transaction without commit, and the exception skips db.close().
			rowValue = db.insertOrThrow(tableName, null, newTaskValue);
			if (rowValue == -1)
				db.endTransaction();
			else
				db.setTransactionSuccessful();

		} finally {
			db.endTransaction();
		}
		db.close();
		return rowValue;
	}

	// default logout page load
	public void logout(Context context) {
		Intent i = new Intent(context, LoginActivity.class);
		i.putExtra("Logout", "Y");
		i.putExtra("Flag", "GetLogout");
		context.startActivity(i);
	}
}
