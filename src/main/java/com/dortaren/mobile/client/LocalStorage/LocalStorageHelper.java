/*
 * Opens the SQLite file at a fixed path and makes sure it holds a two-column table of text keys
 * and values, both not null. LocalStorageDataSource takes the table and column names from its
 * constants.
 */
package com.dortaren.mobile.client.LocalStorage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LocalStorageHelper extends SQLiteOpenHelper {

	  public static final String TABLE_LOCALSTORAGE = "ItemTable";
	  public static final String COLUMN_KEY = "key";
	  public static final String COLUMN_VALUE = "value";

	  private static final String DATABASE_NAME = "/data/data/com.dortaren.mobile.client/app_database/localstorage/file__0.localstorage";
	  private static final int DATABASE_VERSION = 1;

	  // Database creation sql statement
	  private static final String DATABASE_CREATE = "create table if not exists "
	      + TABLE_LOCALSTORAGE + "(" + COLUMN_KEY + " text not null, "+ COLUMN_VALUE + " text not null);";

	  public LocalStorageHelper(Context context) {
	    super(context, DATABASE_NAME, null, DATABASE_VERSION);
	  }

	  @Override
	  public void onCreate(SQLiteDatabase database) {
	    // The "if not exists" clause lets this run against a file that already has the table
	    // without failing.
	    database.execSQL(DATABASE_CREATE);
	  }

	  @Override
	  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		  // Any version change drops the table and recreates it empty, so stored pairs are lost on
		  // upgrade.
		  db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOCALSTORAGE);
		  onCreate(db);
	  }

	}
