/*
 * Stand-in for Cordova's chrome client of the DroidGap era, which no registry serves: a plain
 * WebChromeClient that knows its activity.
 */
package org.apache.cordova;

import android.webkit.WebChromeClient;

public class CordovaChromeClient extends WebChromeClient {

	protected final DroidGap ctx;

	public CordovaChromeClient(DroidGap ctx) {
		this.ctx = ctx;
	}
}
