package com.ai.utils;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Screen size in pixels, read from the Activity's display metrics on each getInstance call.
 */
public class ScreenInfo {
	private static ScreenInfo instance;

	public int screenWidth;
	public int screenHeigth;

	public static synchronized ScreenInfo getInstance(Activity activity) {
		if (instance == null) {
			instance = new ScreenInfo();
		}
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		instance.screenWidth = dm.widthPixels;
		instance.screenHeigth = dm.heightPixels;
		return instance;
	}
}
