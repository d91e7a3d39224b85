// Stand-in for the Baidu location SDK, which no registry serves: one fix as LocationClient hands it
// on, made from an android.location.Location and the address Geocoder gives for it.
package com.baidu.location;

import android.location.Location;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BDLocation {
	public static final int TypeGpsLocation = 61;
	public static final int TypeNetWorkLocation = 161;

	private final Location fix;
	private final String addrStr;

	BDLocation(Location fix, String addrStr) {
		this.fix = fix;
		this.addrStr = addrStr;
	}

	public double getLatitude() {
		// Android gives WGS-84 coordinates and they pass on unchanged, so the coordinate type set
		// on the option is ignored; the Baidu SDK converts to that type.
		return fix.getLatitude();
	}

	public double getLongitude() {
		return fix.getLongitude();
	}

	/** The address, or null when Geocoder had none. */
	public String getAddrStr() {
		return addrStr;
	}

	public String getTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(fix.getTime()));
	}

	public int getLocType() {
		return android.location.LocationManager.GPS_PROVIDER.equals(fix.getProvider())
				? TypeGpsLocation : TypeNetWorkLocation;
	}

	public float getRadius() {
		return fix.getAccuracy();
	}

	/** Speed in km/h. */
	public float getSpeed() {
		return fix.getSpeed() * 3.6f;
	}

	public int getSatelliteNumber() {
		return fix.getExtras() == null ? 0 : fix.getExtras().getInt("satellites");
	}

	public float getDirection() {
		return fix.getBearing();
	}

	/** The carrier is not known to this stand-in: 0, as for an unknown operator. */
	public int getOperators() {
		return 0;
	}
}
