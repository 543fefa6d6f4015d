/*
 * Stand-in for the WeChat OpenSDK's BaseResp (com.tencent.mm.opensdk.modelbase); the real SDK's
 * classes fail bytecode verification on this JVM.
 * What it really does: a response from WeChat that is written to and read from a Bundle (the
 * extras of the intent WeChat sends back): command type, errCode, errStr, transaction, openId.
 */
package com.tencent.mm.opensdk.modelbase;

import android.os.Bundle;

/**
 * A response WeChat sends back.
 */
public abstract class BaseResp {

    public static final String KEY_COMMAND_TYPE = "_wxapi_command_type";

    /**
     * Result codes of a response.
     */
    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_COMM = -1;
        int ERR_USER_CANCEL = -2;
    }

    public int errCode;
    public String errStr;
    public String transaction;
    public String openId;

    public abstract int getType();

    public void toBundle(Bundle bundle) {
        bundle.putInt(KEY_COMMAND_TYPE, getType());
        bundle.putInt("_wxapi_baseresp_errcode", errCode);
        bundle.putString("_wxapi_baseresp_errstr", errStr);
        bundle.putString("_wxapi_baseresp_transaction", transaction);
        bundle.putString("_wxapi_baseresp_openid", openId);
    }

    public void fromBundle(Bundle bundle) {
        errCode = bundle.getInt("_wxapi_baseresp_errcode");
        errStr = bundle.getString("_wxapi_baseresp_errstr");
        transaction = bundle.getString("_wxapi_baseresp_transaction");
        openId = bundle.getString("_wxapi_baseresp_openid");
    }
}
