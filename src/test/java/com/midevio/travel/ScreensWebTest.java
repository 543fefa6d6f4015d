package com.midevio.travel;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Base64;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.lzy.imagepicker.bean.ImageItem;
import com.midevio.travel.listener.CultureTouchListener;
import com.midevio.travel.listener.WebAppInterface;
import com.midevio.travel.ui.activity.ChatActivity;
import com.midevio.travel.ui.activity.LocateActivity;
import com.midevio.travel.ui.activity.MainActivity;
import com.midevio.travel.ui.activity.OutsideURLActivity;
import com.midevio.travel.ui.activity.ThirdPartyActivity;
import com.midevio.travel.ui.activity.UserDetail;
import com.midevio.travel.ui.activity.WebActivity;
import com.midevio.travel.ui.x5.utils.X5WebView;
import com.midevio.travel.utils.PrefsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The web screens, as a person and the pages use them. */
@RunWith(RobolectricTestRunner.class)
public class ScreensWebTest {

    private static final String HOST = "https://app.tourguide.example/";
    private static final String DOT = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void webScreenClosesItsDialogSavesPicturesAndLeavesThroughThePage() throws Exception {
        WebActivity culture = Host.launch(Host.route(HOST + "culture.html?id=3"));
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        finish(culture.getX5WebView());
        assertFalse(loading.isShowing());
        WebView view = (WebView) culture.getX5WebView().getView();
        assertTrue(shadowOf(view).getOnTouchListener() instanceof CultureTouchListener);
        WebView.HitTestResult hit = ReflectionHelpers.callConstructor(WebView.HitTestResult.class);
        ReflectionHelpers.callInstanceMethod(hit, "setType", ClassParameter.from(int.class, WebView.HitTestResult.IMAGE_TYPE));
        ReflectionHelpers.callInstanceMethod(hit, "setExtra", ClassParameter.from(String.class, DOT));
        shadowOf(view).setHitTestResult(hit);
        assertTrue(shadowOf(view).getOnLongClickListener().onLongClick(view));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Host.idle();
        String saved = ShadowToast.getTextOfLatestToast();
        assertTrue(saved, saved.startsWith("图片已保存到") && new File(saved.substring(6)).length() > 0);
        culture.onBackPressed();
        assertEquals("IUU.goBack();", shadowOf(view).getLastEvaluatedJavascript());
        assertFalse(culture.isFinishing());

        WebActivity plain = open(WebActivity.class, HOST + "news.html");
        assertNull(shadowOf((WebView) plain.getX5WebView().getView()).getOnTouchListener());
        WebActivity protocol = open(WebActivity.class, HOST + "user/protocol.html");
        page(protocol.getX5WebView()).goBack();
        assertTrue(protocol.isFinishing());
        assertEquals(2, shadowOf(protocol).getResultCode());
    }

    @Test
    public void thirdPartyScreenFollowsTheTitleHandsOnSchemesAndStepsBack() throws Exception {
        ThirdPartyActivity third = Host.launch(Host.route("https://shop.example/a.html"));
        WebView view = (WebView) third.getX5WebView().getView();
        ShadowWebView shadow = shadowOf(view);
        shadow.getWebChromeClient().onReceivedTitle(view, "Shop");
        assertEquals("Shop", ((TextView) third.findViewById(R.id.tv_title)).getText().toString());
        for (String url : new String[]{"weixin://dl/pay", "alipays://platformapi", "mailto://a@b.example", "tel://10086", "mailto:a@b.example", "tel:10086"}) {
            assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(view, url));
            Intent other = shadowOf(third).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, other.getAction());
            assertEquals(url, other.getDataString());
        }
        assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading(view, "https://shop.example/b.html"));

        shadow.pushEntryToHistory("https://shop.example/b.html");
        shadow.pushEntryToHistory("https://shop.example/c.html");
        back(third);
        assertEquals("https://shop.example/b.html", view.getUrl());
        shadow.pushEntryToHistory("https://shop.example/c.html");
        shadow.pushEntryToHistory("https://shop.example/messageboard.html");
        third.findViewById(R.id.back).performClick();
        assertEquals("https://shop.example/b.html", view.getUrl());
        assertEquals(3, shadow.getGoBackInvocations());
        assertFalse(third.isFinishing());
        back(third);
        assertTrue(third.isFinishing());
    }

    @Test
    public void outsideLocateChatAndUserDetailScreens() throws Exception {
        OutsideURLActivity outside = open(OutsideURLActivity.class, "https://news.example/a.html");
        ShadowWebView outPage = shadowOf((WebView) outside.initWebView().getView());
        outPage.pushEntryToHistory("https://news.example/b.html");
        outPage.pushEntryToHistory("https://news.example/c.html");
        back(outside);
        assertEquals(1, outPage.getGoBackInvocations());
        assertNull(shadowOf(outside).getNextStartedActivity());
        back(outside);
        assertTrue(outside.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(outside).getNextStartedActivity().getComponent().getClassName());
        OutsideURLActivity closing = open(OutsideURLActivity.class, "https://news.example/a.html");
        closing.closePage(null);
        assertTrue(closing.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(closing).getNextStartedActivity().getComponent().getClassName());

        PrefsUtils.put(app, "longitude", "120.1");
        PrefsUtils.put(app, "latitude", "30.2");
        LocateActivity locate = Host.launch(Host.route(HOST + "map/locate.html"));
        ShadowWebView locPage = shadowOf((WebView) locate.getX5WebView().getView());
        assertEquals("IUU.locateLatLng(\"120.1;30.2\")", locPage.getLastEvaluatedJavascript());
        PrefsUtils.put(app, "longitude", "121.5");
        finish(locate.getX5WebView());
        assertEquals("IUU.locateLatLng(\"121.5;30.2\")", locPage.getLastEvaluatedJavascript());

        ChatActivity chat = Host.launch(Host.route(HOST + "chat.html"));
        Uri[][] picked = {null};
        assertTrue(chat.getX5WebView().getWebChromeClient().onShowFileChooser(chat.getX5WebView(), v -> picked[0] = v, null));
        var chooser = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Uri file = Uri.parse("content://media/external/file/7");
        shadowOf(chat).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, picked[0]);

        UserDetail user = Host.launch(Host.route(HOST + "user/infomation.html"));
        var asked = shadowOf(user).getLastRequestedPermission();
        assertArrayEquals(new String[]{"android.permission.CAMERA"}, asked.requestedPermissions);
        page(user.getX5WebView()).androidMethod("{\"functionName\":\"appCallCamera\",\"params\":[]}");
        var camera = shadowOf(user).getNextStartedActivityForResult();
        assertTrue(camera.intent.getBooleanExtra("TAKE", false));
        File photo = new File(app.getFilesDir(), "photo.jpg");
        ImageIO.write(new BufferedImage(1200, 600, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        ImageItem item = new ImageItem();
        item.path = photo.getPath();
        shadowOf(user).receiveResult(camera.intent, 1004, new Intent().putExtra("extra_result_items", new ArrayList<>(List.of(item))));
        String js = shadowOf((WebView) user.getX5WebView().getView()).getLastEvaluatedJavascript();
        assertTrue(js.startsWith("infomation.setAvatar(\""));
        byte[] jpeg = Base64.decode(js.substring(22, js.length() - 2), 0);
        Bitmap avatar = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(300, avatar.getWidth());
        assertEquals(600, avatar.getHeight());
    }

    private <T extends Activity> T open(Class<T> screen, String url) throws Exception {
        return Host.launch(new Intent(app, screen).putExtra("url", url));
    }

    private static void back(Activity screen) {
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private static void finish(X5WebView x5) throws Exception {
        x5.getWebViewClient().onPageFinished(x5, x5.getUrl());
        Host.idle();
    }

    private static WebAppInterface page(X5WebView x5) {
        return (WebAppInterface) shadowOf((WebView) x5.getView()).getJavascriptInterface("app");
    }
}
