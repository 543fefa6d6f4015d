/*
 * Exercises how location reaches the app's web pages through the JavaScript bridge named "app",
 * using simulated GPS fixes and a local backend. The static helpers unwrap an X5WebView to the
 * platform WebView that Robolectric shadows. They fire page-finished, read the last script sent,
 * return values to that script's callback and post fixes. The map and ball tests reuse them. Tests
 * cover sending and caching the fix, the nearest-area dialog and its buttons, and the list of
 * installed map apps used for navigation.
 */
package com.midevio.travel;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.midevio.travel.base.BaseFragment;
import com.midevio.travel.bean.NearestScenic;
import com.midevio.travel.bean.Point;
import com.midevio.travel.listener.WebAppInterface;
import com.midevio.travel.ui.activity.MainActivity;
import com.midevio.travel.ui.activity.WebActivity;
import com.midevio.travel.ui.fragment.Tab1Fragment;
import com.midevio.travel.ui.fragment.Tab3Fragment;
import com.midevio.travel.ui.x5.utils.X5WebView;
import com.midevio.travel.utils.CacheStore;
import com.midevio.travel.utils.LocationUtils;
import com.midevio.travel.utils.PrefsUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Before and after each test the shared client is torn down and location permission is
     * granted, so no client from another test keeps listening.
     */
    @Before
    @After
    public void freshClient() {
        LocationUtils.destroy();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @Test
    public void tabPageFinishSendsTheFixStoresItAndCachesTheNearestArea() throws Exception {
        BackendServer backend = Host.backend();
        try {
            MainActivity main = Host.launch(new Intent(app, MainActivity.class));
            X5WebView tab1 = tab(main, Tab1Fragment.class);
            // Once the tab's page has finished loading, the first fix reaches it as
            // IUU.locateLatLng with double quotes. The fix is also stored in preferences and as a
            // cached Point, and used to fetch and cache the nearest scenic area.
            finish(tab1);
            Host.idle();
            gps(120.15, 30.25);
            Host.idle();
            assertEquals("IUU.locateLatLng(\"120.15;30.25\")", js(tab1));
            assertEquals("120.15", PrefsUtils.get(app, "longitude", ""));
            assertEquals(30.25, ((Point) new CacheStore(app, "point").load()).getLatitude(), 0);
            assertEquals("西湖", ((NearestScenic) new CacheStore(app, "nearestScenic").load()).getScenicName());

            X5WebView page = main.getX5WebView();
            // With a fix already cached, androidLocate answers at once without waiting for a new
            // fix.
            bridge(page).androidLocate();
            assertEquals("IUU.locateLatLng(\"120.15;30.25\")", js(page));

            X5WebView tab3 = tab(main, Tab3Fragment.class);
            finish(tab3);
            Host.idle();
            // After androidStopLoc, a new fix reaches neither the just-finished tab nor
            // preferences, which keep the earlier longitude.
            bridge(page).androidStopLoc();
            gps(121.0, 31.0);
            Host.idle();
            assertNull(js(tab3));
            assertEquals("120.15", PrefsUtils.get(app, "longitude", ""));
        } finally {
            backend.stop();
        }
    }

    @Test
    public void locateWithNoFixCachedStartsLocatingAndSendsTheFirstFix() throws Exception {
        WebActivity web = Host.launch(new Intent(app, WebActivity.class).putExtra("url", "https://app.tourguide.example/scenic.html"));
        X5WebView page = web.getX5WebView();
        bridge(page).androidLocate();
        Host.idle();
        assertNull(js(page));
        gps(120.15, 30.25);
        Host.idle();
        assertEquals("IUU.locateLatLng(\"120.15;30.25\")", js(page));
    }

    @Test
    public void nearestAreaAsksForAFixFirstThenShowsTheDialogWhoseButtonsCloseIt() throws Exception {
        BackendServer backend = Host.backend();
        try {
            MainActivity main = Host.launch(new Intent(app, MainActivity.class));
            X5WebView page = main.getX5WebView();
            bridge(page).appShowNearbyView();
            Host.idle();
            // Before any fix, the nearby request shows a dialog other than the area dialog, since
            // that dialog has no scenic name view.
            assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.scenicName));
            gps(120.15, 30.25);
            Host.idle();

            bridge(page).appMethodAfterBoot();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals("西湖", text(dialog, R.id.scenicName));
            assertTrue(text(dialog, R.id.scenicIntro).startsWith("杭州城西"));
            // The fix at (120.15, 30.25) and the area at (120.1454, 30.2425), whose coordinates
            // appear in the map URI below, are about 0.44 km apart east-west and 0.83 km
            // north-south. That gives about 0.94 km in all.
            assertEquals("0.94 km", text(dialog, R.id.distance));
            assertEquals("https://img.tourguide.example/scenic/1001.jpg-slim",
                    ReflectionHelpers.getField(dialog.findViewById(R.id.scenicImg).getTag(), "model"));
            // While the area dialog shows, the floating ball is absent. Closing the dialog brings
            // the ball back, and a second after-boot call shows no new dialog.
            assertNull(main.findViewById(R.id.float_img));
            dialog.findViewById(R.id.close_dialog).performClick();
            assertFalse(dialog.isShowing());
            assertNotNull(main.findViewById(R.id.float_img));
            bridge(page).appMethodAfterBoot();
            assertSame(dialog, ShadowDialog.getLatestDialog());

            bridge(page).appShowNearbyView();
            ShadowDialog.getLatestDialog().findViewById(R.id.more).performClick();
            Intent more = shadowOf(main).getNextStartedActivity();
            assertEquals(WebActivity.class.getName(), more.getComponent().getClassName());
            assertEquals("https://portal.example/nearby.html", more.getStringExtra("url"));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());

            bridge(page).appShowNearbyView();
            ShadowDialog.getLatestDialog().findViewById(R.id.into_map).performClick();
            // Into-map sends the page IUU.startTravel with the area's id and name as JSON, and it
            // also brings the ball back.
            assertTrue(js(page).startsWith("IUU.startTravel({\"scenicId\":\"1001\",\"scenicName\":\"西湖\""));
            assertNotNull(main.findViewById(R.id.float_img));

            // With one map app installed, open_map dismisses the dialog and offers a chooser. Row
            // 0 builds a viewMap URI from the app's label and the area's coordinates and name.
            install("com.autonavi.minimap");
            bridge(page).appShowNearbyView();
            dialog = ShadowDialog.getLatestDialog();
            dialog.findViewById(R.id.open_map).performClick();
            assertFalse(dialog.isShowing());
            assertEquals("androidamap://viewMap?sourceApplication=" + app.getApplicationInfo().loadLabel(app.getPackageManager())
                    + "&lat=30.2425&lon=120.1454&poiname=西湖&dev=0", choose(main, 0).getDataString());
        } finally {
            backend.stop();
        }
    }

    @Test
    public void navigationListsExactlyTheInstalledMapAppsAndOpensTheChosenOne() throws Exception {
        MainActivity main = Host.launch(new Intent(app, MainActivity.class));
        WebAppInterface bridge = bridge(main.getX5WebView());
        bridge.appCallNavigation(30.2425, 120.1454, "西湖");
        // With no map app installed, navigation only shows the no_map toast.
        assertEquals(app.getString(R.string.no_map), ShadowToast.getTextOfLatestToast());

        install("com.tencent.map");
        install("com.baidu.BaiduMap");
        bridge.appCallNavigation(30.2425, 120.1454, "西湖");
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // With two apps installed the chooser lists exactly those two. Each row starts an intent
        // limited to its app's package and carrying that app's route URI.
        assertEquals(2, list.getCount());
        assertEquals("腾讯地图", list.getItemAtPosition(0));
        Intent tencent = choose(main, 0);
        assertEquals("com.tencent.map", tencent.getPackage());
        assertEquals("qqmap://map/routeplan?type=drive&from=我的位置&fromcoord=30.2425,120.1454&to=西湖&tocoord=30.2425,120.1454",
                tencent.getDataString());
        bridge.appCallNavigation(30.2425, 120.1454, "西湖");
        Intent baidu = choose(main, 1);
        assertEquals("com.baidu.BaiduMap", baidu.getPackage());
        assertTrue(baidu.getDataString().startsWith("bdapp://map/direction?destination=latlng:30.2425,120.1454|name:西湖&"));
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private void install(String pkg) {
        // Registering just a package name with the shadow package manager is enough for the app to
        // see that package as installed.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Picks the row of the map chooser now showing and returns what it started. */
    private static Intent choose(MainActivity main, int row) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(list.getChildAt(row), row, row);
        return shadowOf(main).getNextStartedActivity();
    }

    static X5WebView tab(MainActivity main, Class<?> tab) {
        // Fragments are looked up by a tag equal to their class name, so this finds a tab only
        // after it has been added.
        return ((BaseFragment) main.getSupportFragmentManager().findFragmentByTag(tab.getName())).getWebView();
    }

    static android.webkit.WebView view(X5WebView x5) {
        // Under Robolectric the X5WebView's inner view is the platform WebView, whose shadow
        // records scripts, clients and bridges.
        return (android.webkit.WebView) x5.getView();
    }

    static void finish(X5WebView x5) {
        // Calls onPageFinished directly on the client the page registered, with the page's current
        // URL, as if loading had just ended.
        shadowOf(view(x5)).getWebViewClient().onPageFinished(view(x5), x5.getUrl());
    }

    static String js(X5WebView x5) {
        // Only the last script is kept, so a test must read it before the next script replaces it.
        // The value is null when no script has run.
        return shadowOf(view(x5)).getLastEvaluatedJavascript();
    }

    static WebAppInterface bridge(X5WebView x5) {
        return (WebAppInterface) shadowOf(view(x5)).getJavascriptInterface("app");
    }

    static void gps(double lon, double lat) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(lon);
        fix.setLatitude(lat);
        // Three seconds of idle time come first, so consecutive fixes carry times at least three
        // seconds apart once the stamps below are taken from the advanced clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Idling after simulateLocation runs the listeners posted to the main looper before the
        // test checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void answer(X5WebView x5, String value) {
        // Returns a value, as JSON text, to the callback of the last evaluateJavascript, so the
        // code waiting for the page's reply carries on.
        shadowOf(view(x5)).getLastEvaluatedJavascriptCallback().onReceiveValue(value);
    }
}
