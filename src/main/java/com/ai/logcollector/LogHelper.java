/*
 * Wraps android.util.Log so that nothing is logged unless enableDefaultLog is set; each method
 * then returns Log's result, and otherwise -1.
 */
package com.ai.logcollector;

import android.util.Log;

public class LogHelper {
	private static final int RETURN_NOLOG = -1;
	/**
	 * Off by default, so every call returns -1 until code turns it on.
	 */
	public static boolean enableDefaultLog = false;

	public static int i(String tag, String msg) {// 信息
		// A null message is logged as empty text.
		msg = (msg == null) ? "" : msg;
		return enableDefaultLog ? Log.i(tag, msg):RETURN_NOLOG;
	}

	public static int d(String tag, String msg) {// 调试信息
		msg = (msg == null) ? "" : msg;
		return enableDefaultLog ? Log.d(tag, msg):RETURN_NOLOG;
	}

	public static int e(String tag, String msg) {// 错误信息
		msg = (msg == null) ? "" : msg;
		return enableDefaultLog ? Log.e(tag, msg):RETURN_NOLOG;
	}

	public static int w(String tag, String msg) {// 警告信息
		msg = (msg == null) ? "" : msg;
		return enableDefaultLog ? Log.w(tag, msg):RETURN_NOLOG;
	}

}
