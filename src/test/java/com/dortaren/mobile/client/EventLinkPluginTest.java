package com.dortaren.mobile.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.dortaren.mobile.client.Attachment.AppPreferences;
import com.dortaren.mobile.client.StaticCommon.StaticCommon;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class EventLinkPluginTest extends AppTestCase {

	@Test
	public void getWwwUpdateInstallsTheServersVersion() throws Exception {
		launch();
		String url = startServer();
		server.stop();
		assertEquals("{\"status\":\"ERROR\",\"message\":\"1.0\",\"keepCallback\":false}",
				exec("EventLinkPlugin", "getWwwUpdate", "[[\"" + url + "\",\"300\"]]").toString());
		assertTrue(new File(WWW, "1.0.version").exists());

		url = startServer();
		assertEquals("2.0", exec("EventLinkPlugin", "getWwwUpdate", "[[\"" + url + "\",\"300\"]]", "OK").getString("message"));
		assertEquals("2.0", StaticCommon.getCurrentWWWVersion());
		assertFalse(new File(WWW, "1.0.version").exists());
		assertFalse(new File(WWW, "1.0.version_").exists());
		assertTrue(read(new File(WWW, "index.html")).contains("version 2.0"));
		assertTrue(shadowOf(activity.appView).wasClearHistoryCalled());
	}

	@Test
	public void getHTMLPageDownloadsPagesAndFallsBackToLocalOnesOffline() throws Exception {
		launch();
		String url = startServer();
		String home = exec("EventLinkPlugin", "getHTMLPage", "[[\"" + url + "\",\"page=home&token=t1&lang=en\",\"off\",\"10\"]]", "OK").getString("message");
		assertEquals(StaticCommon.APP_WWW + "home.html", home);
		assertArrayEquals(Files.readAllBytes(serverData.resolve("pages/home.html")), Files.readAllBytes(new File(home).toPath()));
		assertEquals("t1", new AppPreferences(activity).getToken());
		assertEquals(StaticCommon.APP_WWW + "settings.html",
				exec("EventLinkPlugin", "getHTMLPage", "[[\"" + url + "\",\"page=settings&token=t1\",\"off\"]]").getString("message"));
		assertEquals(StaticCommon.APP_WWW + "login.html",
				exec("EventLinkPlugin", "getHTMLPage", "[[\"" + url + "\",\"page=logout&token=t1\",\"off\"]]").getString("message"));
		assertEquals("", new AppPreferences(activity).getToken());
		assertEquals("ERROR", exec("EventLinkPlugin", "getHTMLPage", "[[\"" + url + "\",\"page=nosuchpage&token=t1\",\"off\"]]").getString("status"));

		setNetwork(false);
		assertEquals(home, exec("EventLinkPlugin", "getHTMLPage", "[[\"" + url + "\",\"page=home&token=t1\",\"on\"]]").getString("message"));
		assertEquals("ERROR_PageNotFound", exec("EventLinkPlugin", "getHTMLPage", "[[\"" + url + "\",\"page=activities&token=t1\",\"on\"]]").getString("message"));
		assertEquals("ERROR_ActivityNotFound", exec("EventLinkPlugin", "getHTMLPage", "[[\"" + url + "\",\"page=6f1c2d3e-4a5b-4c6d-8e9f-0a1b2c3d4e5f&token=t1\",\"on\"]]").getString("message"));
		assertEquals("CONNECTION_ERROR", exec("EventLinkPlugin", "getHTMLPage", "[[\"" + url + "\",\"page=reports&token=t1\",\"on\"]]").getString("message"));
	}

	@Test
	public void openMyFileDownloadsTheFileAndOffersItToAViewer() throws Exception {
		launch();
		String url = startServer();
		exec("EventLinkPlugin", "openMyFile", "[[\"" + url + "\",\"C:\\\\docs\\\\Field Report.txt\",\"tok\",\"en\",\"web\"]]", "OK");
		byte[] original = Files.readAllBytes(serverData.resolve("files/Field Report.txt"));
		assertArrayEquals(original, Files.readAllBytes(new File(WWW, "Field_Report.txt").toPath()));

		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		Uri uri = view.getData();
		assertEquals("content://com.dortaren.mobile.client.provider/Field_Report.txt", uri.toString());
		assertEquals("text/plain", activity.getContentResolver().getType(uri));
		assertArrayEquals(original, activity.getContentResolver().openInputStream(uri).readAllBytes());
	}
}
