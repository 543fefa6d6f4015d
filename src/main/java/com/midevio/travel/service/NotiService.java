/*
 * Base service that runs in the foreground under one fixed notification id and binds
 * LocationHelperService. Once the helper connects, this service hands it the same id through
 * setForeground. Subclasses call startForegroundNotice on each start and stopForegroundNotice when
 * stopping. Its own binder, NotiBinder, is what the helper gets when it binds here.
 */
package com.midevio.travel.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.Nullable;


public class NotiService extends Service {
    /**
     * The action is resolved to an explicit intent through Utils.toExplicitIntent before binding.
     */
    private final String helperServiceName = "com.midevio.travel.service.LocationHelperService";
    private Utils.CloseServiceReceiver closeReceiver;

    public NotiService() {

    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Registered in onStartCommand rather than onCreate, so a service that is only bound has
        // no close receiver. A repeat start command keeps the one already registered.
        if (closeReceiver == null) {
            closeReceiver = new Utils.CloseServiceReceiver(this);
            registerReceiver(closeReceiver, Utils.closeServiceIntentFilter());
        }

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // onDestroy can run twice, once through CloseServiceReceiver and once from the system.
        // Nulling the fields keeps the second call from unbinding or unregistering again.
        if (helperConnection != null) {
            unbindService(helperConnection);
            helperConnection = null;
        }
        if (closeReceiver != null) {
            unregisterReceiver(closeReceiver);
            closeReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * The same id goes to the helper's setForeground, so both services post under one notification
     * id.
     */
    private static int notificationId = 123321;

    protected void startForegroundNotice() {
        // startForeground runs on every call. The helper is bound only once, because
        // helperConnection stays set until onDestroy.
        startForeground(notificationId, Utils.buildNotification(getBaseContext()));
        if (helperConnection == null) {
            bindHelperService();
        }
    }

    public void stopForegroundNotice() {
        stopForeground(true);
    }

    private IHelperService boundBinder;
    private ServiceConnection helperConnection;

    private void bindHelperService() {
        helperConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                IHelperService binder = IHelperService.Stub.asInterface(service);
                boundBinder = binder;
                try {
                    // The helper posts and then removes a foreground notice with this id.
                    binder.setForeground(notificationId);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }
        };
        // 绑定守护服务
        Intent helper = new Intent();
        helper.setAction(helperServiceName);
        bindService(Utils.toExplicitIntent(getApplicationContext(), helper), helperConnection, BIND_AUTO_CREATE);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Created lazily; every client gets the same binder.
        if (binder == null)
            binder = new NotiBinder();
        return binder;
    }

    public Binder binder;

    public class NotiBinder extends INotiService.Stub {

        @Override
        public void release() {

        }

    }
}
