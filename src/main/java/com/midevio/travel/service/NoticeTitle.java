/*
 * Reads the location notices' title from the notice_title string resource, through one shared
 * instance that getInstance returns.
 */
package com.midevio.travel.service;

import android.content.Context;

import com.midevio.travel.R;

/**
 * Title of the location notices.
 */
public class NoticeTitle {

    private static final NoticeTitle INSTANCE = new NoticeTitle();

    public static NoticeTitle getInstance() {
        return INSTANCE;
    }

    public String getTitle(Context context) {
        return context.getString(R.string.notice_title);
    }
}
