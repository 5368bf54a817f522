/*
 * Shows a blank progress dialog that can't be cancelled while a page loads in the activity's
 * WebView, and dismisses it when the page finishes. Both steps run after the DroidGap base
 * handling. The two callbacks share the dialog field, and a new dialog is created only when the
 * previous one is not showing.
 */
package com.dortaren.mobile.client;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.webkit.WebView;

import org.apache.cordova.CordovaWebViewClient;
import org.apache.cordova.DroidGap;

public class NSiWebViewClient extends CordovaWebViewClient {
	public ProgressDialog progressDialog = null;
	private DroidGap ctx;

	public NSiWebViewClient(DroidGap ctx) {
		super(ctx);
		this.ctx = ctx;
	}


	@Override
	public void onPageFinished(WebView view, String url)
	{
	    super.onPageFinished(view, url);
		Log4Adr.i("NSiWebViewClient", "onPageFinished");
	    // Hide the progress dialog once the page has loaded
	    if (ctx != null)
        {
			try {
	    		// Errors from dismiss, including when no dialog was ever shown, are ignored.
	    		progressDialog.dismiss();
			} catch (Exception e) {
			}
        }
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		Log4Adr.i("NSiWebViewClient", "onPageStarted");
		
		// No dialog is shown while the activity is finishing.
		if (!ctx.isFinishing()){
			// Show the progress dialog unless one is already showing
	        if(progressDialog != null) {
	        	if (!progressDialog.isShowing()) {
	        		progressDialog = ProgressDialog.show(ctx, "", "", false, false);
				}
	        }else {
	        	progressDialog = ProgressDialog.show(ctx, "", "", false, false);
	        }
		}
	}
	
}
