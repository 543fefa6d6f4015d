/*
 * Stand-in for Umeng share's UMAuthListener (com.umeng.socialize); the Umeng share SDK is not
 * served. What it really does: receives the outcome of a platform sign-in, on the main thread.
 */
package com.umeng.socialize;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

/**
 * Outcome of a sign-in; onComplete carries the user's data (uid, name, iconurl, access_token).
 */
public interface UMAuthListener {

    void onStart(SHARE_MEDIA platform);

    void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data);

    void onError(SHARE_MEDIA platform, int action, Throwable t);

    void onCancel(SHARE_MEDIA platform, int action);
}
