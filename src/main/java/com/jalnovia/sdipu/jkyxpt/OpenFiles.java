/*
 * Opens a file or link by parsing the first string argument as a URI and passing it to whichever
 * app handles ACTION_VIEW.
 */
package com.jalnovia.sdipu.jkyxpt;

import android.content.Intent;
import android.net.Uri;

import com.wade.mobile.frame.IWadeMobile;
import com.wade.mobile.frame.plugin.Plugin;

import org.json.JSONArray;

/**
 * 功    能： 打开文件
 */

public class OpenFiles extends Plugin {
	public OpenFiles(IWadeMobile wademobile) {
		super(wademobile);
	}

	public void openLocalFile(JSONArray param) throws Exception {
		// Throws if the array is empty or has no value at index 0, and then no activity is
		// started.
		String Url = param.getString(0);
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Url));
		startActivityForResult(intent, 0);
	}



}
