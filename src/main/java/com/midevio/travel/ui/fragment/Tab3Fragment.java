/*
 * Shows a web page in a WebView obtained from the hosting BaseActivity, inflating and loading it
 * only on the first onCreateView and reusing rootView afterwards. The address starts with back=0,
 * then the inherited deviceId as store and, when known, userId. Matching broadcasts and any
 * activity result reload the page. Each finished load reports the location, and onStop calls
 * LocationUtils.stop.
 */
package com.midevio.travel.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.midevio.travel.R;
import com.midevio.travel.base.BaseActivity;
import com.midevio.travel.base.BaseFragment;
import com.midevio.travel.listener.BaseWebViewClient;
import com.midevio.travel.ui.widget.LoadingDialog;
import com.midevio.travel.utils.LocationUtils;
import com.tencent.smtt.sdk.WebView;
import com.umeng.analytics.MobclickAgent;

public class Tab3Fragment extends BaseFragment {
    /**
     * Address chosen in onCreateView; the receiver checks broadcast extras against it.
     */
    private String url;
    private View rootView;

    /**
     * The "url" extra is a substring test, not an equality test, so a broadcast naming any part of
     * this address, such as "store=", reloads this tab. A bundle without that extra is ignored.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("REFRESH_BORADCAST_RECEIVER_ACTION".equals(action)) {
                Bundle extras = intent.getExtras();
                String urlPart = extras == null ? null : (String) extras.get("url");
                if (urlPart != null)
                    if (url.contains(urlPart)) {
                        webView.reload();
                    }
            }
        }
    };

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        registerRefreshReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        ViewGroup parent;
        // Reuse path: the kept view leaves its old container first, because adding a view that
        // still has a parent throws.
        if (rootView != null) {
            parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            // Not attached here; the framework attaches what onCreateView returns.
            rootView = inflater.inflate(R.layout.activity_web, container, false);
            if (webView == null)
                webView = ((BaseActivity) getActivity()).getX5WebView();
            Dialog dialog = LoadingDialog.show(getActivity(), getString(R.string.wait_msg));
            webView.setWebViewClient(new PageFinishedClient(getActivity(), dialog));
            // Here back=0 is the first parameter, so with device D and user U the address ends in
            // back=0&store=D&userid=U.
            if (userId != null)
                url = "https://app.tourguide.example/nearby.html?back=0&store=" + deviceId + "&userid=" + userId;
            else
                url = "https://app.tourguide.example/nearby.html?back=0&store=" + deviceId;
            webView.loadUrl(url);
            FrameLayout webContainer = (FrameLayout) rootView.findViewById(R.id.activity_web);
            webContainer.addView(webView);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Same page name as in onPause so the analytics library can match start and end.
        MobclickAgent.onPageStart("Tab3Fragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("Tab3Fragment");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // No request or result code check: any returning activity triggers a reload.
        webView.reload();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Called on every stop, not only when the fragment is destroyed.
        LocationUtils.stop();
    }

    @Override
    public void onDestroy() {
        // Balances registerRefreshReceiver from onAttach.
        getActivity().unregisterReceiver(refreshReceiver);
        super.onDestroy();
    }

    public void registerRefreshReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("REFRESH_BORADCAST_RECEIVER_ACTION");
        getActivity().registerReceiver(refreshReceiver, intentFilter);
    }

    private class PageFinishedClient extends BaseWebViewClient {
        PageFinishedClient(Activity context, Dialog progressDialog) {
            super(context, progressDialog);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Location is reported after every finished load, reloads included.
            reportLocation();
        }
    }
}
