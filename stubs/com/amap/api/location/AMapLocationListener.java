/*
 * Stand-in for the AMap location SDK's AMapLocationListener (com.amap.api.location).
 * What it really does: the callback through which AMapLocationClient hands on each fix or failure.
 */
package com.amap.api.location;

/**
 * Receives fixes and failures from {@link AMapLocationClient}, on the main thread.
 */
public interface AMapLocationListener {

    void onLocationChanged(AMapLocation location);
}
