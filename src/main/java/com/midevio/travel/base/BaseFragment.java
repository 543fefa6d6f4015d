/*
 * Base fragment that hosts one X5WebView and pushes native data into its page through JavaScript
 * calls. onCreateView stores the host activity, resets pageLoaded, creates or reuses the web view,
 * and reads the saved user id and the device id. reportLocation registers a callback with
 * LocationUtils and then starts positioning on a background thread, so each successful fix reaches
 * the page. refreshNoticeBadge reads the cached notice list and sets the page's badge when any
 * notice is unread.
 */
package com.midevio.travel.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.amap.api.location.AMapLocation;
import com.midevio.travel.bean.Notices;
import com.midevio.travel.ui.x5.utils.X5WebView;
import com.midevio.travel.utils.AppInfo;
import com.midevio.travel.utils.CacheStore;
import com.midevio.travel.utils.LocationUtils;
import com.midevio.travel.utils.Logger;
import com.midevio.travel.utils.PrefsUtils;

import java.util.List;

abstract public class BaseFragment extends Fragment {

    public Activity activity;
    protected boolean pageLoaded;
    protected String userId;
    protected String deviceId;
    protected X5WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must run before getWebView, because a new X5WebView is built with this activity.
        activity = getActivity();
        pageLoaded = false;
        webView = getWebView();
        // Falls back to "0" when no user id has been saved.
        userId = (String) PrefsUtils.get(getActivity(), "userId", "0");
        deviceId = AppInfo.getDeviceId(getActivity());

        return null;
    }

    /**
     * 获取用户定位
     */
    public void reportLocation() {
        LocationUtils.init(getActivity(), location -> {
            // Fixes that report an error code are dropped, so the page only ever receives
            // successful positions.
            if (location.getErrorCode() != AMapLocation.LOCATION_SUCCESS)
                return;
            // Longitude comes first: for example 120.15 and 30.28 become "120.15;30.28".
            String latLng = location.getLongitude() + ";" + location.getLatitude();
            Logger.debug(latLng);
            if (webView != null) webView.callJs("IUU.locateLatLng", latLng);
        });
        // The callback is registered before start is called, so the first fix already has a
        // listener.
        new Thread(() -> {
            LocationUtils.start(true);
        }).start();
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public X5WebView getWebView() {

        // Built lazily and kept, so repeated calls return the same instance.
        if (webView == null) {
            webView = new X5WebView(activity, null);
        }
        return webView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    public void refreshNoticeBadge() {
        List<Notices> notices = (List<Notices>) new CacheStore(getActivity(), getActivity().getPackageName()).load();
        if (notices == null) return;
        boolean hasUnRead = false;
        // Any single unread notice is enough to set the badge; when none is unread, no call is
        // made.
        for (Notices notice : notices) {
            if (!notice.isRead()) {
                hasUnRead = true;
            }
        }
        if (hasUnRead) {
            webView.callJs("index.setNotiBadge(1)");
        }
    }


}
