/*
 * Fetches size-limited responses from one fixed HTTPS origin. open builds every connection with
 * timeouts, no redirects, no caching and identity encoding. json and range check the status, read
 * through read with a byte cap, and always disconnect. policy fetches and validates the release
 * description, and Release turns it into version codes, an asset label and a download URL.
 */
package com.bribetix.mobile.ts;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTPS client for the release policy and bounded asset ranges.
 */
final class PilotNetwork {
	static final String HOST = "portal.studio.example";
	static final String ORIGIN = "https://" + HOST;

	static JSONObject json(String path, int maxBytes) throws IOException, JSONException {
		HttpsURLConnection connection = open(path);
		connection.setRequestProperty("Cache-Control", "no-cache, no-store");
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			try (InputStream input = connection.getInputStream()) {
				return new JSONObject(new String(read(input, maxBytes), StandardCharsets.UTF_8));
			}
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * bytes is the total size of the asset. A 200 response is accepted only when it covers the
	 * whole asset, for example start 0 and length 1000 with 1000 total. Otherwise a 206 response
	 * must carry an exact Content-Range: start 1000 and length 500 of 3000 requires "bytes
	 * 1000-1499/3000".
	 */
	static byte[] range(String path, long bytes, long start, int length) throws IOException {
		HttpsURLConnection connection = open(path);
		long end = start + length - 1L;
		connection.setRequestProperty("Range", "bytes=" + start + "-" + end);
		try {
			int status = connection.getResponseCode();
			String expected = "bytes " + start + "-" + end + "/" + bytes;
			if ((status != HttpURLConnection.HTTP_OK || start != 0L
					|| length != bytes)
					&& (status != HttpURLConnection.HTTP_PARTIAL
						|| !expected.equals(connection.getHeaderField("Content-Range")))) {
				throw new IOException("Invalid asset range (" + status + ")");
			}
			try (InputStream input = connection.getInputStream()) {
				// The read is capped at length, so a body longer than the requested range fails.
				return read(input, length);
			}
		} finally {
			connection.disconnect();
		}
	}

	private static HttpsURLConnection open(String path) throws IOException {
		// The path must be absolute; without the leading slash, a path such as "x" would be glued
		// onto the host name to make a different host.
		if (!path.startsWith("/") || path.startsWith("//")) {
			throw new IOException("Invalid path");
		}
		HttpsURLConnection connection = (HttpsURLConnection) new URL(ORIGIN + path).openConnection();
		connection.setConnectTimeout(8000);
		connection.setReadTimeout(15000);
		// Redirects are not followed, so any 3xx response fails the status checks in json and
		// range.
		connection.setInstanceFollowRedirects(false);
		connection.setUseCaches(false);
		connection.setRequestProperty("Accept-Encoding", "identity");
		return connection;
	}

	static byte[] read(InputStream input, int maxBytes) throws IOException {
		// The initial capacity is capped; the buffer grows up to the given bound.
		ByteArrayOutputStream output =
				new ByteArrayOutputStream(Math.min(maxBytes, 8 * 1024));
		byte[] chunk = new byte[8 * 1024];
		int read;
		while ((read = input.read(chunk)) != -1) {
			// The limit is checked before each write. For example, with maxBytes 8192, a
			// 10000-byte body fails on the second chunk.
			if (output.size() + read > maxBytes) throw new IOException("Response exceeds bound");
			output.write(chunk, 0, read);
		}
		return output.toByteArray();
	}

	static Release policy() throws IOException, JSONException {
		// The timestamp makes each request URL unique, alongside the no-cache headers set in json.
		return new Release(json("/android/release.json?at=" + System.currentTimeMillis(), 8 * 1024));
	}

	static final class Release {
		final int minimum;
		final int latest;
		final String assets;

		Release(JSONObject data) throws JSONException {
			minimum = data.getInt("minimumVersionCode");
			latest = data.getInt("latestVersionCode");
			assets = data.getString("assets");
			// getInt and getString already throw when a field is missing. This check then enforces
			// schema 1, a minimum of at least 1, a latest no lower than the minimum, and a short
			// lowercase asset label.
			if (data.getInt("schema") != 1 || minimum < 1 || latest < minimum
					|| !assets.matches("[a-z0-9-]{1,64}")) {
				throw new JSONException("Invalid release policy");
			}
		}

		String download() {
			return ORIGIN + "/android/bribetix-mobile-" + latest + ".apk";
		}
	}
}
