package com.midevio.travel.service;

import android.content.Context;

import com.midevio.travel.R;

/**
 * Texts of the location notices; the failure text holds a %1$d for the error code, which the
 * notifier fills in.
 */
public class NoticeText {

    private static final NoticeText INSTANCE = new NoticeText();

    public static NoticeText getInstance() {
        return INSTANCE;
    }

    public String getSuccessText(Context context) {
        return context.getString(R.string.notice_success);
    }

    public String getFailureText(Context context) {
        return context.getString(R.string.notice_failure);
    }
}
