package com.midevio.travel.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.UUID;

/**
 * Facts about the app and the device: channel, device id, version, installed and running apps and
 * services, and the statistics parameters sent at start.
 */
public class AppInfo {

    private static final String DEFAULT_CHANNEL = "official";
    private static final String KEY_DEVICE_ID = "deviceId";

    /** The meta-data "UMENG_CHANNEL" of the application, or "official". */
    public static String getChannel(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            Object channel = meta == null ? null : meta.get("UMENG_CHANNEL");
            if (channel != null) {
                return channel.toString();
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("getChannel: " + e);
        }
        return DEFAULT_CHANNEL;
    }

    /** Settings.Secure.ANDROID_ID, or else a UUID made once and kept in the "IUU" prefs. */
    public static synchronized String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id != null && !id.isEmpty()) {
            return id;
        }
        id = (String) PrefsUtils.get(context, KEY_DEVICE_ID, "");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            PrefsUtils.put(context, KEY_DEVICE_ID, id);
        }
        return id;
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /** Whether a service of that class name is among the running services. */
    public static boolean isServiceRunning(Context context, String className) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = am == null ? null : am.getRunningServices(100);
        if (services != null) {
            for (ActivityManager.RunningServiceInfo service : services) {
                if (service.service != null && className.equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether the package is among the running app processes. */
    public static boolean isAppRunning(Context context, String packageName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (packageName.equals(process.processName)) {
                    return true;
                }
                if (process.pkgList != null) {
                    for (String pkg : process.pkgList) {
                        if (packageName.equals(pkg)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /** The app's versionCode, 0 when unknown. */
    @SuppressWarnings("deprecation")
    public static int getVersionCode(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    /** The app's versionName, "" when unknown. */
    public static String getVersionName(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    /** The start statistics: a JSON object of device id, channel, version, model and OS release. */
    public static String getStatisticsParams(Context context) {
        JSONObject params = new JSONObject();
        try {
            params.put("deviceId", getDeviceId(context));
            params.put("channel", getChannel(context));
            params.put("versionCode", getVersionCode(context));
            params.put("versionName", getVersionName(context));
            params.put("model", Build.MODEL);
            params.put("os", Build.VERSION.RELEASE);
        } catch (JSONException e) {
            Logger.error("getStatisticsParams: " + e);
        }
        return params.toString();
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("packageInfo: " + e);
            return null;
        }
    }
}
