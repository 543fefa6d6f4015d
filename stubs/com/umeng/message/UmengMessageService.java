/*
 * Stand-in for the Umeng push SDK's UmengMessageService (com.umeng.message). The real SDK's classes
 * fail bytecode verification on this JVM, and the real service is fed by Umeng's push channel.
 * What it really does: an IntentService whose every arriving intent (the push message, extra "body"
 * holding the message JSON) is handed to onMessage on the service's worker thread.
 */
package com.umeng.message;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Base of the app's push message handler.
 */
public abstract class UmengMessageService extends IntentService {

    public UmengMessageService() {
        super("UmengMessageService");
    }

    public abstract void onMessage(Context context, Intent intent);

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            onMessage(this, intent);
        }
    }
}
