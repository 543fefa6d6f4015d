/*
 * Stand-in for the WeChat OpenSDK's PayResp (com.tencent.mm.opensdk.modelpay); the real SDK's
 * classes fail bytecode verification on this JVM.
 * What it really does: the pay result WeChat sends back (errCode etc. plus prepayId and returnKey),
 * written to and read from a Bundle.
 */
package com.tencent.mm.opensdk.modelpay;

import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;

/**
 * Result of a WeChat payment.
 */
public class PayResp extends BaseResp {

    public String prepayId;
    public String returnKey;

    @Override
    public int getType() {
        return ConstantsAPI.COMMAND_PAY_BY_WX;
    }

    @Override
    public void toBundle(Bundle bundle) {
        super.toBundle(bundle);
        bundle.putString("_wxapi_payresp_prepayid", prepayId);
        bundle.putString("_wxapi_payresp_returnkey", returnKey);
    }

    @Override
    public void fromBundle(Bundle bundle) {
        super.fromBundle(bundle);
        prepayId = bundle.getString("_wxapi_payresp_prepayid");
        returnKey = bundle.getString("_wxapi_payresp_returnkey");
    }
}
