// Stand-in for the hybrid container's plug-in base class: gives a plug-in its Activity as context,
// a TAG, callback(String) to the page through the IWadeMobile host, and startActivityForResult.
package com.wade.mobile.frame.plugin;

import android.app.Activity;
import android.content.Intent;

import com.wade.mobile.frame.IWadeMobile;

public class Plugin {
	protected final String TAG = getClass().getSimpleName();
	protected final IWadeMobile wademobile;
	protected final Activity context;

	public Plugin(IWadeMobile wademobile) {
		this.wademobile = wademobile;
		this.context = wademobile.getActivity();
	}

	/** Sends the result string to the page. */
	public void callback(String result) {
		wademobile.callback(result);
	}

	public void startActivityForResult(Intent intent, int requestCode) {
		context.startActivityForResult(intent, requestCode);
	}
}
