/*
 * Robolectric tests that drive MainActivity the way a person and its web pages would: clicking and
 * long-pressing tabs, pressing back, sending broadcasts and calling the bridge object each tab's
 * web view exposes under the name "app". Each test starts a fresh MainActivity through main(),
 * which grants location permissions first. Outcomes are read back through shadows and through
 * PrefsUtils: per-tab reload counts, started intents, the latest dialog, window flags and stored
 * values. Effects of broadcasts and bridge calls are checked only after Host.idle().
 */
package com.midevio.travel;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.midevio.travel.base.BaseFragment;
import com.midevio.travel.listener.WebAppInterface;
import com.midevio.travel.ui.activity.ChatActivity;
import com.midevio.travel.ui.activity.LocateActivity;
import com.midevio.travel.ui.activity.LoginActivity;
import com.midevio.travel.ui.activity.MainActivity;
import com.midevio.travel.ui.activity.MapActivity;
import com.midevio.travel.ui.activity.PersonalLetterActivity;
import com.midevio.travel.ui.activity.ThirdPartyActivity;
import com.midevio.travel.ui.activity.UserDetail;
import com.midevio.travel.ui.activity.WebActivity;
import com.midevio.travel.ui.activity.WelcomeVideoActivity;
import com.midevio.travel.ui.fragment.Tab1Fragment;
import com.midevio.travel.ui.fragment.Tab2Fragment;
import com.midevio.travel.ui.fragment.Tab3Fragment;
import com.midevio.travel.ui.fragment.Tab4Fragment;
import com.midevio.travel.ui.fragment.Tab5Fragment;
import com.midevio.travel.ui.x5.utils.X5WebView;
import com.midevio.travel.utils.PrefsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's tabs and the page broadcasts, as a person and the pages use them. */
@RunWith(RobolectricTestRunner.class)
public class ScreensMainTest {

    /**
     * Prefix joined to relative page paths to build the links that the web view clients judge.
     */
    private static final String HOST = "https://app.tourguide.example/";
    /**
     * The order here fixes the index order of reloads(). For example, List.of(0, 1, 0, 0, 0) means
     * only the Tab2Fragment page reloaded.
     */
    private static final Class<?>[] TABS = {Tab1Fragment.class, Tab2Fragment.class, Tab3Fragment.class, Tab4Fragment.class, Tab5Fragment.class};
    /**
     * Shared by the preference reads and writes, the broadcasts and the database checks in each
     * test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void tabsSwitchTheTipFadesBackSaysGoodbyeAndResultsReachTheTabs() throws Exception {
        MainActivity main = main();
        View tip = main.findViewById(R.id.hot_tips);
        // With no stored click count, the hot tip starts out visible.
        assertEquals(View.VISIBLE, tip.getVisibility());
        main.findViewById(R.id.tab2).performClick();
        Host.idle();
        for (Class<?> tab : TABS) {
            // After the second tab is clicked, exactly that fragment is shown and the other four
            // are hidden.
            assertEquals(tab != Tab2Fragment.class, tab(main, tab).isHidden());
        }
        assertEquals(R.mipmap.icon_vip_press, shadowOf(((ImageView) main.findViewById(R.id.tab2_img)).getDrawable()).getCreatedFromResId());
        assertEquals(main.getColor(R.color.tab_text_press_color), ((TextView) main.findViewById(R.id.tab2_tv)).getCurrentTextColor());
        // The tip stays up after this click and goes after the next one, once the stored count
        // reaches 3. That count is made of the tab click plus two guess clicks.
        main.findViewById(R.id.guess).performClick();
        assertEquals(View.VISIBLE, tip.getVisibility());
        main.findViewById(R.id.guess).performClick();
        assertEquals(View.GONE, tip.getVisibility());
        assertEquals(3, PrefsUtils.get(app, "homePageClickTimes", 0));
        // Without test-channel meta-data, a long press on the first tab leaves the URL box hidden.
        main.findViewById(R.id.tab1).performLongClick();
        assertEquals(View.GONE, main.findViewById(R.id.et_url).getVisibility());

        // The bridge takes JSON naming a function and its params. appCallAlbum must open a picker
        // for result with request code 100.
        page(main.getX5WebView()).androidMethod("{\"functionName\":\"appCallAlbum\",\"params\":[1]}");
        var album = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(100, album.requestCode);
        shadowOf(main).receiveResult(album.intent, Activity.RESULT_OK, null);
        // An OK album result reloads the first three tab pages once each and leaves tabs four and
        // five alone.
        assertEquals(List.of(1, 1, 1, 0, 0), reloads(main));

        // The first back press only shows a goodbye dialog. The second one finishes the activity.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Dialog goodbye = ShadowDialog.getLatestDialog();
        // The dialog's content layout holds its message as the second child of its first view.
        ViewGroup box = (ViewGroup) ((ViewGroup) goodbye.findViewById(android.R.id.content)).getChildAt(0);
        String text = ((TextView) box.getChildAt(1)).getText().toString();
        assertEquals(10, AudioState.getGoodbyeTexts(main).length);
        assertTrue(text, Arrays.asList(AudioState.getGoodbyeTexts(main)).contains(text));
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }

    @Test
    public void urlBoxOnlyInATestChannelAndTheTipStaysGoneOnTheNextStart() throws Exception {
        PrefsUtils.put(app, "homePageClickTimes", 3);
        // Puts UMENG_CHANNEL meta-data on the package info before launch, which is what lets the
        // long press show the URL box.
        ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        info.metaData = new Bundle();
        info.metaData.putString("UMENG_CHANNEL", "beta-test");
        MainActivity main = main();
        // The count of 3 stored before start keeps the tip hidden from the first frame.
        assertEquals(View.GONE, main.findViewById(R.id.hot_tips).getVisibility());
        EditText box = main.findViewById(R.id.et_url);
        main.findViewById(R.id.tab1).performLongClick();
        assertEquals(View.VISIBLE, box.getVisibility());
        // Paired inputs and expectations. A full URL opens as typed, empty text opens the test
        // page, and "movie" starts the welcome video with no url extra.
        String[] sent = {"https://guide.example/a.html", "", "movie"};
        String[] opened = {"https://guide.example/a.html", "https://testapi.tripguide.example/app_html_test/", null};
        for (int i = 0; i < 3; i++) {
            box.setText(sent[i]);
            box.onEditorAction(EditorInfo.IME_ACTION_SEND);
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals((i < 2 ? WebActivity.class : WelcomeVideoActivity.class).getName(), next.getComponent().getClassName());
            assertEquals(opened[i], next.getStringExtra("url"));
        }
        // A second long press toggles the box off again.
        main.findViewById(R.id.tab1).performLongClick();
        assertEquals(View.GONE, box.getVisibility());
    }

    @Test
    public void pageBroadcastsRefreshAndCloseScreensAndLoginIsStored() throws Exception {
        MainActivity main = main();
        // Tab five's bridge sends every page broadcast in this test.
        WebAppInterface center = page(tab(main, Tab5Fragment.class).getWebView());
        WebActivity culture = Host.launch(Host.follow(main, tab(main, Tab1Fragment.class).getWebView(), HOST + "culture.html?id=3"));
        app.sendBroadcast(new Intent("REFRESH_BORADCAST_RECEIVER_ACTION"));
        center.appRefresh("pay_vip.html");
        Host.idle();
        // After the generic refresh broadcast and appRefresh("pay_vip.html"), only the second tab
        // has reloaded. The open culture screen has not.
        assertEquals(List.of(0, 1, 0, 0, 0), reloads(main));
        assertEquals(0, web(culture.getX5WebView()).getReloadInvocations());
        // Naming the culture page reloads the WebActivity showing it.
        center.appRefresh("culture.html");
        Host.idle();
        assertEquals(1, web(culture.getX5WebView()).getReloadInvocations());

        WebView centerView = (WebView) tab(main, Tab5Fragment.class).getWebView().getView();
        // The login link is taken over: the client returns true and starts LoginActivity for
        // result 100 instead of loading it.
        assertTrue(shadowOf(centerView).getWebViewClient().shouldOverrideUrlLoading(centerView, HOST + "user/login.html?first=1"));
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName() + " 100", login.intent.getComponent().getClassName() + " " + login.requestCode);
        assertEquals("https://app.tripguide.example/", PrefsUtils.get(app, "pre_login_page", ""));
        // A successful login reloads every tab and asks the main page for its token from
        // localStorage.
        center.appLoginSuccess();
        Host.idle();
        assertEquals(List.of(1, 2, 1, 1, 1), reloads(main));
        ShadowWebView mainPage = web(main.getX5WebView());
        assertEquals("localStorage.getItem(\"iuu-token\");", mainPage.getLastEvaluatedJavascript());
        // The script result arrives JSON-quoted and is stored without the quotes.
        mainPage.getLastEvaluatedJavascriptCallback().onReceiveValue("\"tok-1\"");
        assertEquals(2, PrefsUtils.get(app, "LOGIN_TIMES", 1));
        assertEquals(true, PrefsUtils.get(app, "isLogin", false));
        assertEquals("tok-1", PrefsUtils.get(app, "iuu-token", ""));
        // The return page is set before logout. Logout then reloads only the fifth tab once more
        // and clears isLogin.
        PrefsUtils.put(app, "pre_login_page", HOST + "user/center.html");
        center.appLoginOut();
        Host.idle();
        assertEquals(List.of(1, 2, 1, 1, 2), reloads(main));
        assertEquals(false, PrefsUtils.get(app, "isLogin", true));
        // Closing by page name finishes the screen that shows that page.
        center.appClosePage("culture.html");
        Host.idle();
        assertTrue(culture.isFinishing());

        int translucent = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        center.setStatusBar(false);
        assertEquals(0, main.getWindow().getAttributes().flags & translucent);
        center.setStatusBar(true);
        assertEquals(translucent, main.getWindow().getAttributes().flags & translucent);
        ViewGroup dragger = (ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        // Runs the float-ball calls off the main thread, as page script does. The drag container
        // keeps one child with the ball closed and two with it shown.
        onBridge(center::closeFloatBall);
        assertEquals(1, dragger.getChildCount());
        onBridge(center::showFloatBall);
        assertEquals(2, dragger.getChildCount());

        // The first start cleared the page cache and stamped oldTime. A second start right after
        // does not clear it again.
        assertTrue(mainPage.wasClearCacheCalled());
        assertTrue((long) PrefsUtils.get(app, "oldTime", 0L) > 0);
        MainActivity next = main();
        assertFalse(web(next.getX5WebView()).wasClearCacheCalled());
        // Creates the database file so the check can show that appClearCache deletes it along with
        // the web view cache.
        app.openOrCreateDatabase("webview.db", 0, null).close();
        page(next.getX5WebView()).appClearCache();
        assertTrue(web(next.getX5WebView()).wasClearCacheCalled());
        assertFalse(Arrays.asList(app.databaseList()).contains("webview.db"));
    }

    @Test
    public void pageLinksOpenTheScreensMadeForThemAndOtherLinksStay() throws Exception {
        MainActivity main = main();
        X5WebView index = tab(main, Tab1Fragment.class).getWebView();
        // Links pair by index with the screens expected to open for them. Each started intent must
        // carry the link as its url extra.
        String[] links = {"map/map.html?scenicId=7", "visitNotes.html?sid=s1", "user/infomation.html", "culture.html?id=3",
                "user/protocol.html", "map/locate.html", "chat.html", "https://shop.example/a.html"};
        Class<?>[] screens = {MapActivity.class, PersonalLetterActivity.class, UserDetail.class, WebActivity.class,
                WebActivity.class, LocateActivity.class, ChatActivity.class, ThirdPartyActivity.class};
        for (int i = 0; i < links.length; i++) {
            // Relative paths get HOST in front, and absolute links are used as they are.
            String link = links[i].startsWith("https:") ? links[i] : HOST + links[i];
            Intent started = Host.follow(main, index, link);
            assertEquals(screens[i].getName() + " " + link, started.getComponent().getClassName() + " " + started.getStringExtra("url"));
        }
        // A page with no screen of its own is not taken over, and nothing is started.
        assertFalse(index.getWebViewClient().shouldOverrideUrlLoading(index, HOST + "scenic.html"));
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        WebActivity culture = Host.launch(Host.follow(main, index, HOST + "culture.html?id=3"));
        X5WebView page = culture.getX5WebView();
        // Inside WebActivity the protocol link stays in the page, although from the index page it
        // opens a new screen.
        assertFalse(page.getWebViewClient().shouldOverrideUrlLoading(page, HOST + "user/protocol.html"));
        assertNull(shadowOf(culture).getNextStartedActivity());
    }

    private MainActivity main() throws Exception {
        // Grants location permissions before every launch of the main screen.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        return Host.launch(new Intent(app, MainActivity.class));
    }

    /** Calls the bridge on a thread of its own, as the page's script does. */
    private static void onBridge(Runnable call) throws InterruptedException {
        // Holds any exception thrown on the other thread. join() makes that write visible here
        // before the assert.
        Throwable[] thrown = {null};
        Thread bridge = new Thread(call);
        bridge.setUncaughtExceptionHandler((thread, e) -> thrown[0] = e);
        bridge.start();
        bridge.join();
        Host.idle();
        assertNull(thrown[0]);
    }

    private static BaseFragment tab(MainActivity main, Class<?> tab) {
        // Fragments are looked up by a tag equal to their class name.
        return (BaseFragment) main.getSupportFragmentManager().findFragmentByTag(tab.getName());
    }

    private static List<Integer> reloads(MainActivity main) {
        List<Integer> counts = new ArrayList<>();
        for (Class<?> tab : TABS) {
            counts.add(web(tab(main, tab).getWebView()).getReloadInvocations());
        }
        return counts;
    }

    private static ShadowWebView web(X5WebView x5) {
        // The view behind the X5 wrapper is cast to a platform WebView so its Robolectric shadow
        // can be read.
        return shadowOf((WebView) x5.getView());
    }

    private static WebAppInterface page(X5WebView x5) {
        // The bridge object is registered on each web view under the name "app".
        return (WebAppInterface) web(x5).getJavascriptInterface("app");
    }
}
