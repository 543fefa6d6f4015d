/*
 * A lazily made singleton that holds the application context and, in init, turns on X5 cookie
 * acceptance and syncs the cookies.
 */
package com.midevio.travel.utils;

import android.content.Context;

import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.CookieSyncManager;

/**
 * The chat page's web session: X5 cookies accepted and synced.
 */
public class SessionManager {

    private static SessionManager instance;

    private final Context context;

    private SessionManager(Context context) {
        this.context = context;
    }

    /**
     * Only the first call's context is used; contexts passed later are ignored.
     */
    public static synchronized SessionManager getInstance(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new SessionManager(app != null ? app : context);
        }
        return instance;
    }

    public void init() {
        try {
            CookieManager.getInstance().setAcceptCookie(true);
            // createInstance sets up the sync manager before sync is called; errors from the X5
            // classes are logged and not thrown.
            CookieSyncManager.createInstance(context).sync();
        } catch (RuntimeException | LinkageError e) {
            Logger.error("SessionManager: X5 cookies unavailable: " + e);
        }
    }
}
