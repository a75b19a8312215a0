package com.alrivex.BU.PD.Tips;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Fetches the tip server's answers over HTTP.
 */
public class WebUtil {

	private static final String TAG = "WebUtil";

	// Returns the body of a GET, or null when the server can't be reached
	public static InputStream getInputStreamFromUrl(String url) {
		try {
			return new DefaultHttpClient().execute(new HttpGet(url)).getEntity().getContent();
		} catch (IOException e) {
			Log.d(TAG, "GET " + url + " failed: " + e);
			return null;
		}
	}

	// Reads the whole stream as UTF-8 and closes it; null for a null stream or a failed read
	public static String XMLStringFromInputStream(InputStream stream) {
		if (stream == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = stream.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
			stream.close();
			return out.toString("UTF-8");
		} catch (IOException e) {
			Log.d(TAG, "read failed: " + e);
			return null;
		}
	}
}
