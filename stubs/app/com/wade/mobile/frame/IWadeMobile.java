// Stand-in for the hybrid container's host interface (the container itself is not served by any
// registry): the host hands a plug-in its Activity and takes the results meant for the web page.
package com.wade.mobile.frame;

import android.app.Activity;

public interface IWadeMobile {

	/** The Activity the plug-in works on. */
	Activity getActivity();

	/** Delivers a plug-in's result string to the page side. */
	void callback(String result);
}
