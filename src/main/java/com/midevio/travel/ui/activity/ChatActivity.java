/*
 * Hosts a web page in the X5 WebView supplied by BaseActivity, loading the URL from the "url"
 * extra. An UploadWebChromeClient is attached and receives activity results. A base broadcast
 * receiver, keyed by the URL, is registered in onCreate and unregistered in onDestroy.
 */
package com.midevio.travel.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.midevio.travel.R;
import com.midevio.travel.base.BaseActivity;
import com.midevio.travel.listener.UploadWebChromeClient;
import com.midevio.travel.utils.Logger;
import com.midevio.travel.utils.SessionManager;

public class ChatActivity extends BaseActivity {

    private String url;

    /**
     * Kept as a field because onActivityResult forwards results to it.
     */
    private UploadWebChromeClient chromeClient;

    private BaseBroadcastReceiver broadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        url = getIntent().getStringExtra("url");

        Logger.debug("ChatActivity url:" + url);
        getX5WebView().loadUrl(url);

        getX5WebView().setWebChromeClient(chromeClient = new UploadWebChromeClient(this));

        FrameLayout wrapper = findViewOf(R.id.activity_web);
        wrapper.addView(getX5WebView());
        SessionManager.getInstance(this).init();
        broadcastReceiver = registerBaseBoardCast(url);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; it must run once per registration.
        unregisterReceiver(broadcastReceiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded so the chrome client can handle results of activities it started.
        chromeClient.onActivityResult(requestCode, resultCode, data);
    }
}
