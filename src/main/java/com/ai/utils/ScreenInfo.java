/*
 * Reads the display's pixel width and height into a new ScreenInfo on each call; nothing is cached
 * between calls.
 */
package com.ai.utils;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Screen size in pixels, read from the Activity's display metrics by each getInstance call.
 */
public class ScreenInfo {
	public int screenWidth;
	public int screenHeigth;

	public static ScreenInfo getInstance(Activity activity) {
		ScreenInfo instance = new ScreenInfo();
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		instance.screenWidth = dm.widthPixels;
		instance.screenHeigth = dm.heightPixels;
		return instance;
	}
}
