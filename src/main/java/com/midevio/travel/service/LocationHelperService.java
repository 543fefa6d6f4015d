/*
 * Companion service that NotiService binds to through an action-based explicit intent. Its
 * binder's setForeground posts a foreground notification with the caller's id and at once removes
 * it again. On creation it binds the location service and calls release() on it. If that
 * connection drops, it starts the location service again. A close broadcast, through
 * CloseServiceReceiver, runs onDestroy to unbind and unregister.
 */
package com.midevio.travel.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.Nullable;


public class LocationHelperService extends Service {
    private Utils.CloseServiceReceiver closeReceiver;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // One binder is created lazily and handed to every client.
        if (binder == null) {
            binder = new ForegroundBinder();
        }

        return binder;
    }

    private ServiceConnection locationConnection;
    private ForegroundBinder binder;

    private class ForegroundBinder extends IHelperService.Stub {
        @Override
        public void setForeground(int notificationId) throws RemoteException {
            // NotiService passes its own notification id, so the notice is posted here under that
            // id. stopForeground(true) then takes this service out of the foreground and removes
            // the notification.
            startForeground(notificationId, Utils.buildNotification(getApplicationContext()));
            stopForeground(true);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        bindLocationService();

        closeReceiver = new Utils.CloseServiceReceiver(this);
        registerReceiver(closeReceiver, Utils.closeServiceIntentFilter());
    }

    @Override
    public void onDestroy() {
        if (locationConnection != null) {
            // Fields are nulled so a second onDestroy, from the close receiver and then the
            // system, doesn't unbind or unregister twice.
            unbindService(locationConnection);
            locationConnection = null;
        }
        if (closeReceiver != null) {
            unregisterReceiver(closeReceiver);
            closeReceiver = null;
        }
        super.onDestroy();
    }

    private void bindLocationService() {
        locationConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                INotiService locationService = INotiService.Stub.asInterface(service);
                try {
                    // The location service's NotiBinder implements release() as an empty method.
                    locationService.release();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // 定位服务断开后重新启动
                Intent locationIntent = new Intent();
                locationIntent.setAction("com.midevio.travel.service.LocationService");
                // Starting rather than binding, so the location service runs again after it is
                // lost.
                startService(Utils.toExplicitIntent(getApplicationContext(), locationIntent));
            }
        };
        Intent intent = new Intent();
        intent.setAction("com.midevio.travel.service.LocationService");
        // BIND_AUTO_CREATE creates the location service if it isn't running yet.
        bindService(Utils.toExplicitIntent(getApplicationContext(), intent), locationConnection, Context.BIND_AUTO_CREATE);
    }


}
