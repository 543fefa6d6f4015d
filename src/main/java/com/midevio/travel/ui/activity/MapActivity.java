/*
 * Shows a map web page in an X5 web view and feeds it the device position from LocationService,
 * keeping a walking track and a list of passed spots in caches keyed by scenic id and the value of
 * TimeUtils.getDate(). Location broadcasts reach LocationReceiver, are smoothed by convertLocation
 * against the last accepted position, and are offered to the page; when the page accepts one,
 * recordLocation, recordScenicSpot and uploadFootPrints store and send it with a token read from
 * the page's localStorage. The page can also start photo picking through openAlbumInMap or
 * openCameraInMap, whose result is handled in onActivityResult. loadUrlFromIntent sets url,
 * scenicId and both cache stores, so it must run before the web view loads or any location is
 * recorded.
 */
package com.midevio.travel.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.midevio.travel.R;
import com.midevio.travel.api.ApiClient;
import com.midevio.travel.base.BaseActivity;
import com.midevio.travel.bean.LonLatPoint;
import com.midevio.travel.bean.Msg;
import com.midevio.travel.bean.PassedSpot;
import com.midevio.travel.bean.Point;
import com.midevio.travel.bean.ScenicData;
import com.midevio.travel.bean.SpotData;
import com.midevio.travel.listener.BaseWebViewClient;
import com.midevio.travel.listener.WebAppInterface;
import com.midevio.travel.service.AppInitializer;
import com.midevio.travel.service.LocationService;
import com.midevio.travel.service.Utils;
import com.midevio.travel.ui.widget.DialogUtils;
import com.midevio.travel.ui.widget.LoadingDialog;
import com.midevio.travel.ui.x5.utils.X5WebView;
import com.midevio.travel.utils.Base64Utils;
import com.midevio.travel.utils.CacheStore;
import com.midevio.travel.utils.ExifUtils;
import com.midevio.travel.utils.GeoUtils;
import com.midevio.travel.utils.ImageUtils;
import com.midevio.travel.utils.Logger;
import com.midevio.travel.utils.AppManager;
import com.midevio.travel.utils.StatusBarUtils;
import com.midevio.travel.utils.TimeUtils;
import com.midevio.travel.utils.UrlParser;
import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.ui.ImageGridActivity;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MapActivity extends BaseActivity {
    /**
     * Action the location receiver is registered for; a location broadcast must carry this action
     * to reach LocationReceiver.
     */
    public static final String RECEIVER_ACTION = "location_in_background";
    /**
     * Static handle to the live instance, set in onCreate and cleared in onDestroy only while it
     * still points at this instance, so an older instance being destroyed cannot clear a newer
     * one.
     */
    @SuppressLint("StaticFieldLeak")
    public static MapActivity mapActivity;
    /**
     * 上一次经纬度，便于获取两次范围内的经纬度
     */
    public double latitude;
    /**
     * Both coordinates start at 0, and convertLocation treats 0 in either one as having no
     * previous fix, so the first fix it sees is taken as is.
     */
    public double longitude;
    private String scenicId;
    /**
     * Scenic id passed in by the photo calls; it goes into the EXIF tag and the upload screen,
     * while the image cache below is keyed by scenicId from the URL.
     */
    private String albumScenicId;
    private String spotId;
    //是否通过拍照选图
    private boolean fromCamera = false;
    private String url;
    private Dialog loadingDialog;
    /**
     * Stays null until the first startLocationService call, and that null check is what limits the
     * location receiver to one registration per instance.
     */
    private Intent service;
    /**
     * Receiver returned by the base class in onCreate, kept so onDestroy can unregister it.
     */
    private BaseActivity.BaseBroadcastReceiver broadcastReceiver;
    private BroadcastReceiver receiver = new LocationReceiver();
    /**
     * Cache of the track points; loadUrlFromIntent replaces it whenever the URL changes.
     */
    private CacheStore lonLatStore;
    private LonLatPoint lonLatPoint;
    private CacheStore spotStore;
    /**
     * Null when nothing has been cached yet; recordScenicSpot creates it on first use, and
     * uploadFootPrints sends nothing while it is null.
     */
    private ArrayList<PassedSpot> passedSpots;
    //收到的定位次数，前三次忽略
    private int count;
    /**
     * Query parameters of the current URL, parsed again each time the URL changes.
     */
    private Map<String, String> parameters;
    AudioManager audioManager;
    private String TAG = "MapActivity";
    private X5WebView webView;

    @Override
    @SuppressLint("AddJavascriptInterface")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        mapActivity = this;
        StatusBarUtils.setStatusBar(this, true);
        Intent intent = getIntent();
        // Must come before loadUrl, because it sets url and the cache stores that the page load
        // and later location handling depend on.
        loadUrlFromIntent(intent);
        Logger.debug("MapActivity url:" + url);
        // On a new instance webView is still null, so the view comes from the inherited
        // getX5WebView before loading.
        if (webView != null) {
            webView.loadUrl(url);
        } else {
            webView = getX5WebView();
            webView.loadUrl(url);
        }
        FrameLayout activityWebContainer = findViewOf(R.id.activity_web);
        // Index 0 puts the web view below the container's other children.
        activityWebContainer.addView(webView, 0);
        // Dismissed in FootLineWebViewClient.onPageFinished once the page has loaded.
        loadingDialog = LoadingDialog.show(this, getString(R.string.wait_msg));
        webView.addJavascriptInterface(new WebAppInterface(this), "app");
        WebViewClient webViewClient = new FootLineWebViewClient(this, loadingDialog);
        webView.setWebViewClient(webViewClient);
        AppManager.addActivity(this);
        // The returned receiver is unregistered in onDestroy.
        broadcastReceiver = registerBaseBoardCast(url);
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
        webView.resumeTimers();
        // Runs on every resume; later calls only restart the service, because the receiver is
        // registered just once.
        startLocationService();
    }

    @Override
    protected void onPause() {
        super.onPause();
        webView.onPause();
        // The location service and receiver keep running, so broadcasts still reach
        // LocationReceiver while the activity is paused.
        webView.pauseTimers();
    }

    /**
     * 从intent中获取URL并读取对应的缓存数据
     *
     * @param intent intent
     */
    private void loadUrlFromIntent(Intent intent) {
        String newUrl = intent.getStringExtra("url");
        // State is rebuilt only when the URL differs from the current one; the same URL again
        // keeps the in-memory track and spot list.
        if (url == null || !url.equals(newUrl)) {
            url = newUrl;
            parameters = UrlParser.parseParams(url);
            scenicId = parameters.get("");
            Date startDate = TimeUtils.getDate();
            // The store names join the scenic id and the current date value, so a different date
            // value starts a fresh track and spot list.
            lonLatStore = new CacheStore(this, "lonlatList" + scenicId + startDate);
            spotStore = new CacheStore(this, "scenicSpotIdArray" + scenicId + startDate);
            // load may give null when nothing has been saved; recordLocation then builds a new
            // LonLatPoint on the first accepted fix.
            lonLatPoint = (LonLatPoint) lonLatStore.load();
            passedSpots = (ArrayList<PassedSpot>) spotStore.load();
        }
    }

    /**
     * 注册定位广播（仅首次）并启动定位服务
     */
    private void startLocationService() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(RECEIVER_ACTION);
        // service is null only before the first call, so the receiver is registered once, while
        // startService runs on every call.
        if (service == null) {
            registerReceiver(receiver, filter);
        }
        service = new Intent(this, LocationService.class);
        startService(service);
        AppInitializer.getInstance().init(getApplicationContext());

    }

    /**
     * 停止定位服务并注销定位广播
     */
    private void stopLocationService() {
        if (receiver != null) {
            // The service is told to stop through a broadcast from Utils rather than stopService,
            // and then the location receiver is unregistered.
            Intent intentService = Utils.newCloseServiceIntent();
            sendBroadcast(intentService);
            AppInitializer.getInstance().init(getApplicationContext());
            unregisterReceiver(receiver);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back without repeat is consumed (returns true) and handed to the page through callJs, so
        // the key itself never finishes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            webView.callJs("");
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // Volume keys still fall through to super, so the system volume change goes ahead as
            // normal.
            syncVolume();
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            syncVolume();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 同步系统音量
     */
    private void syncVolume() {
        if (audioManager == null) {
            audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        }
        float streamMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        float streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Ratio from 0 to 1, e.g. level 6 of maximum 15 gives 0.4 and the call
        // map.setProgressVolume(0.4).
        float progress = streamVolume / streamMaxVolume;
        String javascript = "map.setProgressVolume(" + progress + ")";
        webView.callJs(javascript);
    }

    /**
     * Stores the target scenic and spot ids and clears the inherited photoPaths before opening the
     * picker, which allows up to 9 images; onActivityResult sends the result to UploadIMGActivity.
     */
    public void openAlbumInMap(String ScenicId, String SpotId) {
        albumScenicId = ScenicId;
        spotId = SpotId;
        fromCamera = false;
        photoPaths.clear();
        ImagePicker.getInstance().setSelectLimit(9);
        Intent intent = new Intent(MapActivity.this, ImageGridActivity.class);
        startActivityForResult(intent, REQUEST_CODE_SELECT);
    }

    /**
     * Same as openAlbumInMap, but it asks the picker to take a photo and sets fromCamera, so
     * onActivityResult caches only the first image locally.
     */
    public void openCameraInMap(String ScenicId, String SpotId) {
        albumScenicId = ScenicId;
        spotId = SpotId;
        fromCamera = true;
        photoPaths.clear();
        ImagePicker.getInstance().setSelectLimit(9);
        Intent intent = new Intent(MapActivity.this, ImageGridActivity.class);
        intent.putExtra("TAKE", true);
        startActivityForResult(intent, REQUEST_CODE_SELECT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only on the picker's result code for REQUEST_CODE_SELECT with a non-empty
        // photoPaths; any other result is ignored.
        if (resultCode == ImagePicker.RESULT_CODE_ITEMS) {
            if (data != null && requestCode == REQUEST_CODE_SELECT) {
                if (photoPaths.size() > 0) {
                    // Camera branch: only photoPaths.get(0) is handled, and the method returns
                    // without starting an upload.
                    if (fromCamera) {
                        String imgPath = photoPaths.get(0);
                        try {
                            // Tags the image's EXIF user comment with JSON such as
                            // {"scenicId":"s1","spotId":"p2"}; a JSON failure is logged and the
                            // image is still cached.
                            JSONObject exifObj = new JSONObject();
                            exifObj.put("scenicId", albumScenicId);
                            exifObj.put("spotId", spotId);
                            ExifUtils.writeUserComment(imgPath, exifObj.toString());
                        } catch (JSONException e) {
                            Logger.error("ExifException:" + e.toString());
                        }
                        File file = new File(imgPath);
                        try {
                            // The thumbnail is rotated by the angle read from the original file's
                            // EXIF data, so the cached copy is upright.
                            Bitmap bitmap = getThumbnail(Uri.fromFile(file), 600);
                            int degree = ImageUtils.readPictureDegree(imgPath);
                            Matrix matrix = new Matrix();
                            matrix.postRotate(degree);
                            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                            // Saved under the app files directory in a folder named "cash", with
                            // the current time in milliseconds as its name.
                            String cacheDir = this.getFilesDir() + File.separator + "cash";
                            String imgName = System.currentTimeMillis() + "";
                            File savedFile = ImageUtils.saveBitmap(rotated, cacheDir, imgName);
                            String base64Url = Base64Utils.encodeFile(savedFile);
                            Logger.debug(base64Url + "");
                            // Keyed by scenicId from the URL, not albumScenicId, so photos for
                            // another scenic id still land in this scenic's cache.
                            CacheStore scenicDataStore = new CacheStore(this, "ScenicData" + scenicId);
                            ScenicData scenicData = (ScenicData) scenicDataStore.load();
                            // With no cached data, a new ScenicData holding just this image is
                            // built; otherwise a missing map, spot entry or image list is created,
                            // and the image is appended to the spot's list.
                            if (scenicData == null) {
                                Logger.debug("scenicData == null");
                                scenicData = new ScenicData();
                                scenicData.setScenicId(scenicId);
                                Map<String, SpotData> dataMap = new HashMap<>();
                                SpotData spotData = new SpotData();
                                List<String> imgList = new ArrayList<>();
                                imgList.add(base64Url);
                                spotData.setImgs(imgList);
                                dataMap.put(spotId, spotData);
                                scenicData.setDataMap(dataMap);
                                scenicDataStore.save(scenicData);
                            } else {
                                Logger.debug("scenicData != null");
                                Map<String, SpotData> dataMap = scenicData.getDataMap();
                                SpotData spotData;
                                if (dataMap != null) {
                                    spotData = dataMap.get(spotId);
                                    if (spotData == null) {
                                        spotData = new SpotData();
                                    }
                                } else {
                                    dataMap = new HashMap<>();
                                    spotData = new SpotData();
                                }
                                List<String> imgList = spotData.getImgs();
                                if (imgList == null) {
                                    imgList = new ArrayList<>();
                                }
                                imgList.add(base64Url);
                                spotData.setImgs(imgList);
                                dataMap.put(spotId, spotData);
                                scenicData.setDataMap(dataMap);
                                scenicDataStore.save(scenicData);
                            }
                        } catch (Exception e) {
                            Logger.error("exception:" + e.toString());
                            Toast.makeText(this, "图片保存失败", Toast.LENGTH_SHORT).show();
                        }
                        return;
                    }
                    // evaluateJavascript returns the value JSON-encoded, so an empty token arrives
                    // as "\"\"" and a missing key as "null"; both are skipped, and otherwise the
                    // quotes are stripped, e.g. "\"abc\"" becomes abc.
                    webView.evaluateJavascript("localStorage.getItem(\"iuu-token\");", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String response) {
                            if (!"\"\"".equals(response) && !"null".equals(response)) {
                                Logger.debug("value:" + response);
                                String token = response.replace("\"", "");
                                Intent intent = new Intent(MapActivity.this, UploadIMGActivity.class);
                                intent.putExtra("token", token);
                                intent.putExtra("spotId", spotId);
                                intent.putExtra("scenicId", albumScenicId);
                                intent.putStringArrayListExtra("photoList", (ArrayList<String>) photoPaths);
                                startActivity(intent);
                            } else {
                                Logger.debug("response is null");
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The URL is reloaded even when it is unchanged; only the cached state is kept in that
        // case.
        loadUrlFromIntent(intent);
        webView.loadUrl(url);
    }

    @Override
    protected void onDestroy() {
        // Stops location updates before the web view is torn down, so no late broadcast calls into
        // a destroyed view.
        stopLocationService();
        if (webView != null) {
            // Loads a blank page and clears history before detaching the view from its parent and
            // destroying it.
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webView.clearHistory();
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
            webView = null;
        }
        unregisterReceiver(broadcastReceiver);
        if (mapActivity == this) {
            mapActivity = null;
        }
        super.onDestroy();
    }

    /**
     * Smooths a new fix (lonLat[0] longitude, lonLat[1] latitude) against the last kept position
     * in the fields and updates those fields as a side effect. Under 10 in GeoUtils.getDistance
     * units gives null (ignored); under 20, or with no previous fix, the fix is used as is; under
     * 50 the position moves to the point GeoUtils.interpolate returns; otherwise interpolate is
     * applied again between the old position and that point.
     */
    private String convertLocation(double[] lonLat) {
        double distance = GeoUtils.getDistance(longitude, latitude, lonLat[0], lonLat[1]);
        if (distance < 10) {
            return null;
        } else if (distance < 20 || longitude == 0 || latitude == 0) {
            longitude = lonLat[0];
            latitude = lonLat[1];
        } else if (distance < 50) {
            double[] midpoint = GeoUtils.interpolate(longitude, latitude, lonLat[0], lonLat[1]);
            longitude = midpoint[0];
            latitude = midpoint[1];
        } else {
            double[] midpoint = GeoUtils.interpolate(longitude, latitude, lonLat[0], lonLat[1]);
            double[] quarterPoint = GeoUtils.interpolate(longitude, latitude, midpoint[0], midpoint[1]);
            longitude = quarterPoint[0];
            latitude = quarterPoint[1];

        }
        // Result looks like "120.15;30.28", and LocationReceiver sends it to the page as is.
        return longitude + ";" + latitude;
    }

    /**
     * Sends the whole cached track and passed-spot list each time, not just the newest entries,
     * and only once both lists exist.
     */
    private void uploadFootPrints() {
        if (lonLatPoint != null && passedSpots != null) {
            Logger.debug("pointObject != null");
            List<Point> pointArrayList = lonLatPoint.getLonlat();
            JSONArray arrFootPrints = new JSONArray();
            JSONArray arrScenicSpotId = new JSONArray();
            JSONArray arrHistory = new JSONArray();
            for (Point point : pointArrayList) {
                try {
                    JSONObject obj = new JSONObject();
                    // Each point becomes e.g. {"currtime":1700,"lat":30.2,"lng":120.1}.
                    obj.put("currtime", point.getTime());
                    obj.put("lat", point.getLatitude());
                    obj.put("lng", point.getLongitude());
                    arrFootPrints.put(obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            for (PassedSpot passedSpot : passedSpots) {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("currtime", passedSpot.getTime());
                    obj.put("spotId", passedSpot.getSpot());
                    arrScenicSpotId.put(obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            Logger.debug("footPrintArray:" + arrFootPrints.toString());
            Logger.debug("spotArray:" + arrScenicSpotId.toString());
            // Token lookup and quote stripping as in onActivityResult; the request is skipped when
            // the token is empty or missing.
            webView.evaluateJavascript("localStorage.getItem(\"iuu-token\");", response -> {
                if (!"\"\"".equals(response) && !"null".equals(response)) {
                    Logger.debug("value:" + response);
                    String token = response.replace("\"", "");
                    // An empty array is sent as an empty string instead of "[]".
                    ApiClient.getService().addOrModifyFootPrintV40(token, scenicId,
                            arrFootPrints.length() > 0 ? arrFootPrints.toString() : "",
                            arrScenicSpotId.length() > 0 ? arrScenicSpotId.toString() : "", "APP")
                            .enqueue(new Callback<Msg>() {
                                @Override
                                public void onResponse(@NonNull Call<Msg> call
                                        , @NonNull Response<Msg> response) {
                                    Logger.debug("addOrModifyFootPrintV40 onResponse" +
                                            ":" + response.toString());
                                    // Success and failure both show a message dialog without
                                    // checking the response body.
                                    DialogUtils.showMessage(MapActivity.this, "");
                                }

                                @Override
                                public void onFailure(@NonNull Call<Msg> call
                                        , @NonNull Throwable t) {
                                    Logger.debug("addOrModifyFootPrintV40 onFailure" +
                                            ":" + t.toString());
                                    DialogUtils.showMessage(MapActivity.this, "");
                                }
                            });
                } else {
                    Logger.debug("response is null");
                }
            });
        } else {
            Logger.debug("");
        }
    }

    /**
     * The parameters hide the fields of the same names; LocationReceiver passes those field
     * values, so the smoothed position is what gets stored.
     */
    private void recordLocation(long time, double longitude, double latitude) {
        Point point;
        if (lonLatPoint != null) {
            List<Point> points = lonLatPoint.getLonlat();
            point = new Point();
            point.setLongitude(longitude);
            point.setLatitude(latitude);
            point.setTime(time);
            points.add(point);
            lonLatPoint.setLonlat(points);
            // The whole LonLatPoint is saved again after each append, so the cache always holds
            // the full track.
            lonLatStore.save(lonLatPoint);
        } else {
            lonLatPoint = new LonLatPoint();
            Logger.debug("pointObject为空");
            lonLatPoint.setScenicID(scenicId);
            // Start and stop time are both set to now only when the track is created; later fixes
            // leave them unchanged.
            lonLatPoint.setStartTime(System.currentTimeMillis());
            lonLatPoint.setStopTime(System.currentTimeMillis());
            List<Point> points = new ArrayList<>();
            point = new Point();
            point.setLongitude(longitude);
            point.setLatitude(latitude);
            point.setTime(time);
            points.add(point);
            lonLatPoint.setLonlat(points);
            lonLatStore.save(lonLatPoint);
        }
        String location = longitude + ";" + latitude;
        // Sends the stored position to the page as "lon;lat".
        webView.callJs("IUU.locateLatLng", location);
        Logger.debug("locateLatLng:" + location);
    }

    /**
     * Asks the page which spot contains the current position; an empty or null reply stores
     * nothing.
     */
    private void recordScenicSpot(long time) {
        webView.evaluateJavascript("map.latLngGetScenicSpotId();", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String response) {
                if (!"\"\"".equals(response) && !"null".equals(response)) {
                    String passedSpotId = response.replace("\"", "");
                    Logger.debug("response:" + passedSpotId);
                    if (passedSpots == null) {
                        passedSpots = new ArrayList<>();
                    }
                    PassedSpot passedSpot = new PassedSpot();
                    passedSpot.setTime(time);
                    passedSpot.setSpot(passedSpotId);
                    // Every non-empty reply is appended, so the same spot id can appear many times
                    // with different times.
                    passedSpots.add(passedSpot);
                    spotStore.save(passedSpots);
                } else {
                    Logger.debug("response is null");
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode
            , @NonNull String[] permissions
            , @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result of request code 1 is checked; a grant starts location, and a
        // denial opens a dialog that can go to the app settings screen.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startLocationService();
            } else {
                final AlertDialog dialog = new AlertDialog.Builder(this).create();
                dialog.setTitle("");
                dialog.setMessage("在设置-应用-权限中开启权限，以正常使用");
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, "", (dialogInterface, which) -> {
                    dialogInterface.dismiss();
                    startActivityForResult(new Intent(android.provider.Settings.ACTION_APPLICATION_SETTINGS), 0);
                });
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "", (dialogInterface, which) -> dialogInterface.dismiss());
                dialog.show();
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor(""));
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.parseColor(""));
            }
        }
    }

    /**
     * After each page load, dismisses the loading dialog and redraws the cached track as
     * [[lon,lat],...] through map.setWalkPolyLine, so a reload or new intent brings the line back.
     */
    private class FootLineWebViewClient extends BaseWebViewClient {
        public FootLineWebViewClient(Activity activity, Dialog loadingDialog) {
            super(activity, loadingDialog);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (MapActivity.this.loadingDialog != null) {
                LoadingDialog.dismiss(MapActivity.this.loadingDialog);
            }
            if (lonLatPoint != null) {
                List<Point> points = lonLatPoint.getLonlat();
                JSONArray footLineArray = new JSONArray();
                for (Point point : points) {
                    try {
                        JSONArray lonlat = new JSONArray();
                        lonlat.put(point.getLongitude());
                        lonlat.put(point.getLatitude());
                        footLineArray.put(lonlat);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                Logger.debug("footLineArray:" + footLineArray);
                webView.callJs("map.setWalkPolyLine", footLineArray);
            }
        }
    }

    /**
     * Turns location broadcasts into smoothed positions for the page, and stores and uploads them
     * only after the page accepts them.
     */
    class LocationReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(RECEIVER_ACTION)) {
                double[] lonLat = intent.getDoubleArrayExtra("Location");
                // Time defaults to 0 when the broadcast carries none.
                long time = intent.getLongExtra("time", 0);
                if (lonLat != null) {
                    // The counter is never reset, so only the first three fixes with coordinates
                    // for this instance are skipped, even after the URL changes.
                    ++count;
                    if (count <= 3) return;
                    String location = convertLocation(lonLat);
                    // A fix too close to the last one shows a message and goes no further.
                    if (location == null) {
                        DialogUtils.showMessage(MapActivity.this, "");
                        return;
                    }
                    String javascript = "IUU.locateLatLng('" + location + "');";
                    // A reply containing "false" counts as a rejection; the smoothed position
                    // stays in the fields either way, so the next fix is measured from it.
                    webView.evaluateJavascript(javascript, response -> {
                        Logger.debug("response:" + response);
                        if (response.contains("false")) {
                            DialogUtils.showMessage(MapActivity.this, "");
                        } else {
                            // recordLocation runs first so the page's spot lookup and the upload
                            // see the newest point.
                            recordLocation(time, longitude, latitude);
                            recordScenicSpot(time);
                            uploadFootPrints();
                        }
                    });
                }
            }
        }
    }
}
