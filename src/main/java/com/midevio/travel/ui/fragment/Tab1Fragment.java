/*
 * Shows a web page inside a WebView borrowed from the hosting BaseActivity, and builds it only
 * once per fragment instance by keeping the inflated view in rootView. onCreateView builds the
 * page address from the inherited deviceId and, when present, userId. It then loads the page
 * behind a loading dialog that is handed to PageFinishedClient. A receiver registered in onAttach
 * and removed in onDestroy reloads the page on a matching broadcast, and so does a successful
 * result for request code 100. Every finished load refreshes the notice badge and reruns
 * WebViewHelper.setup, but the location is reported only after the first one.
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
import com.midevio.travel.utils.WebViewHelper;
import com.tencent.smtt.sdk.WebView;
import com.umeng.analytics.MobclickAgent;

public class Tab1Fragment extends BaseFragment {
    /**
     * Set in onCreateView; the refresh receiver tests broadcasts against it to decide whether this
     * tab is meant.
     */
    private String url;

    /**
     * Counts finished page loads over this fragment instance's life, so PageFinishedClient can
     * tell the first load from later reloads.
     */
    private int pageLoadCount;
    private View rootView;

    /**
     * Reloads only when the broadcast's "url" extra is a substring of this tab's address, so one
     * broadcast can reach several tabs; for example an extra of "userid=" matches every tab whose
     * address was built with a user id. A missing bundle or extra means no reload, and an extra
     * that is not a String fails the cast.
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
        // A later call reuses the cached view, keeping the loaded page, but must first detach it,
        // because a view that still has a parent cannot be added to a new one.
        if (rootView != null) {
            parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            // Inflated without attaching because the framework adds the returned view to container
            // itself.
            rootView = inflater.inflate(R.layout.activity_web, container, false);
            if (webView == null)
                webView = ((BaseActivity) getActivity()).getX5WebView();
            Dialog dialog = LoadingDialog.show(getActivity(), getString(R.string.wait_msg));
            webView.setWebViewClient(new PageFinishedClient(getActivity(), dialog));
            if (userId != null)
                url = "https://app.tourguide.example/index.html?store=" + deviceId + "&userid=" + userId;
            else
                url = "https://app.tourguide.example/index.html?store=" + deviceId;
            webView.loadUrl(url);
            FrameLayout webContainer = (FrameLayout) rootView.findViewById(R.id.activity_web);
            webContainer.addView(webView);
        }
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for request 100 reloads; other request codes and cancelled
        // results leave the page as it is.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 100) {
                webView.reload();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The same name goes to onPageStart here and to onPageEnd in onPause, so the analytics
        // library can pair them into one page visit.
        MobclickAgent.onPageStart("Tab1Fragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("Tab1Fragment");
    }

    @Override
    public void onDestroy() {
        // Undoes the registration made in onAttach; without it the activity would keep delivering
        // broadcasts to a destroyed fragment.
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
            // Runs after every finished load, reloads included; the post-increment below makes the
            // first call compare 0 and every later call a positive count.
            super.onPageFinished(view, url);
            // only on the first finished load
            if (pageLoadCount++ == 0) {
                reportLocation();
            }
            refreshNoticeBadge();
            WebViewHelper.setup(getActivity(), webView);
        }
    }
}
