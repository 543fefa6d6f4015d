package com.midevio.travel.listener;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.midevio.travel.base.BaseActivity;
import com.midevio.travel.ui.activity.ChatActivity;
import com.midevio.travel.ui.activity.LocateActivity;
import com.midevio.travel.ui.activity.LoginActivity;
import com.midevio.travel.ui.activity.MapActivity;
import com.midevio.travel.ui.activity.PersonalLetterActivity;
import com.midevio.travel.ui.activity.ThirdPartyActivity;
import com.midevio.travel.ui.activity.UserDetail;
import com.midevio.travel.ui.activity.WebActivity;
import com.midevio.travel.ui.widget.LoadingDialog;
import com.midevio.travel.utils.Logger;
import com.midevio.travel.utils.PrefsUtils;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.Arrays;
import java.util.List;

/**
 * The app's web view client: closes the page's loading dialog when the page has finished, opens the
 * login page in LoginActivity (request 100) after storing the screen's page as "pre_login_page",
 * which WebAppInterface.appLoginSuccess refreshes, opens a page made for another screen in that
 * screen (request 100, the link as its "url"), and a link from the app's pages to another site in
 * ThirdPartyActivity, keeps other web addresses (and a screen's links to its own kind of page) in the
 * web view and hands other schemes (tel:, mailto:, weixin:, alipays: ...) to the app that handles them.
 */
public class BaseWebViewClient extends WebViewClient {

    /**
     * Schemes the web view loads itself.
     */
    private static final List<String> WEB_SCHEMES = Arrays.asList("http", "https", "file", "about", "data", "javascript");

    /**
     * The host of the app's own pages.
     */
    private static final String APP_HOST = "app.tourguide.example";

    protected final Activity activity;
    private final Dialog dialog;

    public BaseWebViewClient(Activity activity) {
        this(activity, null);
    }

    public BaseWebViewClient(Activity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.contains("user/login.html") && !(activity instanceof LoginActivity)) {
            PrefsUtils.put(activity, "pre_login_page", ((BaseActivity) activity).getX5WebView().getUrl());
            activity.startActivityForResult(new Intent(activity, LoginActivity.class).putExtra("url", url), 100);
            return true;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        Class<?> screen = url.contains("map.html") ? MapActivity.class
                : url.contains("visitNotes.html") ? PersonalLetterActivity.class
                : url.contains("infomation.html") ? UserDetail.class
                : url.contains("culture.html") || url.contains("user/protocol.html") ? WebActivity.class
                : url.contains("locate.html") ? LocateActivity.class
                : url.contains("chat.html") ? ChatActivity.class
                : url.startsWith("http") && !APP_HOST.equals(uri.getHost())
                        && String.valueOf(view.getUrl()).startsWith("https://" + APP_HOST + "/") ? ThirdPartyActivity.class : null;
        if (screen != null && !screen.isInstance(activity)) {
            activity.startActivityForResult(new Intent(activity, screen).putExtra("url", url), 100);
            return true;
        }
        if (scheme == null || WEB_SCHEMES.contains(scheme.toLowerCase())) {
            return false;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            Logger.error("no app for " + url);
        }
        return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        LoadingDialog.dismiss(dialog);
    }
}
