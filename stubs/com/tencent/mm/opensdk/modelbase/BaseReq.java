/*
 * Stand-in for the WeChat OpenSDK's BaseReq (com.tencent.mm.opensdk.modelbase); the real SDK's
 * classes fail bytecode verification on this JVM.
 * What it really does: a request to WeChat that writes its command type, transaction and openId
 * into a Bundle.
 */
package com.tencent.mm.opensdk.modelbase;

import android.os.Bundle;

/**
 * A request sent to WeChat.
 */
public abstract class BaseReq {

    public static final String KEY_COMMAND_TYPE = "_wxapi_command_type";

    public String transaction;
    public String openId;

    public abstract int getType();

    public void toBundle(Bundle bundle) {
        bundle.putInt(KEY_COMMAND_TYPE, getType());
        bundle.putString("_wxapi_basereq_transaction", transaction);
        bundle.putString("_wxapi_basereq_openid", openId);
    }
}
