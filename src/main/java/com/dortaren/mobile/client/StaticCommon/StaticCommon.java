/*
 * Static helpers for the app's private data folder: emptying the Inbox and Temp folders, checking
 * whether Inbox is empty, and handling ".version" marker files in the www folder. The marker
 * methods share APP_WWW: backupVersionFiles renames each marker to end in "_",
 * deleteOldVersionFiles removes those backups, and restoreVersionFiles turns them back into live
 * markers. getCurrentWWWVersion reads the version from a marker's name, and is10WWWVersion builds
 * on it. The public static fields are mutable state shared by every caller of the class.
 */
package com.dortaren.mobile.client.StaticCommon;

import com.dortaren.mobile.client.Log4Adr;

import java.io.Closeable;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class StaticCommon {
	
	public static final String APP_ROOT ="/data/data/com.dortaren.mobile.client/";
	/**
	 * Folder whose ".version" marker files all the version methods list, rename and delete.
	 */
	public static final String APP_WWW =APP_ROOT+"app_www/" ;
	
	public static String DOMAIN = "";
	public static String filePathSdcard="";

	public static String pathNSiMobile = "";
	
	public static boolean isSpinnerStarted = false;
	
	/**
	 * One list shared by all code that uses the class; nothing in this class adds to it or clears
	 * it.
	 */
	public static ArrayList<String> tempFiles = new ArrayList<String>();
	
	
	public static void cleanUpInboxFolder()
	{		
		File InboxFolder = new File(StaticCommon.APP_ROOT+ "/Inbox");
		// listFiles returns null when the folder is missing or cannot be read, so that case
		// deletes nothing.
		File[] lisOfInboxFiles = InboxFolder.listFiles();
		if (lisOfInboxFiles != null)
		{
			for (int i = 0; i < lisOfInboxFiles.length; i++) 
			{
				// File.delete only removes files and empty folders, so a non-empty subfolder stays
				// and is not logged.
				if (lisOfInboxFiles[i].delete()) {	
					Log4Adr.i("CleanUp", lisOfInboxFiles[i].getName() + " is deleted!");
				}
			}
		}
	}
	
	public static void cleanUpTempFolder()
	{
		File TempFolder = new File(StaticCommon.APP_ROOT+ "/Temp");
		// Same steps as cleanUpInboxFolder, applied to the Temp folder.
		File[] lisOfInboxFiles = TempFolder.listFiles();
		
		if (lisOfInboxFiles != null)
		{
			for (int i = 0; i < lisOfInboxFiles.length; i++) 
			{
				if (lisOfInboxFiles[i].delete()) {	
					Log4Adr.i("CleanUp", lisOfInboxFiles[i].getName() + " is deleted!");
				}
			}
		}
	}

	public static boolean isInboxEmpty()
	{
		boolean bRet = true;
		
		File InboxFolder = new File(StaticCommon.APP_ROOT+ "/Inbox");
		File[] lisOfInboxFiles = InboxFolder.listFiles();
		
		// A missing or unreadable Inbox gives null and is reported as empty.
		if (lisOfInboxFiles != null)
		{
			if (lisOfInboxFiles.length > 0)
			{
				bRet = false;
			}
		}		
		
		return bRet;
	}
	
	public static void backupVersionFiles()
	{
		File wwwFolder = new File(StaticCommon.APP_WWW);
		File[] listOfVersions = wwwFolder.listFiles(new FilenameFilter() {
		 
			public boolean accept(File dir, String name) {
			   return name.toLowerCase().endsWith(".version");
			}
		});
		
		if (listOfVersions != null && listOfVersions.length > 0)
		{
			for (int i = 0; i < listOfVersions.length; i++) 
			{
				try
				{
					Log4Adr.i("backupVersionFiles",listOfVersions[i].getPath());
					// Appending "_" turns "a.version" into "a.version_", which restoreVersionFiles
					// and deleteOldVersionFiles then match.
					File newFile = new File(listOfVersions[i].getPath()+"_");
					// renameTo reports failure by returning false rather than throwing, so the
					// catch only logs exceptions thrown by the file calls.
					listOfVersions[i].renameTo(newFile);
				}
				catch(Exception e)
				{
					Log4Adr.e("backupVersionFiles", e.getMessage());
				}				
			}
		}
	}
	
	public static void deleteOldVersionFiles()
	{
		File wwwFolder = new File(StaticCommon.APP_WWW);
		File[] listOfOldVersions = wwwFolder.listFiles(new FilenameFilter() {
		 
			public boolean accept(File dir, String name) {
			   // Matches only backups made by backupVersionFiles, so live markers are kept.
			   return name.toLowerCase().endsWith(".version_");
			}
			
		});
		
		if (listOfOldVersions != null && listOfOldVersions.length > 0)
		{
			for (int i = 0; i < listOfOldVersions.length; i++) 
			{
				try
				{
					Log4Adr.i("deleteOldVersionFiles",listOfOldVersions[i].getPath());
					listOfOldVersions[i].delete();
				}
				catch(Exception e)
				{
					Log4Adr.e("deleteOldVersionFiles", e.getMessage());
				}
			}
		}
	}

	
	public static void restoreVersionFiles()
	{
		File wwwFolder = new File(StaticCommon.APP_WWW);
		File[] listOfVersions = wwwFolder.listFiles(new FilenameFilter() {
		 
			public boolean accept(File dir, String name) {
			   return (name.toLowerCase().endsWith(".version") || name.toLowerCase().endsWith(".version_"));
			}
			
		});
		
		if (listOfVersions != null && listOfVersions.length > 0)
		{
			// "x.version" sorts before "x.version_", so a live marker is deleted before a backup of
			// the same name is renamed over it
			Arrays.sort(listOfVersions);
			for (int i = 0; i < listOfVersions.length; i++) 
			{
				try
				{
					//versionfile - delelete
					if (listOfVersions[i].getPath().endsWith(".version"))
					{
						Log4Adr.i("restoreVersionFiles - delelete",listOfVersions[i].getPath());
						listOfVersions[i].delete();
					}
					
					//version_ - rename		
					if (listOfVersions[i].getPath().endsWith(".version_"))
					{
						//.version_ -> .version
						String sFileName = listOfVersions[i].getPath();
						Log4Adr.i("restoreVersionFiles - rename",sFileName);
						// Drops the trailing "_", so "a.version_" becomes "a.version".
						File newFile = new File(sFileName.substring(0, sFileName.length()-1));
						listOfVersions[i].renameTo(newFile);
					}
				}
				catch(Exception e)
				{
					Log4Adr.e("restoreVersionFiles", e.getMessage());
				}				
			}
		}
	}
	
	public static String getCurrentWWWVersion()
	{
		String sVersion = "";
		File wwwFolder = new File(StaticCommon.APP_WWW);
		File[] listOfVersions = wwwFolder.listFiles(new FilenameFilter() {
		 
			public boolean accept(File dir, String name) {
			   return name.toLowerCase().endsWith(".version");
			}
		});
		
		if (listOfVersions != null && listOfVersions.length > 0)
		{
			for (int i = 0; i < listOfVersions.length; i++) 
			{
				try
				{
					String sFileName = listOfVersions[i].getName();
					// Removes the 8 characters of ".version", so "2.3.version" gives "2.3"; the
					// filter has already checked that this suffix is present.
					sVersion = sFileName.substring(0, sFileName.length()-8);
					Log4Adr.i("getCurrentWWWVersion",sVersion);
					// Only the first marker in the listing is used; listFiles does not promise any
					// order.
					break;
				}
				catch(Exception e)
				{
					Log4Adr.e("getCurrentWWWVersion", e.getMessage());
				}
			}
		}
		
		return sVersion;
	}
	
	// closes what was opened; a failure to close changes nothing for the caller
	public static void closeStreams(Closeable... streams)
	{
		// each stream gets its own try, so one that fails to close leaves the others closed
		for (Closeable stream : streams)
		{
			if (stream == null)
			{
				continue;
			}
			try
			{
				stream.close();
			}
			catch (IOException e)
			{
				Log4Adr.e("closeStreams", e.getMessage(), e);
			}
		}
	}

	public static boolean is10WWWVersion()
	{
		String currentVersion = StaticCommon.getCurrentWWWVersion();
		Log4Adr.i("is10WWWVersion", currentVersion);
		
		// Returns true when no marker file is found, because getCurrentWWWVersion then returns its
		// initial value unchanged.
		return (currentVersion == null || currentVersion == "");
	}
}
