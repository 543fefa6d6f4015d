package com.midevio.travel.listener;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.midevio.travel.base.BaseActivity;
import com.midevio.travel.ui.activity.LoginActivity;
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
 * which WebAppInterface.appLoginSuccess refreshes, keeps other web addresses in the web view and
 * hands other schemes (tel:, mailto:, weixin:, alipays: ...) to the app that handles them.
 */
public class BaseWebViewClient extends WebViewClient {

    /**
     * Schemes the web view loads itself.
     */
    private static final List<String> WEB_SCHEMES = Arrays.asList("http", "https", "file", "about", "data", "javascript");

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
