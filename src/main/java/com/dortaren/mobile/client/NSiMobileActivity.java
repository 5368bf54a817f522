/*
 * Hosts the app's web pages in a DroidGap WebView. On creation it registers a connectivity
 * receiver, copies the bundled www assets into the private app_www folder and loads index.html
 * from there. A chrome client stores each shown page in AppPreferences. The back key and incoming
 * intents read that saved page to decide whether to offer exit or which page to open. VIEW intents
 * give an attachment path to the UploadJobProcess singleton, and other intents delete the files
 * listed in StaticCommon.tempFiles. context and appPreferences are set in onCreate, and
 * handleIntent and the back key both rely on them.
 */
package com.dortaren.mobile.client;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.dortaren.mobile.client.Attachment.AppPreferences;
import com.dortaren.mobile.client.Attachment.UriUtils;
import com.dortaren.mobile.client.Delegate.NSiMobileDelegate;
import com.dortaren.mobile.client.OfflineMode.UploadJobProcess;
import com.dortaren.mobile.client.StaticCommon.StaticCommon;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.cordova.CordovaChromeClient;
import org.apache.cordova.DroidGap;

public class NSiMobileActivity extends DroidGap implements NSiMobileDelegate {
	private static String TAG = "NSiMobileActivity";
	
    public Context context;
	/**
	 * When true, onCreate and copyAssets use the external storage directory instead of app_www;
	 * nothing in this class sets it to true.
	 */
	private boolean m_UseExternalStorage = false;
    
    //With Delegate
    public ProgressDialog progressDialog = null;
    
    //Change receiver
    private NetworkChangeReceiver networkReceiver;
    /**
     * Both actions are added to the receiver's filter in onCreate, so the receiver runs on general
     * connectivity changes and on Wi-Fi state changes.
     */
    private final String CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";
    private final String WIFI_STATE_CHANGED = "android.net.wifi.WIFI_STATE_CHANGED";
    private IntentFilter filter;

	/**
	 * Created in onCreate; the chrome client writes the current page to it, and the back key reads
	 * it.
	 */
	private AppPreferences appPreferences;
	
	/**
	 * Intents delivered to the running activity go through the same handler as the launch intent
	 * in onCreate.
	 */
	@Override
	protected void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);
		Log4Adr.i(TAG, "onNewIntent");
		if (newIntent != null){
			this.handleIntent(newIntent);
		}
	}
	
	@Override
	public boolean onKeyUp (int keyCode, KeyEvent event)
	{
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * The exit dialog is offered only when the saved page ends with login.html or quicklogin.html;
	 * the key event is still passed to the superclass afterwards in every case.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			String sCurrentPage = appPreferences.getCurrentPage();
			if (sCurrentPage.endsWith("login.html") || sCurrentPage.endsWith("quicklogin.html")) {
				this.exitApp();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override 
	public void onDestroy() {
		// registered in onCreate
		this.unregisterReceiver(this.networkReceiver);
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		try {
			Log4Adr.i(TAG, "onResume succeed");
		} catch (Exception e) {
			Log4Adr.e(TAG, "onResume failed: " + e.getMessage(), e);
		}
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
		Log4Adr.i(TAG, "onCreate");
        
        super.onCreate(savedInstanceState);
        
        // Change receiver
        this.networkReceiver = new NetworkChangeReceiver();
        this.filter = new IntentFilter();
        filter.addAction(CONNECTIVITY_CHANGE);
        filter.addAction(WIFI_STATE_CHANGED);
		this.registerReceiver(this.networkReceiver, this.filter);
		
		// Must exist before the chrome client and handleIntent below use it.
		appPreferences = new AppPreferences(this);
		
		//Create WWW directory
        String folderWWW = "/data/data/com.dortaren.mobile.client/app_www/";
        File wwwFolder = new File(folderWWW);
        if (m_UseExternalStorage) {
			folderWWW = Environment.getExternalStorageDirectory().getPath() + "www";
			wwwFolder = new File(folderWWW);
		} 
        // Records whether app_www was there before this launch. When true, copyAssets skips
        // .version assets and any file already on disk, so only new assets are copied. When false,
        // every asset is copied over.
        boolean VersionFileExisted = wwwFolder.exists();
        
        // Copy WWW
        String[] wwwFolderList = {"", "Content", "Content/images", "Languages", "Scripts"};
        for (int i = 0; i < wwwFolderList.length; i++) {
        	String subFolder = wwwFolderList[i];
        	copyAssets(subFolder, VersionFileExisted);
		}
        
        // Sets the DroidGap loadUrlTimeoutValue property to 60000 ms, one minute.
        super.setIntegerProperty("loadUrlTimeoutValue", 60000);
        
        context = this;
        // The same singleton gets a context from NetworkChangeReceiver before its uploads; setting
        // it here covers work started from this activity.
        UploadJobProcess.getInstance().setContext(this.getContext());
        
        String sUrl = "file:///data/data/com.dortaren.mobile.client/app_www/index.html";
        super.loadUrl(sUrl);
		
		// Installs NSiWebViewClient for the loading dialog and a chrome client that records the
		// shown page.
		if (appView != null) {
			appView.getSettings().setJavaScriptEnabled(true);
	        appView.setWebViewClient(new NSiWebViewClient(this));
	        appView.setWebChromeClient(new CordovaChromeClient(this) {
	        	@Override
	        	public void onProgressChanged(WebView view, int newProgress) {
	        		// Remember the page currently shown
	        		try {
	        			String viewUrl = view.getUrl();
	        			if (viewUrl != null){
	        				Log4Adr.i(TAG, "appView:viewUrl: " + viewUrl);
	        				appPreferences.saveCurrentPage(viewUrl.replace("file://", ""));
	        			}
	        		} catch (Exception e) {
						Log4Adr.i(TAG, "appView: " + e.getMessage());
					}
	        	}
	    	});
		}
        
        // The launch intent is handled like later ones, so opening a file can start the app
        // straight into the attachment flow.
        Intent intent = this.getIntent();
        if (intent != null) {
        	this.handleIntent(intent);
		}
    }

    /**
     * Copies the entries directly inside one asset folder into the matching folder under app_www,
     * creating that folder first. For Content, www/Content is copied into
     * /data/data/com.dortaren.mobile.client/app_www/Content. If the asset folder can't be listed,
     * this folder is abandoned. A file that fails, including a subfolder entry that can't be
     * opened, is logged and the loop goes on.
     */
    private void copyAssets(String folderPath, boolean VersionFileExisted) {
    	String path = folderPath;
        if ( folderPath == "" ) {
			path = "www";
		} else {
			path = "www/" + path;
		}
		String folderWWW = "/data/data/com.dortaren.mobile.client/app_www/" + folderPath;
		File wwwFolder = new File(folderWWW);
        if (m_UseExternalStorage) 
        	wwwFolder = new File( Environment.getExternalStorageDirectory().getPath() + path );
        
        Log4Adr.i(TAG, "copyAssets - wwwFolder: " + wwwFolder);
        if (!wwwFolder.exists()) {
	        wwwFolder.mkdirs();
		}
        // Gives up quietly when mkdirs could not create the target folder.
        if (!wwwFolder.exists()) {
            return;
	    }

        // Update WWW folder only when exist
        Log4Adr.i(TAG, "copyAssets - update " + wwwFolder);
        AssetManager assetManager = this.getAssets();
        String[] files = null;
        try {
            files = assetManager.list(path);
        } catch (IOException e) {
            Log4Adr.e(TAG, "copyAssets failed: " + e.getMessage());
            return;
        }
        
        for (String filename : files) {
	        InputStream in = null;
	        OutputStream out = null;
	        try {
	        	// ignore version file
	        	if (VersionFileExisted && filename.endsWith(".version")) {
					Log4Adr.i(TAG, "copyAssets - version file is ignored: " + filename);
					continue;
	        	}
	            
	            File outFile = new File(wwwFolder.getAbsolutePath() + "/" + filename);
	            // Make sure app not keep old files
	            
	            if (outFile.exists() && outFile.isFile()) {
	            	// On later launches an existing file is kept as is; on a first copy it is
	            	// deleted and rewritten.
	            	if (VersionFileExisted) {
	    	        	Log4Adr.i(TAG, "copyAssets - File is already existed: " +  outFile);
	    	        	continue;
					} else {
						outFile.delete();
					}
				}

	            Log4Adr.i(TAG, "copyAssets - Copy file: " +  outFile);
	            in = assetManager.open(path + "/" + filename);
	            out = new FileOutputStream(outFile.getAbsolutePath());
	            copyFile(in, out);
	            in.close();
	            in = null;
	            out.flush();
	            out.close();
	            out = null;
	            Log4Adr.i(TAG, "copyAssets - File is copied: " +  outFile);
	        } catch (Exception e) {
	            Log4Adr.e(TAG, "copyAssets - Copy failed: " + e.getMessage());
	        } finally {
	        	// set to null above once closed; still open here only when the copy failed
	        	StaticCommon.closeStreams(in, out);
	        }
        }
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1. Neither stream is closed here; copyAssets
	 * closes both.
	 */
	private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1) {
          out.write(buffer, 0, read);
        }
    }

	/**
	 * For a VIEW intent, resolves the file to a path and stores it on UploadJobProcess as the
	 * attachment, then picks a page. With an empty m_strToken it loads index.html; otherwise it
	 * loads an attachment page unless the saved page name is a GUID. Any other action deletes each
	 * non-empty path in tempFiles. Exceptions are logged, and tempFiles is emptied either way.
	 */
	private void handleIntent(Intent intent) {
    	
		try {
	    	Log4Adr.i(TAG, "handleIntent - intent: " + intent.getDataString());
			String type = intent.getType();
	    	Log4Adr.i(TAG, "handleIntent - mime type: " + type);
	    	
	    	final String action = intent.getAction();
        	Log4Adr.i(TAG, "handleIntent - action: " + action);
        	
        	if (Intent.ACTION_VIEW.equals(action)) {
        		AppPreferences appPreferences = new AppPreferences(context);
    			String path = UriUtils.getInstance().getFileFromUri(intent, context);
    			UploadJobProcess.getInstance().setAttachmentPath(path);
    			
    			// If not login yet, load the start page
    			if (!UploadJobProcess.getInstance().m_strToken.equals("")) {
    				String sCurrentPage = appPreferences.getCurrentPage();
    				// Only the file name is used. For a saved page
    				// /data/data/com.dortaren.mobile.client/app_www/activities.html, getName
    				// returns activities.html.
    				File fCPage = new File("/mnt" + sCurrentPage);
    				Log4Adr.i(TAG, "sCurrentPage: " + fCPage.getAbsolutePath());
    				// When the name is a GUID the shown page is left loaded; otherwise a page is
    				// chosen by web content version below.
    				boolean isDetailPage = UriUtils.getInstance().IsGUID(fCPage.getName()); 
    				Log4Adr.i(TAG, "sCurrentPage isDetailPage: " + isDetailPage);
    				if (!isDetailPage) {
    					Log4Adr.i(TAG, "sCurrentPage loading...");
    					// attachoptions.html is loaded when is10WWWVersion is false.
    					// activities.html is loaded when it is true, and only if that file exists.
    					if (!StaticCommon.is10WWWVersion()) 
    						loadUrl("file:///data/data/com.dortaren.mobile.client/app_www/attachoptions.html");
    					else { 
    						File f = new File("/data/data/com.dortaren.mobile.client/app_www/activities.html");
    						if (f.exists())
    			            	loadUrl("file:///data/data/com.dortaren.mobile.client/app_www/activities.html");
    					}
    				}
    			 } else {
    				 loadUrl("file:///data/data/com.dortaren.mobile.client/app_www/index.html");
    			 }
        	} else {
				// Files left from an earlier attachment are removed only on non-VIEW intents;
				// empty entries are skipped.
				for (String path : StaticCommon.tempFiles) {
					if (!path.equals("")) {
						File file = new File(path);
						if (file.exists()) {
							file.delete();
						}
					}
				}
			}
		} catch (Exception e) {
			Log4Adr.e(TAG, "handleIntent - " + e.getMessage(), e);
		}
		// cleared only after the branch above has deleted the files it lists
		StaticCommon.tempFiles.clear();
    }
	
	//=================Design Delegate============================
	@Override
	public void onLoadUrl(String url) {
		Log4Adr.i(TAG, url);
		super.loadUrl("file:///data/data/com.dortaren.mobile.client/" + url);
	}
	
	@Override
	public void clearCache() {
		// Clears the back history, then the WebView cache; passing true removes the cached disk
		// files as well.
		this.clearHistory();
		this.appView.clearCache(true);
	}
	
    /**
     * Yes kills the whole process instead of finishing the activity; No only closes the dialog.
     */
    public void exitApp ()
    {
    	Log4Adr.i(TAG, "exitApp - Display confirmation dialog");
    	new AlertDialog.Builder(this)
    						.setTitle("NSi Mobile")
    						.setMessage("Do you want to exit application")
    						.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								android.os.Process.killProcess(android.os.Process.myPid());								
							}
						})
    						.setNegativeButton("No", null)
    						.show();
    }
}
