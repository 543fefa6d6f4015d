/*
 * Stand-in for Umeng share's UMImage (com.umeng.socialize.media); the Umeng share SDK is not
 * served. What it really does: holds a share picture given by URL or by drawable resource.
 */
package com.umeng.socialize.media;

import android.content.Context;

/**
 * A picture to share: a URL or a drawable resource.
 */
public class UMImage {

    private final String url;
    private final int resId;

    public UMImage(Context context, String url) {
        this.url = url;
        this.resId = 0;
    }

    public UMImage(Context context, int resId) {
        this.url = null;
        this.resId = resId;
    }

    /** The picture's URL; null for a resource picture. */
    public String toUrl() {
        return url;
    }

    /** The drawable resource; 0 for a URL picture. */
    public int getResId() {
        return resId;
    }
}
