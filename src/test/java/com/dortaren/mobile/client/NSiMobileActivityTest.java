/*
 * Checks NSiMobileActivity as users and other apps meet it. The first start copies www into
 * app_www and loads index.html. Also covered are the back key, the plugin bridge and the saving of
 * the shown page. Files shared by other apps are copied into the Inbox, and a page is opened that
 * depends on what is shown. SharingApp is a content provider under a test authority; it hands out
 * ROOT/shared.pdf under the name scan.pdf.
 */
package com.dortaren.mobile.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.dortaren.mobile.client.Attachment.AppPreferences;
import com.dortaren.mobile.client.StaticCommon.StaticCommon;

import java.io.File;
import java.io.FileNotFoundException;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class NSiMobileActivityTest extends AppTestCase {

	@Test
	public void firstStartCopiesWwwAndLoadsIndexLaterStartsKeepTheirFiles() throws Exception {
		launch();
		// The first start loads index.html from app_www, leaves the 1.0 marker and copies folders
		// such as Content/images.
		assertEquals("file:///data/data/com.dortaren.mobile.client/app_www/index.html", shadowOf(activity.appView).getLastLoadedUrl());
		assertTrue(shadowOf(activity.appView).getWebViewClient() instanceof NSiWebViewClient);
		assertTrue(new File(WWW, "1.0.version").exists());
		assertTrue(read(new File(WWW, "index.html")).contains("<h1>index</h1>"));
		assertTrue(new File(WWW, "Content/images").isDirectory());

		// an update has since replaced the marker and a page: a second start keeps both
		new File(WWW, "1.0.version").renameTo(new File(WWW, "2.0.version"));
		write(new File(WWW, "index.html"), "updated");
		launch();
		assertFalse(new File(WWW, "1.0.version").exists());
		assertTrue(new File(WWW, "2.0.version").exists());
		assertEquals("updated", read(new File(WWW, "index.html")));
	}

	@Test
	public void backKeyAsksToExitOnlyOnTheLoginPages() {
		launch();
		new AppPreferences(activity).saveCurrentPage("/data/data/com.dortaren.mobile.client/app_www/home.html");
		// On home.html the back key shows no dialog; on login.html it asks to exit, with a Yes
		// button.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		new AppPreferences(activity).saveCurrentPage("/data/data/com.dortaren.mobile.client/app_www/login.html");
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Do you want to exit application", shadowOf(dialog).getMessage().toString());
		assertEquals("Yes", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
	}

	@Test
	public void theBridgeRunsAPluginActionByServiceName() throws Exception {
		launch();
		// The whole result has this shape, and getWwwVersion answers the installed 1.0.
		assertEquals("{\"status\":\"OK\",\"message\":\"1.0\",\"keepCallback\":false}",
				exec("EventLinkPlugin", "getWwwVersion", "[]").toString());
	}

	@Test
	public void theShownPageIsSavedAndLoadingShowsProgress() {
		launch();
		WebView view = activity.appView;
		// onLoadUrl takes a path relative to the data directory; once the page reaches 100, the
		// saved current page is its absolute APP_WWW path.
		activity.onLoadUrl("app_www/home.html");
		shadowOf(view).getWebChromeClient().onProgressChanged(view, 100);
		assertEquals(StaticCommon.APP_WWW + "home.html", new AppPreferences(activity).getCurrentPage());

		NSiWebViewClient client = (NSiWebViewClient) shadowOf(view).getWebViewClient();
		// The client's progressDialog shows from onPageStarted until onPageFinished.
		client.onPageStarted(view, view.getUrl(), null);
		assertTrue(client.progressDialog.isShowing());
		client.onPageFinished(view, view.getUrl());
		assertFalse(client.progressDialog.isShowing());
	}

	/** Plays the other app that shares a file by content uri. */
	public static class SharingApp extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// The one-row cursor names the file scan.pdf, which becomes the name of the Inbox copy
			// whatever the uri.
			MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME });
			cursor.addRow(new Object[] { "scan.pdf" });
			return cursor;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Every uri opens the same ROOT/shared.pdf.
			return ParcelFileDescriptor.open(new File(ROOT, "shared.pdf"), ParcelFileDescriptor.MODE_READ_ONLY);
		}

		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return "application/pdf"; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
	}

	@Test
	public void attachmentsFromOtherAppsLandInTheInbox() throws Exception {
		File report = new File(android.os.Environment.getExternalStorageDirectory(), "Download/report.pdf");
		write(report, "report");
		launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(report)));
		assertEquals("report", read(new File(ROOT, "Inbox/report.pdf")));
		assertEquals(StaticCommon.APP_WWW + "index.html", shadowOf(activity.appView).getLastLoadedUrl().substring(7));
		// checkAttachment answers the file uri of the Inbox copy.
		assertEquals("file://" + ROOT + "/Inbox/report.pdf", exec("EventLinkPlugin", "checkAttachment", "[]").getString("message"));

		exec("EventLinkPlugin", "setInfoForOfflineMode", "[[\"http://127.0.0.1:9\",\"tok\",\"anna\",\"home\"]]");
		write(new File(ROOT, "shared.pdf"), "scanned");
		Robolectric.setupContentProvider(SharingApp.class, "com.example.scanner");
		Intent viewContent = new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.example.scanner/documents/7"));
		controller.newIntent(viewContent);
		// The content uri's file is copied as scan.pdf, and attachoptions.html is loaded.
		assertEquals("scanned", read(new File(ROOT, "Inbox/scan.pdf")));
		assertTrue(shadowOf(activity.appView).getLastLoadedUrl().endsWith("app_www/attachoptions.html"));

		// a form is shown: it stays
		new AppPreferences(activity).saveCurrentPage(StaticCommon.APP_WWW + "6f1c2d3e-4a5b-4c6d-8e9f-0a1b2c3d4e5f.html");
		activity.onLoadUrl("app_www/6f1c2d3e-4a5b-4c6d-8e9f-0a1b2c3d4e5f.html");
		controller.newIntent(viewContent);
		// A second copy of the same name becomes scan-1.pdf, and the form page stays loaded.
		assertEquals("scanned", read(new File(ROOT, "Inbox/scan-1.pdf")));
		assertTrue(shadowOf(activity.appView).getLastLoadedUrl().endsWith("6f1c2d3e-4a5b-4c6d-8e9f-0a1b2c3d4e5f.html"));

		// a www without a version marker opens the activities page
		new AppPreferences(activity).saveCurrentPage(StaticCommon.APP_WWW + "home.html");
		new File(WWW, "1.0.version").delete();
		write(new File(WWW, "activities.html"), "activities");
		controller.newIntent(viewContent);
		// With home.html shown and no version marker in app_www, activities.html is opened, and
		// the third copy is named scan-2.pdf.
		assertTrue(shadowOf(activity.appView).getLastLoadedUrl().endsWith("app_www/activities.html"));
		assertEquals("file://" + ROOT + "/Inbox/scan-2.pdf", exec("EventLinkPlugin", "checkAttachment", "[]").getString("message"));

		// cleanUpInbox empties the Inbox, after which checkAttachment answers "".
		assertEquals("OK", exec("EventLinkPlugin", "cleanUpInbox", "[]").getString("status"));
		assertEquals(0, new File(ROOT, "Inbox").list().length);
		assertEquals("", exec("EventLinkPlugin", "checkAttachment", "[]").getString("message"));
	}
}
