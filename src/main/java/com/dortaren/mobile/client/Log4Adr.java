package com.dortaren.mobile.client;

import android.content.Context;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Static logger. When export is EXPORT_FILE every call is appended to one file under the app's
 * data folder. Logcat gets a copy only when the level matches.
 */
public class Log4Adr {

	public static Context context;
	public static LEVELS levels = LEVELS.ALL;
	public static EXPORT export = EXPORT.EXPORT_FILE;
	public static String LOG_FOLDER = "NSiMobile";
	public static String LOG_FILE = "nsimobile";
	
	public static enum LEVELS {
		ALL, DEBUG, ERROR, INFO, WARN, OFF
	};

	public static enum EXPORT {
		EXPORT_FILE, NONE_FILE
	}

	/**
	 * Send a INFO log message.
	 * 
	 * @param tag: Used to identify the source of a log message.  It usually identifies 
	 *        the class or activity where the log call occurs.
	 * @param msg:The message you would like logged.
	 */
	public static void i(String tag, String msg) {
		// The file write ignores levels. Every call reaches the file, even when levels is OFF.
		if (export == EXPORT.EXPORT_FILE) {
			createLog();
			write(tag, msg);
		}
		// Levels are not ordered. Only ALL or exactly INFO sends this to logcat, so ERROR does not
		// include INFO.
		if (levels == LEVELS.ALL || levels == LEVELS.INFO) {
			Log.i(tag, msg);
		}
	}

	/**
	 * Send a INFO log message and log the exception.
	 * 
	 * @param tag: Used to identify the source of a log message.  It usually identifies 
	 *        the class or activity where the log call occurs.
	 * @param msg:The message you would like logged.
	 * @param tr An exception to log.
	 */
	public static void i(String tag, String msg, Throwable tr) {
		if (export == EXPORT.EXPORT_FILE) {
			createLog();
			write(tag, msg, tr);
		}
		if (levels == LEVELS.ALL || levels == LEVELS.INFO) {
			Log.i(tag, msg, tr);
		}
	}

	/**
	 * Send a ERROR log message.
	 * 
	 * @param tag: Used to identify the source of a log message.  It usually identifies 
	 *        the class or activity where the log call occurs.
	 * @param msg:The message you would like logged.
	 */
	public static void e(String tag, String msg) {
		if (export == EXPORT.EXPORT_FILE) {
			createLog();
			write(tag, msg);
		}
		if (levels == LEVELS.ALL || levels == LEVELS.ERROR) {
			Log.e(tag, msg);
		}
	}

	/**
	 * Send a ERROR log message and log the exception.
	 * 
	 * @param tag: Used to identify the source of a log message.  It usually identifies 
	 *        the class or activity where the log call occurs.
	 * @param msg:The message you would like logged.
	 * @param tr An exception to log.
	 */
	public static void e(String tag, String msg, Throwable tr) {
		if (export == EXPORT.EXPORT_FILE) {
			createLog();
			write(tag, msg, tr);
		}
		if (levels == LEVELS.ALL || levels == LEVELS.ERROR) {
			Log.e(tag, msg, tr);
		}
	}

	/**
	 * Send a DEBUG log message.
	 * 
	 * @param tag: Used to identify the source of a log message.  It usually identifies 
	 *        the class or activity where the log call occurs.
	 * @param msg:The message you would like logged.
	 */
	public static void d(String tag, String msg) {
		if (export == EXPORT.EXPORT_FILE) {
			createLog();
			write(tag, msg);
		}
		if (levels == LEVELS.ALL || levels == LEVELS.DEBUG) {
			Log.d(tag, msg);
		}
	}

	/**
	 * Send a DEBUG log message and log the exception.
	 * 
	 * @param tag: Used to identify the source of a log message.  It usually identifies 
	 *        the class or activity where the log call occurs.
	 * @param msg:The message you would like logged.
	 * @param tr An exception to log.
	 */
	public static void d(String tag, String msg, Throwable tr) {
		if (export == EXPORT.EXPORT_FILE) {
			createLog();
			write(tag, msg, tr);
		}
		if (levels == LEVELS.ALL || levels == LEVELS.DEBUG) {
			Log.d(tag, msg, tr);
		}
	}

	/**
	 * Opens the file in append mode and closes it on each call, so no handle is held between
	 * calls. Failures go to standard output and are never thrown to the caller.
	 */
	private static void write(String tag, String msg, Throwable e) {
		try {
			String logFolder = getLogFolder();
			PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(
					logFolder + "/" + LOG_FILE + ".log", true)));
			String time = getCurrentTime();
			pw.println("[" + time + "] [" + tag + "]: " + msg);
			e.printStackTrace(pw);
			pw.flush();
			pw.close();
		} catch (Exception ex) {
			System.out.println("Log4Adr - " + ex.getMessage());
		}
	}

	private static void write(String tag, String msg) {
		try {
			String logFolder = Log4Adr.getLogFolder();
			PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(
					logFolder + "/" + LOG_FILE + ".log", true)));
			String time = Log4Adr.getCurrentTime();
			pw.println("[" + time + "] [" + tag + "]: " + msg);
			pw.flush();
			pw.close();
		} catch (Exception e) {
			System.out.println("Log4Adr - " + e.getMessage());
		}
	}

	/**
	 * The pattern has no year: month-day, then hours:minutes:seconds:milliseconds. Returns "" if
	 * formatting fails.
	 */
	private static String getCurrentTime() {
		String tsLong = "";
		try {
			SimpleDateFormat dateFormatLocal = new SimpleDateFormat(
					"MM-dd HH:mm:ss:SSS");
			tsLong = dateFormatLocal.format(new Date());
		} catch (Exception ex) {
			System.out.println("Log4Adr - " + ex.getMessage());
		}
		return tsLong;
	}

	/**
	 * Return current day on system
	 */
	public static String getCurrentDay() {
		String tsLong = "";
		try {
			SimpleDateFormat dateFormatLocal = new SimpleDateFormat("yyyy-MM-dd");
			tsLong = dateFormatLocal.format(new Date());
		} catch (Exception ex) {
			System.out.println("Log4Adr - " + ex.getMessage());
		}
		return tsLong;
	}

	/**
	 * Makes sure the folder and the file exist before write() appends to them. Size check:
	 * 20,971,521 bytes / 1024 / 1024 is just over 20, so it counts as too big.
	 */
	private static void createLog() {
		try {
			String logFolder = getLogFolder();
			File dir = new File(logFolder);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			File file = new File(logFolder + "/" + LOG_FILE + ".log");

			if (!file.exists()) {
				System.out.println("create new log file...");
				file.createNewFile();
			} else {
				// delete log file size > 20 MB 
				double bytes = file.length();
				double kilobytes = (bytes / 1024);
				double megabytes = (kilobytes / 1024);
				if (megabytes > 20) {
					// write() starts a new file on its next append
					file.delete();
					System.out.println("delete log file size: " + megabytes
							+ " megabytes");
				}
			}
		} catch (Exception ex) {
			System.out.println("Log4Adr - External storage directory was not exist!");
		}
	}

	/**
	 * The path is fixed to the package's private data directory. The file ends up at
	 * .../NSiMobile/nsimobile.log.
	 */
	private static String getLogFolder() {
		return "/data/data/com.dortaren.mobile.client/" + LOG_FOLDER;
	}

}
