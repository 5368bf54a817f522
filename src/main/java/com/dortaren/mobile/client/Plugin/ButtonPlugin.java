/*
 * Answers the web layer's "nativeAction" call by returning the page name it was given as an OK
 * result, and answers every other action with INVALID_ACTION. For "activities.html" it also checks
 * whether that page exists in the NSiMobile folder of external storage, and if it does not, it
 * builds a server address with the page as actionname. The fields keep the last request's values
 * between calls, and the three delegate methods do nothing.
 */
package com.dortaren.mobile.client.Plugin;

import android.os.Environment;

import com.dortaren.mobile.client.Delegate.NSiMobileDelegate;
import com.dortaren.mobile.client.Log4Adr;
import com.phonegap.api.Plugin;

import java.io.File;

import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class ButtonPlugin extends Plugin implements NSiMobileDelegate {
	
	File sdcard;
	File file;
	String jsonArray;
	String namePath;
	String namePages;
	
	/**
	 * Override method execute of Plugin, from Cordova API.
	 */
	@Override
	public PluginResult execute(String action, JSONArray args, String callbackId) {
		if (action.equals("nativeAction")) {
			PluginResult result;
			Log4Adr.i("HelloWorld action", "args: " + args);
			try {
			    // If the first argument is missing or is not a string, jsonArray keeps the value
			    // from the previous call.
			    jsonArray = args.getString(0);
			    Log4Adr.i("", "jsonArray: " + jsonArray);
			} catch (JSONException e) {
			    e.printStackTrace();
				Log4Adr.i("", "");
			}
			
			Log4Adr.i("PluginResult","jsonArray:1 "+jsonArray);
			// the requested page, unless the activities page is taken from the arguments below
			namePages = jsonArray;
			
			if(jsonArray.equals("activities.html")){
				
				Log4Adr.i("PluginResult","jsonArray:activities "+jsonArray);
				
				// args is serialized as ["activities.html", ...]; take the page name out of it
				namePages = args.toString().substring(2, 17);
				Log4Adr.i("PluginResult","jsonArray:activities+namePages:  "+namePages);
				sdcard = Environment.getExternalStorageDirectory();
				file = new File(sdcard,"/NSiMobile/" + namePages);
				// namePath is set only when the file is absent, and it is not part of the returned
				// result.
				if (!file.exists()) {
					Log4Adr.i(this.getClass().toString(), "ERROR: activities");
					namePath = "http://203.0.113.70:8001/index.html?actionname=" + namePages;
				}
			}
			result = new PluginResult(PluginResult.Status.OK, namePages);
			return result;
		}else {
			Log4Adr.i("HelloWorld action", "Errors: " + PluginResult.Status.INVALID_ACTION);
			PluginResult result = new PluginResult(PluginResult.Status.INVALID_ACTION);
			return result;
		}
	}

	public void spinner(int id, boolean flag) {

	}

	@Override
	public void onLoadUrl(String url) {

	}

	public void stopSpinner() {

	}

}
