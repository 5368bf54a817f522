/*
 * Checks that LocalStorageDataSource stores keys in the web view's local storage database,
 * file__0.localstorage under app_database/localstorage. It does so by reading ItemTable back with
 * plain SQLite after the data source is closed.
 */
package com.dortaren.mobile.client;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dortaren.mobile.client.LocalStorage.LocalStorageDataSource;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LocalStorageDataSourceTest extends AppTestCase {

	@Test
	public void keysAreInsertedAndUpdatedInTheWebViewsLocalStorage() {
		File folder = new File(ROOT, "app_database/localstorage");
		folder.mkdirs();
		LocalStorageDataSource dataSource = new LocalStorageDataSource(RuntimeEnvironment.getApplication());
		dataSource.open();
		dataSource.insert("token", "t1");
		// update answers 1 for the token it changed and 0 for the absent lang, yet the table read
		// below holds lang=en too.
		assertEquals(1, dataSource.update("token", "t2"));
		assertEquals(0, dataSource.update("lang", "en"));
		dataSource.select();
		dataSource.close();

		SQLiteDatabase database = SQLiteDatabase.openDatabase(new File(folder, "file__0.localstorage").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor rows = database.rawQuery("select key, value from ItemTable order by key", null);
		StringBuilder stored = new StringBuilder();
		while (rows.moveToNext()) {
			stored.append(rows.getString(0)).append('=').append(rows.getString(1)).append(';');
		}
		rows.close();
		database.close();
		// The rows are ordered by key, so lang comes before token.
		assertEquals("lang=en;token=t2;", stored.toString());
	}
}
