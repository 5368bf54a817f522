package com.dortaren.mobile.client.Download;

import com.dortaren.mobile.client.Log4Adr;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Sends job files and plain files to the server as multipart POSTs, parameters in the query
 * string, and reads the server's one-line JSON answer. Failures are logged and returned as false
 * or a non-zero code; nothing is thrown to the caller.
 */
public class UploadFileToServer {
	private static String TAG = "UploadFileToServer";
	private static final String BOUNDARY = "*****";

	/**
	 * Sends one file of a job. The answer is {"success":true} once the server has kept it.
	 */
	public static boolean doFileUpload(String filePath, String serverUrl, String jobName, String token, String extra, String fileName) {
		String urlParameters = "token=" + encode(token) + "&jobName=" + encode(jobName) + "&extra=" + encode(extra) + "&fileName=" + encode(fileName);
		JSONObject answer = post(serverUrl + "/Jobs/UploadFile?" + urlParameters, new File(filePath), fileName);
		return answer != null && answer.optBoolean("success");
	}

	/**
	 * Sends one file outside any job.
	 */
	public static boolean doFileUpload(String filePath, String serverUrl, String token) {
		File file = new File(filePath);
		String urlParameters = "token=" + encode(token) + "&fileName=" + encode(file.getName());
		JSONObject answer = post(serverUrl + "/Files/UploadFile?" + urlParameters, file, file.getName());
		return answer != null && answer.optBoolean("success");
	}

	/**
	 * Tells the server that all files of the job are sent. Returns the server's result: 0 when the
	 * job is finished, 2 when its form is not known; 1 when the call fails.
	 */
	public static int doFinishJob(String serverUrl, String jobName, String token, String userName) {
		String urlParameters = "token=" + encode(token) + "&jobName=" + encode(jobName) + "&userName=" + encode(userName);
		JSONObject answer = post(serverUrl + "/Jobs/FinishJob?" + urlParameters, null, null);
		return answer == null ? 1 : answer.optInt("result", 1);
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	/**
	 * Posts the file, if any, as the part "file" and returns the first line of the answer as JSON,
	 * or null on any failure.
	 */
	private static JSONObject post(String urlString, File file, String fileName) {
		HttpURLConnection conn = null;
		try {
			Log4Adr.i(TAG, "post: " + urlString);
			URL url = new URL(urlString);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(60000);
			conn.setReadTimeout(60000);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);

			DataOutputStream ds = new DataOutputStream(conn.getOutputStream());
			if (file != null) {
				ds.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n\r\n").getBytes("UTF-8"));
				try (InputStream in = new FileInputStream(file)) {
					byte[] buffer = new byte[1024];
					int read;
					while ((read = in.read(buffer)) != -1) {
						ds.write(buffer, 0, read);
					}
				}
				ds.writeBytes("\r\n--" + BOUNDARY + "--\r\n");
			}
			ds.flush();
			ds.close();

			int responseCode = conn.getResponseCode();
			Log4Adr.i(TAG, "response code = " + responseCode);
			if (responseCode != HttpURLConnection.HTTP_OK) {
				return null;
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			String line = reader.readLine();
			reader.close();
			Log4Adr.i(TAG, "Server Response " + line);
			return new JSONObject(line);
		} catch (Exception e) {
			Log4Adr.e(TAG, "post - " + e.getMessage(), e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
