/*
 * Tracks the device location in the background with the AMap client. It builds on NotiService for
 * the foreground notice, the helper binding and the close receiver. Each start command goes
 * foreground, prepares the notifier if it is enabled, and restarts continuous location at a 2000
 * ms interval. Every successful fix is broadcast inside the app as "location_in_background", with
 * a longitude/latitude array and the fix time. When notices are enabled, each fix, good or failed,
 * also updates the notifier.
 */
package com.midevio.travel.service;

import android.content.Intent;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

/**
 * 定位服务 后台获得当前位置信息
 */

public class LocationService extends NotiService {
    private AMapLocationClientOption mLocationOption;
    private AMapLocationClient mLocationClient;
    private LocationNotifier mLocationNotifier = new DefaultLocationNotifier();
    /**
     * Set true only in onStartCommand once the notifier reports itself enabled; the listener reads
     * it to decide whether to notify.
     */
    private boolean enabledNotice;

    public LocationService() {
        enabledNotice = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The base class registers the close receiver on the first start command.
        super.onStartCommand(intent, flags, startId);
        startForegroundNotice();

        if (mLocationNotifier.isEnabled(getApplicationContext())) {
            enabledNotice = true;
            mLocationNotifier.prepare(getApplicationContext());
        }

        startLocation();

        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        stopForegroundNotice();
        stopLocation();
        super.onDestroy();
    }

    void startLocation() {
        // A repeat start command first stops the running request. The client is reused, and only a
        // fresh option set replaces the old one.
        stopLocation();
        if (mLocationClient == null)
            mLocationClient = new AMapLocationClient(getApplicationContext());
        mLocationOption =
                new AMapLocationClientOption();
        mLocationOption.setOnceLocation(false);
        mLocationOption.setLocationCacheEnable(false);

        // Because setOnceLocation(false) is set, fixes keep arriving every 2000 ms until
        // stopLocation.
        mLocationOption.setInterval(2000);

        mLocationOption.setNeedAddress(false);
        mLocationOption.setGpsFirst(true);

        mLocationOption.setSensorEnable(true);
        mLocationClient.setLocationOption(mLocationOption);
        mLocationClient.setLocationListener(locationListener);
        mLocationClient.startLocation();
    }

    void stopLocation() {
        if (mLocationClient != null)
            mLocationClient.stopLocation();
    }

    AMapLocationListener locationListener = new AMapLocationListener() {

        @Override
        public void onLocationChanged(AMapLocation location) {
            // The broadcast runs whether or not notices are enabled; broadcastLocation drops
            // failed fixes itself.
            broadcastLocation(location);

            if (!enabledNotice) {
                return;
            }

            if (location.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
                mLocationNotifier.notifyLocated(getApplicationContext(),
                        NoticeTitle.getInstance().getTitle(getApplicationContext()),
                        NoticeText.getInstance().getSuccessText(getApplicationContext()));
            } else {
                // The failure error code is passed to the notifier along with the title and
                // failure text.
                mLocationNotifier.notifyFailed(getApplicationContext(), location.getErrorCode(),
                        NoticeTitle.getInstance().getTitle(getApplicationContext()),
                        NoticeText.getInstance().getFailureText(getApplicationContext()));
            }
        }

        private void broadcastLocation(AMapLocation location) {
            if (location.getErrorCode() != AMapLocation.LOCATION_SUCCESS) {
                return;
            }
            // Longitude comes first, so receivers read index 0 as longitude and index 1 as
            // latitude.
            double[] lonLat = new double[]{location.getLongitude(), location.getLatitude()};
            Intent intent = new Intent("location_in_background");
            // setPackage limits delivery to receivers in this app.
            intent.setPackage(getPackageName());
            intent.putExtra("Location", lonLat);
            intent.putExtra("time", location.getTime());
            sendBroadcast(intent);
        }
    };


}
