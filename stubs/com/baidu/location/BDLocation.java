/*
 * Stand-in for the Baidu location SDK (BDLocation), which cannot be had here; only the members this
 * app calls, plus the setters the device side fills a fix with.
 */
package com.baidu.location;

/**
 * One location fix: position, accuracy, how it was found and, when asked for, the address.
 */
public class BDLocation {

	/** Fix type: found through the network (the address is then filled in). */
	public static final int TypeNetWorkLocation = 161;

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

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public float getRadius() {
		return radius;
	}

	public void setRadius(float radius) {
		this.radius = radius;
	}

	public int getLocType() {
		return locType;
	}

	public void setLocType(int locType) {
		this.locType = locType;
	}

	public String getAddrStr() {
		return addrStr;
	}

	public void setAddrStr(String addrStr) {
		this.addrStr = addrStr;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getDistrict() {
		return district;
	}

	public void setDistrict(String district) {
		this.district = district;
	}
}
