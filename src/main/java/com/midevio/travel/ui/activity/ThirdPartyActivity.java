/*
 * Hosts an external page in an X5 web view under a native title bar. ThirdPartyChromeClient copies
 * each received page title into the title bar, while ThirdPartyWebViewClient hands links with the
 * listed app, mail and phone schemes to other apps and clears history when a page under a fixed
 * prefix finishes. The on-screen back button and the back key share handleBack, which steps the
 * web view back through its history according to the current URL and finishes the activity once no
 * history is left. The broadcast receiver registered in onCreate is unregistered in onDestroy.
 */
package com.midevio.travel.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.midevio.travel.R;
import com.midevio.travel.base.BaseActivity;
import com.midevio.travel.listener.BaseWebChromeClient;
import com.midevio.travel.listener.BaseWebViewClient;
import com.midevio.travel.ui.x5.utils.X5WebView;
import com.midevio.travel.utils.Logger;
import com.tencent.smtt.sdk.WebBackForwardList;
import com.tencent.smtt.sdk.WebView;

/**
 * Hosts a third-party page. The title bar follows the page title, and both the back button and the
 * back key use handleBack.
 */
public class ThirdPartyActivity extends BaseActivity implements View.OnClickListener{
    private X5WebView webView;
    private String url;
    private TextView titleView;
    private BaseBroadcastReceiver receiver;
    private ImageView backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_third_part);



        titleView = findViewById(R.id.tv_title);
        backButton = findViewById(R.id.back);
        // The click goes to onClick, which checks the view id before calling handleBack.
        backButton.setOnClickListener(this);
        url = getIntent().getStringExtra("url");
        Logger.debug("ThirdPartyActivity url:" + url);


        if (webView != null) {
            webView.loadUrl(url);
        }
        else{
            webView = getX5WebView();
            webView.loadUrl(url);
        }

        webView.setWebViewClient(new ThirdPartyWebViewClient(this));
        webView.setWebChromeClient(new ThirdPartyChromeClient(this));
        FrameLayout frameLayout = findViewOf(R.id.activity_web);
        frameLayout.addView(webView);
        receiver = registerBaseBoardCast(url);


    }

    private class ThirdPartyChromeClient extends BaseWebChromeClient{
        public ThirdPartyChromeClient(Activity activity) {
            super(activity);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // titleView is found in onCreate before this client is created, so it is set whenever
            // titles arrive.
            titleView.setText(title);
        }
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back){
            handleBack();
        }
    }


    private class ThirdPartyWebViewClient extends BaseWebViewClient{
        public ThirdPartyWebViewClient(Activity activity) {
            super(activity);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            Logger.debug("shouldOverrideUrlLoading:" + url);
            try {
                if (url.startsWith("weixin://") //微信
                        || url.startsWith("alipays://") //支付宝
                        || url.startsWith("mailto:") //邮件
                        || url.startsWith("tel:") //电话
                    ) {
                    // The intent opens whichever installed app handles the scheme; a null url also
                    // lands in the catch below, because startsWith then throws.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                }
            } catch (Exception e) { //防止crash (如果手机上没有安装处理某个scheme开头的url的APP, 会导致crash)
                return true;//没有安装该app时，返回true，表示拦截自定义链接，但不跳转，避免弹出上面的错误页面
            }

            //经过上面判断如果不是上面列出的特殊地址则由系统处理
            return false;
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
            // Clearing history once a page under this prefix finishes makes canGoBack false there,
            // so handleBack finishes the activity instead of returning to earlier pages.
            if (url.startsWith("https://app.tourguide.example/")) {
                ThirdPartyActivity.this.webView.clearHistory();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The result of handleBack is returned here, and it is always false.
            return handleBack();
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * With history: a URL without messageboard.html steps back once; a message board URL not on
     * the login host steps back once per entry in a copy of the back/forward list, so with 4
     * entries goBack is called 4 times; a message board URL on the login host steps back twice.
     * Without history the activity finishes.
     */
    private boolean handleBack() {

        if (webView.canGoBack()) {
            if(!webView.getUrl().contains("messageboard.html")){
                Log.e("TAG", "onKeyDown: 不包含messageboard");
                stepBack();
            }else if(!webView.getUrl().contains("https://xui.ptlogin2.qq.com/")){
                Log.e("TAG", "onKeyDown: 在留言板");
                WebBackForwardList webBackForwardList = webView.copyBackForwardList();
                for(int i=0;i<webBackForwardList.getSize();i++){
                    stepBack();
                }

            }else{
                Log.e("TAG", "onKeyDown: 在登录界面");
                stepBack();//控制当前页
                stepBack();//控制历史页，代表这上一页。
            }
        } else {
            finish();
        }
        return false;
    }


    private void stepBack(){
        webView.goBack();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerBaseBoardCast in onCreate.
        unregisterReceiver(receiver);
    }


}
