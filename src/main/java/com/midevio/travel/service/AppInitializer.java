package com.midevio.travel.service;

import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;

/**
 * Resets the location notices when the location service is started or told to close, so no notice
 * of an earlier run stays on screen.
 */
public class AppInitializer {

    private static final AppInitializer INSTANCE = new AppInitializer();

    public static AppInitializer getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        NotificationManagerCompat.from(context).cancel(DefaultLocationNotifier.NOTICE_ID);
    }
}
