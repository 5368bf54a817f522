/*
 * Serves files in StaticCommon.APP_WWW to other apps by content uri. openFile maps the uri's last
 * path segment to a file of that name and opens it read-only. getType looks up the MIME type from
 * that name's extension. query, insert, delete and update change nothing.
 */
package com.dortaren.mobile.client;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import com.dortaren.mobile.client.StaticCommon.StaticCommon;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Lets the viewer chosen by openMyFile read a file that was downloaded into app_www:
 * CONTENT_URI + file name, read-only.
 */
public class FileProvider extends ContentProvider {

	public static final String CONTENT_URI = "content://com.dortaren.mobile.client.provider/";

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		File file = new File(StaticCommon.APP_WWW, uri.getLastPathSegment());
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		// Field_Report.txt gives the extension txt and so text/plain; an extension with no known
		// type gives null.
		String extension = MimeTypeMap.getFileExtensionFromUrl(uri.getLastPathSegment());
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
