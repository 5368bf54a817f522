/*
 * Stand-in for Cordova's PluginResult of the DroidGap era, which no registry serves. The result of
 * a plugin action: a status, a message already written as JSON, and whether the page's callback
 * stays open for more results.
 */
package org.apache.cordova.api;

import org.json.JSONObject;

public class PluginResult {

	public enum Status {
		NO_RESULT, OK, INVALID_ACTION, ERROR
	}

	private final Status status;
	private final String message;
	private boolean keepCallback = false;

	public PluginResult(Status status) {
		this(status, status.name());
	}

	public PluginResult(Status status, String message) {
		this.status = status;
		this.message = JSONObject.quote(message);
	}

	public PluginResult(Status status, int i) {
		this.status = status;
		this.message = Integer.toString(i);
	}

	public PluginResult(Status status, JSONObject message) {
		this.status = status;
		this.message = message.toString();
	}

	public void setKeepCallback(boolean keepCallback) {
		this.keepCallback = keepCallback;
	}

	public Status getStatus() {
		return status;
	}

	public boolean getKeepCallback() {
		return keepCallback;
	}

	/** The result as the page receives it: {"status":"OK","message":...,"keepCallback":false}. */
	public String toJSONString() {
		return "{\"status\":\"" + status.name() + "\",\"message\":" + message + ",\"keepCallback\":" + keepCallback + "}";
	}
}
