// Stand-in for the Baidu location SDK, which no registry serves: takes fixes from the device's
// LocationManager (GPS provider) and the address from android.location.Geocoder, and calls the
// registered listeners on the main thread.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private static final String TAG = "LocationClient";

	private final LocationManager locationManager;
	private final Geocoder geocoder;
	private final Handler main = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	/** Takes new GPS fixes while started; with a scan span below 1000 ms only the next one. */
	private final LocationListener gps = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			if (option.scanSpan < 1000) {
				locationManager.removeUpdates(this);
			}
			deliver(location);
		}
	};

	public LocationClient(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		geocoder = new Geocoder(context);
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	/** An option set while started takes effect at once. */
	public void setLocOption(LocationClientOption option) {
		this.option = option;
		if (started) {
			locationManager.removeUpdates(gps);
			listen();
		}
	}

	public void start() {
		if (!started) {
			started = true;
			listen();
			requestLocation();
		}
	}

	public void stop() {
		started = false;
		locationManager.removeUpdates(gps);
		main.removeCallbacksAndMessages(null);
	}

	public boolean isStarted() {
		return started;
	}

	/**
	 * Asks for a fix: the last known GPS fix is handed on, and a one-fix client listens for the
	 * next one. Returns 0, or 1 when the client is not started.
	 */
	public int requestLocation() {
		if (!started) {
			return 1;
		}
		main.post(new Runnable() {
			@Override
			public void run() {
				if (!started) {
					return;
				}
				if (option.scanSpan < 1000) {
					listen();
				}
				Location last = null;
				try {
					last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				} catch (SecurityException e) {
					Log.w(TAG, "no location permission");
				}
				// With no last fix nothing is delivered; the Baidu SDK calls the listener anyway,
				// with a failure type such as 62.
				if (last != null) {
					deliver(last);
				}
			}
		});
		return 0;
	}

	private void listen() {
		try {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
					Math.max(option.scanSpan, 0), 0, gps, Looper.getMainLooper());
		} catch (SecurityException | IllegalArgumentException e) {
			Log.w(TAG, "no GPS updates: " + e);
		}
	}

	private void deliver(Location location) {
		String addr = option.isNeedAddress ? address(location) : null;
		BDLocation bd = new BDLocation(location, addr);
		for (BDLocationListener l : new ArrayList<>(listeners)) {
			if (started) {
				l.onReceiveLocation(bd);
			}
		}
	}

	/** The address lines joined, or null when Geocoder has none. */
	private String address(Location location) {
		if (!Geocoder.isPresent()) {
			return null;
		}
		try {
			List<Address> found = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
			if (found == null || found.isEmpty()) {
				return null;
			}
			Address a = found.get(0);
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
				sb.append(i == 0 ? "" : " ").append(a.getAddressLine(i));
			}
			return sb.length() == 0 ? null : sb.toString();
		} catch (Exception e) {
			Log.w(TAG, "no address: " + e);
			return null;
		}
	}
}
