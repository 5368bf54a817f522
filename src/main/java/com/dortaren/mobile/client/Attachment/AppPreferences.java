/*
 * Keeps the app's string settings in one private SharedPreferences file: the current page, a
 * token, a language, an attachment flag, a public key, dictionary entries and the last recorded
 * app version. Each save method takes a fresh editor, puts one or more strings and commits
 * synchronously, so a later getter in the same process sees the value. Getters return "" when a
 * key is absent. getAppVersion reads the installed versionName, and setLastUpdatedVersion stores
 * it.
 */
package com.dortaren.mobile.client.Attachment;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Enumeration;
import java.util.Hashtable;

public class AppPreferences {

	private Context ctx = null;
	
	// -- Key value pairs of data to be saved with this app
    private static final String APP_SHARED_PREFS = "com.dortaren.mobile.client.Attachment.currentpage_preferences"; //  Name of the file -.xml    
    private SharedPreferences appSharedPrefs;
    /**
     * Replaced by every save method before use, so the editor made in the constructor is never
     * committed.
     */
    private SharedPreferences.Editor prefsEditor;
    
    // constructor
    public AppPreferences(Context context){
    	this.ctx = context; 
    	this.appSharedPrefs = context.getSharedPreferences(APP_SHARED_PREFS, Context.MODE_PRIVATE);
        this.prefsEditor = appSharedPrefs.edit();
    }
	 
    // get current url
    public String getCurrentPage(){    	
    	return appSharedPrefs.getString("current_page", "");
        
    }

    public void saveCurrentPage(String s){
		prefsEditor = appSharedPrefs.edit();
		prefsEditor.putString("current_page", s);
		prefsEditor.commit();
    }
    // get token
    public String getToken(){    	
    	 return appSharedPrefs.getString("token", "");
    }

    public void saveToken(String s){
		prefsEditor = appSharedPrefs.edit();
		prefsEditor.putString("token", s);
		prefsEditor.commit();
    }
    
    // get lang
    public String getLang(){
    	
    	return appSharedPrefs.getString("lang", "");
    }

    public void saveLang(String s){
		prefsEditor = appSharedPrefs.edit();
		prefsEditor.putString("lang", s);
		prefsEditor.commit();
    }
    
   
    // check is attachment or not
    public boolean isAttachment(){
    	
    	String s = appSharedPrefs.getString("attachment", "");
    	// Only the exact string "true" counts; "TRUE", "yes" or an absent key all give false.
    	if (s.equals("true"))
    		return true;
    	else 
    		return false;
    }

    public void saveIsAttachment(String s){
		prefsEditor = appSharedPrefs.edit();
		prefsEditor.putString("attachment", s);
		prefsEditor.commit();
    }
    
    // get value in dictionary
    public String getDictionary(String key){
    	
    	// Dictionary keys live in the same file as the fixed keys, so an entry named "token" reads
    	// the stored token.
    	return appSharedPrefs.getString(key, "");
    }
    
    //get public key
    public String getPublickey(){
    	
    	return appSharedPrefs.getString("publicKey", "");
    }
    public void savePublickey(String s){
		prefsEditor = appSharedPrefs.edit();
		prefsEditor.putString("publicKey", s);
		prefsEditor.commit();
    }
    
    // save every entry of the dictionary
    public void saveDictionary(Hashtable<String, String> dic){
    	// All entries go through one editor and one commit, so a table is written as a whole. An
    	// entry whose key matches a fixed key such as "lang" overwrites that setting.
    	this.prefsEditor = appSharedPrefs.edit();
    	Enumeration<String> eK = dic.keys();    	
    	while(eK.hasMoreElements()) {
	       String key = eK.nextElement();
	       String value = dic.get(key);
	      
	       this.prefsEditor.putString(key, value);
    	}
    	
    	this.prefsEditor.commit();
    }
     
    
    public String getAppVersion() throws PackageManager.NameNotFoundException
    {
    	PackageManager manager = this.ctx.getPackageManager();
        PackageInfo info;
        
            // Flag 0 requests no extra package details. A missing package throws
            // NameNotFoundException to the caller.
            info = manager.getPackageInfo(this.ctx.getPackageName(), 0);
        
        return info.versionName;
    }
    
    public boolean isAppUpdated(){
    	
    	String s = appSharedPrefs.getString("LastUpdatedVersion", "");
    	if (s == null || s =="")
    		return true;
    	else 
    		return false;
    }

    public void setLastUpdatedVersion(){
		// Any exception is caught and ignored, which leaves the previously stored version in
		// place.
		try{
			String s = getAppVersion();
			prefsEditor = appSharedPrefs.edit();
			prefsEditor.putString("LastUpdatedVersion", s);
			prefsEditor.commit();
		}
		catch(Exception e){
			
		}
    }
}
