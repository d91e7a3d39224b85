/*
 * Stand-in for the ST reader SDK's settings helper, which no registry serves: keeps string values
 * by key in the app's SharedPreferences.
 */
package cn.com.senter.helper;

import android.content.Context;

public class ShareReferenceSaver {
	private static final String PREFS = "ShareReferenceSaver";

	public static void saveData(Context context, String key, String value) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, value).apply();
	}

	/** The value saved under key, or "" when there is none. */
	public static String getData(Context context, String key) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, "");
	}
}
