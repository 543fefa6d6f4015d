/*
 * Shows a web page in an X5 web view and links it to native image picking, photo editing, cached
 * spot photos and letter deletion. onCreate reads the URL and its sid parameter, loads the page
 * and registers a broadcast receiver that onDestroy unregisters. When the image picker returns,
 * onActivityResult posts a message to photoHandler, which encodes the inherited photoPaths list on
 * a worker thread and then, back on its own looper, hands the resulting JSON array to the page's
 * IUU.imgSelectFinished. Edited images and cached spot photos reach the page as base64 or JSON
 * strings through callJs.
 */
package com.midevio.travel.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.midevio.travel.R;
import com.lzy.imagepicker.ImagePicker;
import com.midevio.travel.base.BaseActivity;
import com.midevio.travel.bean.ScenicData;
import com.midevio.travel.bean.SpotData;
import com.midevio.travel.listener.BaseWebViewClient;
import com.midevio.travel.service.AppInitializer;
import com.midevio.travel.service.Utils;
import com.midevio.travel.ui.x5.utils.X5WebView;
import com.midevio.travel.utils.Base64Utils;
import com.midevio.travel.utils.CacheStore;
import com.midevio.travel.utils.LetterStore;
import com.midevio.travel.utils.LocationUtils;
import com.midevio.travel.utils.Logger;
import com.midevio.travel.utils.UrlParser;
import com.tencent.smtt.sdk.WebView;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class PersonalLetterActivity extends BaseActivity{
    private X5WebView webView;
    private BaseBroadcastReceiver receiver;
    private String url;
    private final int MSG_PHOTOS_FROM_CAMERA = 1;
    private final int MSG_PHOTOS_FROM_ALBUM = 2;
    private final int MSG_PHOTOS_READY = 3;
    private String sid;

    @SuppressLint("HandlerLeak")
    private Handler photoHandler;
    {
        // Built in an instance initializer, so the no-argument Handler binds to the looper of the
        // thread constructing the activity, which is the main thread; messages posted from the
        // worker threads are therefore handled there, where the web view can be touched.
        photoHandler = new Handler(){
            // Holds the latest encoded batch. A worker thread replaces it and only then posts
            // MSG_PHOTOS_READY, whose case reads it, so the page gets the array of the batch that
            // just finished.
            JSONArray imageArray = new JSONArray();

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                switch (msg.what) {
                    case MSG_PHOTOS_FROM_CAMERA:
                        // Encoding runs off the main thread so large photos do not block the UI;
                        // the READY message brings the result back to handleMessage.
                        new Thread(()->{
                            imageArray = encodeImages(photoPaths);
                            photoHandler.sendEmptyMessage(MSG_PHOTOS_READY);
                        }).start();
                        break;

                    // Same work as the camera case; the two messages differ only in which request
                    // code chose them in onActivityResult.
                    case MSG_PHOTOS_FROM_ALBUM:
                        new Thread(()->{
                            imageArray = encodeImages(photoPaths);
                            photoHandler.sendEmptyMessage(MSG_PHOTOS_READY);
                        }).start();

                        break;

                    case MSG_PHOTOS_READY:
                        Logger.debug("IUU.imgSelectFinished");
                        Logger.debug("存放图片的jsonArray 大小:" + imageArray.length());
                        webView.callJs("IUU.imgSelectFinished", imageArray);
                        break;

                }
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        // A close-service broadcast is sent and the app initializer runs with the application
        // context before the page is loaded.
        sendBroadcast(Utils.newCloseServiceIntent());
        AppInitializer.getInstance().init(getApplicationContext());

        Logger.debug("PersonalLetterActivity");
        url = getIntent().getStringExtra("url");
        Map<?, ?> params = UrlParser.parseParams(url);
        // sid comes from the URL query and later keys the ScenicData cache in getSpotPhotos; it is
        // null when the parsed params have no sid entry.
        sid = (String) params.get("sid");
        Logger.debug("PersonalLetterActivity url:" + url);

        if (webView == null){
            webView = getX5WebView();
        }

        webView.loadUrl(url);


        FrameLayout frameLayout = findViewOf(R.id.activity_web);
        frameLayout.addView(webView);
        // LetterWebViewClient only defers to BaseWebViewClient, so pages behave as with the base
        // client.
        webView.setWebViewClient(new LetterWebViewClient(this));
        // Kept so onDestroy can unregister the same receiver.
        receiver = registerBaseBoardCast(url);


    }

    private class LetterWebViewClient extends BaseWebViewClient{
        LetterWebViewClient(Activity activity){
            super(activity);
        }

        @Override
        public void onPageFinished(WebView view, String s) {
            super.onPageFinished(view, s);
        }

    }




    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Picker results are told apart from editor results by resultCode:
        // ImagePicker.RESULT_CODE_ITEMS here and RESULT_OK below, even though both branches can
        // see request code 1002.
        if (resultCode == ImagePicker.RESULT_CODE_ITEMS){
            if (data == null){
                // Calling without an argument tells the page that selection ended with no images.
                webView.callJs("IUU.imgSelectFinished");
                return;
            }

            switch (requestCode){
                // Request 1002 posts MSG_PHOTOS_FROM_ALBUM and REQUEST_CODE_SELECT posts
                // MSG_PHOTOS_FROM_CAMERA; in both cases an empty photoPaths gets the argument-less
                // call instead.
                case 1002:
                    Logger.debug("photoPathList.size():"+photoPaths.size());
                    if (photoPaths.size()>0){
                        photoHandler.sendEmptyMessage(MSG_PHOTOS_FROM_ALBUM);
                    }
                    else{
                        webView.callJs("IUU.imgSelectFinished");
                    }
                    break;

                case REQUEST_CODE_SELECT:
                    if (photoPaths.size()>0){
                        photoHandler.sendEmptyMessage(MSG_PHOTOS_FROM_CAMERA);
                    }
                    else{
                        webView.callJs("IUU.imgSelectFinished");
                    }
                    break;

            }

        }
        else if (resultCode == RESULT_OK && requestCode == 1002){
            // EDITOR_RESULT carries a file path; the image is decoded from it and sent to
            // IUU.imgEditFinished as base64. A missing extra sends nothing.
            String editorResult = data.getStringExtra("EDITOR_RESULT");
            if (editorResult != null){
                Bitmap bitmap = BitmapFactory.decodeFile(editorResult);
                String base64 = Base64Utils.bitmapToBase64(bitmap);
                webView.callJs("IUU.imgEditFinished", base64);
            }
        }
    }

    /**
     * Loads the cached ScenicData for this page's sid, the same "ScenicData"+id key
     * UploadIMGActivity writes after each upload, and sends the image URLs stored for spotId to
     * visitNotes.setScenicSpotImgs as a JSON array string, for two URLs u1 and u2 the text
     * ["u1","u2"]. Nothing is sent when the cache or the spot entry is missing.
     */
    public void getSpotPhotos(String spotId){
        Logger.debug("getSpotPhotos");

        CacheStore cacheStore = new CacheStore(this,"ScenicData"+sid);
        ScenicData scenicData = (ScenicData) cacheStore.load();
        if (scenicData != null){
            SpotData spotData = scenicData.getDataMap().get(spotId);
            if (spotData != null){
                List<String> imgs = spotData.getImgs();
                JSONArray jsonArray = new JSONArray();
                for (String img : imgs){
                    Logger.debug("img:"+img);
                    jsonArray.put(img);
                }
                Logger.debug("jsonArray:"+jsonArray.toString());
                webView.callJs("visitNotes.setScenicSpotImgs", jsonArray.toString());

            }
        }
    }

    @SuppressLint("NewApi")
    public void deleteLetterContent(String createTime){
        Logger.debug("deleteLetterContent") ;
        LocationUtils.getInstance();
        LetterStore.deleteLetterContent(this, createTime);

    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event goes to the page's IUU.goBack and is consumed, so the key
        // alone never closes the activity; repeats from a held key fall through to the default
        // handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            webView.callJs("IUU.goBack();");
            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }
}
