/*
 * Stand-in for the WeChat OpenSDK's WXAPIFactory (com.tencent.mm.opensdk.openapi); the real SDK's
 * classes fail bytecode verification on this JVM.
 * What it really does: makes a WXApiImpl for the app id.
 */
package com.tencent.mm.opensdk.openapi;

import android.content.Context;

/**
 * Creates IWXAPI instances.
 */
public final class WXAPIFactory {

    private WXAPIFactory() {
    }

    /**
     * checkSignature is accepted but not acted on: WeChat's signing certificate is not known here.
     */
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new WXApiImpl(context, appId);
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return createWXAPI(context, appId, false);
    }
}
