package com.midevio.travel.utils;

import android.app.Activity;

import com.midevio.travel.listener.BaseWebChromeClient;
import com.midevio.travel.ui.x5.utils.X5WebView;
import com.tencent.smtt.sdk.WebSettings;
import com.umeng.message.PushAgent;

/**
 * Sets up a web view for the app's pages, and hands the page the push device token.
 */
public class WebViewHelper {

    /** User-agent mark "IUU_Android_&lt;versionName&gt;" (once), JS and DOM storage, the app's chrome client. */
    public static void setup(Activity activity, X5WebView webView) {
        WebSettings settings = webView.getSettings();
        String mark = "IUU_Android_" + AppInfo.getVersionName(activity);
        String userAgent = settings.getUserAgentString();
        if (userAgent == null || userAgent.isEmpty()) {
            settings.setUserAgentString(mark);
        } else if (!userAgent.contains(mark)) {
            settings.setUserAgentString(userAgent + " " + mark);
        }
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebChromeClient(new BaseWebChromeClient(activity));
    }

    /** IUU.setDeviceToken(push registration id, else the stored "deviceToken"). */
    public static void sendDeviceToken(Activity activity, X5WebView webView) {
        if (webView == null) {
            return;
        }
        String token = PushAgent.getInstance(activity).getRegistrationId();
        if (token == null || token.isEmpty()) {
            token = (String) PrefsUtils.get(activity, SdkManager.KEY_DEVICE_TOKEN, "");
        }
        webView.callJs("IUU.setDeviceToken", token);
    }
}
