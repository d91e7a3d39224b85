// Stand-in for the LiteSuits log helper: forwards to android.util.Log, any object as its text.
package com.litesuits.android.log;

public class Log {

	public static int e(String tag, Object msg) {
		return android.util.Log.e(tag, String.valueOf(msg));
	}
}
