/*
 * Key/value store on top of the SQLite table that LocalStorageHelper creates. The constructor only
 * builds the helper. open must run before insert, update or select, because they use the database
 * handle it fetches, and close releases that handle through the helper. update gives upsert
 * behaviour, and select reads every row and only logs it.
 */
package com.dortaren.mobile.client.LocalStorage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dortaren.mobile.client.Log4Adr;

public class LocalStorageDataSource {
	
	// Database fields
	private SQLiteDatabase database;
	private LocalStorageHelper dbHelper;
	
	public LocalStorageDataSource(Context context) {
		dbHelper = new LocalStorageHelper(context);
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}
	
	public long insert(String key, String value){
		ContentValues values = new ContentValues();
		values.put("key", key);
		values.put("value", value);
		long insertId = database.insert(LocalStorageHelper.TABLE_LOCALSTORAGE, null, values);

		Log4Adr.d("DataSource", "Inserted Id: "+insertId);
		return insertId;
	}
	
	public long update(String key, String value){
		ContentValues values = new ContentValues();
		values.put("key", key);
		values.put("value", value);
		// The key is bound through the ? placeholder, so every row holding that key is rewritten;
		// the result is the count of changed rows.
		long numOfRec =  database.update(LocalStorageHelper.TABLE_LOCALSTORAGE, values, LocalStorageHelper.COLUMN_KEY+"=?", new String[]{String.valueOf(key)});
		
		Log4Adr.d("DataSource", "Updated: "+numOfRec);
		// When no row matched, a new row is added, but the method still returns 0, so the return
		// value does not tell an insert apart from an update.
		if(numOfRec==0){//chua co record thi insert vo
			insert(key, value);
		}
		
		return numOfRec;
	}
	
	public void select(){
		Cursor cur = database.query(LocalStorageHelper.TABLE_LOCALSTORAGE, null, null, null, null, null, null);
		Log4Adr.d("Cursor", "123");
		// Each row's key and value are looked up by column name and only written to the debug log.
		while (cur.moveToNext()) {
            Log4Adr.d("Cursor", "sdfsdfsd");
			String key1 = cur.getString(cur.getColumnIndex("key"));
			String value1 = cur.getString(cur.getColumnIndex("value"));
			Log4Adr.d("Cursor", "key: "+key1);
			Log4Adr.d("Cursor", "value: "+value1);

		}
		cur.close();
	}
}
