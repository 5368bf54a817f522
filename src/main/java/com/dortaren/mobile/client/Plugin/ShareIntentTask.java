/*
 * Fetches a file from a server and hands it to the Android chooser. doInBackground first asks
 * getUrl for the file's relative address by POSTing token, lang, source and the encoded filePath
 * to /Files/GetFileUrl. It then downloads that address into the app's app_www folder under a
 * cleaned-up name and adds the path to StaticCommon.tempFiles. onPostExecute turns the saved file
 * into a content URI, reports OK to the plugin callback and opens the chooser, or reports ERROR
 * when path is null. The plugin must be an EventLinkPlugin, whose progressDialog field the spinner
 * methods share; onPreExecute starts the spinner, and every exit path calls progressStop.
 */
package com.dortaren.mobile.client.Plugin;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.dortaren.mobile.client.Attachment.AppPreferences;
import com.dortaren.mobile.client.Delegate.NSiMobileDelegate;
import com.dortaren.mobile.client.FileProvider;
import com.dortaren.mobile.client.Log4Adr;
import com.dortaren.mobile.client.StaticCommon.StaticCommon;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONObject;

public class ShareIntentTask extends AsyncTask<String, Integer, Void> {

	NSiMobileDelegate delegate;

    Context context;
    private Plugin plugin;
    
    private String callbackId;
    private PluginResult r;
    int myProgress;
    
    SharedPreferences settings;
    SharedPreferences.Editor editor;
    
    private String serverName;
    private String token;
    private String lang;
    private String source;
    
    /**
     * Holds the local file the download was written to; it is set to null when anything in
     * doInBackground fails, and onPostExecute reads null as failure.
     */
    public String path;

    public ShareIntentTask(Context context, String callbackId, Plugin plugin, String serverName,
    		String token, String lang, String source) {
        this.context = context;
        this.callbackId = callbackId;
        this.plugin = plugin;
        this.serverName = serverName;
        this.token = token;
        this.lang = lang;
        this.source = source;
        
        Log.i("", "ShareIntentTask");
    }
	
	@Override
    protected void onPreExecute() {
        Log.i("", "onPreExecute");
        
        myProgress = 0;

        Log.i("", "....");

        super.onPreExecute();
        
        progressStart("", "");
    }
	
	@Override
    protected Void doInBackground(String... params) {
		InputStream input = null;
		OutputStream output = null;
		try {
			Log.d("ANDRO_ASYNC", "start....");
			Log.d("ANDRO_ASYNC", "serverName: " + this.serverName);
			// params[0] is both the file path sent to the server and the source of the local file
			// name.
			String sFileUrl = getUrl(this.serverName, params[0], this.token, this.lang, this.source);
			// getUrl returns a path relative to serverName, or "" on failure: then there is no file
			if (sFileUrl.equals("")) {
				throw new IOException("no url for " + params[0]);
			}
			sFileUrl = this.serverName + sFileUrl;
			Log.d("ANDRO_ASYNC", "sFileUrl: " + sFileUrl);
			
			URL url = new URL(sFileUrl);
            URLConnection connection = url.openConnection();
            // Connecting and reading get one minute each here, while getUrl uses a five-second
            // connect timeout.
            connection.setConnectTimeout(60000);
            connection.setReadTimeout(60000);
            connection.connect();
            Log.d("ANDRO_ASYNC", "connected");
            
            int lenghtOfFile = connection.getContentLength();
            Log.d("ANDRO_ASYNC", "Lenght of file: " + lenghtOfFile);

            input = new BufferedInputStream(connection.getInputStream());
            
            // Example: params[0] "id=C:\docs\my file.v2.pdf" becomes "my file.v2.pdf" after the
            // last '=' and the last backslash. The last dot splits it into "my file.v2" and
            // ".pdf", and the name part becomes "my_file_v2", so the saved file is my_file_v2.pdf.
            String filename = params[0].substring(params[0].lastIndexOf('=') + 1);
			filename = filename.substring(filename.lastIndexOf('\\') + 1);
			
			int mid= filename.lastIndexOf(".");
			// a name without a dot has no extension
			if (mid < 0) {
				mid = filename.length();
			}
	        String filenameNoExt = filename.substring(0, mid);
	        String filenameExt = filename.substring(mid, filename.length());

	        filenameNoExt = filenameNoExt.replaceAll("[^a-zA-Z0-9_]", "_");
	        
	        filename = filenameNoExt + filenameExt;
	        
			path = "/data/data/com.dortaren.mobile.client/app_www/" + filename;
			Log.d("ANDRO_ASYNC", "abc path: " + path);
			StaticCommon.tempFiles.add(path);
			
			File file = new File(path);
			
            // An existing file with the same name is overwritten.
            output = new FileOutputStream(file);

            byte data[] = new byte[1024];
            long total = 0;
            int count;

            while ((count = input.read(data)) != -1) {
                total += count;
                Log.d("Percentage", "" + (int) ((total * 100) / lenghtOfFile));
                output.write(data, 0, count);
            }

            output.flush();
            output.close();
            input.close();
            
		}catch (Exception e) {
    		progressStop();
    		Log.e("ShareIntentTask", "doInBackground - " + e.getMessage(), e);
    		// nothing to share: onPostExecute reports the error
    		path = null;
		} finally {
			StaticCommon.closeStreams(input, output);
		}
    	
		return null;
    }
	
	@Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        try {
        	if (path == null) {
        		throw new FileNotFoundException("the file was not downloaded");
        	}
        	Intent share = new Intent(Intent.ACTION_VIEW);
        	share.addCategory(Intent.CATEGORY_DEFAULT);
        	share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        	// FULL PATH
        	String extension = MimeTypeMap.getFileExtensionFromUrl("file://"+path);
        	String mintype;
        	if(extension!=null){
        		MimeTypeMap mime = MimeTypeMap.getSingleton();
        		mintype = mime.getMimeTypeFromExtension(extension);
        	}else{
        		mintype = "*/*";
        	}
        	Log4Adr.i("ShareIntentTask", "onPostExecute - Mintype: " + mintype);
            Log4Adr.i("ShareIntentTask", "onPostExecute - path: " + path);
            File file = new File(path);
        	// The chooser receives a content URI built from the FileProvider base and the bare
        	// file name rather than the file path, and the read-permission flag above lets the
        	// receiving app open it.
        	Uri uri = Uri.parse(FileProvider.CONTENT_URI + file.getName());
        	share.setDataAndType(uri, mintype);
        	share.putExtra(Intent.EXTRA_STREAM, uri);

        	String dicStr = (new AppPreferences(this.context)).getDictionary("share_intent");
        	String title = "Share file";
        	
        	if(!dicStr.equals("")) {
				title = dicStr;
			}
        	
        	progressStop();
        	
        	// The plugin callback is answered OK before the chooser opens, and keepCallback false
        	// ends the callback.
        	r = new PluginResult(PluginResult.Status.OK, "OK");
    	    r.setKeepCallback(false);
    	    plugin.success(r, callbackId);
    	    
			context.startActivity(Intent.createChooser(share, title));
		} catch (Exception e) {
			progressStop();
			Log4Adr.e("ShareIntentTask", "onPostExecute - " + e.getMessage(), e);
			r = new PluginResult(PluginResult.Status.ERROR);
	        plugin.error(r, callbackId);
		}
    }
	
	public synchronized void progressStart(final String title, final String message) {
        // The cast means the task works only with an EventLinkPlugin; any other plugin throws
        // ClassCastException here.
        final EventLinkPlugin eventLinkPlugin = (EventLinkPlugin)plugin;
        final Context context = eventLinkPlugin.ctx.getContext();
        
        // A dialog left from an earlier task is dismissed first. The new dialog is built and shown
        // on the UI thread, because Android views may only be touched there.
        if (eventLinkPlugin.progressDialog != null) {
        	eventLinkPlugin.progressDialog.dismiss();
            eventLinkPlugin.progressDialog = null;
        }
        
        final Runnable runnable = new Runnable() {
            public void run() {
            	eventLinkPlugin.progressDialog = new ProgressDialog(context);

            	eventLinkPlugin.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            	eventLinkPlugin.progressDialog.setCancelable(false);
            	eventLinkPlugin.progressDialog.setIndeterminate(true);
            	eventLinkPlugin.progressDialog.setTitle(title);
            	eventLinkPlugin.progressDialog.setMessage(message);
            	eventLinkPlugin.progressDialog.show();
            }
        };
        
        eventLinkPlugin.ctx.runOnUiThread(runnable);
    }
	
	public synchronized void progressStop() {
		EventLinkPlugin eventLinkPlugin = (EventLinkPlugin)plugin;
        
        // The field is not cleared, so a later progressStart dismisses this dialog again before
        // replacing it.
        if (eventLinkPlugin.progressDialog != null) {
        	eventLinkPlugin.progressDialog.dismiss();
        }
    }
	
	public String getUrl(String serverName, String filePath, String token, String lang, String source) {
	    // The boundary only fills the Content-Type header; the request body is empty, and all
	    // values travel in the query string.
	    final String boundary = "*****";
	    
	    try {
			// If encoding failed, filePath would be sent as given.
			filePath = URLEncoder.encode(filePath, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	    
	    String urlParameters = "token=" + token + "&lang=" + lang + "&source=" + source + "&filePath=" + filePath;
	    
	    final String urlString = serverName + "/Files/GetFileUrl" + "?" + urlParameters;

	    DataInputStream inStream = null;
	    HttpURLConnection conn = null;
	    DataOutputStream ds;
	    
	    String str = "";
	    String responUrl = "";
	    try {
		    Log.i("", "urlString: " + serverName + "/Files/GetFileUrl");
		    
			URL url = new URL(urlString);
		    conn = (HttpURLConnection) url.openConnection();
			
		    conn.setConnectTimeout(5000);

		    conn.setDoInput(true);
		    conn.setDoOutput(true);
		    conn.setUseCaches(false);
		    
		    conn.setRequestMethod("POST");
		    conn.setRequestProperty("Connection", "Keep-Alive");
		    conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
		    
		    conn.setRequestProperty("charset", "UTF-8");
		    
		    // Opening and closing the output stream with nothing written sends the POST with an
		    // empty body.
		    ds = new DataOutputStream(conn.getOutputStream());
		    
	        ds.flush();
	        ds.close();

		}catch (Exception e) {
	        Log4Adr.e("ShareIntentTask", "getUrl - " + e.getMessage(), e);
		    progressStop();
		    // A connection failure returns "", which doInBackground turns into an IOException.
		    return "";
		}
        
	    try {
	    	Log4Adr.e("ShareIntentTask", "response code = " + conn.getResponseCode());
	        inStream = new DataInputStream ( conn.getInputStream() );
	        // each response line is a JSON object; the last "url" wins
	        while (( str = inStream.readLine()) != null) {
	        	Log4Adr.e("ShareIntentTask", "getUrl Server Response "+str);
	        	JSONObject jsonObject = new JSONObject(str);
	        	// A line that is not JSON or has no "url" key throws, and then the whole lookup
	        	// returns "".
	        	responUrl = jsonObject.getString("url");
	        }
	        
	        inStream.close();
	        
	    } catch (Exception e) {
	    	progressStop();
	        Log4Adr.e("ShareIntentTask", "getUrl - " + e.getMessage(), e);
	        return "";
	    } finally {
	    	// also closes a response left open by a line that did not parse
	    	conn.disconnect();
	    }
		    
	    // The result is relative: a last response line {"url":"/tmp/a.pdf"} makes doInBackground
	    // download serverName + "/tmp/a.pdf".
	    return responUrl;
	}

}
