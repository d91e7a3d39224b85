/*
 * Callback pair for a location request: one method for a fix and one for a failure message.
 */
package com.ai.utils;

import com.baidu.location.BDLocation;

/**
 * Told once about a location request: a fix with an address, or a failure message.
 */
public interface LocationSuccessListener {

	void onLocationSuccess(BDLocation location);

	void onLocationFailture(String msg);
}
