/*
 * Shows a user detail page in an X5 web view and supplies it with an avatar chosen through the
 * image picker. onCreate loads the URL, asks for the camera permission when needed and registers a
 * broadcast receiver that onDestroy unregisters. When the picker returns items for
 * REQUEST_CODE_SELECT, the first photo is shrunk, turned upright and passed to the page's
 * infomation.setAvatar as base64.
 */
package com.midevio.travel.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.FrameLayout;
import android.content.pm.PackageManager;

import com.midevio.travel.R;
import com.lzy.imagepicker.ImagePicker;
import com.midevio.travel.base.BaseActivity;
import com.midevio.travel.ui.x5.utils.X5WebView;
import com.midevio.travel.utils.Base64Utils;
import com.midevio.travel.utils.ImageUtils;
import com.midevio.travel.utils.Logger;

import java.io.File;
import java.io.IOException;

public class UserDetail extends BaseActivity {
    private X5WebView webView;
    private BaseBroadcastReceiver receiver;
    private String tag = "UserDetail";
    private String url;
        @SuppressLint("SetJavaScriptEnabled")
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_web);
            url = getIntent().getStringExtra("url");
            Logger.debug("UserDetail url:" + url);


            if (webView != null) {
                webView.loadUrl(url);
            }
            else{
                webView = getX5WebView();
                webView.loadUrl(url);
            }

            FrameLayout frameLayout = findViewOf(R.id.activity_web);
            frameLayout.addView(webView);

            //检测相机权限是否开
            String[] permissions = {"android.permission.CAMERA"};
            // The request, with code 1, is made only when the permission is missing and
            // shouldShowRequestPermissionRationale is false; when a rationale is due, no request
            // is made.
            if (ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED
                    && !ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.CAMERA")) {
                ActivityCompat.requestPermissions(this, permissions, 1);
            }
            receiver = registerBaseBoardCast(url);

        }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == ImagePicker.RESULT_CODE_ITEMS){
            // A picker result without data is dropped and the page is not called.
            if (data == null) return;

            switch (requestCode) {
                case REQUEST_CODE_SELECT: {
                    // 如果图片是由相机返回过来的，则必须要判断图片路径是否有效
                    if (photoPaths.size() > 0) {
                        String path = photoPaths.get(0);
                        if (path == null || "".equals(path)) return;
                        Bitmap bitmap = null;
                        File file = new File(path);
                        int orientation= ImageUtils.readPictureDegree(path);
                        try {
                            // 图片压缩
                            bitmap = getThumbnail(Uri.fromFile(file),600);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        //图片旋转
                        bitmap = ImageUtils.rotate(bitmap,orientation);


                        // 转为base64后交给页面设置头像
                        if (bitmap != null){
                            String base64 = Base64Utils.bitmapToBase64(bitmap);
                            Logger.debug("base64:"+base64);
                            webView.callJs("infomation.setAvatar", base64);
                        }





                    }

                    break;
                }


                // Other request codes are ignored.
                default:
                    break;
            }

        }
    }

    @Override
    protected void onDestroy() {
            super.onDestroy();
            // Pairs with registerBaseBoardCast in onCreate.
            unregisterReceiver(receiver);
        }

    }
