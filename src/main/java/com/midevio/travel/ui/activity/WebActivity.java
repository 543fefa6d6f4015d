/*
 * Loads a general web page in an X5 web view, with a loading dialog handed to BaseWebViewClient.
 * The URL decides the extras: full-screen URLs change the status bar, culture pages get a touch
 * listener and an image long-press listener, and the protocol page finishes with result code 2.
 * Back presses go to the page's IUU.goBack, and a successful result for request 100 reloads the
 * page.
 */
package com.midevio.travel.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.midevio.travel.R;
import com.midevio.travel.base.BaseActivity;
import com.midevio.travel.listener.BaseWebViewClient;
import com.midevio.travel.listener.CultureTouchListener;
import com.midevio.travel.listener.ImageLongClickListener;
import com.midevio.travel.ui.widget.LoadingDialog;
import com.midevio.travel.ui.x5.utils.X5WebView;
import com.midevio.travel.utils.Logger;
import com.midevio.travel.utils.StatusBarUtils;
import com.midevio.travel.utils.UrlParser;
import com.umeng.socialize.UMShareAPI;

public class WebActivity extends BaseActivity {

    private X5WebView webView;
    private BaseBroadcastReceiver receiver;
    private  String url;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        url = getIntent().getStringExtra("url");
        // Decided from the URL before any content loads, so the page appears with the right status
        // bar.
        if (UrlParser.isFullScreen(url)) {
            StatusBarUtils.setStatusBar(WebActivity.this, false);
        }
        Logger.debug("WebActivity url:" + url);

        if (webView == null){
            webView = getX5WebView();
        }

        webView.loadUrl(url);




        Dialog progressDialog = LoadingDialog.show(this, getString(R.string.wait_msg));
        webView.setWebViewClient(new BaseWebViewClient(this, progressDialog));


        // Only URLs containing culture.html get the extra listeners; all other pages keep the web
        // view's default touch handling.
        if (url.contains("culture.html")){
//            整个地方的touchlistener被设置了
            webView.setOnTouchListener(new CultureTouchListener());
            webView.setOnLongClickListener(new ImageLongClickListener(this,webView));
        }


        FrameLayout frameLayout = findViewOf(R.id.activity_web);
        frameLayout.addView(webView);
        receiver = registerBaseBoardCast(url);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Share results are forwarded before the RESULT_OK check, so the share library also
        // receives cancelled results.
        UMShareAPI.get(this).onActivityResult( requestCode, resultCode, data);
        if (resultCode != RESULT_OK) return;

        switch (requestCode) {
            case 100:
                //相机拍照的返回。
                webView.reload();
                break;
            default:
                break;
        }

    }

    @Override
    public void onBackPressed() {
        webView.callJs("IUU.goBack();");
    }

    @Override
    public void finish() {
        if (url.contains("user/protocol.html")){
            // setResult has to run before super.finish for the caller to receive code 2.
            setResult(2);
        }
        super.finish();
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }


}
