package com.midevio.travel.listener;

import android.app.Activity;

import com.midevio.travel.utils.Logger;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;

/**
 * The app's web chrome client; screens that show the page title override onReceivedTitle.
 */
public class BaseWebChromeClient extends WebChromeClient {

    protected final Activity activity;

    public BaseWebChromeClient(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        Logger.debug("onReceivedTitle:" + title);
    }
}
