/*
 * Receives the answer WeChat sends back after a payment and passes it on to the app. onCreate and
 * a later onNewIntent both hand the intent to handle, which lets the WeChat API object parse it
 * and call onReq or onResp. Only a pay response is broadcast, and only to receivers in this
 * package that hold the pay-result permission; both callbacks then finish the activity.
 */
package com.midevio.travel.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.midevio.travel.utils.Logger;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Where WeChat returns after a payment: the result is broadcast to the open screens
 * (WXPAY_BORADCAST_RECEIVER_ACTION with "status" = errCode and "str" = errStr), then this closes.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String APP_ID = "YOUR_WECHAT_APP_ID";

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // api must be set before handle runs, because handle calls it at once.
        api = WXAPIFactory.createWXAPI(this, APP_ID);
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest intent when this instance is reused.
        setIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        // An intent WeChat did not send brings no response to wait for.
        if (!api.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        Logger.debug("WXPay onResp errCode:" + resp.errCode + ",errStr:" + resp.errStr);
        // Responses of other types are only logged, then the screen closes.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            Intent intent = new Intent("WXPAY_BORADCAST_RECEIVER_ACTION");
            // setPackage keeps the broadcast inside this app, and the permission argument further
            // limits it to receivers holding that permission.
            intent.setPackage(getPackageName());
            intent.putExtra("status", resp.errCode);
            intent.putExtra("str", resp.errStr);
            sendBroadcast(intent, "com.midevio.travel.permission.PAY_RESULT");
        }
        finish();
    }
}
