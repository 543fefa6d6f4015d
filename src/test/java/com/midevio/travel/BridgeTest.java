/*
 * Checks the bridge calls a page makes through the "app" JavaScript interface of a screen's X5
 * view: sign-in, image picking, share, payments, the shop link, the update check and the launch
 * movie. The outcome of each call is read as the last script the view evaluated, the latest dialog
 * or toast, a log line, or the next activity the screen started. Sign-in and share outcomes are
 * chosen per test through UMShareAPI.setAnswer. An installed app is simulated by adding its
 * package to the shadow package manager, and the update check talks to the backend server from
 * Host.backend.
 */
package com.midevio.travel;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.TextView;

import com.lzy.imagepicker.bean.ImageItem;
import com.midevio.travel.base.BaseActivity;
import com.midevio.travel.base.BaseFragment;
import com.midevio.travel.listener.WebAppInterface;
import com.midevio.travel.ui.activity.LoginActivity;
import com.midevio.travel.ui.activity.MainActivity;
import com.midevio.travel.ui.activity.WebActivity;
import com.midevio.travel.ui.activity.WelcomeVideoActivity;
import com.midevio.travel.ui.fragment.Tab2Fragment;
import com.midevio.travel.ui.x5.utils.X5WebView;
import com.midevio.travel.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.umeng.socialize.UMShareAPI;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in, share, payments and the other bridge calls, played by the page through its "app" object. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void notInstalled() {
        UMShareAPI.setAnswer(null, new Throwable("2008"));
    }

    private static WebAppInterface page(X5WebView x5) {
        return (WebAppInterface) shadowOf((WebView) x5.getView()).getJavascriptInterface("app");
    }

    private static String js(X5WebView x5) {
        return shadowOf((WebView) x5.getView()).getLastEvaluatedJavascript();
    }

    /**
     * The page address is passed in the "url" extra.
     */
    private <T extends BaseActivity> T open(Class<T> type, String url) throws Exception {
        return Host.launch(new Intent(app, type).putExtra("url", url));
    }

    @Test
    public void signInTellsThePageWhoSignedInOrToastsAndAPickReachesThePage() throws Exception {
        LoginActivity login = open(LoginActivity.class, "https://app.travel-guide.example/user/login.html?first=1");
        WebAppInterface page = page(login.getX5WebView());
        Map<String, String> user = new HashMap<>();
        user.put("uid", "u1");
        user.put("access_token", "t1");
        user.put("name", "Ann");
        user.put("iconurl", "https://img.example/a.png");
        // A map holding uid, access_token, name and iconurl makes sign-in succeed, and the page
        // then gets those four values in that order.
        UMShareAPI.setAnswer(user, null);
        page.appQQLogin();
        // The wait dialog shows while the answer is pending and is gone once idle has let the
        // callback run.
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        Host.idle();
        assertFalse(wait.isShowing());
        assertEquals("IUU.setThirdPartyLoginInfo(\"u1\",\"t1\",\"Ann\",\"https://img.example/a.png\")", js(login.getX5WebView()));
        // An error answer ends in the failure toast, and an answer with neither user nor error
        // ends in the cancel toast.
        UMShareAPI.setAnswer(null, new Throwable("2008"));
        page.appWXLogin();
        Host.idle();
        assertEquals("授权失败", ShadowToast.getTextOfLatestToast());
        UMShareAPI.setAnswer(null, null);
        page.appWXLogin();
        Host.idle();
        assertEquals("授权取消", ShadowToast.getTextOfLatestToast());

        // androidMethod dispatches a JSON call by its functionName; appCallAlbum starts the picker
        // for a result.
        page.androidMethod("{\"functionName\":\"appCallAlbum\",\"params\":[]}");
        Intent pick = shadowOf(login).getNextStartedActivity();
        File png = new File(app.getFilesDir(), "p.png");
        // A real 8 by 6 PNG is written so that the app can decode it. The page gets it back as
        // base64 JPEG, which starts with /9j/, inside a JSON array that is escaped as a JavaScript
        // string.
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", png);
        ImageItem item = new ImageItem();
        item.path = png.getPath();
        // Request code 1004 together with the picker's extra_result_items list forms the picker's
        // answer.
        shadowOf(login).receiveResult(pick, 1004, new Intent().putExtra("extra_result_items", new ArrayList<>(Collections.singletonList(item))));
        assertTrue(js(login.getX5WebView()).startsWith("IUU.imgSelectFinished(\"[\\\"\\\\/9j\\\\/"));
        // A result with code 0 and no data makes the login screen finish with RESULT_OK.
        shadowOf(login).receiveResult(pick, 0, null);
        assertTrue(login.isFinishing());
        assertEquals(LoginActivity.RESULT_OK, shadowOf(login).getResultCode());
    }

    @Test
    public void shareOpensWeChatWithTheDefaultsAndTellsThePageTheResult() throws Exception {
        WebActivity web = open(WebActivity.class, "https://app.tourguide.example/scenic.html");
        // An empty image and url and the text "undefined" fall back to the default share address,
        // title and launcher icon, sent to WeChat; the log line records them.
        page(web.getX5WebView()).appShare("Lake", "", "undefined", "");
        Host.idle();
        assertEquals("share https://share.example/index.html \"TripMate\" res " + R.mipmap.ic_launcher + " on WEIXIN",
                ShadowLog.getLogsForTag("UMShareAPI").get(0).msg);
        assertEquals("没有安装应用", ShadowToast.getTextOfLatestToast());
        // shareCallBack(0) tells the page the share failed, and shareCallBack(1) that it
        // succeeded.
        assertEquals("IUU.shareCallBack(0);", js(web.getX5WebView()));
        UMShareAPI.setAnswer(new HashMap<>(), null);
        page(web.getX5WebView()).appShare("Lake", "https://img.example/l.png", "https://app.tourguide.example/s.html", "Lake");
        Host.idle();
        assertEquals("分享成功啦", ShadowToast.getTextOfLatestToast());
        assertEquals("IUU.shareCallBack(1);", js(web.getX5WebView()));
    }

    @Test
    public void payAnswersOfAlipayAndWeChatReachThePayTab() throws Exception {
        MainActivity main = Host.launch(new Intent(app, MainActivity.class));
        main.findViewById(R.id.tab2).performClick();
        Host.idle();
        X5WebView vip = ((BaseFragment) main.getSupportFragmentManager().findFragmentByTag(Tab2Fragment.class.getName())).getWebView();
        // The pay call answers from a worker thread, so the test idles for up to 60 rounds, about
        // a minute, until a script appears. The code must be all digits and not 9000, and the main
        // screen's own view must get the same call.
        page(vip).appCallAliPay("app_id=1&biz_content=%7B%7D&sign=x");
        for (int i = 0; i < 60 && js(vip) == null; i++) {
            Host.idle();
        }
        assertTrue(js(vip), js(vip).matches("IUU\\.alipayComplete\\(\"\\d+\"\\)") && !js(vip).contains("9000"));
        assertEquals(js(vip), js(main.getX5WebView()));

        // WeChat counts as installed once its package is known. The pay request then leaves as an
        // activity start whose extras carry the prepay id and the package value.
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(app.getPackageManager()).installPackage(weChat);
        page(vip).appCallWeiXinPay("partner", "prepay", "Sign=WXPay", "nonce", "1700000000", "sign");
        Bundle request = shadowOf(main).getNextStartedActivity().getExtras();
        assertEquals("prepay", request.getString("_wxapi_payreq_prepayid"));
        assertEquals("Sign=WXPay", request.getString("_wxapi_payreq_packagevalue"));
        PayResp resp = new PayResp();
        resp.errCode = -2;
        resp.errStr = "cancel";
        Bundle answer = new Bundle();
        resp.toBundle(answer);
        // A broadcast sent from WeChat's package context instead of the app's own must not reach
        // the pay tab, so the page keeps the earlier result.
        app.createPackageContext("com.tencent.mm", 0).sendBroadcast(new Intent("WXPAY_BORADCAST_RECEIVER_ACTION").putExtra("status", 0).putExtra("str", "other app"));
        Host.idle();
        assertFalse(js(vip).contains("other app"));
        // Launching WXPayEntryActivity with the PayResp bundle makes it handle the response,
        // broadcast it and finish, and the page then gets errCode and errStr.
        assertTrue(Host.launch(new Intent(app, WXPayEntryActivity.class).putExtras(answer)).isFinishing());
        assertEquals("IUU.weiXinPayComplete(-2,\"cancel\")", js(vip));
        assertEquals(js(vip), js(main.getX5WebView()));
    }

    @Test
    public void taobaoUpdateAndDispatchedCalls() throws Exception {
        BackendServer backend = Host.backend();
        try {
            WebActivity web = open(WebActivity.class, "https://app.tourguide.example/shop.html");
            WebAppInterface page = page(web.getX5WebView());
            // Without the shop app installed, the link opens in the page's own view.
            page.appCallTaoBao("https://item.taobao.com/item.htm?id=1");
            assertEquals("https://item.taobao.com/item.htm?id=1", web.getX5WebView().getUrl());
            PackageInfo taobao = new PackageInfo();
            taobao.packageName = "com.taobao.taobao";
            shadowOf(app.getPackageManager()).installPackage(taobao);
            // Once that package is installed, the link goes to its browser activity with the url
            // as the intent's data.
            page.appCallTaoBao("https://item.taobao.com/item.htm?id=2");
            Intent shop = shadowOf(web).getNextStartedActivity();
            assertEquals("com.taobao.browser.BrowserActivity", shop.getComponent().getClassName());
            assertEquals("https://item.taobao.com/item.htm?id=2", shop.getDataString());

            // checkUpdate asks the backend. The offer dialog is titled with the version name, and
            // its positive button opens the download address.
            page.checkUpdate();
            Host.idle();
            AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("1.1", ((TextView) offer.findViewById(R.id.alertTitle)).getText().toString());
            offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Host.idle();
            assertEquals("https://app.tourguide.example/download/app.apk", shadowOf(web).getNextStartedActivity().getDataString());
            // With versionCode raised to 2, no new dialog appears, so the latest dialog is still
            // the first offer.
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
            page.checkUpdate();
            Host.idle();
            assertSame(offer, ShadowDialog.getLatestDialog());

            // appShowLaunchMovie opens WelcomeVideoActivity with param hind_start_btn.
            page.androidMethod("{\"functionName\":\"appShowLaunchMovie\",\"params\":[]}");
            Host.idle();
            Intent movie = shadowOf(web).getNextStartedActivity();
            assertEquals(WelcomeVideoActivity.class.getName(), movie.getComponent().getClassName());
            assertEquals("hind_start_btn", movie.getStringExtra("param"));
        } finally {
            // The server is stopped even when an assertion fails.
            backend.stop();
        }
    }
}
