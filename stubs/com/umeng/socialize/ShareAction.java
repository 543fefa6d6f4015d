/*
 * Stand-in for Umeng share's ShareAction (com.umeng.socialize); the Umeng share SDK is not served.
 * What it really does: collects a share (platforms, web page, listener) and hands it to
 * UMShareAPI on open(). There is no share board: the first platform of the display list is used.
 */
package com.umeng.socialize;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;

/**
 * Builds and starts a share.
 */
public class ShareAction {

    private final Activity activity;
    private UMShareListener listener;
    private SHARE_MEDIA[] displayList = new SHARE_MEDIA[0];
    private UMWeb web;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setCallback(UMShareListener listener) {
        this.listener = listener;
        return this;
    }

    public ShareAction setDisplayList(SHARE_MEDIA... platforms) {
        this.displayList = platforms;
        return this;
    }

    public ShareAction withMedia(UMWeb web) {
        this.web = web;
        return this;
    }

    public void open() {
        SHARE_MEDIA platform = displayList.length > 0 ? displayList[0] : SHARE_MEDIA.WEIXIN;
        UMShareAPI.get(activity).share(platform, web, listener);
    }
}
