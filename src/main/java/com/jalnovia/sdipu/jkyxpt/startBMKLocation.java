/*
 * Gets the device position through the Baidu location client and returns it to the web layer.
 * DCBTPlugin with an array creates and starts the client, or asks it for a new fix.
 * MyLocationListener stores the latitude, longitude and address in wd, jd and dz, then calls
 * DCBTPlugin(null) to send them through callback, and setUnLocate stops the client. setLocate
 * waits for one fix with a listener and a 20-second timeout, and needs the client from an earlier
 * DCBTPlugin call.
 */
package com.jalnovia.sdipu.jkyxpt;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.ai.utils.LocationSuccessListener;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.wade.mobile.frame.IWadeMobile;
import com.wade.mobile.frame.plugin.Plugin;

import org.json.JSONArray;

/**
 * 功    能： 获取坐标经纬度插件
 */

public class startBMKLocation extends Plugin {

	private LocationClient mLocationClient;
	private MyLocationListener mMyLocationListener;
	private Context mContext;

	/**
	 * Start as empty strings, then hold the latitude and longitude as Double and the address as
	 * String.
	 */
	private Object wd = "";
	private Object jd = "";
	private Object dz = "";

	private LocationSuccessListener locationSuccessListener;
	public static final String LOCSUCCESS = "1"; // 成功
	public static final String LOCFAIL = "0"; // 失败
	/**
	 * Null until the first fix, then set to LOCFAIL or LOCSUCCESS by the listener.
	 */
	private String flag;

	private Handler handler = new Handler();

	public startBMKLocation(IWadeMobile wademobile) {
		super(wademobile);

	}

	public void DCBTPlugin(JSONArray param) throws Exception {
		// A null argument is the internal reply path used after a successful fix, and any array
		// requests a fix.
		if (param != null) {
			if (mLocationClient == null) {
				LocationListener();
				mLocationClient.start();
				// On first use the options are applied after start, while setLocate applies them
				// before starting.
				initLocation();
			} else {
				if (!mLocationClient.isStarted()) {
					mLocationClient.start();
				}
				// A new request is needed after a restart, because setUnLocate stops the client
				// after each delivered fix.
				mLocationClient.requestLocation();
			}
		} else {
			IData infos = new DataMap();
			infos.put("location_code", flag);
			IData infos1 = new DataMap();
			infos1.put("dz", dz);
			infos1.put("jd", jd);
			infos1.put("wd", wd);
			infos.put("key", infos1);
			// Example reply: location_code "1", with key holding dz, jd and wd from the last fix.
			callback(infos.toString());

		}

	}

	/**
	 * 获取经纬度
	 */
	private void LocationListener() {
		mContext = context;
		mLocationClient = new LocationClient(context.getApplicationContext());
		// 声明LocationClient类
		mMyLocationListener = new MyLocationListener();
		mLocationClient.registerLocationListener(mMyLocationListener);
		// 注册监听函数

	}

	/**
	 * 定位初始化
	 */
	private void initLocation() {
		LocationClientOption option = new LocationClientOption();
		// 设置定位模式
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		// 设置坐标系
		option.setCoorType("gcj02");
		option.setNeedDeviceDirect(true);
		option.setIsNeedAddress(true);
		option.setScanSpan(1000);
		// 设置发起定位请求的间隔时间为1000ms
		option.setOpenGps(true);
		// 可选，默认false,设置是否使用gps
		mLocationClient.setLocOption(option);
	}

	public class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			Log.i(TAG, "+++++++++++++++ " + location.getLatitude());
			String address = location.getAddrStr();
			// A fix without an address only sets LOCFAIL. No reply is sent and the client keeps
			// running, so with the 1000 ms scan span another fix follows.
			if (TextUtils.isEmpty(address)) {
				flag = LOCFAIL;
			} else {
				flag = LOCSUCCESS;
				StringBuffer sb = new StringBuffer(256);
				sb.append("time : ");
				sb.append(location.getTime());
				sb.append("\nerror code : ");
				sb.append(location.getLocType());
				sb.append("\nlatitude : ");
				wd = location.getLatitude();
				sb.append("\nlontitude : ");
				jd = location.getLongitude();
				sb.append("\nradius : ");
				sb.append(location.getRadius());
				dz = location.getAddrStr();
				if (location.getLocType() == BDLocation.TypeGpsLocation) {
					sb.append("\nspeed : ");
					sb.append(location.getSpeed());
					sb.append("\nsatellite : ");
					sb.append(location.getSatelliteNumber());
					sb.append("\ndirection : ");
					sb.append("\naddr : ");
					sb.append(location.getDirection());
				} else if (location.getLocType() == BDLocation.TypeNetWorkLocation) {
					// 运营商信息
					sb.append("\naddr : ");
					sb.append(location.getAddrStr());
					sb.append("\noperationers : ");
					sb.append(location.getOperators());
				}
				Log.i("BaiduLocationApiDem", sb.toString());

				if (locationSuccessListener != null) {
					locationSuccessListener.onLocationSuccess(location);
				}
				try {
					// Reached only after flag is set to LOCSUCCESS, so this reply's location_code
					// is "1".
					DCBTPlugin(null);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Stopping here ends the periodic updates. A pending timeout from setLocate stays
				// posted, but it finds the listener null and does nothing.
				setUnLocate();
			}

		}
	}

	/**
	 * Fails the listener after 20 s (20 * 1000 ms) unless a fix arrives first. A new call cancels
	 * the earlier call's delayed task, which acts only while the listener is still set. The client
	 * must already exist from DCBTPlugin.
	 */
	public void setLocate(LocationSuccessListener listener) {
		this.locationSuccessListener = listener;
		handler.removeCallbacksAndMessages(null);
		handler.postDelayed(new Runnable() {
			public void run() {
				if (locationSuccessListener != null) {
					locationSuccessListener.onLocationFailture("定位失败");
					setUnLocate();
				}
			}
		}, 20 * 1000);

		if (!mLocationClient.isStarted()) {
			initLocation();
			mLocationClient.start();
		}
		mLocationClient.requestLocation();
	}

	/**
	 * Clearing the listener disarms any pending timeout task. A later DCBTPlugin or setLocate
	 * restarts the client, because isStarted then returns false.
	 */
	public void setUnLocate() {
		locationSuccessListener = null;
		if (mLocationClient.isStarted()) {
			mLocationClient.stop();
		}
	}
}
