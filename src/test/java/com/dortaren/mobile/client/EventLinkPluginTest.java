/*
 * Sends EventLinkPlugin and ButtonPlugin actions through the bridge of a launched activity and
 * checks their answers. It also checks the files left in app_www and the app root, and the
 * intents, dialogs and preferences they touch. The update, page and file tests use a server
 * started on its sample data, or a socket server that answers with one fixed body. setNetwork
 * switches the reported network between connected and not.
 */
package com.dortaren.mobile.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.dortaren.mobile.client.Attachment.AppPreferences;
import com.dortaren.mobile.client.StaticCommon.StaticCommon;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;

public class EventLinkPluginTest extends AppTestCase {

	@Test
	public void getWwwUpdateInstallsTheServersVersion() throws Exception {
		launch();
		String url = startServer();
		// Stopping the server at once makes the first update fail: the ERROR still carries the
		// installed version 1.0, and its marker file stays.
		server.stop();
		assertEquals("{\"status\":\"ERROR\",\"message\":\"1.0\",\"keepCallback\":false}",
				exec("EventLinkPlugin", "getWwwUpdate", "[[\"" + url + "\",\"300\"]]").toString());
		assertTrue(new File(WWW, "1.0.version").exists());

		url = startServer();
		// A changed file in the server's www must arrive in app_www after the second update.
		write(serverData.resolve("www/Scripts/lib/forms.js").toFile(), "forms");
		// The OK answer carries 2.0, the version that is now current; afterwards neither 1.0
		// marker name is left, and the web view's history has been cleared.
		assertEquals("2.0", exec("EventLinkPlugin", "getWwwUpdate", "[[\"" + url + "\",\"300\"]]", "OK").getString("message"));
		assertEquals("forms", read(new File(WWW, "Scripts/lib/forms.js")));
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
		// Online, the page named in the query string is downloaded to APP_WWW as name plus .html,
		// byte for byte, and the token in the query string is saved in preferences.
		String home = exec("EventLinkPlugin", "getHTMLPage", "[[\"" + url + "\",\"page=home&token=t1&lang=en\",\"off\",\"10\"]]", "OK").getString("message");
		assertEquals(StaticCommon.APP_WWW + "home.html", home);
		assertArrayEquals(Files.readAllBytes(serverData.resolve("pages/home.html")), Files.readAllBytes(new File(home).toPath()));
		assertEquals("t1", new AppPreferences(activity).getToken());
		assertEquals(StaticCommon.APP_WWW + "settings.html",
				exec("EventLinkPlugin", "getHTMLPage", "[[\"" + url + "\",\"page=settings&token=t1\",\"off\"]]").getString("message"));
		// logout answers with the local login.html and clears the saved token to "".
		assertEquals(StaticCommon.APP_WWW + "login.html",
				exec("EventLinkPlugin", "getHTMLPage", "[[\"" + url + "\",\"page=logout&token=t1\",\"off\"]]").getString("message"));
		assertEquals("", new AppPreferences(activity).getToken());
		// A page the server does not have comes back as ERROR.
		assertEquals("ERROR", exec("EventLinkPlugin", "getHTMLPage", "[[\"" + url + "\",\"page=nosuchpage&token=t1\",\"off\"]]").getString("status"));
		// The stalling server announces 1000 bytes more than it sends, so the read can never
		// finish; the action must still end with ERROR rather than wait forever.
		assertEquals("ERROR", exec("EventLinkPlugin", "getHTMLPage", "[[\"" + startOtherServer("<html>", true) + "\",\"page=reports&token=t1\",\"off\",\"1\"]]").getString("status"));

		// With no network and "on", answers come from app_www. home.html, saved earlier, is found.
		// The never-saved activities page gives ERROR_PageNotFound, the form page gives
		// ERROR_ActivityNotFound and reports gives CONNECTION_ERROR.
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
		// The JSON escapes decode to the path C:\docs\Field Report.txt. It is saved as
		// Field_Report.txt: the folders are dropped and the space becomes an underscore.
		assertEquals("OK", exec("EventLinkPlugin", "openMyFile", "[[\"" + url + "\",\"C:\\\\docs\\\\Field Report.txt\",\"tok\",\"en\",\"web\"]]").getString("status"));
		byte[] original = Files.readAllBytes(serverData.resolve("files/Field Report.txt"));
		assertArrayEquals(original, Files.readAllBytes(new File(WWW, "Field_Report.txt").toPath()));

		// The viewer is offered through a chooser wrapping ACTION_VIEW on FileProvider's uri. Type
		// and content are read back through the content resolver, and so through FileProvider.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		Uri uri = view.getData();
		assertEquals("content://com.dortaren.mobile.client.provider/Field_Report.txt", uri.toString());
		assertEquals("text/plain", activity.getContentResolver().getType(uri));
		assertArrayEquals(original, activity.getContentResolver().openInputStream(uri).readAllBytes());

		// back in the app from the launcher: the downloaded file goes
		controller.newIntent(new Intent(Intent.ACTION_MAIN));
		assertFalse(new File(WWW, "Field_Report.txt").exists());

		// a server that gives no link to the file: nothing to view
		String other = startOtherServer("<html>home</html>", false);
		assertEquals("ERROR", exec("EventLinkPlugin", "openMyFile", "[[\"" + other + "\",\"Field Report.txt\",\"tok\",\"en\",\"web\"]]").getString("status"));
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void getMacAddressNamesTheWifiMacAndTheDeviceId() throws Exception {
		launch();
		// The permission is granted first so the device id can be read.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setMacAddress("AC:DE:48:00:11:22");
		shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		// The answer joins labels and values with semicolons: MAC, the wifi MAC, DEI, the device
		// id.
		assertEquals("MAC;AC:DE:48:00:11:22;DEI;356938035643809", exec("EventLinkPlugin", "getMacAddress", "[]").getString("message"));
	}

	@Test
	public void cachedPagesAreFoundAndDeletedButTheKeptOnes() throws Exception {
		launch();
		String form = "6f1c2d3e-4a5b-4c6d-8e9f-0a1b2c3d4e5f.html";
		for (String page : new String[] { form, "activities.html", "reports.html", "login.html" }) {
			write(new File(WWW, page), page);
		}
		write(new File(ROOT, "Inbox/scan.pdf"), "scan");
		write(new File(ROOT, "Temp/photo.jpg"), "photo");
		// Each semicolon-separated name is answered true or false by whether name.html exists in
		// app_www, each answer followed by ";". activities and reports exist and orders does not,
		// giving "true;true;false;".
		assertEquals("true;true;false;", exec("EventLinkPlugin", "getActivitiesInfo", "[[\"activities;reports;orders\"]]").getString("message"));
		// checkFileExist answers the name when the file is there and "" when it is not.
		assertEquals("reports.html", exec("EventLinkPlugin", "checkFileExist", "[[\"reports.html\"]]").getString("message"));
		assertEquals("", exec("EventLinkPlugin", "checkFileExist", "[[\"orders.html\"]]").getString("message"));

		// With "on", reports.html goes and Inbox and Temp are emptied, while the form page and
		// activities.html stay.
		exec("EventLinkPlugin", "deleteCacheFiles", "[[\"on\"]]", "OK");
		assertFalse(new File(WWW, "reports.html").exists());
		assertTrue(new File(WWW, form).exists() && new File(WWW, "activities.html").exists());
		assertEquals(0, new File(ROOT, "Inbox").list().length + new File(ROOT, "Temp").list().length);

		// With "off", the form page and activities.html go too; the pages copied at first start
		// and the version marker stay.
		exec("EventLinkPlugin", "deleteCacheFiles", "[[\"off\"]]", "OK");
		assertFalse(new File(WWW, form).exists() || new File(WWW, "activities.html").exists());
		for (String kept : new String[] { "login.html", "index.html", "settings.html", "welcome.html", "attachoptions.html", "1.0.version" }) {
			assertTrue(kept, new File(WWW, kept).exists());
		}
	}

	@Test
	public void barcodeScannerResultsReachThePage() throws Exception {
		launch();
		for (int resultCode : new int[] { Activity.RESULT_OK, Activity.RESULT_CANCELED }) {
			// exec is called directly because the result only comes after the scanner answers;
			// await runs main-thread work until the scan intent has been started.
			activity.exec("EventLinkPlugin", "barcodeScanner", "scan" + resultCode, "[]");
			await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
			ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
			assertEquals("com.dortaren.mobile.client.SCAN", scan.intent.getAction());
			// The same data comes back for both result codes, so only the code decides between the
			// JSON answer and ERROR.
			Intent data = new Intent().putExtra("SCAN_RESULT", "4006381333931").putExtra("SCAN_RESULT_FORMAT", "EAN_13");
			shadowOf(activity).receiveResult(scan.intent, resultCode, data);
			JSONObject result = result("scan" + resultCode, null);
			if (resultCode == Activity.RESULT_OK) {
				assertEquals("{\"text\":\"4006381333931\",\"format\":\"EAN_13\",\"cancelled\":false}", result.getJSONObject("message").toString());
			} else {
				assertEquals("ERROR", result.getString("status"));
			}
		}
	}

	@Test
	public void progressDialogStartsAndStops() throws Exception {
		launch();
		// The arguments are title and message; progressStop hides the same dialog that
		// progressStart showed.
		exec("EventLinkPlugin", "progressStart", "[\"Sync\",\"Please wait\"]", "OK");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Please wait", shadowOf(dialog).getMessage().toString());
		assertTrue(dialog.isShowing());
		exec("EventLinkPlugin", "progressStop", "[]", "OK");
		assertFalse(dialog.isShowing());
	}

	@Test
	@Config(qualifiers = "fr")
	public void languageDatesAndVersionComeFromTheDevice() throws Exception {
		launch();
		assertEquals("fr", exec("EventLinkPlugin", "getCurrentDeviceLanguage", "[]").getString("message"));
		Settings.System.putString(activity.getContentResolver(), Settings.System.DATE_FORMAT, "yyyy-MM-dd");
		// 29.01.2013 is read with dd.MM.yyyy and written in the device's date format yyyy-MM-dd as
		// 2013-01-29. Text that does not parse gives ERROR.
		assertEquals("2013-01-29", exec("EventLinkPlugin", "getLocalizationDateFormat", "[[\"dd.MM.yyyy\",\"29.01.2013\"]]").getString("message"));
		assertEquals("ERROR", exec("EventLinkPlugin", "getLocalizationDateFormat", "[[\"dd.MM.yyyy\",\"tomorrow\"]]").getString("status"));
		assertEquals(1, exec("EventLinkPlugin", "getClientVersion", "[]").getInt("message"));
		// An unknown EventLinkPlugin action gives ERROR.
		assertEquals("ERROR", exec("EventLinkPlugin", "noSuchAction", "[]").getString("status"));
	}

	@Test
	public void storedTextsReplaceTheBuiltInDialogStrings() throws Exception {
		launch();
		// The one argument is itself JSON text of a flat list, here two keys each followed by its
		// text. The stored text for upload_success_offline must replace the built-in message in
		// the offline dialog that sendJobToServer shows.
		exec("EventLinkPlugin", "updateNativeResource", "[\"[\\\"upload_success_offline\\\",\\\"Hors ligne : tâche enregistrée\\\",\\\"nsi_mobile\\\",\\\"NSi\\\"]\"]", "OK");
		setNetwork(false);
		exec("EventLinkPlugin", "sendJobToServer", "[[0,0,\"job\",\"false\"]]", "OK");
		assertEquals("Hors ligne : tâche enregistrée", dialogMessage());
	}

	@Test
	public void buttonPluginAnswersItsNativeAction() throws Exception {
		launch();
		// nativeAction answers its page argument unchanged; an unknown ButtonPlugin action gives
		// the status INVALID_ACTION rather than ERROR.
		assertEquals("activities.html", exec("ButtonPlugin", "nativeAction", "[\"activities.html\"]", "OK").getString("message"));
		assertEquals("settings.html", exec("ButtonPlugin", "nativeAction", "[\"settings.html\"]", "OK").getString("message"));
		assertEquals("INVALID_ACTION", exec("ButtonPlugin", "getLocalFile", "[]").getString("status"));
	}
}
