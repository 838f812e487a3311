package com.dorrenix.minifc.ministl;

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
}
