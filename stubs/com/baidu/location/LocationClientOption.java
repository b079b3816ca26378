/*
 * Stand-in for the Baidu location SDK (LocationClientOption), which cannot be had here; only the
 * members this app calls.
 */
package com.baidu.location;

/**
 * How a LocationClient should locate: mode, GPS, interval, coordinate type, address.
 */
public class LocationClientOption {

	/** Location modes. */
	public enum LocationMode {
		/** GPS and network together (the SDK's own spelling). */
		Hight_Accuracy
	}

	private boolean openGps = false;
	private String addrType = "";
	private int scanSpan = 0; //定位间隔（毫秒）
	/**
	 * This is the only mode this enum has, unlike the SDK's, which also has Battery_Saving and
	 * Device_Sensors.
	 */
	private LocationMode locationMode = LocationMode.Hight_Accuracy;
	private String coorType = "";
	private boolean isNeedAddress = false;
	private boolean needDeviceDirect = false;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setAddrType(String addrType) {
		this.addrType = addrType;
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void setLocationMode(LocationMode locationMode) {
		this.locationMode = locationMode;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setIsNeedAddress(boolean isNeedAddress) {
		this.isNeedAddress = isNeedAddress;
	}

	public void setNeedDeviceDirect(boolean needDeviceDirect) {
		this.needDeviceDirect = needDeviceDirect;
	}
}
