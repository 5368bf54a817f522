package com.dortaren.mobile.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;

import com.dortaren.mobile.client.Attachment.AppPreferences;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class NSiMobileActivityTest extends AppTestCase {

	@Test
	public void firstStartCopiesWwwAndLoadsIndexLaterStartsKeepTheirFiles() throws Exception {
		launch();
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
		assertEquals("{\"status\":\"OK\",\"message\":\"1.0\",\"keepCallback\":false}",
				exec("EventLinkPlugin", "getWwwVersion", "[]").toString());
	}
}
