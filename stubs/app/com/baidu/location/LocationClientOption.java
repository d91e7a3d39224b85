// Stand-in for the Baidu location SDK, which no registry serves: the options LocationClient honours
// (scan span, address wanted); the others are kept only.
package com.baidu.location;

public class LocationClientOption {

	public enum LocationMode {
		Hight_Accuracy
	}

	LocationMode locationMode = LocationMode.Hight_Accuracy;
	String coorType = "gcj02";
	boolean needDeviceDirect;
	boolean isNeedAddress;
	int scanSpan;
	boolean openGps;

	public void setLocationMode(LocationMode mode) {
		locationMode = mode;
	}

	public void setCoorType(String type) {
		coorType = type;
	}

	public void setNeedDeviceDirect(boolean need) {
		needDeviceDirect = need;
	}

	public void setIsNeedAddress(boolean need) {
		isNeedAddress = need;
	}

	/** Below 1000 ms a start or requestLocation gives one fix; from 1000 ms on, fixes repeat. */
	public void setScanSpan(int span) {
		scanSpan = span;
	}

	public void setOpenGps(boolean open) {
		openGps = open;
	}
}
