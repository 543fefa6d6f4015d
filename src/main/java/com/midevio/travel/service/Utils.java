/*
 * Static helpers shared by the location services. They turn an implicit service intent into an
 * explicit one and build the foreground notification. They also supply the close-service
 * broadcast: a receiver that runs a service's onDestroy, plus a matching intent and filter.
 */
package com.midevio.travel.service;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import java.util.List;

public class Utils {
    public static Intent toExplicitIntent(Context context, Intent implicitIntent){
        // Apps targeting below Lollipop get the implicit intent back unchanged.
        if (context.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.LOLLIPOP) {
            return implicitIntent;
        }
        PackageManager pm = context.getPackageManager();

        List<ResolveInfo> resolveInfos = pm.queryIntentServices(implicitIntent, 0);
        // Null unless exactly one service matches, so zero or two matches both return null.
        if(resolveInfos==null || resolveInfos.size() != 1){
            return null;
        }

        ResolveInfo resolveInfo = resolveInfos.get(0);
        String packageName = resolveInfo.serviceInfo.packageName;
        String className = resolveInfo.serviceInfo.name;
        ComponentName component = new ComponentName(packageName, className);

        // The copy keeps the original action and extras and gains the resolved component.
        Intent explicitIntent = new Intent(implicitIntent);
        explicitIntent.setComponent(component);

        return explicitIntent;
    }

    public static Notification buildNotification(Context context) {
        Notification.Builder builder = new Notification.Builder(context);
        // The small icon and the content text are set.
        builder.setSmallIcon(context.getApplicationInfo().icon);
        builder.setContentText("service");
        // getNotification builds the Notification from the builder's current settings.
        return builder.getNotification();
    }

    public static String getManufacturer(Context context) {
        return Build.MANUFACTURER;
    }

    public static class CloseServiceReceiver extends BroadcastReceiver{
        Service service;

        public CloseServiceReceiver(Service service) {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (service == null)
                return;
            // This only runs the service's own cleanup; it does not stop the service, so its
            // onDestroy may run again later.
            service.onDestroy();
        }
    }

    /**
     * One action string backs both the sent intent and the filter, so a close intent reaches every
     * registered CloseServiceReceiver.
     */
    private static String serviceAction = "com.midevio.travel.service.CloseService";
    public static Intent newCloseServiceIntent(){
        return new Intent(serviceAction);
    }
    public static IntentFilter closeServiceIntentFilter(){
        return new IntentFilter(serviceAction);
    }
}
