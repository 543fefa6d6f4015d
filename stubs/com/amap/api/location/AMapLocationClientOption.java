/*
 * Stand-in for the AMap location SDK's AMapLocationClientOption (com.amap.api.location).
 * What it really does: holds the request settings; AMapLocationClient reads "once" and the
 * interval. Cache, address, GPS-first and sensor are kept but have no effect here, since the
 * client always asks the device's GPS provider and never looks up addresses.
 */
package com.amap.api.location;

/**
 * Settings for {@link AMapLocationClient}.
 */
public class AMapLocationClientOption {

    private boolean onceLocation;
    private boolean locationCacheEnable = true;
    private long interval = 2000;
    private boolean needAddress = true;
    private boolean gpsFirst;
    private boolean sensorEnable;

    public AMapLocationClientOption setOnceLocation(boolean onceLocation) {
        this.onceLocation = onceLocation;
        return this;
    }

    public boolean isOnceLocation() {
        return onceLocation;
    }

    public AMapLocationClientOption setLocationCacheEnable(boolean locationCacheEnable) {
        this.locationCacheEnable = locationCacheEnable;
        return this;
    }

    /** Time between fixes in ms when not "once". */
    public AMapLocationClientOption setInterval(long interval) {
        this.interval = interval;
        return this;
    }

    public long getInterval() {
        return interval;
    }

    public AMapLocationClientOption setNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
        return this;
    }

    public AMapLocationClientOption setGpsFirst(boolean gpsFirst) {
        this.gpsFirst = gpsFirst;
        return this;
    }

    public AMapLocationClientOption setSensorEnable(boolean sensorEnable) {
        this.sensorEnable = sensorEnable;
        return this;
    }
}
