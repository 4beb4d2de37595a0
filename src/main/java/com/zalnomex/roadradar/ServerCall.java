/*
 * Three public request methods that differ only in HTTP method and Content-Type, all going through
 * execute(). It opens a connection, writes the body if any, and reads the whole answer as UTF-8
 * text. Any answer other than 200, and any exception, gives null, so callers need only a null
 * check.
 */
package com.zalnomex.roadradar;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Blocking HTTP calls to the events server and the geocoding. Each returns the answer's body, or
 * null when the request fails. Runs on StreamController's background thread.
 */
public class ServerCall {
	private String tag = "ServerCall";
	/**
	 * Applied separately to connecting and to each read, so one call can take longer than 15 s in
	 * total.
	 */
	private static final int TIMEOUT = 15000;

	public String executeHttpGetRequestJson(String url) {
		return execute(url, "GET", null, null);
	}

	public String executeHttpPostRequestJson(String url, String formBody) {
		return execute(url, "POST", "application/x-www-form-urlencoded", formBody);
	}

	public String executeJsonHttpPostRequestJson(String url, String jsonBody) {
		return execute(url, "POST", "application/json", jsonBody);
	}

	private String execute(String url, String method, String contentType, String body) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setRequestMethod(method);
			// Only a body sets a Content-Type; GET passes a null body and contentType.
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", contentType + "; charset=UTF-8");
				OutputStream out = connection.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			// getResponseCode() sends the request, so the body must be written before it; 201 or
			// 204 also count as failure here.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.d(tag, method + " " + url + " answered " + connection.getResponseCode());
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream result = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				result.write(buffer, 0, read);
			}
			in.close();
			return result.toString("UTF-8");
		} catch (Exception e) {
			Log.d(tag, method + " " + url + " failed: " + e);
			return null;
		} finally {
			// Runs on every path, including the early null returns.
			if (connection != null)
				connection.disconnect();
		}
	}
}
