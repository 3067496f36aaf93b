package com.galletra.androidlib.downloader;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Fetches a URL with an HTTP GET and parses the body as a JSON object. Returns null when the server
 * can't be reached or the body is not a JSON object.
 */
public class JsonHelper {

	private static final String TAG = "JsonHelper";

	public JSONObject getJSONFromUrl(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// a blocked read would outlast the status check's 10 second timer, whose cancel can't stop it
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				StringBuilder body = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					body.append(line).append('\n');
				}
				reader.close();
				return new JSONObject(body.toString());
			} finally {
				connection.disconnect();
			}
		} catch (Throwable e) {
			Log.e(TAG, "No JSON from '" + url + "': " + e);
			return null;
		}
	}
}
