/*
 * Gives this installation a stable id. On the first call it writes a random UUID to a file in the
 * app's files folder if the file is missing, then returns the SHA-1 hex of that file's text. The
 * result is cached in a static field, so later calls skip the file. id is synchronized, so two
 * threads making the first call do not both create the file.
 */
package com.ixbenix.rock95.android;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * Identifies this installation: a random id made on first use and kept in the app's files folder,
 * handed out as a SHA-1 hex hash.
 */
public class Installation {
	private static final String INSTALLATION = "INSTALLATION";
	/**
	 * Cached hash; it stays null until an id call succeeds, so a failed call is retried on the
	 * next one.
	 */
	private static String sID = null;

	public synchronized static String id(Context context) throws TAException {
		if (sID == null) {
			File installation = new File(context.getFilesDir(), INSTALLATION);
			try {
				if (!installation.exists())
					writeInstallationFile(installation);
				sID = sha1(readInstallationFile(installation));
			} catch (IOException e) {
				throw new TAException("Could not read the installation id", e);
			} catch (NoSuchAlgorithmException e) {
				throw new TAException("Could not hash the installation id", e);
			}
		}
		return sID;
	}

	private static String readInstallationFile(File installation) throws IOException {
		RandomAccessFile f = new RandomAccessFile(installation, "r");
		// Sizes the buffer to the whole file so that readFully reads it all in one call.
		byte[] bytes = new byte[(int) f.length()];
		f.readFully(bytes);
		f.close();
		return new String(bytes, "UTF-8");
	}

	private static void writeInstallationFile(File installation) throws IOException {
		FileOutputStream out = new FileOutputStream(installation);
		out.write(UUID.randomUUID().toString().getBytes("UTF-8"));
		out.close();
	}

	private static String sha1(String text) throws NoSuchAlgorithmException, IOException {
		byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
		StringBuilder hex = new StringBuilder();
		for (byte b : digest)
			hex.append(String.format("%02x", b & 0xff));
		return hex.toString();
	}
}
