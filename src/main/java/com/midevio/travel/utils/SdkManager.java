/*
 * Starts the SDKs on each init call, in this order: the X5 web core, push registration and the
 * share API. The device token from a successful push registration is kept in PrefsUtils under
 * KEY_DEVICE_TOKEN.
 */
package com.midevio.travel.utils;

import android.content.Context;

import com.midevio.travel.service.push.PushIntentService;
import com.tencent.smtt.sdk.QbSdk;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.socialize.UMShareAPI;

/**
 * Starts the SDKs the app uses: the X5 web core, push registration and sharing.
 */
public class SdkManager {

    /** PrefsUtils key of the push device token. */
    public static final String KEY_DEVICE_TOKEN = "deviceToken";

    private static final SdkManager instance = new SdkManager();

    private SdkManager() {
    }

    public static SdkManager getInstance() {
        return instance;
    }

    /**
     * Each call repeats all three steps; nothing records that init has already run.
     */
    public void init(Context context) {
        initX5(context);
        initPush(context);
        // Called only for its side effect, since the returned object is not kept.
        UMShareAPI.get(context);
    }

    private void initX5(Context context) {
        // Failures, including a LinkageError from missing classes or libraries, are logged so the
        // app goes on without the X5 core.
        try {
            QbSdk.initX5Environment(context, new QbSdk.PreInitCallback() {
                @Override
                public void onCoreInitFinished() {
                    Logger.debug("X5 core init finished");
                }

                @Override
                public void onViewInitFinished(boolean isX5) {
                    Logger.debug("X5 view init finished, X5 core: " + isX5);
                }
            });
        } catch (RuntimeException | LinkageError e) {
            Logger.error("X5 init failed: " + e);
        }
    }

    private void initPush(final Context context) {
        PushAgent pushAgent = PushAgent.getInstance(context);
        // Set before register so that incoming push messages go to PushIntentService.
        pushAgent.setPushIntentServiceClass(PushIntentService.class);
        pushAgent.register(new IUmengRegisterCallback() {
            @Override
            public void onSuccess(String deviceToken) {
                Logger.debug("push registered: " + deviceToken);
                // Each success overwrites the stored token; a failure leaves any earlier token in
                // place.
                PrefsUtils.put(context, KEY_DEVICE_TOKEN, deviceToken);
            }

            @Override
            public void onFailure(String errorCode, String errorDesc) {
                Logger.error("push register failed: " + errorCode + " " + errorDesc);
            }
        });
    }
}
