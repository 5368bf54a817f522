/*
 * Stand-in for Cordova's DroidGap activity of the DroidGap era, which no registry serves. It
 * makes the web view on the first loadUrl and is the bridge between the page and the plugins:
 * the page calls cordovaBridge.exec(service, action, callbackId, args), the plugin named for the
 * service in res/xml/plugins.xml runs the action, and each result reaches the page as
 * cordova.nativeCallback(callbackId, {"status":…,"message":…,"keepCallback":…}).
 */
package org.apache.cordova;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.HashMap;

import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class DroidGap extends Activity {

	public WebView appView;

	private final HashMap<String, Plugin> plugins = new HashMap<String, Plugin>();
	private Plugin activityResultCallback;

	public void loadUrl(String url) {
		if (appView == null) {
			appView = new WebView(this);
			appView.getSettings().setJavaScriptEnabled(true);
			appView.setWebViewClient(new CordovaWebViewClient(this));
			appView.setWebChromeClient(new CordovaChromeClient(this));
			appView.addJavascriptInterface(this, "cordovaBridge");
			setContentView(appView);
		}
		appView.loadUrl(url);
	}

	/** Properties are kept as extras of the activity's intent. */
	public void setIntegerProperty(String name, int value) {
		getIntent().putExtra(name, value);
	}

	public void clearCache() {
		appView.clearCache(true);
	}

	public void clearHistory() {
		appView.clearHistory();
	}

	public Context getContext() {
		return this;
	}

	/** Runs an action sent by the page: on this thread when the plugin asks for it, else on a new one. */
	@JavascriptInterface
	public void exec(final String service, final String action, final String callbackId, final String args) {
		try {
			final Plugin plugin = getPlugin(service);
			if (plugin.isSynch(action)) {
				runAction(plugin, action, args, callbackId);
			} else {
				new Thread(new Runnable() {
					public void run() {
						runAction(plugin, action, args, callbackId);
					}
				}).start();
			}
		} catch (Exception e) {
			sendPluginResult(new PluginResult(PluginResult.Status.ERROR, String.valueOf(e)), callbackId);
		}
	}

	private void runAction(Plugin plugin, String action, String args, String callbackId) {
		PluginResult result;
		try {
			result = plugin.execute(action, new JSONArray(args), callbackId);
		} catch (Exception e) {
			result = new PluginResult(PluginResult.Status.ERROR, String.valueOf(e));
		}
		sendPluginResult(result, callbackId);
	}

	private synchronized Plugin getPlugin(String service) throws Exception {
		Plugin plugin = plugins.get(service);
		if (plugin != null) {
			return plugin;
		}
		XmlResourceParser xml = getResources().getXml(getResources().getIdentifier("plugins", "xml", getPackageName()));
		for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
			if (event == XmlPullParser.START_TAG && "plugin".equals(xml.getName())
					&& service.equals(xml.getAttributeValue(null, "name"))) {
				plugin = (Plugin) Class.forName(xml.getAttributeValue(null, "value")).getDeclaredConstructor().newInstance();
				plugin.ctx = this;
				plugins.put(service, plugin);
				return plugin;
			}
		}
		throw new ClassNotFoundException("No plugin for service " + service);
	}

	/** Hands a result to the page; a NO_RESULT that keeps the callback waits for a later one. */
	public void sendPluginResult(PluginResult result, String callbackId) {
		if (result == null || (result.getStatus() == PluginResult.Status.NO_RESULT && result.getKeepCallback())) {
			return;
		}
		final String js = "javascript:cordova.nativeCallback(" + JSONObject.quote(callbackId) + "," + result.toJSONString() + ");";
		runOnUiThread(new Runnable() {
			public void run() {
				appView.loadUrl(js);
			}
		});
	}

	public void startActivityForResult(Plugin command, Intent intent, int requestCode) {
		activityResultCallback = command;
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (activityResultCallback != null) {
			activityResultCallback.onActivityResult(requestCode, resultCode, intent);
		}
	}
}
