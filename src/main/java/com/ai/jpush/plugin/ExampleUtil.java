/*
 * Helpers for the JPush plug-in: whether a network is connected, and whether a string may serve as
 * an alias or tag.
 */
package com.ai.jpush.plugin;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.regex.Pattern;

public class ExampleUtil {
	/**
	 * JPush alias and tag characters: letters, Chinese characters, digits, _ and @ ! # $ & * + = . |
	 */
	private static final Pattern TAG_ALIAS = Pattern.compile("^[\\u4E00-\\u9FA5a-zA-Z0-9_@!#$&*+=.|]+$");

	/**
	 * True while a network is connected.
	 */
	public static boolean isConnected(Context context) {
		// A missing manager or no active network both count as not connected.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isValidTagAndAlias(String s) {
		// Null and empty strings fail, since the pattern needs at least one allowed character.
		return s != null && TAG_ALIAS.matcher(s).matches();
	}
}
