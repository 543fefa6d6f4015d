/*
 * Stand-in for Umeng share's SHARE_MEDIA (com.umeng.socialize.bean); the Umeng share SDK is not
 * served. What it really does: names the share and sign-in platforms the app uses.
 */
package com.umeng.socialize.bean;

/**
 * Share and sign-in platforms.
 */
public enum SHARE_MEDIA {
    QQ,
    WEIXIN,
    WEIXIN_CIRCLE
}
