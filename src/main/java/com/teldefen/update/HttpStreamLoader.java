/*
 * Opens a GET with 5-second connect and read timeouts and returns the response body only on a 200
 * answer; the caller reads and closes the stream.
 */
package com.teldefen.update;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpStreamLoader {

	// The body of a GET, or null when the server can't be reached or doesn't answer 200
	public static InputStream openStream(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				return conn.getInputStream();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
}
