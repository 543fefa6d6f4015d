/*
 * Shows a first-run introduction as three swipeable pages, each a WebView rendering a bundled HTML
 * asset, then hands over to MainActivity. onCreate compares a stored "welcome_flag" with the app's
 * version code. On a match it skips straight to MainActivity; otherwise it builds the pager and
 * sends a statistics call. Page changes drive each page's startAnimate/stopAnimate JavaScript, and
 * the enter layout is shown only on the last page. Tapping the enter button stores the current
 * version code, so the introduction appears once per version.
 */
package com.midevio.travel.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.midevio.travel.R;
import com.midevio.travel.adapter.PageAdapter;
import com.midevio.travel.api.ApiClient;
import com.midevio.travel.utils.AppInfo;
import com.midevio.travel.utils.AppManager;
import com.midevio.travel.utils.LocationUtils;
import com.midevio.travel.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WelcomeActivity extends Activity implements ViewPager.OnPageChangeListener, View.OnClickListener {
    /**
     * Private preferences holding "welcome_flag". It is assigned in onCreate before any read and
     * used again in saveFlagAndEnter to write the flag.
     */
    private SharedPreferences prefs;

    /**
     * Kept as fields so onPageSelected can call into each page's script. They stay null on the
     * skip path, where no pager is built.
     */
    private WebView firstPageView, secondPageView, thirdPageView;
    /**
     * Attached to the first page only, so its load completion starts that page's animation and the
     * opening page animates without a page change.
     */
    private WebViewClient pageClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            firstPageView.loadUrl("javascript:startAnimate()");
        }
    };
    /**
     * Wraps the enter button; it stays hidden until the last page is selected.
     */
    private LinearLayout enterLayout;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When this activity is not the root of its task, it closes at once so the introduction is
        // not shown over screens already in that task.
        if (!this.isTaskRoot()) {
            finish();
            return;
        }
        // 全屏显示
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.welcome);
        AppManager.addActivity(this);
        prefs = getSharedPreferences("IUU", Context.MODE_PRIVATE);
        // With no stored flag the default 0 is compared. For example, stored 12 against version
        // code 12 skips to MainActivity, while stored 11 after an update to 12 shows the pages
        // again.
        int flag = prefs.getInt("welcome_flag", 0);
        if (flag == AppInfo.getVersionCode(this)) {
            startActivity(new Intent(WelcomeActivity.this, MainActivity.class));
            finish();
        } else {
            List<View> pageList = new ArrayList<>();

            firstPageView = createWebView();
            secondPageView = createWebView();
            thirdPageView = createWebView();
            firstPageView.setWebViewClient(pageClient);

            // All three pages start loading here, before any swipe can call their scripts.
            firstPageView.loadUrl("file:///android_asset/appstart/page1.html");
            secondPageView.loadUrl("file:///android_asset/appstart/page2.html");
            thirdPageView.loadUrl("file:///android_asset/appstart/page3.html");

            pageList.add(firstPageView);
            pageList.add(secondPageView);
            pageList.add(thirdPageView);

            ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
            viewPager.setAdapter(new PageAdapter(pageList));
            viewPager.addOnPageChangeListener(this);

            enterLayout = (LinearLayout) findViewById(R.id.lin_enter);
            // INVISIBLE at start keeps the layout's space; updateEnterVisibility later switches it
            // between VISIBLE and GONE.
            enterLayout.setVisibility(View.INVISIBLE);
            Button enter = (Button) findViewById(R.id.inter);
            enter.setOnClickListener(this);

            // Sent only on the introduction path, not when the flag skips to MainActivity.
            reportStatistics();
        }
    }

    /**
     * enqueue runs the request asynchronously, and the callbacks only log the body or the error,
     * so nothing on screen depends on the outcome.
     */
    private void reportStatistics() {
        String statisticStr = AppInfo.getStatisticsParams(this);
        Call<String> statistic = ApiClient.getService().sendStatistics(statisticStr);
        statistic.enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                if (response.isSuccessful()) {
                    Logger.info("statistics:" + response.body());
                }
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                Logger.error("statistics:" + t.toString());
            }
        });
    }

    /**
     * Writing the current version code is what makes the next onCreate skip the introduction.
     * apply() persists asynchronously, and MainActivity is started right after.
     */
    private void saveFlagAndEnter(String color) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("welcome_flag", AppInfo.getVersionCode(this));
        editor.apply();

        startActivity(new Intent(WelcomeActivity.this, MainActivity.class));
        finish();
    }

    /**
     * Index 2 is the last of the three pages and shows the layout. Indices 0 or 1 hide it with
     * GONE, and anything outside 0..2 returns with no change.
     */
    private void updateEnterVisibility(int index) {
        if (index < 0 || index > 2) {
            return;
        }
        if (index == 2) {
            Log.e("TAG", "VISIBLE_position:" + index);
            enterLayout.setVisibility(View.VISIBLE);
        } else {
            Log.e("TAG", "INVISIBLE_position:" + index);
            enterLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {
    }

    /**
     * Starts the selected page's animation and stops its neighbours. For example, selecting
     * position 2 stops secondPageView and starts thirdPageView. Any position other than 0 or 1
     * takes the last branch.
     */
    @Override
    public void onPageSelected(int position) {
        Log.e("TAG", "onPageSelected");
        updateEnterVisibility(position);
        if (position == 0) {
            firstPageView.loadUrl("javascript:startAnimate()");
            secondPageView.loadUrl("javascript:stopAnimate()");
        } else if (position == 1) {
            firstPageView.loadUrl("javascript:stopAnimate()");
            secondPageView.loadUrl("javascript:startAnimate()");
            thirdPageView.loadUrl("javascript:stopAnimate()");
        } else {
            secondPageView.loadUrl("javascript:stopAnimate()");
            thirdPageView.loadUrl("javascript:startAnimate()");
        }

    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Only the enter button is registered with this listener in onCreate.
        if (id == R.id.inter) {
            saveFlagAndEnter("black");
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected WebView createWebView() {
        WebView webView = new WebView(this, null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // This setting is static and process-wide, so each page repeats the same global
            // switch, on only in debuggable builds. The guard is there because the call exists
            // only from API 19.
            WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }

        webView.setHorizontalScrollBarEnabled(false);// 水平不显示
        webView.setVerticalScrollBarEnabled(false); // 垂直不显示
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setScrollContainer(false);

        WebSettings settings = webView.getSettings();
        // 设置 User-Agent
        String ua = settings.getUserAgentString();
        // The suffix is appended with no separator, so it joins the last token of the default
        // user-agent string.
        settings.setUserAgentString(ua + "IUU_Android_3.0.0");

        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        // 保存密码
        settings.setSavePassword(true);
        // 保存表单数据
        settings.setSaveFormData(true);

        // 设置可以访问文件
        settings.setAllowFileAccess(true);

        // 不使用缓存
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        settings.setBlockNetworkLoads(false);

        settings.setJavaScriptEnabled(true); // 设置支持javascript脚本
        settings.setBlockNetworkImage(false);
        settings.setLoadsImagesAutomatically(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setSupportZoom(true); // 设置可以支持缩放
        settings.setBuiltInZoomControls(true); // 设置出现缩放工具。
        settings.setUseWideViewPort(true);
        settings.setSupportMultipleWindows(false);
        settings.setLoadWithOverviewMode(true);

        //设置缓存
        settings.setAppCacheEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);

        //设置webview缓存的大小
        settings.setAppCacheMaxSize(8388608L);
        settings.setAppCachePath(getApplicationContext().getCacheDir().getAbsolutePath());
        settings.setDatabasePath(getApplicationContext().getCacheDir().getAbsolutePath());
        settings.setGeolocationDatabasePath(getDir("geolocation", Context.MODE_PRIVATE).getPath());

        settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        // 同步cookie
        CookieSyncManager.createInstance(this);
        // Creates the cookie sync manager and syncs. This runs once for each page created.
        CookieSyncManager.getInstance().sync();

        return webView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 is the only one handled; other codes only reach the superclass.
        if (requestCode == 1) {
            // An empty grantResults array counts as a denial, so an interrupted request also shows
            // the dialog.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                LocationUtils.setPermissionGranted(true);
            } else {
                AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setTitle("权限申请");
                alertDialog.setMessage("在设置-应用-权限中开启权限，以正常使用");
                // The positive button opens the system's general application settings screen.
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "前往设置",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                                Intent intent = new Intent(
                                        Settings.ACTION_APPLICATION_SETTINGS);
                                startActivityForResult(intent, 0);
                            }
                        });
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                dialog.dismiss();
                            }
                        });
                alertDialog.show();
                // Button colours are set after show(), since getButton returns the buttons only
                // once the dialog has been shown.
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(
                        Color.parseColor("#1ca7ff"));
                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(
                        Color.parseColor("#55666666"));
            }
        }
    }
}
