/*
 * Stand-in for the Umeng push SDK's PushAgent (com.umeng.message). The real SDK's classes fail
 * bytecode verification on this JVM, and it registers the device with Umeng's push servers.
 * What it really does: plays the push server locally. register makes a device token once (44 random
 * hex characters), keeps it in the SharedPreferences file "umeng_push" and answers onSuccess(token)
 * on the main thread (onFailure when the token cannot be stored). onAppStart counts and logs the
 * app starts; the push intent service class is kept for whoever delivers messages.
 */
package com.umeng.message;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.security.SecureRandom;

/**
 * One per process: the device's push registration.
 */
public class PushAgent {

    private static final String TAG = "PushAgent";
    private static final String PREFS = "umeng_push";
    private static final String KEY_TOKEN = "device_token";
    private static PushAgent instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Class<? extends UmengMessageService> pushIntentServiceClass;
    private int appStartCount;

    private PushAgent(Context context) {
        this.context = context;
    }

    /**
     * The agent of the running application (a new application, as each Robolectric test makes,
     * gets a new agent).
     */
    public static synchronized PushAgent getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            instance = new PushAgent(app);
        }
        return instance;
    }

    public synchronized void onAppStart() {
        appStartCount++;
        Log.i(TAG, "app start #" + appStartCount);
    }

    public synchronized int getAppStartCount() {
        return appStartCount;
    }

    public void register(final IUmengRegisterCallback callback) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, null);
        final boolean stored;
        if (token == null) {
            token = newToken();
            stored = prefs.edit().putString(KEY_TOKEN, token).commit();
        } else {
            stored = true;
        }
        final String deviceToken = token;
        Log.i(TAG, stored ? "registered, device token " + deviceToken : "device token could not be stored");
        mainHandler.post(() -> {
            if (stored) {
                callback.onSuccess(deviceToken);
            } else {
                callback.onFailure("-1", "device token could not be stored");
            }
        });
    }

    /**
     * The device token, or "" before register.
     */
    public String getRegistrationId() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_TOKEN, "");
    }

    public void setPushIntentServiceClass(Class<? extends UmengMessageService> serviceClass) {
        this.pushIntentServiceClass = serviceClass;
    }

    public Class<? extends UmengMessageService> getPushIntentServiceClass() {
        return pushIntentServiceClass;
    }

    private static String newToken() {
        byte[] bytes = new byte[22];
        new SecureRandom().nextBytes(bytes);
        StringBuilder sb = new StringBuilder(44);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
