/*
 * Stand-in for the AMap location SDK's AMapLocation (com.amap.api.location). The real SDK locates
 * through AMap's own service and servers with a key, none of which runs here.
 * What it really does: an android.location.Location (a device fix, copied) plus the SDK's error
 * code and text; code 0 means a good fix.
 */
package com.amap.api.location;

import android.location.Location;

/**
 * A fix, or a failed attempt (non-zero error code), as delivered by {@link AMapLocationClient}.
 */
public class AMapLocation extends Location {

    /** A good fix. */
    public static final int LOCATION_SUCCESS = 0;
    /** The location permission is missing. */
    public static final int ERROR_CODE_FAILURE_LOCATION_PERMISSION = 12;
    /** No provider could locate (GPS off or missing). */
    public static final int ERROR_CODE_FAILURE_NOENOUGHSATELLITES = 13;

    private final int errorCode;
    private final String errorInfo;

    /** A good fix copied from the device's fix. */
    AMapLocation(Location fix) {
        super(fix);
        this.errorCode = LOCATION_SUCCESS;
        this.errorInfo = "success";
    }

    /** A failed attempt on the given provider. */
    AMapLocation(String provider, int errorCode, String errorInfo) {
        super(provider);
        setTime(System.currentTimeMillis());
        this.errorCode = errorCode;
        this.errorInfo = errorInfo;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }
}
