/*
 * Login screen showing the "url" page in the X5 WebView with a loading dialog passed to
 * BaseWebViewClient. authQQ and authWX show a wait dialog and request platform user info through
 * UMShareAPI. PlatformAuthListener dismisses that dialog and either hands the user data to the
 * page or toasts failure or cancellation. Image picks are sent to the page as JSON. A child result
 * code of 0 closes this screen with RESULT_OK.
 */
package com.midevio.travel.ui.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.midevio.travel.R;
import com.lzy.imagepicker.ImagePicker;
import com.midevio.travel.base.BaseActivity;
import com.midevio.travel.listener.BaseWebViewClient;
import com.midevio.travel.ui.widget.LoadingDialog;
import com.midevio.travel.utils.Logger;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

import org.json.JSONArray;

public class LoginActivity extends BaseActivity {

    private String url;
    private BaseBroadcastReceiver broadcastReceiver;

    private String tag = "LoginActivity";

    /**
     * Set by the latest authQQ or authWX call and dismissed by the listener, so each call
     * overwrites the previous reference.
     */
    private Dialog loadingDialog;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        url = getIntent().getStringExtra("url");
        Logger.debug("LoginActivity url:" + url);
        getX5WebView().loadUrl(url);
        Dialog dialog = LoadingDialog.show(this,getString(R.string.wait_msg));
        getX5WebView().setWebViewClient(new BaseWebViewClient(this,dialog));

        FrameLayout wrapper = findViewOf(R.id.activity_web);
        wrapper.addView(getX5WebView());

        broadcastReceiver = registerBaseBoardCast(url);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == ImagePicker.RESULT_CODE_ITEMS) {
            if (data == null) {
                return;
            }
            if (requestCode == REQUEST_CODE_SELECT) {
                // photoPaths and encodeImages come from the superclass. The page is called only
                // when at least one path exists.
                if(photoPaths.size() > 0) {
                    JSONArray jsonArray = encodeImages(photoPaths);
                    getX5WebView().callJs("IUU.imgSelectFinished", jsonArray.toString());
                }
            }
        }
        // Any child result code 0 (RESULT_CANCELED has that value) finishes this screen reporting
        // RESULT_OK. Other codes keep it open.
        switch (resultCode){
            case 0:
                setResult(RESULT_OK);
                finish();
        }
    }

    private class PlatformAuthListener implements UMAuthListener {

        @Override
        public void onStart(SHARE_MEDIA platform) {

        }

        @Override
        public void onComplete(SHARE_MEDIA platform, int i, Map<String, String> map) {

            // The dialog is dismissed before the user data is passed to the page.
            LoadingDialog.dismiss(loadingDialog);
            String uid = map.get("uid");
            String name = map.get("name");
            String iconurl = map.get("iconurl");
            String access_token = map.get("access_token");
            // The argument order uid, access_token, name, iconurl is the order the page function
            // receives.
            getX5WebView().callJs("IUU.setThirdPartyLoginInfo", uid,access_token,name,iconurl);
        }

        @Override
        public void onError(SHARE_MEDIA platform, int i, Throwable throwable) {
            LoadingDialog.dismiss(loadingDialog);
            Toast.makeText(LoginActivity.this,"授权失败",Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA platform, int i) {
            LoadingDialog.dismiss(loadingDialog);
            Toast.makeText(LoginActivity.this,"授权取消",Toast.LENGTH_SHORT).show();
        }
    }

    public void authQQ(){
        loadingDialog = LoadingDialog.show(this,"请稍后...");
        // A new listener is created per request, so each callback dismisses whichever dialog
        // loadingDialog holds at that time.
        UMShareAPI.get(this).getPlatformInfo(this,SHARE_MEDIA.QQ,new PlatformAuthListener());
    }

    public void authWX(){
        loadingDialog = LoadingDialog.show(this,"请稍后...");
        UMShareAPI.get(this).getPlatformInfo(this,SHARE_MEDIA.WEIXIN,new PlatformAuthListener());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        unregisterReceiver(broadcastReceiver);
    }
}
