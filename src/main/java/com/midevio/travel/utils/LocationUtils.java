/*
 * Shares one AMap location client across the app, with all of its state held in static fields.
 * init must run first: it builds the client on the application context and registers listeners.
 * The client has a single dispatcher listener that passes each fix to every registered listener.
 * start, stop and destroy run their client calls on the main thread, and destroy clears everything
 * so that the next init builds a new client.
 */
package com.midevio.travel.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's one AMap location client (made for the application context). Each fix goes to every
 * listener added by {@link #init}; the client calls run on the main thread.
 */
public class LocationUtils {

    /**
     * getInstance returns this object, while all of the state stays static.
     */
    private static final LocationUtils instance = new LocationUtils();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write lets dispatch walk a snapshot while other threads add listeners or clear the
     * list, so no ConcurrentModificationException can occur.
     */
    private static final List<AMapLocationListener> listeners = new CopyOnWriteArrayList<>();
    private static final AMapLocationListener dispatcher = LocationUtils::dispatch;

    /**
     * Volatile because the posted runnables read it later on the main thread, possibly after
     * destroy has set it to null.
     */
    private static volatile AMapLocationClient client;
    private static Context appContext;
    private static volatile boolean permissionGranted;

    private LocationUtils() {
    }

    public static LocationUtils getInstance() {
        return instance;
    }

    /** Makes the client when there is none, and adds the listener (once). */
    public static synchronized void init(Context context, AMapLocationListener listener) {
        // A later init with another context keeps the first client and context and only adds its
        // listener.
        if (client == null) {
            Context app = context.getApplicationContext();
            // The application context is kept so that the client does not hold an activity; the
            // given context is used only when that is null.
            appContext = app != null ? app : context;
            client = new AMapLocationClient(appContext);
            client.setLocationListener(dispatcher);
        }
        // contains uses equals, so adding the same listener twice registers it once; null is
        // ignored.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** Starts locating: one fix (once) or a fix every 2 s, GPS first, no address. */
    public static synchronized void start(boolean once) {
        if (client == null) {
            Logger.error("LocationUtils.start before init");
            return;
        }
        // A missing permission is only logged and locating still starts; a granted flag set
        // earlier skips the check.
        if (!permissionGranted && !hasPermission(appContext)) {
            Logger.error("LocationUtils.start without the location permission");
        }
        // The option is built on the caller's thread and applied on the main thread; the 2000 ms
        // interval matters only when once is false.
        final AMapLocationClientOption option = new AMapLocationClientOption()
                .setOnceLocation(once)
                .setGpsFirst(true)
                .setInterval(2000)
                .setNeedAddress(false);
        onMain(() -> {
            // The client is read again at run time, so a start that was posted before destroy does
            // nothing once the client is gone.
            AMapLocationClient c = client;
            if (c != null) {
                c.setLocationOption(option);
                c.startLocation();
            }
        });
    }

    public static synchronized void stop() {
        onMain(() -> {
            AMapLocationClient c = client;
            if (c != null) {
                c.stopLocation();
            }
        });
    }

    /** Stops and drops the client and its listeners. */
    public static synchronized void destroy() {
        final AMapLocationClient c = client;
        // The client is set to null under the lock before onDestroy is queued, so runnables posted
        // earlier run first and later start or stop calls find no client.
        client = null;
        listeners.clear();
        if (c != null) {
            onMain(c::onDestroy);
        }
    }

    public static void setPermissionGranted(boolean granted) {
        permissionGranted = granted;
    }

    private static boolean hasPermission(Context context) {
        // Either fine or coarse location counts as granted.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private static void dispatch(AMapLocation location) {
        for (AMapLocationListener listener : listeners) {
            listener.onLocationChanged(location);
        }
    }

    private static void onMain(Runnable runnable) {
        // On the main thread the runnable runs at once; from other threads it is queued, and
        // queued runnables run in the order they were posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }
}
