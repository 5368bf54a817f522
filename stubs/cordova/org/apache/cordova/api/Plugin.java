/*
 * Stand-in for Cordova's Plugin base class of the DroidGap era, which no registry serves. The
 * host creates each plugin once, sets ctx to itself and calls execute for every action that the
 * page sends; success and error hand a result to the page later.
 */
package org.apache.cordova.api;

import android.content.Intent;

import org.apache.cordova.DroidGap;
import org.json.JSONArray;

public abstract class Plugin {

	public DroidGap ctx;

	public abstract PluginResult execute(String action, JSONArray args, String callbackId);

	/** Whether the action runs on the caller's thread instead of a background thread. */
	public boolean isSynch(String action) {
		return false;
	}

	/** Gets the result of an activity that the plugin started through ctx.startActivityForResult. */
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	}

	public void success(PluginResult result, String callbackId) {
		ctx.sendPluginResult(result, callbackId);
	}

	public void error(PluginResult result, String callbackId) {
		ctx.sendPluginResult(result, callbackId);
	}
}
