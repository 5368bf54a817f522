/*
 * Sends queued jobs from a per-user Outbox folder on the device to a server, where each job is a
 * folder holding its files. UploadJob handles one job: it can encrypt the files with a fresh AES
 * key that is itself encrypted with a public key, uploads each file and the key file, and asks the
 * server to finish the job. On success it deletes the folder; otherwise it drops a ".1" retry
 * marker. UploadAllJobs later walks the marked job folders, sends them again and advances the
 * marker through ".2" and ".3" before giving up, and its AsyncTask wrapper reports the outcome in
 * a dialog. Everything runs through one shared instance. Its server URL, token, user name and
 * Context must be set through setRequiredInfo and setContext before a run, and its counters and
 * flags carry results from the background pass to the UI callback.
 */
package com.dortaren.mobile.client.OfflineMode;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.dortaren.mobile.client.Attachment.AppPreferences;
import com.dortaren.mobile.client.Download.UploadFileToServer;
import com.dortaren.mobile.client.Encyption.EncyptionHelper;
import com.dortaren.mobile.client.Log4Adr;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.security.SecureRandom;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class UploadJobProcess {
	/**
	 * Created lazily by getInstance, so every caller that goes through getInstance shares the same
	 * settings, flags and counters.
	 */
	static UploadJobProcess m_UploadJobProcess=null;
	private static String TAG = "UploadJobProcess";
	
	String m_strServerUrl="";
	public String m_strToken="";
	String m_strUsername="";
	boolean m_isOffline=false;
	/**
	 * Stays true for the whole of an UploadAllJobs pass, so a second pass started meanwhile
	 * returns -3 instead of working on the same folders.
	 */
	boolean m_isRunning=false;
	/**
	 * Highest retry marker a job may reach: with 3, a job that fails while it carries ".3" is
	 * deleted rather than given a ".4".
	 */
	int m_nRetry=3;
	Context m_ctx=null;
	String m_strAttachmentPath = "";
	private String m_strCurrentJobPath = "";
	public boolean m_isGetAttachmentPath = false;
	
	public String m_strCurrentPage="";
	public String m_strPreviousPage="";
	
	public String m_strCurrentJobName="";
	/**
	 * Encryption runs only when this holds exactly "true"; "TRUE" or any other text leaves the
	 * files unencrypted.
	 */
	public String m_strEncryptJob="false";
	
	/**
	 * These three values are written by the background upload code and read, then reset, by
	 * UploadAllJobs.onPostExecute on the UI thread.
	 */
	private int m_nTotalRetryJobs=0;
	private boolean m_showSendFail=false;
	private boolean m_showSendFailFormNotFound=false;
	
	public static UploadJobProcess getInstance(){	  
		if(m_UploadJobProcess == null)
			m_UploadJobProcess= new UploadJobProcess();
		
		return m_UploadJobProcess;
	}
	

	public void setRequiredInfo(String url, String token, String strUsername)
	{
		m_strServerUrl = url;
		m_strToken = token;
		m_strUsername = strUsername;
	}
	
	public void setEncryptJobEnable( String value){
		m_strEncryptJob = value;
	}
	
	public void setAttachmentPath(String path) {
		m_strAttachmentPath = path;
	}
	
	public String getAttachmentPath() {
		// The flag turns true the first time a non-empty path is read, and stays true until
		// UploadJob resets it.
		if (!"".equals(m_strAttachmentPath) && !m_isGetAttachmentPath) {
			m_isGetAttachmentPath = true;
		}
		
		return m_strAttachmentPath;
	}
    
    public boolean haveNetworkConnection() 
    {
    	boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;
        
        try
        {
        	// Without a Context, or when any exception is thrown, the method reports no
        	// connection.
        	if(m_ctx != null)
        	{
        		ConnectivityManager cm = (ConnectivityManager) m_ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
	            NetworkInfo[] netInfo = cm.getAllNetworkInfo();
	            
	            for (NetworkInfo ni : netInfo) 
	            {
	                // Only networks whose type name is WIFI or MOBILE, in any case, are counted; a
	                // connected network of any other type still gives false.
	                if (ni.getTypeName().equalsIgnoreCase("WIFI"))
	                    if (ni.isConnected())
	                        haveConnectedWifi = true;
	                if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
	                    if (ni.isConnected())
	                        haveConnectedMobile = true;
	            }
        	}
        }
        catch(Exception e)
        {
        	Log4Adr.e("haveNetworkConnection", e.getMessage(), e);
        }
        
        return haveConnectedWifi || haveConnectedMobile;
    }
	
	public void setContext(Context ctx)
	{
		m_ctx = ctx;
	}
	
	/**
	 * Removes the folder tree depth-first, recursing into subfolders before deleting the folder
	 * itself.
	 */
	public static boolean deleteFolder(File folder) {
	    File[] files = folder.listFiles();
	    if(files!=null) { // listFiles returns null when the folder cannot be listed
	        for(File f: files) {
	            if(f.isDirectory()) {
	                deleteFolder(f);
	            } else {
	                f.delete();
	            }
	        }
	    }
	    // Only the top folder's own delete is reported; if any child could not be removed, this
	    // delete fails and returns false.
	    return folder.delete();
	}
	
	// returns 0 on success, 1 on missing info, failed encryption or upload failure, 2 when offline, 3 when the form is not found
	public int UploadJob(String jobName)
	{
		//Reset path to default 
		m_isGetAttachmentPath = false;
		// Cleared at the start of every job so that a path set for an earlier job is not read as
		// this one's.
		setAttachmentPath("");
		
		int result=0;
		
		if(m_strServerUrl==null||"".equals(m_strServerUrl)||
           m_strUsername==null||"".equals(m_strUsername)||
           m_strToken==null||"".equals(m_strToken))
		{
			// Missing info does not return here: the job is still encrypted if enabled, and it
			// ends with a retry marker. If the device is also offline, result becomes 2, so it
			// returns 2 rather than 1.
			result = 1;
		}
		
		// Each user has an Outbox folder, and each job is a subfolder named after the job.
		String strBatchFolderPath="/data/data/com.dortaren.mobile.client/Outbox/"+this.m_strUsername+"/"+jobName;
		m_strCurrentJobPath=strBatchFolderPath+"/"+jobName;
		
		File batchFolder=new File(strBatchFolderPath);
		// Listed once, before encryption and before any marker exists, so a ".key", ".1" or
		// ".delete" file made later in this call is not in this array.
		File[] lisOfFiles=batchFolder.listFiles();
		
		 // if job is empty, delete its folder
        if(lisOfFiles==null||lisOfFiles.length<=0)
        {
        	// A job folder with no files, or one that cannot be listed, is removed before anything
        	// else is done.
        	deleteJob(batchFolder);
        }
        
        // encrypt job data
		String keyFile=null;
        if(lisOfFiles!=null&&lisOfFiles.length>0)
        {
        	// encrypt data file
        	if("true".equals(m_strEncryptJob))
        	{
        		// The public key is read from preferences on each call, which needs m_ctx to be
        		// set.
        		String strPublicKey = new AppPreferences(m_ctx).getPublickey();
        		// Encrypt here
        		keyFile=this.encryptJobData(lisOfFiles, jobName, strPublicKey);
        		// a job that could not be encrypted is neither sent nor queued for a retry, which
        		// would send its files unencrypted
        		if("".equals(keyFile))
        		{
        			return 1;
        		}
        	}
        }
        
		// Being offline overrides a result of 1, so 2 wins when both apply.
		if(!haveNetworkConnection())
		{
			result = 2;
		}
		
		// Results 1 and 2 both fall through to the retry-marker branch below; result 3 cannot
		// occur yet at this point.
		if(result != 1 && result != 2)
		{
			Log4Adr.i (TAG, "UploadJobDebug - Start upload job : " + jobName);
			
			if(lisOfFiles!=null&&lisOfFiles.length>0)
			{
				for(int j=0; j<lisOfFiles.length; j++)
				{
					Log4Adr.i (TAG, "UploadJobDebug - upload file : " + lisOfFiles[j].getName() + " of job " + jobName);
					
					// Files are sent in directory-listing order, and the loop stops at the first
					// one the server rejects.
					boolean uploadFileResult = UploadFileToServer.doFileUpload(strBatchFolderPath + "/" + lisOfFiles[j].getName(), this.m_strServerUrl, jobName, this.m_strToken, "", lisOfFiles[j].getName());
					
					Log4Adr.i (TAG, "UploadJobDebug - upload file : " + lisOfFiles[j].getName() + " is " + result + " of job " + jobName);
					
					if(!uploadFileResult)
					{
						result = 1;
						break;
					}
				}
				
				// if job has encrypted
				if(keyFile!=null)
				{
					// upload ".key" file
					boolean uploadKeyFileResult=UploadFileToServer.doFileUpload(keyFile, this.m_strServerUrl, jobName, this.m_strToken, "", jobName+".key");
					// The key upload still runs after a file failure; result is already 1 in that
					// case, so it changes nothing.
					if(!uploadKeyFileResult)
					{
						result = 1;
					}
				}
				
				// if upload success
				if (result == 0)
				{
					Log4Adr.i (TAG, "UploadJobDebug - Start finish job : " + jobName);
					
					int finishJobResult = UploadFileToServer.doFinishJob(this.m_strServerUrl, jobName, this.m_strToken, this.m_strUsername);
					
					Log4Adr.i (TAG, "UploadJobDebug - finish job : " + jobName + " is " + result);
					
					// A finish result of 2 maps to 3 (form not found), and any other non-zero
					// value maps to 1; both get a retry marker below.
					if(finishJobResult==2)
					{
						// Form not found
						m_showSendFailFormNotFound=true;
						result = 3;
					}
					else if(finishJobResult!=0)
					{
						// finish job fail
						result = 1;
					}
				}
				
				if (result == 0)
				{
					// The ".delete" marker records that the job was sent. If deleteJob leaves the
					// folder behind, UploadAllJobs then deletes it instead of sending it again.
					File mustDel=new File(strBatchFolderPath+"/"+jobName+".delete");
					if(!mustDel.exists())
					{
						try {
							mustDel.createNewFile();
						} catch (IOException e) {
							e.printStackTrace();
							
							Log4Adr.i (TAG, "UploadJobDebug - cannot create mustbedeleted file : " + jobName);
						}
					}
					
					Log4Adr.i (TAG, "UploadJobDebug - delete job folder : " + jobName);
					// delete job and finish
					this.deleteJob(batchFolder);
				} 
				else
				{
					Log4Adr.i (TAG, "UploadJobDebug - Cannot upload Job to server : " + jobName);
					
					Log4Adr.i (TAG, "UploadJobDebug - create log for retry.");
					
					// create log file for retry
					File logFile=new File(strBatchFolderPath+"/"+jobName+".1");
					// UploadAllJobs only picks up folders that carry a retry marker, so this ".1"
					// file is what queues the failed job for a later pass.
					if(!logFile.exists())
					{
						try
						{
							logFile.createNewFile();
						}
						catch(Exception e)
						{
							Log4Adr.i (TAG, "UploadJobDebug - cannot create log file for retry 1");
						}
					}
				}
			} 
			else
			{
				// delete job folder
				this.deleteJob(batchFolder);
			}
		}
		else
		{
			Log4Adr.i (TAG, "UploadJobDebug - Cannot upload Job to server : " + jobName);
			
			Log4Adr.i (TAG, "UploadJobDebug - create log for retry.");
			
			// create log file for retry
			File logFile=new File(strBatchFolderPath+"/"+jobName+".1");
			// The same marker is used when the device is offline or info is missing, so those jobs
			// are also retried by UploadAllJobs.
			if(!logFile.exists())
			{
				try
				{
					logFile.createNewFile();
				}
				catch(Exception e)
				{
					Log4Adr.i (TAG, "UploadJobDebug - cannot create log file for retry 1");
				}
			}
		}
		
		return result;
	}
	
	private String encryptJobData(File[] listOfFiles, String jobName, String publicKey){
		try {
			// Key and IV are each 16 lowercase letters. As bytes they give a 16-byte AES key
			// (AES-128) and the 16-byte IV the cipher expects.
			String strKey=generateRandomString(16);
			String strIV=generateRandomString(16);

			SecretKeySpec key = new SecretKeySpec(strKey.getBytes(), "AES");
			IvParameterSpec iv =new IvParameterSpec(strIV.getBytes());
			
			boolean encrypted=true;
			// The loop does not stop at a failure, so every file is still attempted; encrypted
			// stays false once any file fails.
			for(File file : listOfFiles)
			{
				boolean blnSuccess= EncyptionHelper.encryptFileContent(file, key, iv );
				if(encrypted&&blnSuccess)
				{
					encrypted=true;
				}
				else
				{
					encrypted=false;
				}
			}
			
			String keyFile="";
			// all attachments must encrypted successful
			if(encrypted)
			{
				// Key and IV are joined into one 32-character string, key first, and encrypted
				// together. Any receiver must split it at position 16.
				String encriptedkey=EncyptionHelper.EncryptHavingPadding(strKey+strIV, publicKey);
				// key was encrypted with the public key
				if(encriptedkey!=null&&encriptedkey.length()>0)
				{
					String strBatchFolderPath="/data/data/com.dortaren.mobile.client/Outbox/"+this.m_strUsername+"/"+jobName;
					
					// create .key file
					keyFile=strBatchFolderPath+"/"+jobName+".key";
					File fileToWrite=new File(keyFile);
					if(!fileToWrite.exists())
					{
						try
						{
							fileToWrite.createNewFile();
						}
						catch(Exception e)
						{
							Log4Adr.i (TAG, "UploadJobDebug - cannot create key file");
						}
					}
					
					// write encryped string
					BufferedWriter writer = null;
					try {
					    // FileOutputStream creates or truncates the file, and the encrypted key is
					    // written as UTF-8 text.
					    writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileToWrite), "utf-8"));
					    
					    writer.write(encriptedkey);
					} catch (IOException e) {
					    e.printStackTrace();   
					    // Clearing keyFile makes the method return "", which UploadJob treats as
					    // an encryption failure and returns 1.
					    keyFile="";
					    fileToWrite.delete();
					} finally {
					   try{
						   if(writer!=null)
						   {
							   writer.close();
						   }
					   } catch (Exception e) {e.printStackTrace();}
					}
				}
			}
			
			// replace the original files with their encrypted ".tmp" copies
			if(!keyFile.equalsIgnoreCase("")){
				
				int length=listOfFiles.length;
				for(int i=0;i<length;i++)
				{
					// Each encrypted copy is expected beside its source, named as the source plus
					// ".tmp".
					String tempFileName=listOfFiles[i].getName()+".tmp";
					
                    File newFile=new File(listOfFiles[i].getParentFile(),tempFileName);
                    
                    if (listOfFiles[i].delete())
                    	newFile.renameTo(listOfFiles[i]);
				}
			}
			else
			{
				// the job stays as it was: drop the encrypted copies
				for(File file : listOfFiles)
				{
					// When no key file was produced, the ".tmp" copies are removed so that only
					// the original, unencrypted files remain.
					new File(file.getParentFile(), file.getName()+".tmp").delete();
				}
			}
			
			return keyFile;
		} catch (Throwable e) {
			// Any error, checked or not, leaves this method unchanged. UploadJob does not catch
			// it, so it ends that call.
			throw sneakyThrow(e);
		}
		
	}

	private static String generateRandomString(int wordLength) {
		 	// Each of the 16 characters is picked uniformly from these 26 letters by SecureRandom.
		 	char[] chars = "abcdefghijklmnopqrstuvwxyz".toCharArray();
		 
		    StringBuilder sb = new StringBuilder();
		    SecureRandom random = new SecureRandom();
		    for (int i = 0; i < wordLength; i++) {
		        char c = chars[random.nextInt(chars.length)];
		        sb.append(c);
		    }
		    return sb.toString();
	}
	
	/**
	 * Returns -1 when offline, -2 when server URL, user name or token is missing, and -3 when a
	 * pass is already running. Otherwise it returns the number of marked jobs completed, either
	 * sent or removed because they had no data files.
	 */
	private int UploadAllJobs()
	{
		int success=0;
		try	
		{
			// check connection
			if(!haveNetworkConnection())
			{
				// cannot connect to server
				return -1;
			}
			
			// check required info
			if(m_strServerUrl==null||"".equals(m_strServerUrl)||
		       m_strUsername==null||"".equals(m_strUsername)||
		       m_strToken==null||"".equals(m_strToken))
			{
				// required info is missing
				return -2;
			}
			
			// check is running or not
			if(m_isRunning)
			{
				// service is running
				return -3;
			}
			
			// Set only after the early returns, so the reset at the end always matches a set made
			// here.
			m_isRunning=true;
			
			String strOutboxFolerPath="/data/data/com.dortaren.mobile.client/Outbox/"+this.m_strUsername;
			
			Log4Adr.i(TAG, "UploadAllJobs : " + strOutboxFolerPath);
			
			// Reset per pass so the dialog in onPostExecute reflects only this pass.
			m_nTotalRetryJobs=0;
			m_showSendFail=false;
			
			File OutboxFolder=new File(strOutboxFolerPath);
			File[] lisOfBatchFolder=OutboxFolder.listFiles();
			
			if(lisOfBatchFolder!=null)
			{
				Log4Adr.i(TAG, "UploadAllJobs - Total jobs in Outbox: " + lisOfBatchFolder.length);
				
				int i,j;
				for(i=0;i<lisOfBatchFolder.length; i++)
				{
					// Plain files lying directly in the user's Outbox folder are ignored; only job
					// subfolders are processed.
					if(lisOfBatchFolder[i].isDirectory())
					{
						String jobName=lisOfBatchFolder[i].getName();
						
						Log4Adr.i(TAG, "UploadAllJobs - Get current retry for job: " + jobName);
						
						// Exposes the job being worked on to other code while the pass runs; it is
						// cleared when the pass ends.
						m_strCurrentJobName = lisOfBatchFolder[i].getName();
						m_strCurrentJobPath=lisOfBatchFolder[i].getPath();
						
						File[] lisOfFiles=lisOfBatchFolder[i].listFiles();
						
						// check Job has any file or not
						if(lisOfFiles!=null&&lisOfFiles.length>0)
						{
							// check if mustBeDeleted job
							File mustDel=new File(lisOfBatchFolder[i].getPath()+"/"+jobName+".delete");
							// A job already marked as sent is only removed and is not counted in
							// success or m_nTotalRetryJobs.
							if(mustDel.exists())
							{
								deleteJob(lisOfBatchFolder[i]);
							}
							else
							{
								// get current retry
								int currentRetry=getCurrentRetry(lisOfBatchFolder[i]);
								
								// check current retry
								if(currentRetry!=0)
								{
									// Only jobs with a ".1" to ".3" marker get here. A folder with
									// no marker, such as one still being written, is left alone by
									// this pass.
									boolean uploadResult=true;
									boolean hasFile=false;
									
									// Counted before any upload is tried, so the total includes
									// jobs that fail again in this pass.
									m_nTotalRetryJobs++;
									
									for(j=0; j<lisOfFiles.length; j++)
									{
										String fileName=lisOfFiles[j].getName();
										
										// Marker files are not sent. A ".key" file is not skipped,
										// so it is uploaded along with the data files.
										if(fileName.equalsIgnoreCase(jobName+".1")||
										   fileName.equalsIgnoreCase(jobName+".2")||
										   fileName.equalsIgnoreCase(jobName+".3")||
										   fileName.equalsIgnoreCase(jobName+".delete"))
										{
											continue;
										}
										
										hasFile=true;
										
										Log4Adr.i(TAG, "UploadAllJobs - fileName: " + fileName);
										
										// upload file to server
										uploadResult=UploadFileToServer.doFileUpload(strOutboxFolerPath+"/"+jobName+"/"+fileName, this.m_strServerUrl, jobName, this.m_strToken, "", fileName);
																
										if(uploadResult)
										{
											continue;
										}
										else
										{
											// upload file fail
											Log4Adr.i(TAG, "UploadAllJobs - upload file failed: " + fileName);
											break;
										}
									}
									
									// job has no file, just delete it
									if(!hasFile)
									{
										// A job holding only marker files is treated as done and
										// counts as a success.
										success++;
										deleteJob(lisOfBatchFolder[i]);
									}
									else
									{
										// if upload file success
										if(uploadResult)
										{
											Log4Adr.i(TAG, "UploadAllJobs - doFinishJob");
											
											// Finish job. If upload task fail, want to retry later
											int doFinishJobResult=UploadFileToServer.doFinishJob(this.m_strServerUrl, jobName, this.m_strToken, this.m_strUsername);
											
											if(doFinishJobResult==2)
											{
												m_showSendFailFormNotFound=true;
											}
											
											// Only 0 counts as finished; 2 also raises the
											// form-not-found flag, and every non-zero result uses
											// up a retry.
											uploadResult=doFinishJobResult==0;
										}
									
										// if finish successful
										if(uploadResult)
										{
											success++;
											
											Log4Adr.i(TAG, "UploadAllJobs - upload succeed. Delete job folder");
											
											// Written before deleting so that a partly failed
											// delete is cleaned up on the next pass instead of
											// causing a resend.
											if(!mustDel.exists())
											{
												try {
													mustDel.createNewFile();
												} catch (IOException e) {
													e.printStackTrace();
													Log4Adr.i (TAG, "UploadAllJobs - cannot create mustbedeleted file : " + lisOfBatchFolder[i].getName());
												}
											}
											
											deleteJob(lisOfBatchFolder[i]);
										}
										else
										{								
											Log4Adr.i(TAG, "UploadAllJobs - upload fail: " + jobName);
											
											// Example: a job with ".1" fails and gets ".2"; on the
											// next pass it fails again and gets ".3"; on the pass
											// after that, currentRetry 3 is not below 3, so the
											// job is deleted.
											if(currentRetry<m_nRetry)
											{
												currentRetry++;
												
												Log4Adr.i(TAG, "UploadAllJobs - next retry: " + currentRetry);
												
												// Concatenating the File uses its toString, which is
												// its path, so this names "<job folder>/<job>.<n>".
												File logFile=new File(lisOfBatchFolder[i]+"/"+jobName+"."+currentRetry);
												if(!logFile.exists())
												{
													
													try
													{
														logFile.createNewFile();
													}
													catch(Exception e)
													{
														Log4Adr.i (TAG, "UploadAllJobs - cannot create log file for retry : " + currentRetry);
													}
												}
											}
											else
											{
												// delete job
												Log4Adr.i(TAG, "UploadAllJobs - maximum retry exceeded. Delete job folder.");
												
												// Makes onPostExecute show the upload-fail dialog
												// when no job succeeded in this pass.
												m_showSendFail=true;
												
												if(!mustDel.exists())
												{
													try {
														mustDel.createNewFile();
													} catch (IOException e) {
														e.printStackTrace();
														Log4Adr.i (TAG, "UploadAllJobs - cannot create mustbedeleted file : " + lisOfBatchFolder[i].getName());
													}
												}
												
												deleteJob(lisOfBatchFolder[i]);
											}
										}
									}
								}
							}
						}
					}
				}
			}
			
			Log4Adr.i(TAG, "UploadAllJobs - succeed upload: " + success);
		}
		catch(Exception oEx)
		{
			// An exception ends the rest of the pass; success keeps the jobs completed before it.
			Log4Adr.i(TAG, "UploadAllJobs - err: " + oEx.toString());
		}
		
		// Reached after the loop or after an exception, but not after the early returns, which
		// never set m_isRunning.
		m_strCurrentJobName = "";
		m_strCurrentJobPath = "";
		
		m_isRunning = false;
		return success;
	}
	
	public void StartUploadJob(Boolean uploadResult, String jobname)
	{
		// The job runs off the UI thread, and m_ctx is used to show the progress dialog, so
		// setContext must be called first.
		new UploadJob(uploadResult, m_ctx).execute(jobname);
	}
	
	public void StartUploadAllJobs()
	{
		// The string argument is not read by the task.
		new UploadAllJobs().execute("");
	}
	
	/**
	 * Only direct children are deleted, so a subfolder inside a job keeps the folder itself from
	 * being removed. A delete that just returns false throws nothing and creates no marker; a
	 * folder that cannot be listed throws inside the try and leads to the marker attempt.
	 */
	private void deleteJob(File jobFolder)
	{
		// delete file, if fail --> create a mustBeDeleted file and return
		String jobName=jobFolder.getName();
		
		Log4Adr.i (TAG, "deleteJob: " + jobName);
		
		try
		{
			File[] lisOfFiles=jobFolder.listFiles();
			
			int j;
			for(j=0;j<lisOfFiles.length;j++)
			{
				lisOfFiles[j].delete();
			}
			
			jobFolder.delete();
		}
		catch(Exception oEx)
		{
			Log4Adr.i (TAG, "deleteJob - cannot delete job: "+oEx.toString());
			
			// create a ".delete" file for next delete
			File mustDel=new File(jobFolder.getPath()+"/"+jobName+".delete");
			if(!mustDel.exists())
			{
				try {
					mustDel.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
					Log4Adr.i (TAG, "deleteJob - cannot create mustbedeleted file : " + jobName);
				}
				
			}
		}
	}
	
	// get current retry count of a job from its ".1", ".2", ".3" log files; 0 if there is none
	private int getCurrentRetry(File jobFolder)
	{
		// Markers are checked in order and the last one found wins; a folder holding ".1" and ".3"
		// reports 3.
		int currentRetry=0;
		
		File log=new File(jobFolder.getPath()+"/"+jobFolder.getName()+".1");
		if(log.exists())
		{
			currentRetry=1;
		}
		
		log=new File(jobFolder.getPath()+"/"+jobFolder.getName()+".2");
		if(log.exists())
		{
			currentRetry=2;
		}
		
		log=new File(jobFolder.getPath()+"/"+jobFolder.getName()+".3");
		if(log.exists())
		{
			currentRetry=3;
		}
		
		return currentRetry;
	}
	
	// rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is erased at run time, so this cast is not checked and the original throwable leaves
		// as it is. The RuntimeException return type only lets callers write "throw
		// sneakyThrow(e)".
		throw (T) thrown;
	}
	
	/**
	 * Runs one UploadJob in the background behind a non-cancelable progress dialog. The Boolean
	 * passed in is only stored; doInBackground replaces the field, and the caller's object is not
	 * changed.
	 */
	private class UploadJob extends AsyncTask<String, Void, Boolean> {
		private ProgressDialog progressDialog;
	    private Boolean result;
	    private Context ctx;
	    
	    public UploadJob(Boolean result, Context context)
	    {
	    	this.result = result;
	    	this.ctx = context;
	    }
	    @Override
		protected void onPostExecute(Boolean result) 
		{
			super.onPostExecute(result);
			m_strCurrentJobName = "";
			
			 try
		        {
		            // The dialog may be null if showing it failed in onPreExecute; that exception
		            // is swallowed here.
		            progressDialog.dismiss();
		        }
		        catch(Exception e)
		        {}

		}
	    
		@Override
	    protected void onPreExecute()
		{
			super.onPreExecute();
			
			try {
				if(this.progressDialog != null)
				{
					if(!this.progressDialog.isShowing())
					{
						// A dialog is shown only when none is already showing, so a repeated
						// onPreExecute does not stack a second one.
						this.progressDialog = ProgressDialog.show(this.ctx, "", "", false, false);
					}
				}
				else
				{
					this.progressDialog = ProgressDialog.show(this.ctx, "", "", false, false);
				}
			}
			catch( Exception ex){
				Log4Adr.i(TAG, ex.getMessage()); 
			}
			
			
		}
		
		@Override
		protected Boolean doInBackground(String... jobname) {
			// Only result 0 counts as success; 1, 2 and 3 all give false.
			this.result = (UploadJob(jobname[0]) == 0);
			
			return this.result;
		}
		
	}
	
	/**
	 * Wraps one UploadAllJobs pass. The pass's result is kept in success so that the UI callback
	 * can compare it with m_nTotalRetryJobs.
	 */
	private class UploadAllJobs extends AsyncTask<String, Void, Boolean> 
	{
		private int success = 0;
		
		public UploadAllJobs()
		{
			
		}
		@Override
		protected void onPostExecute(Boolean result) 
		{
			super.onPostExecute(result);
			
			Log4Adr.i(TAG, "UploadAllJobs - onPostExecute result: " + result);
			
			// result is false only when the pass returned a negative code; then no dialog is
			// shown, but the flags are still reset.
			if(result)
			{
				if(m_nTotalRetryJobs<=0)
				{
					Log4Adr.i(TAG, "UploadAllJobs - No job to upload");
				}
				else if(success==0)
				{
					// With at least one retried job and none succeeding, the max-retry failure
					// message takes precedence over form-not-found. If neither flag is set,
					// nothing is shown.
					if(m_showSendFail)
					{
						String title = getText("upload_fail_title");
						String message = getText("upload_fail");
						showAlertDialog(title, message);
					}
					else if(m_showSendFailFormNotFound)
					{
						String title = getText("nsi_mobile");
						String message = getText("form_not_found");
						showAlertDialog(title, message);
					}
				}
				else if(success==m_nTotalRetryJobs)
				{
					// Shown only when every retried job succeeded. For example, 3 retried and 3
					// done gives this dialog; 3 retried and 2 done shows nothing.
					String title = getText("upload_success_title");
					String message = getText("upload_success");
					showAlertDialog(title, message);
				}
			}
			
			// Reset here as well because UploadJob can set the form-not-found flag between passes.
			m_nTotalRetryJobs=0;
			m_showSendFail=false;
			m_showSendFailFormNotFound=false;
		}
		
		@Override
	    protected void onPreExecute()
		{
			super.onPreExecute();
		}
		
		@Override
	    protected Boolean doInBackground(String... params) 
		{
			success = UploadAllJobs();
			
			// Zero completed jobs still counts as a finished pass, so onPostExecute can report
			// failures.
			if(success>=0)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		
	}
	
	private void showAlertDialog(String title, String message)
	{
		// show alert dialog
		final AlertDialog alertDialog = new AlertDialog.Builder(m_ctx).create();
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		// The listener does nothing; pressing the button just closes the dialog.
		alertDialog.setButton("OK",new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int which) {}});
		alertDialog.show();
	}
	
	/**
	 * Looks the key up in the dictionary stored in preferences first, and falls back to an app
	 * string resource of the same name.
	 */
	private String getText(String key)
	{
		String text = "";
		AppPreferences appPre = new AppPreferences(this.m_ctx);
		text = appPre.getDictionary(key);
		if (text == null || "".equals(text))
		{
			try {
				Resources res = this.m_ctx.getResources();
				// getIdentifier returns 0 when no string has this name, and getString(0) then
				// throws. The exception is caught, so text keeps whatever the dictionary gave,
				// possibly null.
				int id = res.getIdentifier(key, "string", this.m_ctx.getPackageName());
				text = res.getString(id);
				
			} catch (Exception e) {
				if (e != null) {
					Log4Adr.e(TAG, e.getMessage(), e);
				}
			} 
		}
		return text;
	}

}
