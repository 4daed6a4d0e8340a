/*
 * Downloads a URL with a plain GET into a local file path. A non-200 status and any exception are
 * logged, never thrown, so callers cannot tell from the return whether the file was written.
 */
package com.quanetia.dev.util;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.log4j.Logger;

public class HttpUtils {

	private static Logger logger = Logger.getLogger(HttpUtils.class);

	public static void downloadByGet(String url, String localFilePath) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("GET");
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				logger.error("download failed, HTTP " + conn.getResponseCode() + ": " + url);
				return;
			}
			try (InputStream in = conn.getInputStream()) {
				// Files.copy without options fails if the target already exists; the exception is
				// caught below and only logged.
				Files.copy(in, Paths.get(localFilePath));
			}
		} catch (Exception e) {
			logger.error(e);
		} finally {
			// The finally block disconnects on every exit path, including the early return for a
			// non-200 status.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
