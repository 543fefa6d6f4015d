/*
 * Stand-in for Umeng share's UMShareAPI (com.umeng.socialize), the share and QQ/WeChat sign-in
 * service; the Umeng share SDK and the platform clients are not served. What it really does:
 * answers each sign-in (getPlatformInfo) and each share (ShareAction.open) on the main thread the
 * way the SDK answers when the platform's client is not installed: onError with the message
 * "2008" (a share gets onStart first). Only a test's own call to setAnswer gives another answer.
 * release() drops answers not yet delivered; onSaveInstanceState records the platform in flight.
 * Each share is logged (tag UMShareAPI): page URL, title, thumbnail (URL or "res <id>"), platform.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;

import java.util.HashMap;
import java.util.Map;

/**
 * Entry to sign-in and share; one per process.
 */
public class UMShareAPI {

    private static final String TAG = "UMShareAPI";
    /** The action code reported with sign-in answers. */
    private static final int ACTION_GET_PLATFORM_INFO = 0;
    private static final String NOT_INSTALLED = "2008";

    private static UMShareAPI instance;
    private static Map<String, String> answerData;
    private static Throwable answerError = new Throwable(NOT_INSTALLED);

    private final Handler handler = new Handler(Looper.getMainLooper());
    private SHARE_MEDIA pendingPlatform;

    private UMShareAPI() {
    }

    public static synchronized UMShareAPI get(Context context) {
        if (instance == null) {
            instance = new UMShareAPI();
        }
        return instance;
    }

    /**
     * For tests only: how the following sign-ins and shares answer. data non-null: complete (share:
     * result) with that data; else error non-null: error with it; both null: cancel.
     * setAnswer(null, new Throwable("2008")) restores "client not installed".
     */
    public static synchronized void setAnswer(Map<String, String> data, Throwable error) {
        answerData = data == null ? null : new HashMap<>(data);
        answerError = error;
    }

    public void onSaveInstanceState(Bundle outState) {
        if (pendingPlatform != null) {
            outState.putString("umeng_pending_platform", pendingPlatform.name());
        }
    }

    /** No platform client is ever started here, so no result belongs to this service. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "result " + requestCode + "/" + resultCode + " not for a platform client");
    }

    /** Drops the answers not yet delivered. */
    public void release() {
        handler.removeCallbacksAndMessages(null);
        pendingPlatform = null;
    }

    /** Signs in on the platform and answers the user's data to the listener. */
    public void getPlatformInfo(Activity activity, final SHARE_MEDIA platform, final UMAuthListener listener) {
        final Map<String, String> data;
        final Throwable error;
        synchronized (UMShareAPI.class) {
            data = answerData;
            error = answerError;
        }
        pendingPlatform = platform;
        handler.post(new Runnable() {
            @Override
            public void run() {
                pendingPlatform = null;
                listener.onStart(platform);
                if (data != null) {
                    listener.onComplete(platform, ACTION_GET_PLATFORM_INFO, new HashMap<>(data));
                } else if (error != null) {
                    listener.onError(platform, ACTION_GET_PLATFORM_INFO, error);
                } else {
                    listener.onCancel(platform, ACTION_GET_PLATFORM_INFO);
                }
            }
        });
    }

    /** Shares the page on the platform (called by ShareAction.open). */
    void share(final SHARE_MEDIA platform, UMWeb web, final UMShareListener listener) {
        String thumb = web == null || web.getThumbImage() == null ? null : web.getThumbImage().toUrl() != null
                ? web.getThumbImage().toUrl() : "res " + web.getThumbImage().getResId();
        Log.d(TAG, "share " + (web == null ? null : web.toUrl() + " \"" + web.getTitle() + "\" " + thumb) + " on " + platform);
        final boolean complete;
        final Throwable error;
        synchronized (UMShareAPI.class) {
            complete = answerData != null;
            error = answerError;
        }
        pendingPlatform = platform;
        handler.post(new Runnable() {
            @Override
            public void run() {
                pendingPlatform = null;
                if (listener == null) {
                    return;
                }
                listener.onStart(platform);
                if (complete) {
                    listener.onResult(platform);
                } else if (error != null) {
                    listener.onError(platform, error);
                } else {
                    listener.onCancel(platform);
                }
            }
        });
    }
}
