/*
 * Uploads queued jobs from an Outbox folder, where each subfolder is a job and each file in it is
 * sent by its own upload call. getInstance shares one instance, and every upload reuses the URL
 * and token stored by setRequiredInfo, so that call should come first. A job is closed with
 * doFinishJob, which must return 0. Only then are its files and folder deleted, so failed jobs
 * stay on disk.
 */
package com.dortaren.mobile.client.OfflineMode;

import android.os.Environment;

import com.dortaren.mobile.client.Download.UploadFileToServer;
import com.dortaren.mobile.client.Log4Adr;

import java.io.File;

public class OfflineModeProcess {
	
	static OfflineModeProcess m_OfflineModeProcess = null;
	
	private static String TAG = "OfflineModeProcess";
	
	private String strSdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath(); 
	
	String m_strServerUrl="";
	String m_strToken="";
	boolean m_isOffline = false;
	int m_nRetry = 3;
	
	public static OfflineModeProcess getInstance(){
		if(m_OfflineModeProcess == null){
			m_OfflineModeProcess = new OfflineModeProcess();
		}
		
		return m_OfflineModeProcess;
	}

    public void setRequiredInfo(String url, String token)
    {
    	this.m_strServerUrl = url;
    	this.m_strToken = token;
    }
	
	private boolean UploadAllJobs()
    {
    	String strOutboxFolerPath = strSdcardPath + "/Outbox"; 
    	// ExternalStorage.checkAvailable returns false, so the app-private Outbox path replaces
    	// the sdcard one.
    	if(!ExternalStorage.checkAvailable()){
    		strOutboxFolerPath = "/data/data/com.dortaren.mobile.client/Outbox";
    	}
    	Log4Adr.i(TAG, "UploadAllJobs : " + strOutboxFolerPath);
    	boolean result = true;
    	File OutboxFolder = new File(strOutboxFolerPath);
    	// listFiles returns null when the folder is missing or unreadable; then nothing is sent
    	// and the method returns true.
    	File[] lisOfBatchFolder = OutboxFolder.listFiles();
    	if(lisOfBatchFolder != null) {
    		for (int i = 0; i < lisOfBatchFolder.length; i++) {
    			// Plain files lying directly in Outbox are skipped; only subfolders are jobs, and
    			// the folder name is sent as the job name.
    			if(lisOfBatchFolder[i].isDirectory()){
    				Log4Adr.i(TAG, "Start upload job : " + lisOfBatchFolder[i].getName());
    				File[] lisOfFiles = lisOfBatchFolder[i].listFiles();
    				if(lisOfFiles != null) {
    					for (int j=0; j<lisOfFiles.length; j++) {
    	                    result = UploadFileToServer.doFileUpload(strOutboxFolerPath + "/" + lisOfBatchFolder[i].getName() + "/" + lisOfFiles[j].getName(), m_strServerUrl, lisOfBatchFolder[i].getName(),m_strToken, "", lisOfFiles[j].getName());
    	                    // The first failed file ends this job's file loop, so later files in
    	                    // it are not sent.
    	                    if(!result){
    	                    	break;
    	                    }
    	    			}
    					if(result){
    						int finishJobResult = UploadFileToServer.doFinishJob(m_strServerUrl, lisOfBatchFolder[i].getName(), m_strToken, "");
    						// Example: folder A with f1 and f2 sends both, then finishes A; a
    						// nonzero result keeps A and stops the outer loop.
    						if(finishJobResult == 0)
    						{
    							result = true; 
    						}
    						else 
    						{
    							result = false;
    						}
    						if(result){//Upload Job Sucess, xoa thu muc
    							try{
	    							// Files go first because File.delete removes only an empty
	    							// directory.
	    							for (int j = 0; j<lisOfFiles.length; j++) {
	    				                lisOfFiles[j].delete();
	    			    			}
	    							lisOfBatchFolder[i].delete();
    							} catch (Exception e) {
    							}
    						}else{
    							break;//upload fail thi dung, khong up tiep
    						}
    					}else{
    						break;//upload fail thi dung, khong up tiep
    					}
    				}
    			}
    		}
    	}
    	if(!result) {
            Log4Adr.i(TAG, "Cannot upload all Jobs to server");
    	}
    	return result;
    }
	
	private boolean UploadJob(String jobname)
    {
    	String strBatchFolerPath = strSdcardPath + "/Outbox/" + jobname;
    	if(!ExternalStorage.checkAvailable()){
    		strBatchFolerPath = "/data/data/com.dortaren.mobile.client/Outbox/" + jobname;
    	}
    	Log4Adr.i(TAG, "Start upload job : " + jobname);
    	boolean result = true;
    	File BatchFolder = new File(strBatchFolerPath);
    	// A missing job folder yields null here, so nothing is sent and true is returned.
    	File[] lisOfFiles = BatchFolder.listFiles();
    	if(lisOfFiles != null) {
    		for (int j=0; j<lisOfFiles.length; j++) {
    			result = UploadFileToServer.doFileUpload(strBatchFolerPath + "/" + lisOfFiles[j].getName(), m_strServerUrl, jobname, m_strToken, "", lisOfFiles[j].getName());
    			if(!result) {
    				break;
    			}
			}
    		if(result){
    			int finishJobResult = UploadFileToServer.doFinishJob(m_strServerUrl, jobname, m_strToken, "");
				if(finishJobResult == 0)
				{
					result = true; 
				}
				else 
				{
					result = false;
				}
				if(result){//Upload Job Sucess, xoa thu muc
					try{
						for (int j = 0; j<lisOfFiles.length; j++) {
			                lisOfFiles[j].delete();
		    			}
						BatchFolder.delete();
					} catch (Exception e) {
					}
				}
    		}
    	}
    	if(!result){
    		Log4Adr.i(TAG, "Cannot upload Job to server : " + jobname);
    	}
    	return result;
    }
	
	public void StartUploadJob(final String jobname)
	{
		new Thread(new Runnable() {
	           public void run() {
	        	   try {
	        		   // Runs on a new thread so the upload does not block the caller; any
	        		   // exception is logged and the boolean result is dropped.
	        		   UploadJob(jobname);
	        	   } catch (Exception e) {
	        		   Log4Adr.e("OfflineModeProcess", "StartUploadJob - " + e.getMessage(), e);
	        	   }
	         }
	     }).start();
	}
	
	public void StartUploadAllJobs()
    {
    	 new Thread(new Runnable() {
	           public void run() {
	        	   // The boolean result is discarded; failures show up only in the log.
	        	   UploadAllJobs();
	         }
	     }).start();
    }

}
