/*
 * Base activity that the app's screens extend. It creates one X5WebView per activity and wraps
 * most layouts in a FloatingDragger. It passes native results into page JavaScript through callJs.
 * Location fixes either go straight to the page or, through getPoint and the handler, trigger a
 * nearest-scenic request whose result is cached for toastDialog to display. Picked images,
 * recordings and payment results reach both this activity's web view and the visible fragment's
 * one. The payment receiver registered in onCreate is unregistered in onDestroy, so those two
 * calls must stay paired.
 */
package com.midevio.travel.base;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.bumptech.glide.Glide;
import com.midevio.travel.App;
import com.midevio.travel.R;
import com.midevio.travel.adapter.MapAppAdapter;
import com.midevio.travel.api.ApiClient;
import com.midevio.travel.bean.Msg;
import com.midevio.travel.bean.NearestScenic;
import com.midevio.travel.bean.Notices;
import com.midevio.travel.bean.Point;
import com.midevio.travel.bean.ScenicData;
import com.midevio.travel.bean.SpotData;
import com.midevio.travel.ui.activity.CustomScanActivity;
import com.midevio.travel.ui.activity.UserDetail;
import com.midevio.travel.ui.activity.WebActivity;
import com.midevio.travel.ui.widget.FloatingDragger;
import com.midevio.travel.ui.x5.utils.X5WebView;
import com.midevio.travel.utils.AppInfo;
import com.midevio.travel.utils.AudioRecorder;
import com.midevio.travel.utils.Base64Utils;
import com.midevio.travel.utils.ExifUtils;
import com.midevio.travel.utils.CacheStore;
import com.midevio.travel.utils.ImageUtils;
import com.midevio.travel.utils.LocationUtils;
import com.midevio.travel.utils.Logger;
import com.midevio.travel.utils.PrefsUtils;
import com.midevio.travel.utils.StatusBarUtils;
import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;
import com.lzy.imagepicker.ui.ImageGridActivity;
import com.tencent.smtt.sdk.CacheManager;
import com.tencent.smtt.sdk.ValueCallback;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.umeng.socialize.UMShareAPI;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Unchecked casts are needed because the cache store and intent extras return Object, which is
 * cast to typed lists and maps below.
 */
@SuppressWarnings("unchecked")
public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Built by toastDialog and dismissed by dismissDialog, so dismissDialog assumes toastDialog
     * has already shown a dialog.
     */
    protected Dialog scenicDialog;
    /**
     * These final ints initialised with literals count as constant variables, which is why the
     * handler's switch can use them as case labels; msg.what values must match them.
     */
    protected final int msgLocation = 0;
    protected final int msgOverlayFirst = 1;
    protected final int msgOverlaySecond = 2;

    /**
     * Both stay 0.0 until getPoint receives a successful fix; toastDialog treats a zero in either
     * one as "no position yet".
     */
    protected double longitude, latitude;
    protected NearestScenic nearestScenic;
    protected FloatingDragger floatingDragger;

    protected String channel;

    /**
     * Runs on the main thread that created the activity, so location callbacks can post here and
     * update fields and UI safely.
     */
    protected Handler handler = new LocationHandler();

    @SuppressLint("HandlerLeak")
    private class LocationHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case msgLocation:
                    Bundle bundle = msg.getData();
                    // The values are unboxed from the Serializable doubles that getPoint put into
                    // the bundle; a message without these keys would throw here.
                    longitude = (double) bundle.get("longitude");
                    latitude = (double) bundle.get("latitude");
                    // Passing false starts only the network fetch that refreshes the cached
                    // nearest scenic; nothing is shown from this path.
                    getDialogDate(false);
                    break;
                case msgOverlayFirst:
                case msgOverlaySecond:
                    // Both overlay messages lead to the same place, which restores the floating
                    // button.
                    checkOverlayPermission();
                    break;
            }
        }
    }
    /**
     * webView
     */
    private volatile X5WebView webView;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug(this + "->onCreate");
        // Registered before anything else so payment results are caught for the whole life of the
        // activity; onDestroy unregisters it.
        registerWeixinPayBroadcastReceiver();

        channel = AppInfo.getChannel(this);
        StatusBarUtils.setStatusBar(this, true);
        PushAgent.getInstance(getApplicationContext()).onAppStart();
        // Creating the web view here means later callJs calls normally find a non-null webView,
        // although several methods still check for null.
        getX5WebView();
    }

    protected <T extends View> T findViewOf(@IdRes int id) {
        return findViewById(id);
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        // These two screens get their layout as is; every other activity has its layout wrapped by
        // FloatingDragger. For those two, floatingDragger and contentView stay null, which is why
        // showFloatBall checks for null.
        if ((this instanceof CustomScanActivity) || (this instanceof UserDetail)) {
            super.setContentView(layoutResID);
        } else {
            this.floatingDragger = new FloatingDragger(this, layoutResID);
            // contentView keeps the wrapper view rather than the inflated layout, so subclasses
            // that use it get the dragger container.
            contentView = this.floatingDragger.getDraggerView();
            super.setContentView(contentView);
        }
    }

    protected View contentView;

    /**
     * Sets up two paths. The live callback pushes each successful fix to the page as "lon;lat". If
     * a position is already cached in prefs, it is pushed at once; otherwise a fix is started off
     * the UI thread.
     */
    public void startLoc() {
        //获取实时位置信息
        LocationUtils.init(getApplicationContext(), aMapLocation -> {
            // Failed fixes are ignored without a message to the page, so the page keeps whatever
            // position it last received.
            if (aMapLocation.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
                String latlng = aMapLocation.getLongitude() + ";" + aMapLocation.getLatitude();
                Logger.debug("locateLatLng:" + latlng);
                if (webView != null) {
                    webView.callJs("IUU.locateLatLng", latlng);
                }
            }
        });
        //获取总缓存的位置信息
        String longitude = (String) PrefsUtils.get(this, "longitude", "");
        String latitude = (String) PrefsUtils.get(this, "latitude", "");
        if (!TextUtils.isEmpty(longitude) && !TextUtils.isEmpty(latitude)) {
            String latlng = longitude + ";" + latitude;
            if (webView != null) {
                // Posted to the UI thread because web view calls have to run there.
                runOnUiThread(() -> webView.callJs("IUU.locateLatLng", latlng));
            }
        } else {
            new Thread(() -> LocationUtils.start(true)).start();
        }
    }

    /**
     * Stops updates and then releases the client; onDestroy calls destroy again on its own.
     */
    public void stopLocation() {
        LocationUtils.stop();
        LocationUtils.destroy();
    }

    /**
     * Dcl 创建
     *
     * @return X5WebView
     */
    public X5WebView getX5WebView() {
        if (webView == null) {
            synchronized (BaseActivity.class) {
                if (webView == null) {
                    webView = new X5WebView(this, null);
                }
            }
        }
        return webView;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.debug(this + "->onStart");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Logger.debug(this + "->onRestart");
        // onRestart runs only when a stopped activity comes back, so the floating button is
        // restored on return but not on first launch.
        showFloatBall();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.debug(this + "->onResume");
        // The analytics resume and pause calls have to stay paired so that session time is
        // measured.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.debug(this + "->onPause");
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.debug(this + "->onStop");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Logger.debug(this + "->onNewIntent");
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls see this delivery and not the
        // one that first launched the activity.
        setIntent(intent);

        if (intent == null || webView == null) {
            return;
        }

        Uri uri = intent.getData();
        // The page reloads only when the new intent carries a data URI; intents with extras but no
        // URI leave the page as it is.
        if (uri != null) {
            webView.reload();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Logger.debug(this + "->onSaveInstanceState");

        /*友盟分享*/
        UMShareAPI.get(this).onSaveInstanceState(outState);
    }

    public static final int REQUEST_CODE_SELECT = 100;
    public static final int REQUEST_CODE_PREVIEW = 101;
    private ArrayList<ImageItem> selectedImages = null;
    /**
     * Filled by onActivityResult and cleared by openAlbum and openCamera, so it holds only the
     * paths from the latest pick.
     */
    protected List<String> photoPaths;

    {
        photoPaths = new ArrayList<>();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.debug(this + "->onActivityResult:" + requestCode + "," + resultCode);

        // The share SDK sees every result first, whatever the request code, so it can complete its
        // own flows.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        if (resultCode == ImagePicker.RESULT_CODE_ITEMS) {
            Logger.debug("data:" + data);
            if (data == null) {
                return;
            }
            //添加图片返回
            if (requestCode == REQUEST_CODE_SELECT) {
                // Paths are appended and never replaced, which is why openAlbum and openCamera
                // clear the list before each pick.
                selectedImages = (ArrayList<ImageItem>) data.getSerializableExtra("extra_result_items");
                for (ImageItem item : selectedImages) {
                    Logger.debug("添加图片返回:" + item.toString());
                    photoPaths.add(item.path);
                }
                Logger.debug("photoPathList 大小：" + photoPaths.size());
            }
        } else if (resultCode == 1005) {
            //预览图片返回
            if (data != null && requestCode == REQUEST_CODE_PREVIEW) {
                selectedImages = (ArrayList<ImageItem>) data.getSerializableExtra("extra_image_items");
                Log.e("TAG", "预览图片返回:" + Arrays.toString(selectedImages.toArray()));
            }
        }

        //扫码回调信息
        if (resultCode != RESULT_CANCELED && resultCode == RESULT_OK) {
            // Request code 188 is compared as a literal. The scan text goes to the activity's page
            // and, if a fragment is visible, to that fragment's page as well.
            if (data != null && requestCode == 188) {
                String value = data.getStringExtra("SCAN_RESULT");
                Logger.debug("结果：" + value);
                getX5WebView().callJs("IUU.scanComplete", value);

                Fragment fragment = getVisibleFragment();
                if (fragment != null) {
                    ((BaseFragment) fragment).getWebView().callJs("IUU.scanComplete", value);
                }
            }
        }
    }

    /**
     * For each path it reads the EXIF block, decodes a thumbnail no larger than 600 px on its
     * longest side, rotates it upright, saves it under the files directory, writes the EXIF back
     * and adds the file's Base64 text. Each image's failure is caught and logged, so the result
     * can hold fewer entries than there are paths, and its order follows the input.
     */
    protected JSONArray encodeImages(List<String> photoPaths) {
        JSONArray sendArray = new JSONArray();
        for (String photoPath : photoPaths) {
            String ExifMsgs = ExifUtils.readExif(photoPath);
            Logger.debug("ExifMsgs:" + ExifMsgs);

            File srcFile = new File(photoPath);
            try {
                // getThumbnail can return null for an undecodable file; createBitmap then throws,
                // and the catch below skips that image.
                Bitmap bitmap = getThumbnail(Uri.fromFile(srcFile), 600);
                int degree = ImageUtils.readPictureDegree(photoPath);
                Matrix rotateMatrix = new Matrix();
                rotateMatrix.postRotate(degree);
                // Rotating by the stored orientation degree makes pixels upright, since the
                // re-encoded file would otherwise be shown at the wrong angle.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotateMatrix, true);
                // The millisecond timestamp names the file, so two images saved in the same
                // millisecond would share a name.
                File file = ImageUtils.saveBitmap(bitmap, getFilesDir() + File.separator + "cash", System.currentTimeMillis() + ".dat");

                if (file != null) {
                    String dstFilePath = file.getPath();
                    //写入exif到压缩图片
                    ExifUtils.writeExif(dstFilePath, ExifMsgs);
                    ExifMsgs = ExifUtils.readExif(dstFilePath);
                    Logger.debug("ExifMsgs:" + ExifMsgs);
                    String base64File = Base64Utils.encodeFile(file);
                    Logger.debug("base64File:" + base64File);

                    sendArray.put(base64File);
                }
            } catch (Exception e) {
                Logger.error("exception:" + e.toString());
            }
        }
        return sendArray;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.debug(this + "->onDestroy");
        // Pairs with registration in onCreate; unregistering a receiver that was never registered
        // throws, so the two must stay together.
        unregisterReceiver(weixinPayReceiver);

        UMShareAPI.get(this).release();
        LocationUtils.destroy();
    }

    private FragmentManager fragmentManager;

    /**
     * If the fragment is already added, every fragment in the manager is hidden and then this one
     * is shown. A new fragment is added on top without hiding the others. commit is asynchronous,
     * so isAdded reflects the new fragment only after the transaction runs.
     */
    public void showFragment(int frameId, Fragment fragment, String tag) {
        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (fragment.isAdded()) {
            List<Fragment> fragments = fragmentManager.getFragments();
            for (Fragment childFragment : fragments) {
                transaction.hide(childFragment);
            }
            transaction.show(fragment);
        } else {
            transaction.add(frameId, fragment, tag);
        }
        transaction.commit();
    }

    /**
     * Returns the first visible fragment in manager order, or null. Payment and scan callbacks use
     * it to reach the page on screen.
     */
    private Fragment getVisibleFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        List<Fragment> fragments = fragmentManager.getFragments();
        for (Fragment fragment : fragments) {
            if (fragment != null && fragment.isVisible()) {
                return fragment;
            }
        }
        return null;
    }

    public void reload() {
        if (webView != null) {
            webView.reload();
        }
    }

    /**
     * 压缩选择的图片
     *
     * @param uri
     * @throws IOException
     */
    public Bitmap getThumbnail(Uri uri, int size) throws IOException {
        InputStream input;
        input = this.getContentResolver().openInputStream(uri);
        BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
        onlyBoundsOptions.inJustDecodeBounds = true;
        onlyBoundsOptions.inDither = true;
        onlyBoundsOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;//optional
        BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
        if (input != null) {
            input.close();
        }
        // A bounds decode that fails leaves the dimensions at -1, which signals a stream that is
        // not an image.
        if ((onlyBoundsOptions.outWidth == -1) || (onlyBoundsOptions.outHeight == -1)) {
            return null;
        }
        int originalSize = (onlyBoundsOptions.outHeight > onlyBoundsOptions.outWidth) ? onlyBoundsOptions.outHeight : onlyBoundsOptions.outWidth;
        // When the image already fits, the ratio is 1.0 and the picture is decoded at full size.
        double ratio = (originalSize > size) ? (originalSize / size) : 1.0;

        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inSampleSize = computeSampleSize(ratio);
        bitmapOptions.inDither = true;//optional
        bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        input = this.getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
        if (input != null) {
            input.close();
        }
        return bitmap;
    }

    //计算缩放比例
    private int computeSampleSize(double ratio) {
        int roundedSize = (int) Math.floor(ratio);
        roundedSize = Integer.highestOneBit(roundedSize);
        return roundedSize == 0 ? 1 : roundedSize;
    }

    protected AudioRecorder recorder;

    public void startRecord(String recordId) {
        String[] perms = {
                Manifest.permission.RECORD_AUDIO
        };
        int hasPermission = ContextCompat.checkSelfPermission(BaseActivity.this, Manifest.permission.RECORD_AUDIO);
        // Without the permission the request is made under code 1 and nothing is recorded; the
        // caller has to call again once it is granted.
        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            // 没有获取到权限，请求权限
            ActivityCompat.requestPermissions(this, perms, 1);
        } else {
            Logger.debug("startRecord");
            recorder = AudioRecorder.getInstance();
            recorder.prepare();
            // The target file name joins the recordId with a millisecond timestamp.
            recorder.start(Environment.getExternalStorageDirectory() + "/audio/record" + recordId + System.currentTimeMillis() + ".pcm");
        }
    }

    public void stopRecord(String recordId) {
        Logger.debug("stopRecord");
        if (recorder == null) {
            return;
        }
        recorder.stop();
        try {
            // The upload reads the fixed file record.wav, not the per-call .pcm path passed to
            // start; uploadVoice uploads the same file.
            String base64File = Base64Utils.encodePath(Environment.getExternalStorageDirectory() + "/audio/record.wav");
            if (base64File != null) {
                Logger.debug("record" + base64File);
                // The page receives the whole recording as one Base64 string.
                webView.callJs("IUU.setRecord", base64File);
            }
        } catch (Exception e) {
            Logger.error("e:" + e.toString());
        }
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        Logger.debug(this + "->onMultiWindowModeChanged");
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode);
        Logger.debug(this + "->onPictureInPictureModeChanged");
    }

    /**
     * Holds the labels shown in the last map chooser; the click lambda reads it by index, so it
     * has to match the adapter's list.
     */
    String mapAppNames[];

    /**
     * The chained tests cover all seven combinations in which at least one map app is installed,
     * and each list keeps a fixed order. Example: only the second and third installed yields the
     * ten_map and baidu_map labels. If none is installed, a toast appears and no dialog opens.
     */
    public void openMap(final double lon, final double lat, final String poiName) {
        boolean isMapApp1 = AppInfo.isAppInstalled(this, "com.autonavi.minimap");
        boolean isMapApp2 = AppInfo.isAppInstalled(this, "com.tencent.map");
        boolean isMapApp3 = AppInfo.isAppInstalled(this, "com.baidu.BaiduMap");

        if (isMapApp1 && isMapApp2 && isMapApp3) {
            mapAppNames = new String[]{getString(R.string.amap), getString(R.string.ten_map), getString(R.string.baidu_map)};
        } else if (!isMapApp1 && isMapApp2 && isMapApp3) {
            mapAppNames = new String[]{getString(R.string.ten_map), getString(R.string.baidu_map)};
        } else if (isMapApp1 && !isMapApp2 && isMapApp3) {
            mapAppNames = new String[]{getString(R.string.amap), getString(R.string.baidu_map)};
        } else if (isMapApp1 && isMapApp2) {
            mapAppNames = new String[]{getString(R.string.amap), getString(R.string.ten_map)};
        } else if (!isMapApp1 && !isMapApp2 && isMapApp3) {
            mapAppNames = new String[]{getString(R.string.baidu_map)};
        } else if (!isMapApp1 && isMapApp2) {
            mapAppNames = new String[]{getString(R.string.ten_map)};
        } else if (isMapApp1) {
            mapAppNames = new String[]{getString(R.string.amap)};
        } else {
            Toast.makeText(BaseActivity.this, R.string.no_map, Toast.LENGTH_SHORT).show();
            return;
        }
        // The dialog is attached to the activity that App reports as current, which may be
        // different from this one.
        AlertDialog.Builder builder = new AlertDialog.Builder(App.getInstance().getCurrentActivity());
        MapAppAdapter adapter = new MapAppAdapter(BaseActivity.this, R.layout.map_item, mapAppNames);
        builder.setTitle(R.string.navi);
        builder.setAdapter(adapter, (dialog, which) -> {
            // A choice is matched by label text in both languages, so the string resources must
            // equal one of these literals; any other label falls through and does nothing.
            switch (mapAppNames[which]) {
                case "高德地图":
                case "Amap":
                    // Installation is checked again at click time because the app could be removed
                    // while the dialog is open.
                    if (AppInfo.isAppInstalled(BaseActivity.this, "com.autonavi.minimap")) {
                        Uri uri = Uri.parse("androidamap://viewMap?sourceApplication=" + AppInfo.getAppName(BaseActivity.this) + "&lat=" + lat + "&lon=" + lon + "&poiname=" + poiName + "&dev=0");
                        launchMapApp(uri, "com.autonavi.minimap");
                    } else {
                        Toast.makeText(BaseActivity.this, R.string.not_ins_amap, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case "腾讯地图":
                case "TencentMap":
                    if (AppInfo.isAppInstalled(BaseActivity.this, "com.tencent.map")) {
                        Uri uri1 = Uri.parse("qqmap://map/routeplan?type=drive&from=我的位置&fromcoord=" + lat + "," + lon + "&to=" + poiName + "&tocoord=" + lat + "," + lon);
                        launchMapApp(uri1, "com.tencent.map");
                    } else {
                        Toast.makeText(BaseActivity.this, R.string.not_ins_tencentmap, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case "百度地图":
                case "BaiduMap":
                    if (AppInfo.isAppInstalled(BaseActivity.this, "com.baidu.BaiduMap")) {
                        try {
                            // Intent.getIntent is deprecated but still parses the intent: URI
                            // format, which also fixes the scheme and target package.
                            Intent intent = Intent.getIntent("intent://map/direction?destination=latlng:" + lat + "," + lon + "|name:" + poiName + "&src=com.example.guide|" + AppInfo.getAppName(BaseActivity.this) + "&coord_type=gcj02#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end");
                            startActivity(intent);
                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(BaseActivity.this, R.string.not_ins_baidumap, Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        });
        // 取消按钮，如果不需要直接不设置即可
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
        builder.create();
        builder.show();
    }

    /**
     * Setting the package ties the VIEW intent to that app, so no chooser appears. If the app
     * cannot handle the URI, startActivity throws.
     */
    private void launchMapApp(Uri uri, String mapAppPackageName) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(uri);
        intent.setPackage(mapAppPackageName);
        startActivity(intent);
    }

    /**
     * 清除周期
     */
    public void clearCacheOut3Hour() {
        long schedule = 3;
        long oldTime = (long) PrefsUtils.get(this, "oldTime", 0L);
        long time = System.currentTimeMillis();
        long difference = (time - oldTime) / 1000 / 60 / 60;
        if (difference > schedule) {
            clearCache();
            PrefsUtils.put(this, "oldTime", time);
        }
    }

    /**
     * 清除缓存
     *
     * @return boolean
     */
    public boolean clearCache() {
        //删除全部缓存
        File usualCacheFile = CacheManager.getCacheFileBaseDir();
        if (usualCacheFile != null && usualCacheFile.exists() && usualCacheFile.isDirectory()) {
            File[] files = usualCacheFile.listFiles();
            for (File file : files) {
                file.delete();
            }
            usualCacheFile.delete();
        }
        //清除cookie即删除`.db`文件
        if (webView != null) {
            webView.clearCache(true);
            webView.clearHistory();
            webView.clearFormData();
        }
        deleteDatabase("webview.db");
        deleteDatabase("webviewCache.db");
        // File.delete removes only an empty directory, so the return value reports whether the
        // cache directory was empty and got removed.
        return getCacheDir().delete();
    }

    public void closeFloatBall() {
        // Assumes setContentView created a dragger; on the two screens that skip the wrapper this
        // field is null.
        this.floatingDragger.removeMenuViews();
    }

    private void showFloatBall() {
        if (this.floatingDragger != null) {
            this.floatingDragger.restoreFloatButton();
        }
    }

    /**
     * Fetches the nearest scenic record for the current fields and caches it under
     * "nearestScenic". The argument is not used. A failed call leaves the old cache as it is.
     */
    public void getDialogDate(boolean isClick) {
        //调用弹窗接口，拉取数据
        Logger.debug("longitude:" + longitude + ",latitude:" + latitude);
        Call<NearestScenic> call = ApiClient.getService().getNearestScenic(longitude, latitude);
        call.enqueue(new Callback<NearestScenic>() {
            @Override
            public void onResponse(Call<NearestScenic> call, Response<NearestScenic> response) {
                if (response.isSuccessful()) {
                    NearestScenic object = response.body();
                    new CacheStore(BaseActivity.this, "nearestScenic").save(object);
                }
            }

            @Override
            public void onFailure(Call<NearestScenic> call, Throwable t) {
            }
        });
    }

    /**
     * On a successful fix, the fields are updated, the point is cached, and a msgLocation message
     * is posted. The handler then triggers getDialogDate. Failed fixes are ignored.
     */
    public void getPoint() {
        //获取实时位置信息
        LocationUtils.init(getApplicationContext(), aMapLocation -> {
            if (aMapLocation.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
                longitude = aMapLocation.getLongitude();
                latitude = aMapLocation.getLatitude();
                Logger.debug(longitude + "," + latitude + "," + aMapLocation.getErrorCode());
                CacheStore cacheStore = new CacheStore(this, "point");
                cacheStore.save(new Point(longitude, latitude));

                //发消息给handler
                Message localMsg = new Message();
                localMsg.what = msgLocation;
                Bundle bundle = new Bundle();
                bundle.putSerializable("longitude", longitude);
                bundle.putSerializable("latitude", latitude);
                localMsg.setData(bundle);
                handler.sendMessage(localMsg);
            }
        });
        LocationUtils.start(true);
    }

    /**
     * Shows the nearest-scenic dialog from the cache. With no cache it starts a position or
     * network fetch and returns, so the dialog appears only on a later call. The dialog appears
     * when the scenic ID differs from the stored one or when flag is true; otherwise only the
     * floating button comes back.
     */
    public void toastDialog(boolean flag) {
        if (isFinishing()) {
            return;
        }
        nearestScenic = (NearestScenic) new CacheStore(this, "nearestScenic").load();
        if (nearestScenic == null) {
            // A zero coordinate is taken to mean no fix yet, so a fix is requested first; getPoint
            // then leads to getDialogDate, which fills the cache.
            if (longitude == 0 || latitude == 0) {
                getPoint();
                return;
            }
            //调用弹窗接口，拉取数据
            Call<NearestScenic> call = ApiClient.getService().getNearestScenic(longitude, latitude);
            call.enqueue(new Callback<NearestScenic>() {
                @Override
                public void onResponse(Call<NearestScenic> call, Response<NearestScenic> response) {
                    if (response.isSuccessful()) {
                        NearestScenic object = response.body();
                        new CacheStore(BaseActivity.this, "nearestScenic").save(object);
                    }
                }

                @Override
                public void onFailure(Call<NearestScenic> call, Throwable t) {
                }
            });
            return;
        }
        String scenicId = nearestScenic.getScenicId();
        String oldScenicId = (String) PrefsUtils.get(App.getInstance().getCurrentActivity(), "scenicId", "");
        // The ID is stored before the dialog is shown, so the same scenic is shown automatically
        // only once; flag set to true forces it again.
        if ((oldScenicId == null || !oldScenicId.equals(scenicId)) || flag) {
            PrefsUtils.put(App.getInstance().getCurrentActivity(), "scenicId", scenicId);

            View view = View.inflate(App.getInstance().getCurrentActivity(), R.layout.custom_dialog, null);
            TextView textViewName = (TextView) view.findViewById(R.id.scenicName);
            TextView textViewIntro = (TextView) view.findViewById(R.id.scenicIntro);
            ImageView imageView_close = (ImageView) view.findViewById(R.id.close_dialog);
            ImageView imageView = (ImageView) view.findViewById(R.id.scenicImg);
            TextView distanceView = (TextView) view.findViewById(R.id.distance);
            TextView intoMap = (TextView) view.findViewById(R.id.into_map);
            TextView moreView = (TextView) view.findViewById(R.id.more);
            TextView openMapApp = (TextView) view.findViewById(R.id.open_map);

            imageView_close.setOnClickListener(v -> {
                dismissDialog();
                MobclickAgent.onEvent(App.getInstance().getCurrentActivity(), "close_dialog");
            });

            moreView.setOnClickListener(v -> {
                Intent intent = new Intent(App.getInstance().getCurrentActivity(), WebActivity.class);
                Bundle nearbyBundle = new Bundle();
                nearbyBundle.putSerializable("url", "https://portal.example/nearby.html");
                intent.putExtras(nearbyBundle);
                startActivity(intent);
                dismissDialog();
                MobclickAgent.onEvent(App.getInstance().getCurrentActivity(), "more");
            });

            intoMap.setOnClickListener(v -> {
                // Passes the scenic's fields to the page as one JSON object so that the page can
                // start the tour.
                if (nearestScenic != null) {
                    try {
                        JSONObject object = new JSONObject();
                        object.put("scenicId", nearestScenic.getScenicId());
                        object.put("scenicName", nearestScenic.getScenicName());
                        object.put("travelPic", nearestScenic.getTravelPic());
                        object.put("scenicIntro", nearestScenic.getScenicIntro());
                        object.put("scenicSpecies", nearestScenic.getScenicSpecies());
                        object.put("distance", nearestScenic.getDistance());
                        webView.callJs("IUU.startTravel", object);
                    } catch (JSONException e) {
                        Logger.debug("JSONException:" + e.toString());
                    }
                }
                dismissDialog();
                MobclickAgent.onEvent(App.getInstance().getCurrentActivity(), "into_map");
            });

            openMapApp.setOnClickListener(v -> {
                boolean isMapApp1 = AppInfo.isAppInstalled(App.getInstance().getCurrentActivity(), "com.autonavi.minimap");
                boolean isMapApp2 = AppInfo.isAppInstalled(App.getInstance().getCurrentActivity(), "com.tencent.map");
                boolean isMapApp3 = AppInfo.isAppInstalled(App.getInstance().getCurrentActivity(), "com.baidu.BaiduMap");
                if (isMapApp1 || isMapApp2 || isMapApp3) {
                    // Another install check is made because openMap opens its own chooser; this
                    // dialog is dismissed only when at least one app is present.
                    openMap(nearestScenic.getCenterRelativeLongitude(), nearestScenic.getCenterRelativeLatitude(), nearestScenic.getScenicName());
                    dismissDialog();
                    MobclickAgent.onEvent(App.getInstance().getCurrentActivity(), "open_map");
                } else {
                    Toast.makeText(App.getInstance().getCurrentActivity(), R.string.no_map, Toast.LENGTH_SHORT).show();
                }
            });


            textViewName.setText(nearestScenic.getScenicName());
            textViewIntro.setText(nearestScenic.getScenicIntro());
            // Formats to two decimals with at least one integer digit: 3.14159 becomes "3.14 km",
            // and 0.5 becomes "0.50 km".
            DecimalFormat df = new DecimalFormat("######0.00");
            distanceView.setText(String.format("%s km", df.format(nearestScenic.getDistance())));
            // The application context is used, so the image load is not tied to the dialog or
            // activity lifecycle.
            Glide.with(getApplicationContext()).load(nearestScenic.getTravelPic() + "-slim").into(imageView);

            scenicDialog = new Dialog(App.getInstance().getCurrentActivity(), R.style.selectorDialog);
            scenicDialog.setContentView(view);
            scenicDialog.getWindow().setWindowAnimations(R.style.dialogAnimation);
            // Not cancelable, so back or an outside tap cannot close it; only the handlers above,
            // through dismissDialog, do.
            scenicDialog.setCancelable(false);
            scenicDialog.show();

            //关闭浮标
            closeFloatBall();
        } else {
            // Re-saving the same object keeps the cache in place for the next call.
            new CacheStore(this, "nearestScenic").save(nearestScenic);
            showFloatBall();
        }
    }

    /**
     * Requires scenicDialog to have been created by toastDialog; it is called only from that
     * dialog's buttons.
     */
    protected void dismissDialog() {
        scenicDialog.dismiss();
        checkOverlayPermission();
    }

    public void sendBoradcastMsg(NearestScenic nearestScenic) {
        Intent intent = new Intent("NEAREST_SCENIC_DIALOG");
        Bundle bundle = new Bundle();
        bundle.putSerializable("nearestScenic", nearestScenic);
        intent.putExtras(bundle);
        sendBroadcast(intent);
    }

    /**
     * Only restores the floating button; the handler's overlay messages lead here too.
     */
    public void checkOverlayPermission() {
        showFloatBall();
    }

    /**
     * The payment channel goes to this activity's page and, if one is visible, to the fragment's
     * page. Nothing is sent when the activity's web view is missing.
     */
    public void aliPayResult(String channel) {
        if (webView != null) {
            Logger.debug("aliPayResult");
            webView.callJs("IUU.alipayComplete", channel);
            Fragment fragment = getVisibleFragment();
            if (fragment != null) {
                ((BaseFragment) fragment).getWebView().callJs("IUU.alipayComplete", channel);
            }
        }
    }


    private BroadcastReceiver weixinPayReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("WXPAY_BORADCAST_RECEIVER_ACTION".equals(intent.getAction())) {
                Bundle bundle = intent.getExtras();
                // Expects an int "status" and a String "str" extra; an intent without extras or
                // without status would throw while unboxing.
                int status = (int) bundle.get("status");
                final String str = (String) bundle.get("str");
                Logger.debug("status:" + status + ",str:" + str);
                webView.callJs("IUU.weiXinPayComplete", status, str);
                Fragment fragment = getVisibleFragment();
                if (fragment != null) {
                    ((BaseFragment) fragment).getWebView().callJs("IUU.weiXinPayComplete", status, str);
                }
            }
        }
    };

    public void registerWeixinPayBroadcastReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("WXPAY_BORADCAST_RECEIVER_ACTION");
        // Only senders holding the named permission can deliver to this receiver, which limits who
        // can inject payment results into the page.
        registerReceiver(weixinPayReceiver, filter, "com.midevio.travel.permission.PAY_RESULT", null);
    }

    /**
     * Loads the notice list cached under the package name, marks each notice as read and builds
     * the JSON entries in reverse order. It then reverses again so the saved list keeps its
     * original order with the read flags set, and passes the array to the page. With no cache, the
     * page is not called.
     */
    public void readNotice() {
        CacheStore cacheStore = new CacheStore(this, getPackageName());
        List<Notices> listNotifications = (List<Notices>) cacheStore.load();
        if (listNotifications != null) {
            JSONArray broadcast = new JSONArray();
            Collections.reverse(listNotifications);
            for (Notices notifications : listNotifications) {
                notifications.setRead(true);
                JSONObject nd = new JSONObject();
                try {
                    nd.put("title", notifications.getBody().getTitle());
                    nd.put("content", notifications.getBody().getText());
                    nd.put("notiID", notifications.getMsg_id());
                    if (notifications.getExtra() != null) {
                        // The time is included only when extra data exists, so some entries lack
                        // that key.
                        nd.put("time", notifications.getExtra().getTime());
                    }
                } catch (JSONException e) {
                    // A JSON error still adds the partly filled object to the array.
                    e.printStackTrace();
                }
                broadcast.put(nd);
            }
            Collections.reverse(listNotifications);
            cacheStore = new CacheStore(this, getPackageName());
            cacheStore.save(listNotifications);
            // The array's string form is inserted directly into the script text as the call's
            // argument.
            webView.callJs("notification." + "setNotifications(" + broadcast + ")");
        }
    }

    public void openAlbum(int limit, boolean crop, boolean showCamera) {
        photoPaths.clear();

        // Single mode is used only for a limit of exactly 1; any other value, including 0, selects
        // multi mode with that limit.
        if (limit == 1) {
            ImagePicker.getInstance().setMultiMode(false);
        } else {
            ImagePicker.getInstance().setMultiMode(true);
        }
        ImagePicker.getInstance().setShowCamera(showCamera);
        ImagePicker.getInstance().setSelectLimit(limit);
        ImagePicker.getInstance().setCrop(crop);
        Intent intent = new Intent(this, ImageGridActivity.class);
        startActivityForResult(intent, REQUEST_CODE_SELECT);
    }

    public void openCamera(boolean crop) {
        photoPaths.clear();
        // Fixed at 9, whatever the caller wants, because only the crop choice is passed in.
        ImagePicker.getInstance().setSelectLimit(9);
        ImagePicker.getInstance().setCrop(crop);
        Intent intent = new Intent(this, ImageGridActivity.class);
        // Flags the picker to open the camera directly; results still come back under
        // REQUEST_CODE_SELECT.
        intent.putExtra("TAKE", true); // 是否是直接打开相机
        startActivityForResult(intent, REQUEST_CODE_SELECT);
    }

    public void uploadVoice(String scenicId, String spotId) {
        final File file = new File(Environment.getExternalStorageDirectory() + "/audio/record.wav");
        // The page's token is read from localStorage. evaluateJavascript returns it JSON-encoded,
        // so a string arrives wrapped in quotes and a missing key arrives as null.
        webView.evaluateJavascript("localStorage.getItem(\"iuu-token\");", new ValueCallback() {
            @Override
            public void onReceiveValue(Object value) {
                handleToken((String) value);
            }

            public void handleToken(String value) {
                // An encoded empty string or null means the user has no token, so nothing is
                // uploaded.
                if (!"\"\"".equals(value) && !"null".equals(value)) {
                    Logger.debug("value received");
                    String iuuToken = value.replace("\"", "");
                    try {
                        Map<String, RequestBody> fileMap = new HashMap<>();
                        // The key closes the part name and appends a filename attribute, so the
                        // multipart header carries the file's name.
                        fileMap.put("file\";filename=\"" + file.getName(), RequestBody.create(MediaType.parse("application/octet-stream"), file));
                        // The escaped quotes are needed because this text is placed inside another
                        // JavaScript string by callJs.
                        webView.callJs("scenicSpotRecord.loading=IUU.loading(\\\"<span class='loading'></span><span class='loadingTxt'>上传中……</span>\\\");");
                        Call<Msg> call = ApiClient.getService().uploadFile(iuuToken, "uploadVoice", spotId, scenicId, fileMap);
                        call.enqueue(new Callback<Msg>() {
                            @Override
                            public void onResponse(Call<Msg> call, Response<Msg> response) {
                                if (response.isSuccessful()) {
                                    Msg msg = response.body();
                                    // Success requires both a successful HTTP response and a true
                                    // status in the body; a missing URL skips saving and leaves
                                    // the loading overlay open.
                                    if (msg != null && msg.isStatus()) {
                                        String url = msg.getData().getUrl();
                                        if (url != null) {
                                            Logger.debug("qiniuUrl:" + url);
                                            saveRecord(scenicId, spotId, url);
                                            webView.callJs("IUU.setRecord('" + url + "');layer.close(scenicSpotRecord.loading);IUU.msg(IUU.correctIcon + '上传成功');");
                                        }
                                    }
                                } else {
                                    webView.callJs("layer.close(scenicSpotRecord.loading);IUU.msg(IUU.correctIcon + '上传失败');");
                                    Logger.debug("response" + response.toString());
                                }
                            }

                            @Override
                            public void onFailure(Call<Msg> call, Throwable t) {
                                webView.callJs("layer.close(scenicSpotRecord.loading);IUU.msg(IUU.correctIcon + '上传失败');");
                                Logger.error("t:" + t.toString());
                            }
                        });
                    } catch (Exception e) {
                        Logger.error("exception:" + e.toString());
                    }
                } else {
                    Logger.debug("response is null");
                }
            }
        });
    }

    /**
     * Appends the URL to the spot's record list within the per-scenic cache entry "ScenicData" +
     * scenicId, creating the data, map, spot or list as needed. Duplicate URLs are appended again.
     */
    private void saveRecord(String scenicId, String spotId, String url) {
        CacheStore cacheStore = new CacheStore(this, "ScenicData" + scenicId);
        ScenicData scenicData = (ScenicData) cacheStore.load();
        if (scenicData == null) {
            Logger.debug("scenicData == null");
            scenicData = new ScenicData();
            scenicData.setScenicId(scenicId);

            Map<String, SpotData> dataMap = new HashMap<>();
            SpotData spot = new SpotData();
            List<String> records = new ArrayList<>();
            records.add(url);
            spot.setRecords(records);
            dataMap.put(spotId, spot);
            scenicData.setDataMap(dataMap);
            cacheStore.save(scenicData);
        } else {
            Logger.debug("scenicData != null");
            Map<String, SpotData> dataMap = scenicData.getDataMap();
            SpotData spot;
            if (dataMap != null) {
                spot = dataMap.get(spotId);
                if (spot == null) {
                    spot = new SpotData();
                }
            } else {
                dataMap = new HashMap<>();
                spot = new SpotData();
            }
            List<String> listRecord = spot.getRecords();
            if (listRecord == null) {
                listRecord = new ArrayList<>();
            }
            listRecord.add(url);
            spot.setRecords(listRecord);
            dataMap.put(spotId, spot);
            scenicData.setDataMap(dataMap);
            cacheStore.save(scenicData);
        }
    }

    /**
     * The caller gets the receiver back and must unregister it; onDestroy unregisters only the
     * payment receiver.
     */
    public BaseBroadcastReceiver registerBaseBoardCast(String urlFilter) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("REFRESH_BORADCAST_RECEIVER_ACTION");
        filter.addAction("CLOSE_BORADCAST_RECEIVER_ACTION");
        filter.addAction("LOCALTION_BORADCAST_RECEIVER_ACTION");
        BaseBroadcastReceiver broadcastReceiver = new BaseBroadcastReceiver(urlFilter);
        registerReceiver(broadcastReceiver, filter);
        return broadcastReceiver;
    }

    /**
     * One refresh broadcast is sent per page path. Each registered BaseBroadcastReceiver reloads
     * when its filter string contains that path.
     */
    public void appRefreshFragment() {
        List<String> urls = new ArrayList<>();
        urls.add("index.html");
        urls.add("pay/pay_vip.html");
        urls.add("nearby.html");
        urls.add("uunote/notes.html");
        urls.add("user/center.html");
        for (String url : urls) {
            Intent intent = new Intent("REFRESH_BORADCAST_RECEIVER_ACTION");
            Bundle bundle = new Bundle();
            bundle.putSerializable("url", url);
            intent.putExtras(bundle);
            sendBroadcast(intent);
        }
    }

    public class BaseBroadcastReceiver extends BroadcastReceiver {
        private String urlFilter;

        public BaseBroadcastReceiver(String urlFilter) {
            this.urlFilter = urlFilter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle bundle = intent.getExtras();
            // Missing extras leave both values null, so a broadcast without extras triggers none
            // of the branches.
            final String url = bundle == null ? null : (String) bundle.get("url");
            final String str = bundle == null ? null : (String) bundle.get("str");
            // Matching is by substring: a filter ending in "user/center.html" reloads when url is
            // "user/center.html", and so does any other filter containing that text.
            if ("REFRESH_BORADCAST_RECEIVER_ACTION".equals(action) && url != null && urlFilter.contains(url)) {
                Logger.debug("刷新页面：" + urlFilter);
                webView.reload();
            }
            if ("CLOSE_BORADCAST_RECEIVER_ACTION".equals(action) && url != null && urlFilter.contains(url)) {
                Logger.debug("关闭的页面：" + urlFilter);
                finish();
            }
            // Location broadcasts are not filtered by URL, so every registered receiver pushes the
            // coordinates to its page.
            if ("LOCALTION_BORADCAST_RECEIVER_ACTION".equals(action) && str != null) {
                webView.callJs("IUU.locateLatLng", str);
            }
        }
    }
}
