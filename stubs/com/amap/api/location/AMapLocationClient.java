/*
 * Stand-in for the AMap location SDK's AMapLocationClient (com.amap.api.location). The real SDK
 * locates through AMap's own service and servers with a key, none of which runs here.
 * What it really does: hands on to the device's android.location.LocationManager. startLocation
 * asks the GPS provider for one fix (once) or for fixes every option interval, on the main looper;
 * each fix reaches the listeners as an AMapLocation with error code 0. A missing location
 * permission (neither fine nor coarse location granted, or a SecurityException) gives error code 12, a
 * missing or disabled GPS provider code 13.
 */
package com.amap.api.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Locates the device through its GPS provider and reports to the listeners on the main thread.
 */
public class AMapLocationClient {

    private final Context context;
    private final LocationManager locationManager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<AMapLocationListener> listeners = new ArrayList<>();
    private AMapLocationClientOption option = new AMapLocationClientOption();

    private final LocationListener gpsListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location fix) {
            deliver(new AMapLocation(fix));
        }

        @Override
        public void onStatusChanged(String provider, int status, android.os.Bundle extras) {
            // Status changes carry no fix.
        }

        @Override
        public void onProviderEnabled(String provider) {
            // Fixes resume by themselves.
        }

        @Override
        public void onProviderDisabled(String provider) {
            deliver(new AMapLocation(provider, AMapLocation.ERROR_CODE_FAILURE_NOENOUGHSATELLITES,
                    "GPS provider disabled"));
        }
    };

    public AMapLocationClient(Context context) {
        this.context = context.getApplicationContext();
        locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    /** Adds a listener; adding the same one again has no effect. */
    public void setLocationListener(AMapLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void startLocation() {
        String provider = LocationManager.GPS_PROVIDER;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            postFailure(AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION, "location permission missing");
            return;
        }
        try {
            if (locationManager == null || !locationManager.isProviderEnabled(provider)) {
                postFailure(AMapLocation.ERROR_CODE_FAILURE_NOENOUGHSATELLITES, "GPS provider unavailable");
                return;
            }
            if (option.isOnceLocation()) {
                locationManager.requestSingleUpdate(provider, gpsListener, Looper.getMainLooper());
            } else {
                locationManager.requestLocationUpdates(provider, option.getInterval(), 0f, gpsListener,
                        Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            postFailure(AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION,
                    "location permission missing: " + e.getMessage());
        } catch (IllegalArgumentException e) {
            postFailure(AMapLocation.ERROR_CODE_FAILURE_NOENOUGHSATELLITES, "GPS provider unavailable: " + e.getMessage());
        }
    }

    public void stopLocation() {
        if (locationManager != null) {
            locationManager.removeUpdates(gpsListener);
        }
    }

    /** Stops locating and drops the listeners. */
    public void onDestroy() {
        stopLocation();
        listeners.clear();
    }

    private void postFailure(final int errorCode, final String errorInfo) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                deliver(new AMapLocation(LocationManager.GPS_PROVIDER, errorCode, errorInfo));
            }
        });
    }

    private void deliver(AMapLocation location) {
        for (AMapLocationListener listener : new ArrayList<>(listeners)) {
            listener.onLocationChanged(location);
        }
    }
}
