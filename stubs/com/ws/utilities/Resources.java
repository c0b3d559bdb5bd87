/*
 * Stand-in for the maker's utility library (com.ws.utilities), which can't be had: only the
 * members that DMTFCR calls.
 */
package com.ws.utilities;

import java.util.ResourceBundle;

/**
 * Reads the texts of a program from its resource bundle.
 */
public class Resources {

	private final ResourceBundle mBundle;

	/**
	 * @param bundleName The base name of the resource bundle, for example "com.ws.dmtf.cr.DMTFCR".
	 */
	public Resources(final String bundleName) {
		mBundle = ResourceBundle.getBundle(bundleName);
	}

	/**
	 * @param key The key of the string.
	 * @return The string of that key in the bundle.
	 */
	public String loadString(final String key) {
		return mBundle.getString(key);
	}
}
