/*
 * Reports the device's Android ID and SIM serial number to the web layer. GetMethods fills the two
 * fields through GetMark and then GetNumber, and returns both as one DataMap string through
 * callback.
 */
package com.jalnovia.sdipu.jkyxpt;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;
import com.wade.mobile.frame.IWadeMobile;
import com.wade.mobile.frame.plugin.Plugin;

import org.json.JSONArray;

/**
 * 功    能： 获取手机唯一标识
 */

public class GetMarkNumber extends Plugin {
	private Plugin plugin;
	private String Number = "";
	private String MarkID = "";

	public GetMarkNumber(IWadeMobile wademobile) {
		super(wademobile);
	}

	/**
	 * Both fields are reassigned on every call, so the reply carries the values read during this
	 * call and not an earlier one's.
	 */
	public void GetMethods(JSONArray param) throws Exception {
		GetMark();
		GetNumber();
		IData infos = new DataMap();
		infos.put("MarkID", MarkID);
		infos.put("Number", Number);
		callback(infos.toString());
		Log.e(TAG, "-----------" + infos);

	}

	

	public void GetMark() {
		MarkID = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

	public void GetNumber() {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		Number = tm.getSimSerialNumber();
	}

}
