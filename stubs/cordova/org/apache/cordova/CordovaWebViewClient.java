/*
 * Stand-in for Cordova's web view client of the DroidGap era, which no registry serves: a plain
 * WebViewClient that knows its activity.
 */
package org.apache.cordova;

import android.webkit.WebViewClient;

public class CordovaWebViewClient extends WebViewClient {

	protected final DroidGap ctx;

	public CordovaWebViewClient(DroidGap ctx) {
		this.ctx = ctx;
	}
}
