/*
 * Callback for a location result with coordinates, altitude and address, or an error.
 */
package com.sydara.dgwq.listener;

public interface LocationListener {
    public void onComplete(double Longitude,double Latitude,double Altitude,String Address);
    public void onError();
}
