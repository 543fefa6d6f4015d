/*
 * Stand-in for the WeChat OpenSDK's IWXAPI implementation (com.tencent.mm.opensdk.openapi). The real
 * SDK's classes fail bytecode verification on this JVM. Billing stand-in: it answers unpaid.
 * What it really does: asks PackageManager whether WeChat (com.tencent.mm) is installed; without it
 * registerApp and sendReq answer false and nothing is sent. With it, sendReq starts WeChat's entry
 * activity by an explicit intent carrying the request's Bundle. handleIntent reads a response that
 * BaseResp.toBundle wrote into an intent's extras and hands it to the handler.
 */
package com.tencent.mm.opensdk.openapi;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;

/**
 * Talks to an installed WeChat through intents.
 */
class WXApiImpl implements IWXAPI {

    private static final String TAG = "WXApi";
    private static final String WECHAT_PACKAGE = "com.tencent.mm";
    private static final String WECHAT_ENTRY = "com.tencent.mm.plugin.base.stub.WXEntryActivity";

    private final Context context;
    private final String appId;

    WXApiImpl(Context context, String appId) {
        this.context = context;
        this.appId = appId;
    }

    @Override
    public boolean registerApp(String appId) {
        boolean installed = isWXAppInstalled();
        Log.i(TAG, "registerApp " + appId + ": " + (installed ? "ok" : "WeChat not installed"));
        return installed;
    }

    @Override
    public boolean isWXAppInstalled() {
        try {
            context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public boolean sendReq(BaseReq req) {
        if (!isWXAppInstalled()) {
            Log.i(TAG, "sendReq: WeChat not installed, nothing sent");
            return false;
        }
        Bundle bundle = new Bundle();
        req.toBundle(bundle);
        Intent intent = new Intent()
                .setClassName(WECHAT_PACKAGE, WECHAT_ENTRY)
                .putExtras(bundle)
                .putExtra("_mmessage_appPackage", context.getPackageName())
                .putExtra("_mmessage_content", "weixin://sendreq?appid=" + appId);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "sendReq: WeChat entry not found", e);
            return false;
        }
    }

    @Override
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras == null || !extras.containsKey(BaseResp.KEY_COMMAND_TYPE)) {
            return false;
        }
        int type = extras.getInt(BaseResp.KEY_COMMAND_TYPE);
        if (type != ConstantsAPI.COMMAND_PAY_BY_WX) {
            Log.i(TAG, "handleIntent: unsupported command type " + type);
            return false;
        }
        BaseResp resp = new PayResp();
        resp.fromBundle(extras);
        handler.onResp(resp);
        return true;
    }
}
