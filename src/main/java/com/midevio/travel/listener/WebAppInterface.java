/*
 * Bridges a web page in the app's WebView to native Android features. JavaScript calls the
 * annotated methods, and most of them post work to the UI thread and hand it to the host activity
 * (cast to BaseActivity, MapActivity, LoginActivity or PersonalLetterActivity as each method
 * needs). Others hand work to LetterStore or to the payment, sharing, location and media SDKs.
 * Methods taking a JSONArray are found by name through reflection in androidMethod. Results go
 * back to the page through the activity's X5 WebView (callJs or evaluateJavascript) or as
 * broadcasts carrying fixed action strings. Every call depends on the activity and selfClass set
 * by the one-argument constructor; the no-argument constructor leaves both null.
 */
package com.midevio.travel.listener;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.alipay.sdk.app.PayTask;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.midevio.travel.App;
import com.midevio.travel.R;
import com.midevio.travel.base.BaseActivity;
import com.midevio.travel.service.media.MusicService;
import com.midevio.travel.ui.activity.CustomScanActivity;
import com.midevio.travel.ui.activity.ImageEditorActivity;
import com.midevio.travel.ui.activity.LoginActivity;
import com.midevio.travel.ui.activity.MapActivity;
import com.midevio.travel.ui.activity.PersonalLetterActivity;
import com.midevio.travel.ui.activity.WelcomeVideoActivity;
import com.midevio.travel.utils.AppInitializer;
import com.midevio.travel.utils.AppInfo;
import com.midevio.travel.utils.Base64Utils;
import com.midevio.travel.utils.ImageUtils;
import com.midevio.travel.utils.Logger;
import com.midevio.travel.utils.LetterStore;
import com.midevio.travel.utils.LocationUtils;
import com.midevio.travel.utils.PrefsUtils;
import com.midevio.travel.utils.WebViewHelper;
import com.midevio.travel.utils.StatusBarUtils;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebAppInterface {
    /**
     * Host activity that bridge calls act on. Each method casts it to the subclass it needs, so
     * that method requires the page to be hosted by an activity of that type.
     */
    private Activity activity;
    /**
     * Class object that androidMethod uses for its reflective lookup. It stays null if forName
     * fails or the no-argument constructor is used.
     */
    private Class selfClass;

    /**
     * Leaves activity and selfClass null, so an instance built this way has no activity for any
     * bridge call to act on.
     */
    public WebAppInterface() {
    }

    public WebAppInterface(Activity activity) {
        this.activity = activity;
        try {
            // Resolves this class by its fully qualified name; androidMethod finds its handler
            // methods through this value.
            selfClass = Class.forName("com.midevio.travel.listener.WebAppInterface");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reached through androidMethod. Opens the welcome video screen with a fixed "param" extra;
     * the params array is ignored.
     */
    public void appShowLaunchMovie(JSONArray params){
        Logger.debug("appShowLaunchMovie");
        // JavaScript bridge calls arrive on a WebView background thread, so starting an activity
        // is posted to the UI thread.
        activity.runOnUiThread(() -> {
            activity.startActivity(new Intent(activity, WelcomeVideoActivity.class).putExtra("param", "hind_start_btn"));
        });
    }

    public void appCallScanning(JSONArray params){
        activity.runOnUiThread(() -> {
            CustomScanActivity.gotoActivity(activity);
        });
    }

    /**
     * Runs LetterStore.getDraftList on the UI thread; params is ignored.
     */
    public void appGetDraftList(JSONArray params){
        Logger.debug("appGetDraftList");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LetterStore.getDraftList(activity);
            }
        });
    }
    public void appDeleteLetterContent(JSONArray params){
        Logger.debug("appDeleteLetterContent");
        try {
            // An empty array is a no-op. Otherwise the first element must be the letter id string,
            // and a JSONException from get is only printed.
            if(params.length()==0){
                return;
            }
            String letterId = (String) params.get(0);
            LetterStore.deleteLetterContent(activity,letterId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes either a remote URL or a base64 image and saves it as a JPEG in app storage. It then
     * opens ImageEditorActivity on the saved copy with request code 1002, so the result arrives in
     * the host activity's onActivityResult.
     */
    @JavascriptInterface
    public void appEditImage(@NonNull String location){
        // Runs on a new thread because Glide's get() blocks until the download finishes.
        new Thread(() -> {
            Bitmap bitmap = null;
            // Any string containing "http" anywhere is treated as a URL; everything else is
            // decoded as base64.
            if(location.contains("http")){
                //地址
                try {
                     // Loads at original size. On failure the error is logged, bitmap stays null
                     // and saving is still attempted.
                     bitmap = Glide.with(this.activity).load(location).asBitmap().into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get();
                } catch (InterruptedException | ExecutionException e) {
                    Logger.error("e:" + e.toString());
                }
            }else {
                bitmap = Base64Utils.toBitmap(location);
            }
            // The file name is the current time in milliseconds plus .jpg, so two edits only share
            // a file if they start in the same millisecond.
            File file = ImageUtils.saveBitmap(bitmap, activity.getFilesDir().getPath(), System.currentTimeMillis() + ".jpg");
            // If saving produced no file, the method returns without telling the page, and the
            // editor is not opened.
            if(file == null || !file.exists()){
                return;
            }
            String path = file.getPath();
            activity.runOnUiThread(() -> {
                Intent intent = new Intent(activity,ImageEditorActivity.class);
                intent.putExtra("imagePath", path);
                activity.startActivityForResult(intent, 1002);
            });
        }).start();
    }

    /**
     * 供webview调用，裁切本地图片
     */
    @JavascriptInterface
    public void cropLocalImage(@NonNull String path){
        // Opens the editor directly on an existing local path with the same request code 1002 as
        // appEditImage, so both lead to the same result branch in the host activity.
        activity.runOnUiThread(() -> {
            Intent intent = new Intent(activity, ImageEditorActivity.class);
            intent.putExtra("imagePath", path);
            activity.startActivityForResult(intent, 1002);
        });
    }

    @JavascriptInterface
    public void appUploadVoice(String scenicId, String spotId) {
        // Requires a BaseActivity host; the upload is started on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((BaseActivity)activity).uploadVoice(scenicId, spotId);

            }
        });
    }


    /**
     * Requires a MapActivity host. Unlike most calls, this one is not posted to the UI thread.
     */
    @JavascriptInterface
    public void appUploadPhotos(String scenicId, String spotId) {
        ((MapActivity)activity).openAlbumInMap(scenicId, spotId);

    }



    /**
     * Expects a ratio string. For example, "0.5" with a maximum of 15 gives (int)7.5 = 7; the flag
     * 0 sets the volume without showing system UI.
     */
    @JavascriptInterface
    public void appSetVolumeValue(String index) {
        float volumeRatio = Float.parseFloat(index);
        // The AudioManager is fetched lazily and cached in the audioManager field, which
        // appGetVolumeValue shares.
        if(null == audioManager){
            audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        }
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int current = (int) (volumeRatio * maxVolume);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, current , 0);
    }

    /**
     * Sends the music volume back as a ratio through map.setProgressVolume in the page; 7 of 15
     * yields about 0.467. The float cast keeps integer division from rounding it to 0.
     */
    @JavascriptInterface
    public void appGetVolumeValue() {

        if(null == audioManager){
            audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        }
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        float volumeRatio = (float) currentVolume / maxVolume;
        // The reply goes to the app's current activity, which must be a MapActivity; it need not
        // be the host activity.
        MapActivity mapActivity = (MapActivity) App.getInstance().getCurrentActivity();
        mapActivity.getX5WebView().callJs("map.setProgressVolume", volumeRatio);
    }

    private AudioManager audioManager = null;

    /**
     * 供webview调用，传递deviceToken
     */
    @JavascriptInterface
    public void appGetDeviceToken(){
        // Hands the device token to the host's X5 WebView through WebViewHelper, on the UI thread.
        this.activity.runOnUiThread(() -> {
            WebViewHelper.sendDeviceToken(this.activity,((BaseActivity)this.activity).getX5WebView());
        });
    }


    /**
     * 供webview调用，启动taobao
     */
    @JavascriptInterface
    public void appCallTaoBao(@NonNull String clipboardContent){
        // If the checked package is installed, the link opens in that package's browser activity;
        // otherwise the current activity's WebView loads the same link.
        if(AppInfo.isAppInstalled(activity, "com.taobao.taobao")){
            //链接，打开该链接
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            Uri content_url = Uri.parse(clipboardContent);
            intent.setData(content_url);
            intent.setClassName("com.taobao.taobao", "com.taobao.browser.BrowserActivity");
            activity.startActivity(intent);
        }else{
            BaseActivity currentActivity = (BaseActivity) App.getInstance().getCurrentActivity();
            // loadUrl must run on the UI thread, hence the post. It targets the app's current
            // activity rather than the host.
            currentActivity.runOnUiThread(() -> currentActivity.getX5WebView().loadUrl(clipboardContent));
        }
    }


    /**
     * Intent last used to start MusicService; only appPlayMp3 writes it.
     */
    private Intent musicIntent;
    /**
     * 供webview调用，播放音乐
     */
    @JavascriptInterface
    public void appPlayMp3(@NonNull String url){
        // A running MusicService is stopped first, so the start below launches it anew with the
        // new url.
        if(AppInfo.isServiceRunning(activity, "com.midevio.travel.service.media.MusicService")){
            activity.stopService(new Intent(activity, MusicService.class));
        }
        musicIntent = new Intent(activity, MusicService.class);
        Bundle bundle = new Bundle();
        // The url travels as the "url" extra of the service intent.
        bundle.putSerializable("url", url);
        musicIntent.putExtras(bundle);
        activity.startService(musicIntent);
    }


    /**
     * 供webview调用，显示附近界面
     */
    @JavascriptInterface
    public void appShowNearbyView(){
        Logger.debug("appShowNearbyView");
        // Calls toastDialog(true) on the UI thread; appMethodAfterBoot makes the same call with
        // false.
        activity.runOnUiThread(() -> {
            ((BaseActivity)activity).toastDialog(true);
        });

    }


    /**
     * 供webview调用，读取通知
     */
    @JavascriptInterface
    public void appGetNotifications() {
        ((BaseActivity)activity).readNotice();
    }

    /**
     * 供webview调用，调用支付宝支付
     * @param info 验签等数据
     */
    @JavascriptInterface
    public void appCallAliPay(@NonNull String info){
        // PayTask.payV2 blocks until the payment UI returns, so it runs on its own thread. The
        // result map is posted to payHandler with the what code 854.
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(activity);
                Map<String, String> payResult = alipay.payV2(info, true);
                Message msg = new Message();
                msg.what = 854;
                msg.obj = payResult;
                payHandler.sendMessage(msg);
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * 供webview调用，调用微信支付
     */
    @JavascriptInterface
    public void appCallWeiXinPay(@NonNull String partnerId, @NonNull String prepayId, @NonNull String packageValue, @NonNull String noncestr, @NonNull String timestamp, @NonNull String sign){
        // The same app id string is used for the API, for registration and for the request. The
        // six page-supplied fields are copied into PayReq unchanged, and the method returns right
        // after sendReq without any result.
        IWXAPI api = WXAPIFactory.createWXAPI(this.activity, "YOUR_WECHAT_APP_ID", true);
        api.registerApp("YOUR_WECHAT_APP_ID");
        PayReq payReq = new PayReq();
        payReq.appId = "YOUR_WECHAT_APP_ID";
        payReq.partnerId = partnerId;
        payReq.prepayId = prepayId;
        payReq.packageValue = packageValue;
        payReq.nonceStr = noncestr;
        payReq.timeStamp = timestamp;
        payReq.sign = sign;
        api.sendReq(payReq);
    }

    /**
     * 供webview调用，关闭"开机之后调用"界面
     */
    @JavascriptInterface
    public void appMethodAfterBoot(){
        activity.runOnUiThread(() -> {
            ((BaseActivity)activity).toastDialog(false);
        });
    }

    /**
     * 供webview调用，检查更新
     */
    @JavascriptInterface
    public void checkUpdate() {
        // Delegates the update check to AppInitializer on the calling thread.
        AppInitializer.checkUpdate(activity);
    }

    /**
     * 供webview调用，关闭悬浮球
     */
    @JavascriptInterface
    public void closeFloatBall(){
        // Hiding the ball runs on the UI thread through the activity.
        activity.runOnUiThread(() -> ((BaseActivity)activity).closeFloatBall());
    }

    /**
     * 供webview调用， 显示悬浮球
     */
    @JavascriptInterface
    public void showFloatBall(){
        // Showing the ball first goes through the activity's overlay permission check.
        activity.runOnUiThread(() -> ((BaseActivity)activity).checkOverlayPermission());
    }

    /**
     * 供webview调用，清除缓存
     */
    @JavascriptInterface
    public void appClearCache() {
        activity.runOnUiThread(() -> ((BaseActivity)activity).clearCache());
    }

    /**
     * A Handler made with the no-argument constructor is bound to the looper of the thread that
     * built this object. It receives the payment result from the pay thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler payHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only code 854 from appCallAliPay is handled. The resultStatus string from the result
            // map is passed to the activity's aliPayResult on the UI thread.
            if (msg.what == 854) {//支付宝支付结果
                activity.runOnUiThread(() -> {
                    // 提示支付结果
                    Map<String,String> map = (Map<String,String>)msg.obj;
                    String status = map.get("resultStatus");
                    ((BaseActivity)activity).aliPayResult(status);

                });
            }
        }
    };



    /**
     * 调用地图
     */
    @JavascriptInterface
    public void appCallNavigation(@NonNull double latitude,@NonNull double longitude,@NonNull String name){
        ((BaseActivity)activity).openMap(longitude,latitude,name);
    }

    /**
     * 刷新
     * param Url 页面标志
     */
    @JavascriptInterface
    public void appRefresh(@NonNull String url){
        // Broadcasts the refresh action with the page marker as the "url" extra; receivers
        // registered for that action decide which page matches.
        Logger.debug("appRefresh");
        Intent intent = new Intent("REFRESH_BORADCAST_RECEIVER_ACTION");
        Bundle bundle = new Bundle();
        bundle.putSerializable("url", url);
        intent.putExtras(bundle);
        activity.sendBroadcast(intent);
    }

    /**
     * 关闭
     * param Url 页面标志
     */
    @JavascriptInterface
    public void appClosePage(@NonNull String url){
        Logger.debug("appClosePage:"+url);
        // Same pattern as appRefresh but with the close action, so listeners can close the
        // matching page.
        Intent intent = new Intent("CLOSE_BORADCAST_RECEIVER_ACTION");
        Bundle bundle = new Bundle();
        bundle.putSerializable("url", url);
        intent.putExtras(bundle);
        activity.sendBroadcast(intent);
    }

    @JavascriptInterface
    public void appLoginSuccess() {
        Logger.debug("appLoginSuccess");
        // pre_login_page decides what is refreshed. An empty value does nothing, a value ending in
        // "/" refreshes the activity's fragment, and anything else goes out as a refresh
        // broadcast.
        String preLoginPage = (String) PrefsUtils.get(activity, "pre_login_page", "");
        if(!"".equals(preLoginPage)){
            Logger.debug("登陆成功刷新："+preLoginPage);
            if(preLoginPage.endsWith("/")){
                ((BaseActivity)activity).appRefreshFragment();
            }else{
                appRefresh(preLoginPage);
            }
        }
        // LOGIN_TIMES defaults to 1, so the first successful login stores 2.
        int login_times = (int)PrefsUtils.get(activity, "LOGIN_TIMES", 1);
        PrefsUtils.put(activity, "isLogin", true);
        PrefsUtils.put(activity, "LOGIN_TIMES", login_times+1);

        // Reads iuu-token from the page's localStorage. evaluateJavascript returns JSON text, so a
        // stored abc arrives as "abc" with quotes and a missing key arrives as null.
        activity.runOnUiThread(() -> {
            ((BaseActivity)this.activity).getX5WebView().evaluateJavascript("localStorage.getItem(\"iuu-token\");",response -> {
                // An empty or missing token leaves the saved pref unchanged.
                if("\"\"".equals(response) || "null".equals(response)){
                    Logger.debug("response is null");
                    return;
                }
                // Removing every quote character turns the JSON string "abc" into abc before it is
                // stored.
                String token = response.replace("\"", "");

                PrefsUtils.put(activity, "iuu-token", token);
            });

        });
    }



    @JavascriptInterface
    public void appLoginOut() {
        Logger.debug("appLoginOut");
        // Applies the same refresh rule as appLoginSuccess, then clears isLogin; the stored token
        // and LOGIN_TIMES are left as they are.
        String preLoginPage = (String) PrefsUtils.get(activity, "pre_login_page", "");
        if(!"".equals(preLoginPage)) {
            Logger.debug("退出登录刷新："+preLoginPage);
            if(preLoginPage.endsWith("/")){
                ((BaseActivity)activity).appRefreshFragment();
            }else{
                appRefresh(preLoginPage);
            }
        }
        PrefsUtils.put(activity, "isLogin", false);
    }

    @JavascriptInterface
    public void androidLocate() {
        // Starts location through the BaseActivity host, not through this class's own startLoc.
        Logger.debug("androidLocate");
        ((BaseActivity)activity).startLoc();
    }

    /**
     * 停止定位
     */
    @JavascriptInterface
    public void androidStopLoc() {
        ((BaseActivity)activity).stopLocation();
    }

    @JavascriptInterface
    public void appShare(String content, String imgUrl,String url,String title) {
        // The literal string "undefined" is replaced with a fixed share page address.
        if(url != null && "undefined".equals(url)){
            url = "https://share.example/index.html";
        }
        UMImage thumb;
        // A null or empty image URL falls back to the launcher icon as the thumbnail.
        if(imgUrl != null && !"".equals(imgUrl)){
            thumb = new UMImage(activity,imgUrl);
        }else{
            thumb = new UMImage(activity, R.mipmap.ic_launcher);
        }

        UMWeb web = new UMWeb(url);
        // A null or empty title falls back to a fixed app title.
        if(title != null && !"".equals(title)){
            web.setTitle(title);
        }else{
            web.setTitle("TripMate");
        }
        web.setThumb(thumb);
        web.setDescription(content);
        // Offers only the two WeChat targets; the outcome comes back through shareListener.
        new ShareAction(activity).setCallback(shareListener).setDisplayList(SHARE_MEDIA.WEIXIN,SHARE_MEDIA.WEIXIN_CIRCLE).withMedia(web).open();
    }

    /**
     * Reports the share outcome to the page: IUU.shareCallBack(1) on success and
     * IUU.shareCallBack(0) on error, while start and cancel send nothing.
     */
    private UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA platform) {

        }

        @Override
        public void onResult(SHARE_MEDIA platform) {
            Toast.makeText(activity,"分享成功啦", Toast.LENGTH_SHORT).show();
            ((BaseActivity) activity).getX5WebView().callJs("IUU.shareCallBack(1);");

        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            if(t != null){
                // One specific error message gets an extra toast. Every non-null error is logged,
                // and the page callback runs either way.
                if("2008".equals(t.getMessage())){
                    Toast.makeText(activity,"没有安装应用", Toast.LENGTH_SHORT).show();
                }
                Logger.error("throw:"+ t.getMessage());
            }
            ((BaseActivity) activity).getX5WebView().callJs("IUU.shareCallBack(0);");

        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {

        }
    };

    /**
     * 获取景点图集
     */
    @JavascriptInterface
    public void getSpotPhotos(String scenic_id){
        ((PersonalLetterActivity)activity).getSpotPhotos(scenic_id);
    }


    @JavascriptInterface
    public void appGetLetterContent(String styleId,String styleUrl) {
        // Delegates to LetterStore directly on the bridge thread, without posting to the UI
        // thread.
        LetterStore.getLetterContent(activity,styleId,styleUrl);
    }
    @JavascriptInterface
    public void hasLetterCache(String scenicId) {
        // Both log lines use the error level; the cache check itself runs on the UI thread.
        Logger.error("hasLetterCache");
        Logger.error("scenicId:"+scenicId);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LetterStore.checkLetterCache(activity, scenicId);
            }
        });

    }

    /**
     * 删除草稿箱图内容
     */
    @JavascriptInterface
    public void deleteLetterContent(String content){
        // Requires a PersonalLetterActivity host; the deletion runs on the UI thread.
        activity.runOnUiThread(() -> {
            ((PersonalLetterActivity)this.activity).deleteLetterContent(content);
        });
    }

    @JavascriptInterface
    public void saveLetterContent(String dir, String filename, String data) {
        // Hands the directory, file name and data to LetterStore on the bridge thread.
        LetterStore.saveLetterContent(activity, dir, filename, data);
    }


    /**
     * 保存私人信笺信息
     */
    @JavascriptInterface
    public void appSaveLetterInfo(String scenicId,String id,String metadata){
        Logger.debug("appSaveLetterInfo");
        // Stores the letter metadata for the given scenic id and letter id through LetterStore.
        LetterStore.saveLetterInfo(activity,scenicId,id,metadata);
    }
    /**
     * 获取私人信笺信息
     */
    @JavascriptInterface
    public void appGetLetterInfo(String scenicId){
        Logger.debug("appGetLetterInfo");
        // Lookup runs on the bridge thread; LetterStore handles how the result reaches the page.
        LetterStore.getLetterInfo(activity,scenicId);
    }

    /**
     * 调用录音功能 -- 默认
     */
    @JavascriptInterface
    public void appCallRecord() {
        ((BaseActivity)activity).startRecord(null);
    }


    /**
     * 调用录音功能--携带录音界面style
     */
    @JavascriptInterface
    public void appCallRecord(String recordStyle) {
        ((BaseActivity)activity).startRecord(recordStyle);
    }


    /**
     * 调用结束录音功能（默认）
     */
    @JavascriptInterface
    public void appEndRecord() {
        ((BaseActivity)activity).stopRecord(null);
    }

    /**
     * 调用结束录音功能--携带录音界面style
     */
    @JavascriptInterface
    public void appEndRecord(String recordStyle) {
        ((BaseActivity)activity).stopRecord(recordStyle);
    }

    /**
     * 调用地图页面的相机
     */
    @JavascriptInterface
    public void  appCallCameraInMap(JSONArray arguments) {
        try {
            // Exactly three elements are required. Index 0 is ignored, and indices 1 and 2 are the
            // scenic and spot ids; any other length does nothing.
            if(arguments.length()==3){
                String scenicId = (String)arguments.get(1);
                String spotId = (String)arguments.get(2);
                ((MapActivity)activity).openCameraInMap(scenicId, spotId);

            }
        } catch (JSONException e) {
            Logger.error("appCallCameraInMap:" + e.toString());
        }

    }

    /**
     * 调用照相机功能，无参数时传false
     */
    @JavascriptInterface
    public void  appCallCamera(JSONArray arguments) {
        try {
            // No arguments means no cropping. Otherwise the first element is read as the crop
            // flag, and a JSONException is only logged.
            if(arguments.length() == 0){
                ((BaseActivity)activity).openCamera(false);
                return;
            }
            boolean cut = (boolean)arguments.get(0);
            ((BaseActivity)activity).openCamera(cut);
        } catch (JSONException e) {
            Logger.error("appCallCamera:" + e.toString());
        }
    }


    /**
     * 调用相册功能
     * @param arguments 第一个是个数（0按1处理），第二个是布尔参数
     */
    @JavascriptInterface
    public void  appCallAlbum(JSONArray arguments) {
        try {

            // Array lengths above 2 match no case, so nothing opens. A count of 0 becomes 1; for
            // example, [3,true] opens the album for 3 pictures with cropping. The third openAlbum
            // argument is always true here.
            switch (arguments.length()){
                case 0:
                    ((BaseActivity)activity).openAlbum(1, false, true);
                    break;
                case 1:
                    int count = (int)arguments.get(0);
                    if(count == 0){
                        ((BaseActivity)activity).openAlbum(1, false, true);
                    }else {
                        ((BaseActivity)activity).openAlbum(count, false, true);
                    }
                    break;
                case 2:
                    int picCount = (int)arguments.get(0);
                    boolean cut = (boolean)arguments.get(1);
                    if(picCount == 0){
                        ((BaseActivity)activity).openAlbum(1, cut, true);
                    }else {
                        ((BaseActivity)activity).openAlbum(picCount, cut, true);
                    }
                    break;
            }
        } catch (JSONException e) {
            Logger.error("appCallAlbum:" + e.toString());
        }
    }

    @JavascriptInterface
    public void appQQLogin() {
        ((LoginActivity)activity).authQQ();
    }

    @JavascriptInterface
    public void appWXLogin() {
        ((LoginActivity)activity).authWX();
    }

    /**
     * 供webview调用，返回上一层
     */
    @JavascriptInterface
    public void goBack(){
        // Finishes the host activity, which closes the page it shows.
        activity.finish();
        Logger.debug("goBack");
    }

    /**
     * 供webview调用，设置状态栏模式
     */
    @JavascriptInterface
    public void setStatusBar(boolean isTransparent){
        // Passes the transparency flag straight to StatusBarUtils for the host activity.
        StatusBarUtils.setStatusBar(activity,isTransparent);
    }


    /**
     * Registers the location callback before starting, so no fix arrives without a listener. Each
     * successful fix is broadcast as "longitude;latitude" under the "str" extra, for example
     * "116.4;39.9"; failed fixes are dropped.
     */
    public void startLoc(){
        LocationUtils.init(activity, location -> {
            if(location.getErrorCode() == AMapLocation.LOCATION_SUCCESS){
                String lonLat = location.getLongitude() + ";" + location.getLatitude();
                Intent intent = new Intent("LOCALTION_BORADCAST_RECEIVER_ACTION");
                Bundle bundle = new Bundle();
                Logger.debug("str:"+lonLat);
                bundle.putString("str", lonLat);
                intent.putExtras(bundle);
                activity.sendBroadcast(intent);
            }
        });

        // LocationUtils.start(true) runs on a separate thread.
        new Thread(() -> {
            LocationUtils.start(true);
        }).start();
    }

    /**
     * 供webview调用，提供反射机制
     */
    @JavascriptInterface
    public void androidMethod(String json){
        // A null argument throws instead of being logged like the other failures.
        if (json == null) {
            throw new IllegalArgumentException("argument in WebAppInterface.androidMethod json == null");
        }

        Logger.debug("json:"+json);

        try {
            // Expects {"functionName": name, "params": [...]}. For example,
            // {"functionName":"appCallAlbum","params":[3,true]} calls appCallAlbum with [3,true].
            // Only public methods of this class that take a single JSONArray match getMethod.
            JSONObject object = new JSONObject(json);
            String functionName = (String) object.get("functionName");
            JSONArray arguments = (JSONArray)object.get("params");
            Method method = selfClass.getMethod(functionName, JSONArray.class);
            method.invoke(this, arguments);
        } catch (Exception e) {
            Logger.error("androidMethod:"+e.toString());
        }
    }
}
