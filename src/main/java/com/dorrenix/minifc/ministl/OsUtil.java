package com.dorrenix.minifc.ministl;

import com.dorrenix.minifc.miniawt.Application;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class OsUtil {
	/** Set by applications written for older library versions. */
	public static boolean legacyApplicationSupport;
	/** The activity title, set at startup. */
	public static String applicationName;

	/**
	 * Throws an unchecked exception carrying msg.
	 */
	public static void throwException(String msg) {
		throw new RuntimeException(msg);
	}

	/**
	 * The whole resource, or null when it is missing or unreadable.
	 */
	public static byte[] readResource(String fullName) {
		InputStream in = Application.getResourceAsStream(fullName);
		if (in == null)
			return null;
		try {
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] chunk = new byte[4096];
				int n;
				while ((n = in.read(chunk)) > 0)
					out.write(chunk, 0, n);
				return out.toByteArray();
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
