/*
 * Acts as a Cordova plugin that turns action names sent from the web layer into native work. It
 * downloads HTML pages and web update archives into the app_www folder, encrypts passwords,
 * uploads jobs and files, scans barcodes and shows progress and alert dialogs. execute branches on
 * the action string and usually returns a PluginResult at once. barcodeScanner and openMyFile
 * instead return NO_RESULT with the callback kept open, and the answer arrives later through
 * onActivityResult or a task. getHTMLPage stores the request in instance fields that downloadfile
 * then reads, so those fields must be set before downloadfile runs. The isDownloading and
 * isUploading flags decide whether the spinner posted to the UI thread actually appears.
 */
package com.dortaren.mobile.client.Plugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.dortaren.mobile.client.Attachment.AppPreferences;
import com.dortaren.mobile.client.Download.UploadFileToServer;
import com.dortaren.mobile.client.Encyption.EncyptionHelper;
import com.dortaren.mobile.client.Log4Adr;
import com.dortaren.mobile.client.MacAddress.MacAddressManager;
import com.dortaren.mobile.client.NSiMobileActivity;
import com.dortaren.mobile.client.OfflineMode.UploadJobProcess;
import com.dortaren.mobile.client.StaticCommon.StaticCommon;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.apache.cordova.api.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventLinkPlugin extends Plugin {
	private static String TAG = "EventLinkPlugin";

	/**
	 * getHTMLPage fills these fields from its arguments and downloadfile reads them, so they keep
	 * the state of the most recent page request between the two methods.
	 */
	private String htmlpath;
	private String serverName;
	private String jsonNamePage;
	private String namePageRequest;
	private String namepage;
	private String langRequest;
	private String lang;
	private String httprequesttimeout;
	/**
	 * Holds the value returned by the last getMacAddress call.
	 */
	private String Macaddress;

	private File file;
	private File sdcard;
	/**
	 * Holds the last result built by getHTMLPage, which is also returned or sent from there.
	 */
	private PluginResult pluginResult;
	/**
	 * Overwritten on every execute call, so onActivityResult reports a scan to whichever callback
	 * id was stored most recently.
	 */
	public String callbackId;
	private PluginResult r = null;
	public int confirmResult = -1;

	/**
	 * spinnerDialog serves page downloads and uploads through showSpinner and hideSpinner;
	 * progressDialog belongs only to progressStart and progressStop.
	 */
	public ProgressDialog spinnerDialog = null;
	public ProgressDialog progressDialog = null;

	/**
	 * These flags are read inside the runnable that showSpinner posts, when it runs rather than
	 * when it is posted, so they decide whether the spinner is shown at all.
	 */
	public boolean isDownloading = false;
	public boolean isUploading = false;

	/**
	 * Passed to startActivityForResult by barcodeScanner and matched in onActivityResult; results
	 * with any other request code are ignored.
	 */
	public static final int REQUEST_CODE = 0x0ba7c0de;

	public EventLinkPlugin() {

	}

	@Override
	public PluginResult execute(String action, JSONArray args, String callbackId) {

		// Stored so that onActivityResult and asynchronous tasks can answer the JavaScript caller
		// after execute has returned.
		this.callbackId = callbackId;
		PluginResult resultToReturn = null;

		Status status = PluginResult.Status.OK;
		String result = "";
		// Created once per call and used by encryptPassword, updateNativeResource and getHTMLPage
		// to persist the key, dictionary, token and language.
		AppPreferences appPreferences = new AppPreferences(ctx.getContext());
		if (action.equals("getMacAddress")) {
			try {
				// Returns whatever MacAddressManager reports, either a MAC address or a device id;
				// any exception becomes an ERROR carrying its message.
				Macaddress = new MacAddressManager(ctx.getContext()).getMacAddressOrDeviceID();

				Log4Adr.d(TAG, "getMacAddress: " + Macaddress);
				resultToReturn = new PluginResult(Status.OK, Macaddress);
			} catch (Exception e) {

				Log4Adr.e(TAG, String.format("getMacAddress - %s", e.getMessage()), e);
				return new PluginResult(Status.ERROR, e.getMessage());
			}

		} else if (action.equals("getWwwUpdate")) {
			try {
				// args[0] is a nested array of the server URL and the zip size; a size that is not
				// a number makes parseLong throw, and the catch below answers ERROR with the
				// current version.
				JSONArray data = args.getJSONArray(0);
				String strServerUrl = data.get(0).toString();
				String strZipSize = data.get(1).toString();
				File file = new File("/data/data/com.dortaren.mobile.client/app_www/www.zip");
				if (file.exists()) {
					Log4Adr.d(TAG, "getWwwUpdate - delete old zip file");
					file.delete();
				}

				boolean bRet = dowloadWwwZipfile(strServerUrl, Long.parseLong(strZipSize));

				if (bRet) {
					// Version files are backed up before unzipping so that a failed unzip can be
					// rolled back with restoreVersionFiles below.
					StaticCommon.backupVersionFiles();
					// do decompress
					Decompress d = new Decompress("/data/data/com.dortaren.mobile.client/app_www/www.zip", "/data/data/com.dortaren.mobile.client/app_www/");
					boolean bUnzipSuccessed = d.unzip();


					// After a good unzip the old version files are removed and the web cache is
					// cleared so the new pages load. Success and failure both carry the current
					// web version string, so the caller can compare versions in either case.
					if (bUnzipSuccessed) {
						StaticCommon.deleteOldVersionFiles();
						((NSiMobileActivity)ctx).clearCache();

						resultToReturn = new PluginResult(Status.OK, StaticCommon.getCurrentWWWVersion());
					} else {
						StaticCommon.restoreVersionFiles();
						resultToReturn = new PluginResult(Status.ERROR, StaticCommon.getCurrentWWWVersion());
					}
				} else {
					resultToReturn = new PluginResult(Status.ERROR, StaticCommon.getCurrentWWWVersion());
				}

			} catch (Exception e) {

				Log4Adr.e(TAG, String.format("getWwwUpdate - %s", e.getMessage()), e);
				resultToReturn = new PluginResult(Status.ERROR, StaticCommon.getCurrentWWWVersion());
			}

		} else if (action.equals("getWwwVersion")) {
			try {

				String strVersion = StaticCommon.getCurrentWWWVersion();

				Log4Adr.d(TAG, "getWwwVersion: " + strVersion);
				resultToReturn = new PluginResult(Status.OK, strVersion);
			} catch (Exception e) {
				
				Log4Adr.e(TAG, String.format("getWwwVersion - %s", e.getMessage()), e);
				return new PluginResult(Status.ERROR, e.getMessage());
			}

		} else if (action.equals("encryptPassword")) {

			String strEncyptedPass="";

			try {
				// args[0] holds the password and the public key; the key is saved in preferences
				// before encryption, so it is stored even when Encrypt then throws.
				JSONArray data = args.getJSONArray(0);
				String strPassword = data.get(0).toString();
				String strPublicKey = data.get(1).toString();
				appPreferences.savePublickey(strPublicKey);
				strEncyptedPass = EncyptionHelper.Encrypt(strPassword, strPublicKey);

			} catch (Exception e) {

				Log4Adr.e(TAG, String.format("encryptPassword - %s", e.getMessage()), e);
				return new PluginResult(Status.ERROR, e.getMessage());
			}
			resultToReturn = new PluginResult(Status.OK, strEncyptedPass);
		} else if (action.equals("getActivitiesInfo")) {
			try {

				JSONArray data = args.getJSONArray(0);
				String listActivity = data.get(0).toString();
				// Takes semicolon-separated page names and answers one flag per name, each
				// followed by ';'. For example, "a;b" with only a.html present gives
				// "true;false;".
				String[] arraActivity = listActivity.split(";");
				String returnData = "";

				for (int i = 0; i < arraActivity.length; i++) {

					File targetLocation = new File("/data/data/com.dortaren.mobile.client/app_www/" + arraActivity[i] + ".html");
					if (targetLocation.exists()) {
						returnData = returnData + "true;";
					} else {
						returnData = returnData + "false;";
					}

				}

				return new PluginResult(Status.OK, returnData);
			}

			catch (Exception e) {

				Log4Adr.e(TAG, String.format("getActivitiesInfo - %s", e.getMessage()), e);
				resultToReturn = new PluginResult(Status.ERROR, e.getMessage());
			}

		} else if (action.equals("deleteCacheFiles")) {
			try {
				JSONArray data = args.getJSONArray(0);
				// The first element chooses the filter: "off" deletes everything except .version
				// files and the fixed shell pages, so downloaded activity pages go too. Any other
				// value also keeps GUID-named pages and activities.html. For example, a GUID-named
				// .html page survives with "on" but is deleted with "off".
				String isCacheActivitiesEnable = data.get(0).toString();

				File WwwFolder = new File("/data/data/com.dortaren.mobile.client/app_www/");
				FilenameFilter lisinghtml;
				File[] lisOfHtmlFiles;
				if (isCacheActivitiesEnable.equals("off")) {
					lisinghtml = new FilenameFilter() {
						public boolean accept(File dir, String name) {
							return (!name.endsWith(".version")
									&& !name.equalsIgnoreCase("login.html")
									&& !name.equalsIgnoreCase("quicklogin.html") 
									&& !name.equalsIgnoreCase("home.html")
									&& !name.equalsIgnoreCase("settings.html")
									&& !name.equalsIgnoreCase("index.html")
									&& !name.equalsIgnoreCase("attachoptions.html") 
									&& !name.equalsIgnoreCase("welcome.html"));
						}
					};

				} else {
					lisinghtml = new FilenameFilter() {
						public boolean accept(File dir, String name) {
							return (!name.endsWith(".version") 
									&& !EventLinkPlugin.this.IsGUID(name)
									&& !name.equalsIgnoreCase("activities.html") 
									&& !name.equalsIgnoreCase("login.html")
									&& !name.equalsIgnoreCase("quicklogin.html") 
									&& !name.equalsIgnoreCase("home.html")
									&& !name.equalsIgnoreCase("settings.html")
									&& !name.equalsIgnoreCase("index.html")
									&& !name.equalsIgnoreCase("attachoptions.html") 
									&& !name.equalsIgnoreCase("welcome.html"));
						}
					};
				}

				// listFiles returns null when the folder is missing or cannot be read, hence the
				// null check before the loop.
				lisOfHtmlFiles = WwwFolder.listFiles(lisinghtml);

				if (lisOfHtmlFiles != null) {
					for (int i = 0; i < lisOfHtmlFiles.length; i++) {
						if (lisOfHtmlFiles[i].delete()) {
							Log4Adr.e(TAG, String.format("%s is deleted!", lisOfHtmlFiles[i].getName()));
						}
					}
				}
				// The inbox and temp folders are cleaned even when the listing returned null.
				StaticCommon.cleanUpInboxFolder();
				StaticCommon.cleanUpTempFolder();

			} catch (Exception e) {

				Log4Adr.e(TAG, String.format("deleteCacheFiles - %s", e.getMessage()), e);
				return new PluginResult(Status.ERROR, e.getMessage());
			}
			resultToReturn = new PluginResult(Status.OK, "");

		} else if (action.equals("setInfoForOfflineMode")) {
			String strRet = "";
			try {
				// args[0] holds the server URL, token, user name and page name. On "logout" the
				// stored credentials are blanked; otherwise they are set and uploading of pending
				// jobs starts. The page name is echoed back as the result.
				JSONArray data = args.getJSONArray(0);
				String strServerUrl = data.get(0).toString();
				String strToken = data.get(1).toString();
				String strUsername = data.get(2).toString();
				String strPageName = data.get(3).toString();
				strRet = strPageName;

				UploadJobProcess oUploadJobProcess = UploadJobProcess.getInstance();
				if ("logout".equals(strPageName)){
					oUploadJobProcess.setRequiredInfo("","","");	
				}else{
					oUploadJobProcess.setRequiredInfo(strServerUrl,strToken,strUsername);	
					
					UploadJobProcess.getInstance().setContext(ctx.getContext());
					UploadJobProcess.getInstance().StartUploadAllJobs();
					
				}

			} catch (Exception e) {

				Log4Adr.e(TAG, String.format("setInfoForOfflineMode - %s", e.getMessage()), e);
				return new PluginResult(Status.ERROR, e.getMessage());
			}
			resultToReturn = new PluginResult(Status.OK, strRet);

		} else {
			if (action.equals("sendJobToServer")) {
				isUploading = true;
				showSpinner();
				// Any code other than 0 to 3 matches none of the branches below; execution then
				// falls through the remaining action checks to the final else, which answers the
				// generic error result.
				int uploadReturn = 1;// 0:successed, 1:failed, 2:saved offline, 3:unknown form

				try {
					JSONArray data = args.getJSONArray(0);
					data.get(1).toString();
					String strJobName = data.get(2).toString();
					String strEncryptJob = "false";
					// The optional fourth element is the encryption flag; when it is missing or
					// empty, "false" is passed on.
					if (data.length() > 3) {
						strEncryptJob = data.get(3).toString();

						if ((strEncryptJob == null) || "".equals(strEncryptJob)) {
							strEncryptJob = "false";
						}

					}

					UploadJobProcess oUploadJobProcess = UploadJobProcess.getInstance();
					oUploadJobProcess.setContext(ctx.getContext());
					oUploadJobProcess.setEncryptJobEnable(strEncryptJob);
					uploadReturn = oUploadJobProcess.UploadJob(strJobName);

				} catch (Exception e) {
					if (e != null) {
						Log4Adr.e(TAG, String.format("sendJobToServer - %s", e.getMessage()), e);
						e.printStackTrace();
					}
					uploadReturn = 1;
				}
				
				// Both flags are cleared before hideSpinner, so a showSpinner runnable that has
				// not run yet finds them false and does not show a dialog.
				isUploading = false;
				hideSpinner();
				// Success, saved offline and unknown form each show an alert with localized text
				// from getText and return OK; only a failure returns ERROR.
				if (uploadReturn == 0) {// successed
					String title = getText("upload_success_title");
					String msg = getText("upload_success");
					
					showAlertDialog(title, msg);
					
					return new PluginResult(Status.OK, "");
				} else if (uploadReturn == 1) {// failed
					return new PluginResult(Status.ERROR, "error");
				} else if (uploadReturn == 2) {// saved offline
					String title = getText("nsi_mobile");
					String msg = getText("upload_success_offline");
					showAlertDialog(title, msg);
					return new PluginResult(Status.OK, "");
				} else if (uploadReturn == 3) {// unknown form
					String title = getText("nsi_mobile");
					String msg = getText("form_not_found");
					showAlertDialog(title, msg);
					return new PluginResult(Status.OK, "");
				}
			}
			if (action.equals("uploadFile")) {
				isUploading = true;
				showSpinner();
				boolean uploadReturn = false;

				try {
					// args[0] holds the server URL, the token and the local file path; any
					// exception is treated as a failed upload.
					JSONArray data = args.getJSONArray(0);
					String strServerUrl = data.get(0).toString();
					String strToken = data.get(1).toString();
					String strPath = data.get(2).toString();

					uploadReturn = UploadFileToServer.doFileUpload(strPath, strServerUrl, strToken);

				} catch (Exception e) {
					if (e != null) {
						Log4Adr.e(TAG, String.format("sendJobToServer - %s", e.getMessage()), e);
						e.printStackTrace();
					}
					uploadReturn = false;
				}

				isUploading = false;
				hideSpinner();
				if (uploadReturn) {// successed
					return new PluginResult(Status.OK, "");
				} else {// failed
					return new PluginResult(Status.ERROR, "error");
				}
			} else if (action.equals("checkAttachment")) {

				try {
					// An attachment path is reported only while the inbox holds files; with an
					// empty inbox the result is "".
					String strActivity = UploadJobProcess.getInstance().getAttachmentPath();

					if (StaticCommon.isInboxEmpty()) {
						strActivity = "";
					}
					resultToReturn = new PluginResult(Status.OK, strActivity);
				} catch (Exception e) {
					e.printStackTrace();
					resultToReturn = new PluginResult(Status.ERROR, "error");
				}

			} else if (action.equals("barcodeScanner")) {
				// Starts the scanner through an implicit intent with a custom action. NO_RESULT
				// with keepCallback leaves the JavaScript callback open until onActivityResult
				// answers.
				Intent intentToCallnsiBarCodeScanner = new Intent("com.dortaren.mobile.client.SCAN");
				intentToCallnsiBarCodeScanner.addCategory(Intent.CATEGORY_DEFAULT);
				ctx.startActivityForResult(this, intentToCallnsiBarCodeScanner, REQUEST_CODE);

				resultToReturn = new PluginResult(Status.NO_RESULT);
				resultToReturn.setKeepCallback(true);

			} else if (action.equals("progressStart")) {

				try {
					status = PluginResult.Status.OK;
					// Unlike most actions, title and message are read straight from args rather
					// than from a nested array; isSynch marks this action as synchronous.
					progressStart(args.getString(0), args.getString(1));
					resultToReturn = new PluginResult(status, result);
				} catch (Exception e) {
					resultToReturn = new PluginResult(PluginResult.Status.ERROR);
				}
			} else if (action.equals("progressStop")) {
				try {
					progressStop();
					resultToReturn = new PluginResult(status, result);
				} catch (Exception e) {
					resultToReturn = new PluginResult(PluginResult.Status.ERROR);
				}

			} else if (action.equals("getCurrentDeviceLanguage")) {
				String language = "";
				try {
					// The configuration's locale language is preferred; when it is blank, the
					// default locale's language is used instead.
					final Configuration config = ctx.getContext().getResources().getConfiguration();

					if (config.locale.getLanguage() != null && !config.locale.getLanguage().trim().equals(""))
						language = config.locale.getLanguage();
					else
						language = Locale.getDefault().getLanguage();

					Log4Adr.i(TAG, "getCurrentDeviceLanguage - " + language);

					resultToReturn = new PluginResult(Status.OK, language);
				} catch (Exception e) {
					resultToReturn = new PluginResult(PluginResult.Status.ERROR);
				}
			} else if (action.equals("getLocalizationDateFormat")) {
				try {

					// getLocalizationDateFormat('dd.MM.yyyy','29.01.2013')
					JSONArray data = args.getJSONArray(0);
					// The date is parsed with the caller's pattern and formatted with the device's
					// date format setting. When that setting is empty, the system default date
					// format is used instead. With the example above and a device format of
					// "MM/dd/yyyy", the result is "01/29/2013".
					String dateFormat = data.get(0).toString();
					String dateString = data.get(1).toString();

					SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
					Date date = formatter.parse(dateString);

					SimpleDateFormat iso8601Format;
					String format = Settings.System.getString(ctx.getContentResolver(), Settings.System.DATE_FORMAT);
					if (TextUtils.isEmpty(format)) {
						// The cast assumes the platform returns a SimpleDateFormat; a
						// ClassCastException would be caught below and become an ERROR.
						iso8601Format = (SimpleDateFormat) android.text.format.DateFormat.getDateFormat(ctx.getApplicationContext());
					} else {
						iso8601Format = new SimpleDateFormat(format);
					}
					String finalDate = iso8601Format.format(date);

					resultToReturn = new PluginResult(Status.OK, finalDate);
				} catch (Exception e) {
					Log4Adr.e(TAG, String.format("getLocalizationDateFormat - %s", e.getMessage()), e);
					resultToReturn = new PluginResult(Status.ERROR, e.getMessage());
				}
			}

			else if (action.equals("getClientVersion")) {

				try {
					PackageManager manager = ctx.getPackageManager();
					PackageInfo info = manager.getPackageInfo(ctx.getPackageName(), 0);
					// Answers the integer versionCode of the installed package, not the web
					// version.
					resultToReturn = new PluginResult(Status.OK, info.versionCode);

				} catch (PackageManager.NameNotFoundException nnfe) {
					resultToReturn = new PluginResult(Status.ERROR, nnfe.getMessage());
				}
			} else if (action.equals("updateNativeResource")) {
				try {
					Hashtable<String, String> dic = new Hashtable<String, String>();
					// args[0] is a string holding a flat JSON array of alternating keys and
					// values. For example, ["ok","OK","cancel","Cancel"] gives two entries. An odd
					// length makes getString(i + 1) throw, so nothing is saved. getText looks in
					// this saved dictionary first.
					JSONArray jsonArray = new JSONArray(args.get(0).toString());
					Log.i("updateNativeResource", "jsonArray: " + jsonArray);
					for (int i = 0; i < jsonArray.length(); i += 2) {
						String key = jsonArray.getString(i);
						String value = jsonArray.getString(i + 1);
						dic.put(key, value);
						Log.i("updateNativeResource", "resource key: " + key);
						Log.i("updateNativeResource", "resource value: " + value);
					}

					appPreferences.saveDictionary(dic);

					return new PluginResult(Status.OK, "");

				} catch (Exception e) {

					Log4Adr.e(TAG, "updateNativeResource - " + e.getMessage(), e);
					resultToReturn = new PluginResult(Status.ERROR, e.getMessage());
				}

			} else {
				if (action.equals("openMyFile")) {
					try {
						// args[0] holds the server URL, the file path, the token, the language and
						// an optional fifth source value. ShareIntentTask receives this plugin and
						// the callback id so it can answer after the download.
						JSONArray data = args.getJSONArray(0);
						String strServerUrl = data.get(0).toString();
						String strPath = data.get(1).toString();
						String token = data.get(2).toString();
						String lang = data.get(3).toString();
						String source = "";

						if (data.length() > 4)
							source = data.get(4).toString();

						Log.i("EventLinkPlugin", "strServerUrl: " + strServerUrl);
						Log.i("EventLinkPlugin", "strFilePath: " + strPath);
						Log.i("EventLinkPlugin", "lang: " + lang);
						Log.i("EventLinkPlugin", "source: " + source);


						ShareIntentTask shareIntentTask = new ShareIntentTask(ctx.getContext(), callbackId, this, strServerUrl, token, lang, source);
						shareIntentTask.execute(strPath);
						// the task sends the result when the file is downloaded
						resultToReturn = new PluginResult(Status.NO_RESULT);
						resultToReturn.setKeepCallback(true);

					} catch (JSONException e) {
						Log4Adr.e(TAG, e.getMessage(), e);
					}
				} else if (action.equals("checkFileExist")) {
					try {
						JSONArray data = args.getJSONArray(0);
						String fileName = data.get(0).toString();
						// Both cases answer OK; the file name means the file exists in app_www,
						// and an empty string means it does not.
						File targetLocation = new File("/data/data/com.dortaren.mobile.client/app_www/" + fileName);
						if (targetLocation.exists()) {
							resultToReturn = new PluginResult(Status.OK, fileName);
						} else {
							resultToReturn = new PluginResult(Status.OK, "");
						}
					} catch (Exception e) {
						resultToReturn = new PluginResult(Status.ERROR, e.getMessage());
					}

				} else {
					if (action.equals("cleanUpInbox")) {
						try {
							StaticCommon.cleanUpInboxFolder();
							resultToReturn = new PluginResult(Status.OK, "");
						} catch (Exception e) {
							Log4Adr.e(TAG, e.getMessage(), e);
						}
					} else if (action.equals("getHTMLPage")) {
						Log4Adr.i(TAG, "getHTMLPage");
						boolean isOfflineMode = false;
						try {

							// args[0] holds the server name, the query string, the offline flag
							// and an optional timeout in seconds. Offline mode applies only when
							// the flag is "on" and there is no network connection, so a reachable
							// network always forces a download.
							JSONArray jsonArray = args.getJSONArray(0);
							Log4Adr.i(TAG, "jsonArray = " + jsonArray);
							if (jsonArray != null) {
								serverName = jsonArray.get(0).toString();
								jsonNamePage = jsonArray.get(1).toString();
								if (jsonArray.get(2) == null) {
									isOfflineMode = false;
								} else {
									isOfflineMode = "on".equalsIgnoreCase(jsonArray.get(2).toString());
								}
								if (isOfflineMode){
									if (UploadJobProcess.getInstance().haveNetworkConnection()){
										isOfflineMode = false;
									}
									else{
										isOfflineMode = true;
									}
								}
								else{
									isOfflineMode = false;
								}
								if (jsonArray.length() > 3) {
									httprequesttimeout = jsonArray.get(3).toString();
								}
							}

							// The query is split on '&' and '='. For example,
							// "page=home&token=abc&lang=en" gives namepage "home", saves token
							// "abc" and, below, saves language "en".
							String[] nameArray = jsonNamePage.split("&");
							namePageRequest = nameArray[0];
							namepage = namePageRequest.split("=")[1];
							Log4Adr.i("EventLinkPlugin", "getHtmlPage - namepage: " + namepage);

							// Logout pages clear the stored token. Other pages save the value of
							// the second segment, or an empty token when that segment has no value
							// after '='.
							if (namepage.contains("logout")) {
								appPreferences.saveToken("");
							} else {
								String sjToken = nameArray[1];
								String[] str = sjToken.split("=");
								
								if(str!=null && str.length>1){
									appPreferences.saveToken(str[1]);
								}else{
									appPreferences.saveToken("");
								}
							}

							// the language is the last segment, after page and token
							langRequest = nameArray[nameArray.length - 1];
							// The language is saved only when the last segment contains "lang";
							// otherwise the stored language is left unchanged.
							if (langRequest.contains("lang")) {
								appPreferences.saveLang(langRequest.split("=")[1]);
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						Log4Adr.i(TAG, "jsonArray: " + jsonNamePage);
						// The logout pages map to the local login pages, so the file path below
						// points at login.html or quicklogin.html.
						if("logout".equals(namepage)){
							namepage = "login";
						}
						else if("quicklogout".equals(namepage)){
							namepage = "quicklogin";
						}
						file = new File("/data/data/com.dortaren.mobile.client/app_www/" + namepage + ".html");
						

						if (!isOfflineMode) {
							// These four pages are served from the local copy even when online,
							// without contacting the server.
							if (namepage.equals("settings") || namepage.equals("index") || namepage.equals("welcome") || namepage.equals("attachoptions")) {
								htmlpath = file.toString();
							}else{
							
								// The flag is set before showSpinner so that its runnable shows
								// the dialog; the download itself runs synchronously on this
								// thread.
								isDownloading = true;
								showSpinner();
								htmlpath = downloadfile();
								isDownloading = false;
								hideSpinner();
								
								// An empty path means nothing was downloaded, so an ERROR is
								// returned with the callback kept open.
								if (htmlpath.equals("")) {
									Log4Adr.d("EventLinkPlugin", String.format("Html Page '%s' is Empty...", namepage));
									pluginResult = new PluginResult(PluginResult.Status.ERROR, htmlpath);
									pluginResult.setKeepCallback(true);
									return pluginResult;
								}
							}
						} else {
							// Offline, the page must already exist locally. A GUID-shaped name
							// gives ERROR_ActivityNotFound, home or activities gives
							// ERROR_PageNotFound, and any other name gives CONNECTION_ERROR. This
							// pattern has no .html suffix because namepage has no extension.
							if (!file.exists()) {
								String errMsg;
								if (namepage.matches("^(\\{{0,1}([0-9a-fA-F]){8}-([0-9a-fA-F]){4}-([0-9a-fA-F]){4}-([0-9a-fA-F]){4}-([0-9a-fA-F]){12}\\}{0,1})$"))
									errMsg = "ERROR_ActivityNotFound";
								else if (namepage.equalsIgnoreCase("home") || namepage.equalsIgnoreCase("activities"))
									errMsg = "ERROR_PageNotFound";
								else{
									errMsg = "CONNECTION_ERROR";
								}

								return new PluginResult(PluginResult.Status.ERROR, errMsg);
							}
							htmlpath = file.toString();
						}

						// call failed function...
						if (htmlpath == null || "".equals(htmlpath)) {
							// Only settings falls back to its local file path; any other page with
							// no path ends in an ERROR.
							if (!namepage.equals("settings")) {
								pluginResult = new PluginResult(PluginResult.Status.ERROR, htmlpath);
								pluginResult.setKeepCallback(true);
								return pluginResult;
							} else {
								htmlpath = file.toString();
							}
						}
						// leaving the activity pages clears the pending attachment path
						UploadJobProcess oUploadJobProcess = UploadJobProcess.getInstance();
						String strCurrentPage = oUploadJobProcess.m_strCurrentPage;

						// The attachment path is cleared only when moving from activities or a
						// GUID activity page to a page that is neither. For example, activities to
						// home clears it, while activities to a GUID page keeps it.
						if (oUploadJobProcess.m_isGetAttachmentPath) {

							if ("activities".equals(strCurrentPage) || strCurrentPage.matches("^(\\{{0,1}([0-9a-fA-F]){8}-([0-9a-fA-F]){4}-([0-9a-fA-F]){4}-([0-9a-fA-F]){4}-([0-9a-fA-F]){12}\\}{0,1})$")) {
								if (!"activities".equals(namepage) && !namepage.matches("^(\\{{0,1}([0-9a-fA-F]){8}-([0-9a-fA-F]){4}-([0-9a-fA-F]){4}-([0-9a-fA-F]){4}-([0-9a-fA-F]){12}\\}{0,1})$")) {
									oUploadJobProcess.m_isGetAttachmentPath = false;
									oUploadJobProcess.setAttachmentPath("");
								}
							}
						}

						// The new page is recorded after the check above, so the next call
						// compares against the page shown now.
						UploadJobProcess.getInstance().m_strCurrentPage = namepage;

						Log4Adr.i(TAG, "PluginResult - return ok htmlpath: " + htmlpath);
						pluginResult = new PluginResult(PluginResult.Status.OK, htmlpath);
						pluginResult.setKeepCallback(false);
						// The OK result is pushed through success() and also returned, without
						// keeping the callback.
						success(pluginResult, callbackId);
						resultToReturn = pluginResult;

					} else {
						// Any action name not matched above ends here with an ERROR and the
						// callback kept open.
						Log4Adr.i("getHTMLPage action", "Errors: " + PluginResult.Status.ERROR);
						pluginResult = new PluginResult(PluginResult.Status.ERROR, "ERROR_Messeage");
						pluginResult.setKeepCallback(true);
						resultToReturn = pluginResult;

					}
				}
			}
		}

		return resultToReturn;

	}

	/**
	 * Used by the delete filter on directory entries, so unlike the page-name checks in execute
	 * this pattern includes the html extension; a null name counts as no match.
	 */
	private boolean IsGUID(String expression) {
		return (expression != null ? expression.matches("^(\\{{0,1}([0-9a-fA-F]){8}-([0-9a-fA-F]){4}-([0-9a-fA-F]){4}-([0-9a-fA-F]){4}-([0-9a-fA-F]){12}\\}{0,1}).html$") : false);
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before comparing. The appended separator
	 * stops a sibling such as "app_www2" from counting as inside. For example, a namepage of
	 * "../x" resolves outside the folder and gives false.
	 */
	private static boolean isInsideFolder(File folder, File target) throws IOException {
		String folderPath = folder.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		return targetPath.startsWith(folderPath + File.separator);
	}

	private WifiManager getSystemService(String wifiService) {
		Macaddress = wifiService;
		return null;
	}

	/**
	 * Copies src into dst through a channel transfer, creating dst if needed, and then deletes
	 * src, so the net effect is a move; nothing happens when src does not exist.
	 */
	private void copyFile(File src, File dst) throws IOException {
		if (src.exists()) {

			if (!dst.exists()) {
				dst.createNewFile();
			}
			FileChannel inChannel = new FileInputStream(src).getChannel();
			FileChannel outChannel = new FileOutputStream(dst).getChannel();
			if (outChannel != null && inChannel != null) {
				outChannel.transferFrom(inChannel, 0, inChannel.size());
			}

			if (inChannel != null) {
				inChannel.close();
				src.delete();
			}
			if (outChannel != null) {
				outChannel.close();
			}
		}
	}

	/**
	 * Fetches serverName + "/gethtmlpage.html?" + jsonNamePage into app_www/<namepage>.html and
	 * returns that path. It returns "" when the server name contains "null", when the body is
	 * empty, or on any failure. It depends on getHTMLPage having set the fields first.
	 */
	public String downloadfile() {
		boolean isEmpty = true;
		String destFilePath = "";
		File destinationPath = null;
		Log4Adr.i(TAG, "Start downloadfile");

		if (!serverName.contains("null")) {
			Log4Adr.i(TAG, "Start download file...");
			int MAX_TIMEOUT;
			InputStream input = null;
			OutputStream output = null;
			try {

				URL url = new URL(serverName + "/gethtmlpage.html?" + jsonNamePage);

				// The timeout is given in seconds and defaults to 60; "30" becomes 30000 ms for
				// both the connect and the read timeout.
				if (httprequesttimeout == null) {
					httprequesttimeout = "60";
				}
				MAX_TIMEOUT = Integer.parseInt(httprequesttimeout) * 1000;

				Log4Adr.i(TAG, "urlConnection path: " + url.getPath());
				Log4Adr.i(TAG, "urlConnection jsonNamePage: " + jsonNamePage);

				URLConnection urlConnection = url.openConnection();
				urlConnection.setConnectTimeout(MAX_TIMEOUT);
				urlConnection.setReadTimeout(MAX_TIMEOUT);

				Log4Adr.i(TAG, "Start connect to server");
				urlConnection.connect();

				input = new BufferedInputStream(urlConnection.getInputStream());

				File wwwFolder = new File("/data/data/com.dortaren.mobile.client/app_www/");
				destinationPath = new File(wwwFolder, namepage + ".html");
				// Rejects a page name that would resolve outside app_www, closing the input before
				// throwing so the catch below handles it like any other failure.
				if (!isInsideFolder(wwwFolder, destinationPath)) {
					input.close();
					destinationPath = null;
					throw new IOException("Invalid page name: " + namepage);
				}

				output = new FileOutputStream(destinationPath);
				destFilePath = destinationPath.toString();
				byte data[] = new byte[1024];
				int count;
				// read returns -1 at end of stream; a body that yields no bytes leaves isEmpty
				// true, so "" is returned even though the file was created.
				while ((count = input.read(data)) > 0) {
					isEmpty = false;
					output.write(data, 0, count);
				}

				output.close();
			} catch (Exception e) {
				if (e != null) {
					Log4Adr.e(TAG, "downloadfile - " + e.getMessage(), e);
				}
				// a page cut short is no page
				isEmpty = true;
				// A partially written file is deleted only when its output stream had been opened.
				if (output != null) {
					destinationPath.delete();
				}
			} finally {
				StaticCommon.closeStreams(input, output);
			}
		}
		Log4Adr.i(TAG, "File downloaded");
		if (isEmpty) {
			destFilePath = "";
		} else {
			destFilePath = destinationPath.toString();
		}
		return destFilePath;
	}

	public boolean dowloadWwwZipfile(String strServerUrl, long filesize) {
		if (!strServerUrl.contains("null")) {
			Log4Adr.i(TAG, "Start download file...");
			int MAX_TIMEOUT = 60 * 1000;
			InputStream input = null;
			OutputStream output = null;
			try {
				
				SimpleDateFormat iso8601Format = new SimpleDateFormat("yyyyMMdd_HHmmss");

				// The timestamp query, for example "?20130129_143000", makes each request URL
				// distinct.
				URL url = new URL(strServerUrl + "/Home/DownloadWwwUpdate?" + iso8601Format.format(new Date()));

				Log4Adr.i(TAG, "urlConnection path: " + url.getPath());
				Log4Adr.i(TAG, "urlConnection jsonNamePage: " + jsonNamePage);

				URLConnection urlConnection = url.openConnection();
				urlConnection.setConnectTimeout(MAX_TIMEOUT);
				urlConnection.setReadTimeout(MAX_TIMEOUT);

				Log4Adr.i(TAG, "Start connect to server");
				urlConnection.connect();

				input = new BufferedInputStream(urlConnection.getInputStream());

				File destinationPath = new File("/data/data/com.dortaren.mobile.client/app_www/", "www.zip");


				output = new FileOutputStream(destinationPath);

				byte data[] = new byte[1024];
				int count;
				while ((count = input.read(data)) > 0) {
					output.write(data, 0, count);

				}

				output.close();

			} catch (Exception e) {
				Log4Adr.e(TAG, String.format("Dowloadfile - %s", e.getMessage()), e);
				return false;
			} finally {
				StaticCommon.closeStreams(input, output);
			}
		}
		Log4Adr.i(TAG, "File downloaded");

		return true;
	}

	/**
	 * Handles only the scanner request. RESULT_OK sends text, format and cancelled false through
	 * success. A cancel sends an empty text with cancelled true through error. Any other result
	 * code sends a bare ERROR. Each answer goes to the callback id stored by the last execute
	 * call.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		try {
			if (requestCode == REQUEST_CODE) {

				Log4Adr.i("EventLinkPlugin", "resultCode: " + resultCode);

				if (resultCode == Activity.RESULT_OK) {
					JSONObject obj = new JSONObject();
					try {
						Log4Adr.i("EventLinkPlugin", "Barcode scanner RESULT_OK");
						obj.put("text", intent.getStringExtra("SCAN_RESULT"));
						obj.put("format", intent.getStringExtra("SCAN_RESULT_FORMAT"));
						obj.put("cancelled", false);

						Log4Adr.i("EventLinkPlugin", "Barcode scanner text: " + obj.getString("text"));
						Log4Adr.i("EventLinkPlugin", "Barcode scanner format: " + obj.getString("format"));
						Log4Adr.i(TAG, "json: " + obj);
					} catch (Exception e) {
						Log4Adr.e(TAG, "onActivityResult - " + e.getMessage(), e);
					}

					r = new PluginResult(Status.OK, obj);

					Log4Adr.i("EventLinkPlugin", "CallbackID: " + callbackId);
					r.setKeepCallback(false);
					this.success(r, callbackId);
				} else if (resultCode == Activity.RESULT_CANCELED) {
					JSONObject obj = new JSONObject();
					try {
						Log4Adr.i("EventLinkPlugin", "Barcode scanner RESULT_CANCELED");
						obj.put("text", "");
						obj.put("format", "");
						obj.put("cancelled", true);

						Log4Adr.i("EventLinkPlugin", "Barcode scanner text: " + obj.getString("text"));
						Log4Adr.i("EventLinkPlugin", "Barcode scanner format: " + obj.getString("format"));
					} catch (Exception e) {
						Log4Adr.e(TAG, "onActivityResult - " + e.getMessage(), e);
					}

					r = new PluginResult(Status.ERROR, obj);
					this.error(r, callbackId);

				} else {
					r = new PluginResult(Status.ERROR);
					this.error(r, callbackId);
				}
			}
		} catch (Exception e) {
			Log4Adr.e("EventLinkPlugin", e.getMessage(), e);
			r = new PluginResult(Status.ERROR);
			this.error(r, callbackId);
		}
	}

	@Override
	public boolean isSynch(String action) {

		// progress dialog actions are run synchronously

		if (action.equals("progressStart")) {

			return true;
		}

		if (action.equals("progressStop")) {
			return true;
		}

		return false;
	}

	/**
	 * Any existing dialog is dismissed first so only one is shown at a time. The new
	 * non-cancelable, indeterminate spinner is built and shown on the UI thread after this method
	 * returns.
	 */
	public synchronized void progressStart(final String title, final String message) {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		final Context context = this.ctx.getContext();

		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				progressDialog = new ProgressDialog(context);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setCancelable(false);
				progressDialog.setIndeterminate(true);
				progressDialog.setTitle(title);
				progressDialog.setMessage(message);
				progressDialog.show();
			}
		};
		this.ctx.runOnUiThread(runnable);

	}

	public synchronized void progressStop() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Reuses spinnerDialog when it exists and shows it only if a download or upload flag is still
	 * set when the runnable runs on the UI thread.
	 */
	private void showSpinner() {
		Log4Adr.i("EventLinkPlugin", "showSpinner");
		final Context context = this.ctx.getContext();
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {

					if (spinnerDialog == null) {
						Log4Adr.i("EventLinkPlugin", "showSpinner - create spinner");
						spinnerDialog = new ProgressDialog(context);
						spinnerDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						spinnerDialog.setCancelable(false);
						spinnerDialog.setIndeterminate(true);
					}

					if (!spinnerDialog.isShowing()) {
						if (isDownloading || isUploading) {
							Log4Adr.i("EventLinkPlugin", "showSpinner - create and show spinner");
							spinnerDialog.show();
						}
					}
				} catch (Exception e) {
					Log4Adr.i("EventLinkPlugin", "showSpinner - exception");
					if (e != null) {
						Log4Adr.e("EventLinkPlugin", e.getMessage(), e);
					}
				}
			}
		};
		this.ctx.runOnUiThread(runnable);
	}

	/**
	 * Runs on the calling thread rather than being posted; clearing the field afterwards makes the
	 * next showSpinner build a fresh dialog.
	 */
	private void hideSpinner() {
		Log4Adr.i("EventLinkPlugin", "hideSpinner");
		try {
			if (spinnerDialog != null) {
				Log4Adr.i("EventLinkPlugin", "hideSpinner - dismiss spinnerDialog");
				spinnerDialog.dismiss();
			}
		} catch (Exception e) {
			Log4Adr.i("EventLinkPlugin", "hideSpinner - exception");
			if (e != null) {
				Log4Adr.e("EventLinkPlugin", e.getMessage(), e);
			}
		}
		spinnerDialog = null;
	}

	@SuppressWarnings("deprecation")
	public void showAlertDialog(String title, String message) {
		final Context context = this.ctx.getContext();
		final String strTitle = title;
		final String strMessage = message;

		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				AlertDialog alertDialog = new AlertDialog.Builder(context).create();

				alertDialog.setTitle(strTitle);
				alertDialog.setMessage(strMessage);
				// Setting OK Button
				alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				alertDialog.show();
			}
		};
		this.ctx.runOnUiThread(runnable);
	}

	/**
	 * Looks up the dictionary saved by updateNativeResource first and falls back to a string
	 * resource with the same name. When neither exists, getIdentifier returns 0, getString throws,
	 * the error is logged, and the dictionary value (null or "") is returned.
	 */
	private String getText(String key) {
		AppPreferences appPre = new AppPreferences(ctx.getContext());
		String dictionaryValue = appPre.getDictionary(key);
		if (dictionaryValue == null || "".equals(dictionaryValue)) {
			try {
				Resources res = ctx.getContext().getResources();

				int resID = res.getIdentifier(key, "string", ctx.getPackageName());
				dictionaryValue = res.getString(resID);
			} catch (Exception e) {
				if (e != null) {
					Log4Adr.e("EventLinkPlugin", e.getMessage(), e);
				}
			}
		}

		return dictionaryValue;
	}

}
