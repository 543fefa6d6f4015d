package com.midevio.travel.utils;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import com.midevio.travel.R;
import com.midevio.travel.api.ApiClient;
import com.midevio.travel.bean.AppVersion;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Start-up work of the main screen: the location permission request (code 1) and the update check.
 */
public class AppInitializer {

    /** Request code of the location permission request (MainActivity handles it). */
    public static final int REQUEST_LOCATION = 1;

    /** Asks for the location permission when it is not held, else tells LocationUtils it is. */
    public static void init(Activity activity) {
        String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        boolean granted = true;
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(activity, perm) != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        if (granted) {
            LocationUtils.setPermissionGranted(true);
        } else {
            ActivityCompat.requestPermissions(activity, perms, REQUEST_LOCATION);
        }
    }

    /** Asks the backend for the latest version and offers it in a dialog when it is newer. */
    public static void checkUpdate(final Activity activity) {
        ApiClient.getService().getLatestVersion().enqueue(new Callback<AppVersion>() {
            @Override
            public void onResponse(Call<AppVersion> call, Response<AppVersion> response) {
                AppVersion version = response.body();
                if (!response.isSuccessful() || version == null) {
                    Logger.error("checkUpdate: no version, HTTP " + response.code());
                    return;
                }
                if (version.getVersionCode() > AppInfo.getVersionCode(activity)) {
                    activity.runOnUiThread(() -> showUpdateDialog(activity, version));
                } else {
                    Logger.debug("checkUpdate: up to date");
                }
            }

            @Override
            public void onFailure(Call<AppVersion> call, Throwable t) {
                Logger.error("checkUpdate: " + t);
            }
        });
    }

    private static void showUpdateDialog(final Activity activity, final AppVersion version) {
        if (activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(version.getVersionName())
                .setPositiveButton("更新", (dialog, which) -> {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(version.getUrl()));
                    try {
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Logger.error("checkUpdate: no app opens " + version.getUrl());
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
