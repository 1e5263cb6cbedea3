package com.ixbenix.rock95.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.google.gson.Gson;
import com.ixbenix.rock95.android.json.PostVoiceRecordingRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP access to the server: posts, multipart uploads and downloads into the app's files folder.
 */
public class InternetUtilities {

	public enum FILE_TYPE { PNG, MP3 }

	public static String postRequest(String url, String body) throws TAException {
		return postRequest(url, body, TAConfigurations.getConfigurations().getInt("Re-entrys"));
	}

	/**
	 * Posts the body and returns the response body. Tries up to reentry times (at least once);
	 * null when every try failed.
	 */
	public static String postRequest(String url, String body, int reentry) throws TAException {
		// Zero or a negative count still makes one try; 3 means up to 3 tries, back to back with
		// no pause.
		int tries = Math.max(reentry, 1);
		for (int i = 0; i < tries; i++) {
			try {
				return post(url, body);
			} catch (IOException e) {
				Log.e(TAContext.LOG_TAG, "Post to " + url + " failed (try " + (i + 1) + " of " + tries + ")", e);
			}
		}
		return null;
	}

	public static void postData(String url, String body) throws TAException {
		postData(url, body, TAConfigurations.getConfigurations().getInt("Re-entrys"));
	}

	/**
	 * Posts the body, ignoring the response; throws when every try failed.
	 */
	public static void postData(String url, String body, int reentry) throws TAException {
		if (postRequest(url, body, reentry) == null)
			throw new TAException("Could not post data to " + url);
	}

	private static String post(String url, String body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			// Bodies are either a bare JSON document or a form field "name=<json>"
			String trimmed = body.trim();
			// The content type follows the first non-blank character: "{" or "[" is JSON, anything
			// else a form body.
			if (trimmed.startsWith("{") || trimmed.startsWith("["))
				connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			else
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			return readResponse(connection);
		} finally {
			// Runs after success and failure alike, so each try frees its connection.
			connection.disconnect();
		}
	}

	private static String readResponse(HttpURLConnection connection) throws IOException {
		int code = connection.getResponseCode();
		if (code < 200 || code >= 300)
			throw new IOException("HTTP " + code + " from " + connection.getURL());
		InputStream in = connection.getInputStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		copy(in, bytes);
		in.close();
		// The body is decoded as UTF-8 whatever charset the server names.
		return bytes.toString("UTF-8");
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) != -1)
			out.write(buffer, 0, read);
	}

	/**
	 * Uploads the voice recording with the request's fields as a JSON part named "request".
	 */
	public static void sendMultipartViaHttp(String url, File file, PostVoiceRecordingRequest.Inner request) throws IOException {
		sendMultipart(url, file, "request", new Gson().toJson(request));
	}

	public static void sendUserProfileMultipartViaHttp(String url, File file, String json) throws IOException {
		sendMultipart(url, file, "user_profile_request", json);
	}

	/**
	 * The file is attached only when the name is an existing file; otherwise only the JSON is sent.
	 */
	public static void sendUserProfileMultipartViaHttp(String url, String fileName, String json) throws IOException {
		File file = new File(fileName);
		sendMultipart(url, file.isFile() ? file : null, "user_profile_request", json);
	}

	private static void sendMultipart(String url, File file, String jsonName, String json) throws IOException {
		// The boundary comes from the clock and must not occur in the JSON or the file bytes.
		String boundary = "----" + System.currentTimeMillis();
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			OutputStream out = connection.getOutputStream();
			out.write(("--" + boundary + "\r\n"
					+ "Content-Disposition: form-data; name=\"" + jsonName + "\"\r\n"
					+ "Content-Type: application/json; charset=UTF-8\r\n\r\n"
					+ json + "\r\n").getBytes("UTF-8"));
			if (file != null) {
				out.write(("--" + boundary + "\r\n"
						+ "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n"
						+ "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
				FileInputStream in = new FileInputStream(file);
				copy(in, out);
				in.close();
				// CRLF ends the file content before the next boundary line.
				out.write("\r\n".getBytes("UTF-8"));
			}
			// The boundary followed by "--" closes the body.
			out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
			out.close();
			// Read only for its status check; a non-2xx status throws.
			readResponse(connection);
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Downloads the named file from the server into the app's files folder unless it is already
	 * there. An MP3 named without ".mp3" while text-to-speech alerts are on is stored with ".mp3"
	 * appended, as TAAlerts reads it.
	 */
	public static void ensureFileDownloaded(String name, FILE_TYPE type) throws IOException {
		TAConfigurations configurations = TAConfigurations.getConfigurations();
		String fileName = name;
		// Any name containing ".mp3" is kept as is: "clip" becomes "clip.mp3", "clip.mp3" stays.
		if (type == FILE_TYPE.MP3 && Boolean.TRUE.equals(configurations.getBoolean("EnableTextToSpeechAlerts")) && !name.contains(".mp3"))
			fileName = name + ".mp3";
		File file = new File(TAContext.getAppContext().getFilesDir(), fileName);
		// A missing file also has length 0, so missing and empty files are both downloaded again.
		if (file.length() > 0)
			return;

		// The configured base URL is joined to the name with nothing between, so it has to end
		// with its own separator.
		HttpURLConnection connection = (HttpURLConnection) new URL(configurations.getString("Url") + fileName).openConnection();
		try {
			int code = connection.getResponseCode();
			if (code < 200 || code >= 300)
				throw new IOException("HTTP " + code + " downloading " + fileName);
			// Written under a temporary name so a broken download never looks complete
			File part = new File(file.getPath() + ".part");
			InputStream in = connection.getInputStream();
			FileOutputStream out = new FileOutputStream(part);
			copy(in, out);
			out.close();
			in.close();
			// When the rename fails the part file remains and the call throws.
			if (!part.renameTo(file))
				throw new IOException("Could not save " + fileName);
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * The image at the URL; null when it cannot be loaded.
	 */
	public static Bitmap loadBitmap(String url) {
		try {
			InputStream in = new URL(url).openStream();
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (IOException e) {
			Log.e(TAContext.LOG_TAG, "Could not load image " + url, e);
			return null;
		}
	}

	public static boolean hasInternetConnectivity() {
		ConnectivityManager cm = (ConnectivityManager) TAContext.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// With no active network getActiveNetworkInfo gives null, which counts as offline.
		return info != null && info.isConnected();
	}
}
