/*
 * Stand-in for the Baidu location SDK (BDLocation), which cannot be had here; only the members this
 * app calls. This device has no location hardware, so no fix is ever filled in.
 */
package com.baidu.location;

/**
 * One location fix: position, accuracy, how it was found and, when asked for, the address.
 */
public class BDLocation {

	/** Fix type: found through the network (the address is then filled in). */
	public static final int TypeNetWorkLocation = 161;

	/**
	 * There are no setters, so these zero and null values never change, unlike Baidu's BDLocation;
	 * getLocType() is never TypeNetWorkLocation.
	 */
	private double latitude = 0;
	private double longitude = 0;
	private float radius = 0; //精度（米）
	private int locType = 0; //定位方式
	private String addrStr = null; //地址
	private String province = null;
	private String city = null;
	private String district = null;

	public double getLatitude() {
		return latitude;
	}


	public double getLongitude() {
		return longitude;
	}


	public float getRadius() {
		return radius;
	}


	public int getLocType() {
		return locType;
	}


	public String getAddrStr() {
		return addrStr;
	}


	public String getProvince() {
		return province;
	}


	public String getCity() {
		return city;
	}


	public String getDistrict() {
		return district;
	}

}
