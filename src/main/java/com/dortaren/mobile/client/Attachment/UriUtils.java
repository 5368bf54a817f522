package com.dortaren.mobile.client.Attachment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import com.dortaren.mobile.client.Log4Adr;
import com.dortaren.mobile.client.StaticCommon.StaticCommon;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UriUtils {

	/**
	 * Holds the single instance returned by getInstance, created on its first call.
	 */
	static UriUtils uriUtils = null;
	/**
	 * Suffix counter for createFile. It only grows during the instance's life, so after two
	 * clashes on any names the next clash gets "-3".
	 */
	int count = 0;
	
	public static UriUtils getInstance() {
		if (uriUtils== null){
			uriUtils = new UriUtils();
		}
		return uriUtils;
	}
	
	public final static String INDEX_PAGE = "file:///data/data/com.dortaren.mobile.client/app_www/index.html";
	public final static String ATTACHOPTIONS_PAGE = "file:///data/data/com.dortaren.mobile.client/app_www/attachoptions.html";
	public final static String LIST_ACTIVITIES_PAGE = "file:///data/data/com.dortaren.mobile.client/app_www/activities.html";
	
	public String getFileFromUri(Intent theIntent, Context callerContext) {
	    Uri theUri = null;
	    String filePath = null;
	    Cursor cursor = null;
	    try{
	    	theUri = theIntent.getData();
	    	// An Intent without data leaves theUri null. The NullPointerException here lands in
	    	// the catch, and the method returns null.
	    	Log4Adr.d("UriUtils", "Uri = " + theUri.toString());
	    	
	    	 String
	         scheme = theUri.getScheme();
	
		     if (scheme.equals("file")) {
		    	 Log4Adr.d("UriUtils", "Share Intent by path to file: " + theUri.getPath());
		    	 filePath = this.copyfile(theUri.getPath());
		     } else if (scheme.equals("content")) {
		         Log4Adr.d("UriUtils", "Share Intent by content");
		         String[] proj = { OpenableColumns.DISPLAY_NAME };
		         String fileName = null;
		         cursor = callerContext.getContentResolver()
		                 .query(theUri, proj, null, null, null);
		         if (cursor != null) {
		        	 cursor.moveToFirst();
		             int column_index = cursor
		                     .getColumnIndex(OpenableColumns.DISPLAY_NAME);
		             // getColumnIndex gives -1 when the provider has no display-name column, which
		             // leaves fileName null for the fallbacks below.
		             if (column_index >= 0) {
		            	 fileName = cursor.getString(column_index);
		             }
		             
		         }
		         if (fileName == null || fileName.length() == 0) {
		        	 Log4Adr.d("UriUtils", "Cannot get file name from cursor. Get file name from uri.");
		        	 // The Uri path may hold slashes. inboxFileName keeps it nested under Inbox
		        	 // when it resolves there, or else cuts it to its last segment.
		        	 fileName = theUri.getPath();
		         }
		         if (fileName == null || fileName.length() == 0) {
		        	 Log4Adr.d("UriUtils", "Cannot get file name from uri. Set file name is attachment.att");
		        	 fileName = "attachment.att";
		         } 
		         fileName = inboxFileName(fileName);
		         // Only names ending in ".att" get an extension. For example, MIME type
		         // "image/png" turns "attachment.att" into "attachment.att.png".
		         if (fileName.endsWith(".att")) {
		        	 String mimeType = theIntent.getType();
		        	 if (mimeType != null) {
		        		 Log4Adr.d("UriUtils", "mimeType = " + mimeType);
		        		 String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
		        		 if (extension != null) {
		        			 Log4Adr.d("UriUtils", "extension = " + extension);
		        			 fileName = fileName + "." + extension;
		        		 } else {
		        			 Log4Adr.d("UriUtils", "extension is null.");
		        		 }
		        	 } else {
		        		 Log4Adr.d("UriUtils", "mimeType is null.");
		        	 }
		         }
		         Log4Adr.d("UriUtils", "Share Intent file name: " + fileName);
		
		         // Closed before the copy because only the name was needed from the cursor.
		         if (cursor != null) {
		        	 cursor.close();
		         }
		         filePath = storeUriToFile(theUri, fileName, callerContext);
		     }
		     else {
		    	 Log4Adr.e("UriUtil", "Cannot get file name");
		     }      
		   
	    }
	    catch (Exception e) {
	    	 Log4Adr.e("UriUtil", "getFileFromUri - " + e.getMessage(), e); 
	    	 if (cursor != null) {
	    		 cursor.close();
	    	 }
	    	 return null;
	    }
	    
	    // null when the file could not be copied or stored, as for any other failure above
	    return filePath == null ? null : "file://" + filePath;
	         
	}
	
	private String storeUriToFile(Uri theUri, String fileName, Context callerContext) {
		String filePath = null;
		File mTmpFile = null;
		InputStream is = null;
		OutputStream os = null;
        // The dialog stays up for the whole copy and is dismissed afterwards whether or not the
        // copy succeeded. It is cancelable, but cancelling does not stop the copy.
        ProgressDialog progressDialog = ProgressDialog.show(callerContext, null, "", false, true);

        try {
        	mTmpFile = createFile(fileName);
            is = callerContext.getContentResolver().openInputStream(theUri);
            os = new FileOutputStream(mTmpFile);

            byte[] buffer = new byte[1024];
            int cnt;
            cnt = is.read(buffer);
            // The loop ends at end of stream, when read returns -1.
            while (cnt > 0) {
                os.write(buffer, 0, cnt);
                cnt = is.read(buffer);
            }
            os.flush();
            os.close();
            is.close();
            filePath = mTmpFile.getCanonicalPath();
            Log4Adr.e("UriUtil", "storeUriToFile - " + filePath);
            
        
        } catch (Exception e) {
        	Log4Adr.e("UriUtil", e.getMessage(), e);
        	// a partly stored file is no attachment
        	if (mTmpFile != null) {
        		mTmpFile.delete();
        	}
        } finally {
        	// Both streams are handed to StaticCommon.closeStreams in every outcome, including
        	// when an exception skipped the explicit closes above.
        	StaticCommon.closeStreams(is, os);
        }
        
        progressDialog.dismiss();

        return filePath;
    }
	
	 private String copyfile(String srFile){
	        InputStream in = null;
	        OutputStream out = null;
	        try{
	             
	            File f1 = new File(srFile);
	            Log4Adr.d("UriUtils", "file exists - " + f1.exists());
	            if (! f1.exists()) {
	            	// Retried only when the given path does not exist. For example, "img/a.png"
	            	// becomes ".../app_www/img/a.png".
	            	f1 = new File("/data/data/com.dortaren.mobile.client/app_www/" + srFile);
	            	Log4Adr.d("UriUtils", "file exists in my files - " + f1.exists());
	            }
	            // of the app's own data only the www folder may be shared; the rest stays private
	            String appRoot = new File("/data/data/com.dortaren.mobile.client/").getCanonicalPath() + File.separator;
	            String source = f1.getCanonicalPath();
	            // Canonical paths are compared, so "app_www/../shared_prefs/x.xml" resolves
	            // outside app_www and is refused. Files outside the data root pass this check.
	            if (source.startsWith(appRoot) && !source.startsWith(appRoot + "app_www" + File.separator)) {
	            	Log4Adr.e("UriUtil", "copyfile - private file is not copied: " + srFile);
	            	return null;
	            }
	            String fileName = f1.getName();
	            Log4Adr.d("UriUtils", "copyfile - " + fileName);
	            File myDir=new File("/data/data/com.dortaren.mobile.client/");
	            
	            // Unlike createFile, this overwrites an existing Inbox file of the same name
	            // instead of adding a suffix.
	            File mTmpFile = new File(myDir, "Inbox/" + fileName);
	            if (! mTmpFile.getParentFile().exists()) {
              	  mTmpFile.getParentFile().mkdirs(); 
	            }
	            mTmpFile.delete();
	             
	            in = new FileInputStream(f1);
	            out = new FileOutputStream(mTmpFile);

	            byte[] buf = new byte[1024];
	            int len;
	            while ((len = in.read(buf)) > 0){
	            out.write(buf, 0, len);
	            }
	             
	              in.close();
	              out.close();
	              System.out.println("File copied.");
	              // Returns the absolute path, not the canonical one that storeUriToFile returns.
	              return mTmpFile.getAbsolutePath();
	        }
	        catch(Exception e){
	        	Log4Adr.e("UriUtil", e.getMessage(), e);
	        	return null;
	        }
	        finally {
	        	StaticCommon.closeStreams(in, out);
	        }

	}
	
	 public boolean IsGUID(String expression) 
	 { 
	   if (expression != null) 
	   { 
	     // Matches 8-4-4-4-12 hex digits, optionally wrapped in braces. Because the dot is
	     // unescaped, any single character may stand before "html".
	     return expression.matches("^(\\{{0,1}([0-9a-fA-F]){8}-([0-9a-fA-F]){4}-([0-9a-fA-F]){4}-([0-9a-fA-F]){4}-([0-9a-fA-F]){12}\\}{0,1}).html$"); 
	   } 
	   return false; 
	}
	 
	// keeps the file name when it resolves inside the Inbox folder, otherwise uses its last segment
	private String inboxFileName(String fileName) throws IOException {
		File inbox = new File("/data/data/com.dortaren.mobile.client/", "Inbox");
		String base = inbox.getCanonicalPath() + File.separator;
		// For example, "a/b.pdf" stays nested, while "../x.pdf" resolves outside Inbox and becomes
		// "x.pdf". Names that end as ".." fall back to "attachment.att".
		if (new File(inbox, fileName).getCanonicalPath().startsWith(base)) {
			return fileName;
		}
		String name = new File(fileName).getName();
		if (name.length() == 0 || name.equals(".") || name.equals("..")) {
			return "attachment.att";
		}
		return name;
	}
	 
	// creates the file in the Inbox folder, adding a counter suffix when the name is taken
	private File createFile(String fileName) {
		File myDir=new File("/data/data/com.dortaren.mobile.client/");
		
   	    File f = new File(myDir, "Inbox/" + fileName);   	    
   	    if (! f.getParentFile().exists()) {
   	    	f.getParentFile().mkdirs(); 
   	    }   	  
   	    
   	   
   	    String fullFileName = f.getName();
   	    String ext = "";
   	    String name = fullFileName;
   	    int pos = fullFileName.lastIndexOf(".");
		// With pos > 0, a leading-dot name such as ".profile" keeps its whole name as the base and
		// would become ".profile-1".
		if (pos > 0)
		{
			name = fullFileName.substring(0, pos);
			ext = fullFileName.substring(pos);
		}
		
		 if (! f.exists()) {
       	    try {
				f.createNewFile();
			} catch (IOException e) {
				// Only printed. The File is returned anyway, and the caller's FileOutputStream
				// then tries to create it.
				e.printStackTrace();
			}     	
		 }
		 else {
			 count++;
			 // The suffix is added to the current name. If "report.pdf" and "report-1.pdf" both
			 // exist, the next tries are "report-1.pdf" and then "report-1-2.pdf".
			 f = createFile(name + "-" + count + ext); 
		 }

      return f;
	}
}
