/*
 * Shows the page from the "url" extra in the X5 WebView. A web view client calls startLoc after
 * every page finishes loading, and startLoc runs again on every resume, so at startup it can run
 * twice. LocationUtils.stop runs in onDestroy. Every call to finish first sets RESULT_OK.
 */
package com.midevio.travel.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.midevio.travel.R;
import com.midevio.travel.base.BaseActivity;
import com.midevio.travel.listener.BaseWebViewClient;
import com.midevio.travel.utils.LocationUtils;
import com.midevio.travel.utils.Logger;
import com.tencent.smtt.sdk.WebView;

public class LocateActivity extends BaseActivity {

    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        url = getIntent().getStringExtra("url");

        Logger.debug("WebActivity url:" + url);
        getX5WebView().loadUrl(url);
        getX5WebView().setWebViewClient(new LocateWebViewClient(this));
        FrameLayout wrapper = findViewOf(R.id.activity_web);
        wrapper.addView(getX5WebView());
    }


    @Override
    public void finish() {
        // The caller sees RESULT_OK on every call to finish.
        setResult(Activity.RESULT_OK);
        super.finish();
    }

    private class LocateWebViewClient extends BaseWebViewClient {
        LocateWebViewClient(Activity context) {
            super(context);
        }

        @Override
        public void onPageFinished(WebView webView, String s) {
            super.onPageFinished(webView, s);
            startLoc();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocationUtils.stop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts location after the screen returns to the foreground.
        startLoc();
    }

}
