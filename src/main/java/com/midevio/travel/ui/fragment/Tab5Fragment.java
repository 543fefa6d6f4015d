/*
 * Shows a web page in a WebView taken from the hosting BaseActivity, created and loaded once per
 * fragment instance and reused through rootView. The address carries the inherited deviceId as
 * store and userId when known. A finished load triggers nothing beyond the plain
 * BaseWebViewClient. A receiver registered in onAttach and removed in onDestroy reloads the page
 * and logs the matching part when a broadcast's "url" extra occurs in the address.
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
import com.midevio.travel.utils.Logger;
import com.umeng.analytics.MobclickAgent;

public class Tab5Fragment extends BaseFragment {
    private String url;
    private View rootView;
    /**
     * The broadcast reloads this tab only if its "url" extra is part of the address; for example
     * "userid=" matches only when a user id was present at creation. No bundle or no extra leaves
     * the page alone.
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
                        // Logs the extra that matched, just before the reload.
                        Logger.debug("str:" + urlPart);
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
        // On repeat calls the same view is handed back after detaching it from its former parent,
        // which adding it again requires.
        if (rootView != null) {
            parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            // Attached by the framework, not here, so attachToRoot is false.
            rootView = inflater.inflate(R.layout.activity_web, container, false);
            if (webView == null)
                webView = ((BaseActivity) getActivity()).getX5WebView();
            Dialog dialog = LoadingDialog.show(getActivity(), getString(R.string.wait_msg));
            // Plain client holding the loading dialog; no extra work after each finished load.
            webView.setWebViewClient(new BaseWebViewClient(getActivity(), dialog));
            // With device D and user U the address ends in store=D&userid=U; without a user only
            // store=D is sent.
            if (userId != null)
                url = "https://app.tourguide.example/user/center.html?store=" + deviceId + "&userid=" + userId;
            else
                url = "https://app.tourguide.example/user/center.html?store=" + deviceId;
            webView.loadUrl(url);
            FrameLayout webContainer = (FrameLayout) rootView.findViewById(R.id.activity_web);
            webContainer.addView(webView);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Uses the same name as onPageEnd in onPause so the two calls form one page visit.
        MobclickAgent.onPageStart("Tab5Fragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("Tab5Fragment");
    }

    @Override
    public void onDestroy() {
        // Counterpart of the registration in onAttach; leaving it out would keep the receiver
        // registered with the activity after this fragment is gone.
        getActivity().unregisterReceiver(refreshReceiver);
        super.onDestroy();
    }

    public void registerRefreshReceiver() {
        // Registered with the activity, which stays registered until onDestroy removes it,
        // including while the fragment's view is gone.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("REFRESH_BORADCAST_RECEIVER_ACTION");
        getActivity().registerReceiver(refreshReceiver, intentFilter);
    }
}
