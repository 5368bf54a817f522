package com.dortaren.mobile.client.Delegate;

/**
 * Implemented by the host activity and the plugins that ask it to load a page. url is relative to
 * the app's data directory, e.g. "app_www/index.html".
 */
public interface NSiMobileDelegate {
	public void onLoadUrl(String url);
}
