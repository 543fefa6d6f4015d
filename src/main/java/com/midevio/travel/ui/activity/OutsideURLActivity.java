/*
 * Opens a URL from the intent in an X5 web view, keeps every link inside that view, and shows a
 * loading dialog only when a URL was given. Back first steps through the web history; with no
 * history left, or when closePage is called, it starts MainActivity and finishes this activity.
 */
package com.midevio.travel.ui.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midevio.travel.R;
import com.midevio.travel.ui.widget.LoadingDialog;
import com.midevio.travel.ui.x5.utils.X5WebView;
import com.midevio.travel.utils.Logger;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

public class OutsideURLActivity extends AppCompatActivity {
    private String url;
    private TextView title;
    private X5WebView mWebView;
    private Dialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_outside);
        url = getIntent().getStringExtra("url");
        Logger.debug("OutsideURLActivity url:" + url);
        // initWebView builds the view only once, so repeated calls reuse the same instance.
        if (mWebView == null) {
            mWebView = initWebView();
        }
        if (url != null) {
            loadingDialog = LoadingDialog.show(this, getString(R.string.wait_msg));
            mWebView.loadUrl(url);
        }
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the link in the same view and returning true keeps all navigation inside
                // this activity.
                view.loadUrl(url);
                return true;
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The dialog exists only when a URL was loaded, so this check covers the case with
                // no URL.
                if (loadingDialog != null) {
                    LoadingDialog.dismiss(loadingDialog);
                }
            }
        });
        LinearLayout activityWebContainer = findViewById(R.id.activity_web);
        activityWebContainer.addView(mWebView);
        title = findViewById(R.id.title);
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public X5WebView initWebView() {
        if (mWebView == null) {
            mWebView = new X5WebView(this, null);
        }
        return mWebView;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back with no web history goes to MainActivity and finishes this activity rather than
        // simply closing it.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                startActivity(new Intent(OutsideURLActivity.this, MainActivity.class));
                finish();
            }
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Has the single View parameter a layout click handler needs, and acts like back with no web
     * history left.
     */
    public void closePage(View view) {
        startActivity(new Intent(OutsideURLActivity.this, MainActivity.class));
        finish();
    }
}
