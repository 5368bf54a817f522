/*
 * Handles connectivity broadcasts by checking whether Wi-Fi or mobile data is available. If either
 * is, it gives the UploadJobProcess singleton the broadcast's context and starts all its upload
 * jobs. NSiMobileActivity registers it in onCreate and unregisters it in onDestroy. No state is
 * kept between broadcasts.
 */
package com.dortaren.mobile.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dortaren.mobile.client.OfflineMode.UploadJobProcess;

public class NetworkChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log4Adr.i("NetworkChangeReceiver", "onReceive(Context context, Intent intent)");
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connMgr != null) {
			boolean wifiAvailable = isNetworkAvailable(connMgr, ConnectivityManager.TYPE_WIFI);
			boolean mobileAvailable = isNetworkAvailable(connMgr, ConnectivityManager.TYPE_MOBILE);
			if ( wifiAvailable || mobileAvailable) {	
				Log4Adr.i("NetworkChangeReceiver", "wifi or mobi is available");
				try {
					// The context is set before starting, so uploads use this broadcast's context
					// even when the activity has not supplied one.
					UploadJobProcess.getInstance().setContext(context);
					UploadJobProcess.getInstance().StartUploadAllJobs();
				} catch (Exception e) {
					Log4Adr.e("NetworkChangeReceiver", "onReceive - " + e.getMessage(), e);
				}
			} else {
				Log4Adr.i("NetworkChangeReceiver", "wifi or mobi is not available");
			}
		}
	}
	
	/**
	 * Returns false when the type has no NetworkInfo or the lookup throws, so a failure counts as
	 * unavailable.
	 */
	private boolean isNetworkAvailable(ConnectivityManager connMgr, int network) {
		boolean isAvailable = false;
		try {
			NetworkInfo param = connMgr.getNetworkInfo(network);
			if (param != null) {
				isAvailable = param.isAvailable();
			}
		} catch (Exception e) {
		}
		return isAvailable;
	}
}
