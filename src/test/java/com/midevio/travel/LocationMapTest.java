/*
 * Drives the map activity and its two location services through Robolectric shadows. It feeds
 * simulated GPS fixes and reads what the services broadcast, what they post as a notification and
 * what they send to the page. Each test opens the map, which starts the location service. The test
 * then builds both services by hand and registers their binders, so binds made while they start
 * reach these instances. Fixes are filtered before the page sees them, accepted points are
 * uploaded with the page's token, and closing the map tears everything down.
 */
package com.midevio.travel;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.media.AudioManager;
import android.view.KeyEvent;

import com.midevio.travel.service.LocationHelperService;
import com.midevio.travel.service.LocationService;
import com.midevio.travel.ui.activity.MapActivity;
import com.midevio.travel.ui.x5.utils.X5WebView;
import com.midevio.travel.utils.LocationUtils;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.Map;

import backend.BackendServer;

import static com.midevio.travel.LocationTest.gps;
import static com.midevio.travel.LocationTest.js;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationMapTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MapActivity> map;
    private LocationService service;
    private LocationHelperService helper;

    /**
     * Runs around every test, so the shared client in LocationUtils never carries into the next
     * test and location permission is always granted.
     */
    @Before
    @After
    public void grant() {
        LocationUtils.destroy();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @Test
    public void mapRunsTheForegroundServiceWhoseFixesComeAsBroadcastsWithNoticesUntilClosed() throws Exception {
        open();
        // This is a second start, id 2, after the one that open() sends. Both services then hold
        // the same foreground notification id.
        service.onStartCommand(null, 0, 2);
        assertEquals(123321, shadowOf(service).getLastForegroundNotificationId());
        assertNotNull(shadowOf(service).getLastForegroundNotification().getSmallIcon());
        assertEquals(123321, shadowOf(helper).getLastForegroundNotificationId());
        gps(120.15, 30.25);
        assertEquals(1, fixes());
        Intent fix = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertArrayEquals(new double[]{120.15, 30.25}, fix.getDoubleArrayExtra("Location"), 0);
        assertEquals("定位成功", notice());

        LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With the GPS provider turned off, no fix broadcast follows and the notice text switches
        // to the failure message with its error code.
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Host.idle();
        assertEquals(1, fixes());
        assertEquals("定位失败，错误码：13", notice());
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // Destroying the map stops the foreground service, unregisters the close receiver and
        // unbinds both services. A later fix therefore adds no broadcast, and the count stays at
        // 1.
        map.pause().stop().destroy();
        Host.idle();
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().noneMatch(r -> r.intentFilter.hasAction("com.midevio.travel.service.CloseService")));
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        gps(120.15, 30.25);
        assertEquals(1, fixes());
    }

    @Test
    public void acceptedFixesAreRecordedUploadedWithTheTokenAndDrawnOnTheReopenedMap() throws Exception {
        BackendServer backend = Host.backend();
        try {
            X5WebView page = open();
            // The first three fixes are ignored, so only the fourth reaches the page as
            // IUU.locateLatLng.
            for (int i = 0; i < 4; i++) {
                gps(120.15, 30.25);
            }
            assertEquals("IUU.locateLatLng('120.15;30.25');", js(page));
            // Each answer hands a value to the callback of the last evaluated script. After this
            // first true, the map asks the page for the scenic spot id.
            LocationTest.answer(page, "true");
            assertEquals("map.latLngGetScenicSpotId();", js(page));
            LocationTest.answer(page, "\"S1\"");
            // At latitude 30.25, 0.0001° of longitude is about 9.6 m, so this fix is about 14 m
            // from the first one. That is inside the kept 10 to 20 m band, so it becomes the
            // second footprint. The next answers are the page's true and its token.
            gps(120.15015, 30.25);
            LocationTest.answer(page, "true");
            LocationTest.answer(page, "\"tok\"");
            Host.idle();
            Map<String, String> sent = backend.footprints().get(0);
            assertEquals("tok", sent.get("token"));
            assertEquals("S1", new JSONArray(sent.get("spots")).getJSONObject(0).get("spotId"));
            assertEquals(120.15015, new JSONArray(sent.get("footprints")).getJSONObject(1).getDouble("lng"), 0);

            ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
            map.get().onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
            assertEquals("map.setProgressVolume(0.2)", js(page));

            map.pause().stop().destroy();
            // Reopening the map and finishing its page redraws the stored walk as a polyline of
            // both points, each given as [longitude, latitude].
            X5WebView again = launch().get().getX5WebView();
            LocationTest.finish(again);
            assertEquals("map.setWalkPolyLine([[120.15,30.25],[120.15015,30.25]])", js(again));
        } finally {
            backend.stop();
        }
    }

    @Test
    public void mapIgnoresThreeFixesDropsUnder10mTakesUnder20mAndInterpolatesFarther() throws Exception {
        X5WebView page = open();
        map.pause().resume();
        for (int i = 0; i < 3; i++) {
            gps(120.15, 30.25);
        }
        assertNull(js(page));
        gps(120.15, 30.25);
        LocationTest.answer(page, "false");
        // A shift of 0.00009° is about 8.7 m here, under 10 m, so the fix is dropped and the last
        // script is still the one for the first point.
        gps(120.15009, 30.25);
        assertEquals("IUU.locateLatLng('120.15;30.25');", js(page));
        // A shift of 0.0002° from the first point is about 19 m, under 20 m, so this fix is sent
        // unchanged.
        gps(120.1502, 30.25);
        assertEquals("IUU.locateLatLng('120.1502;30.25');", js(page));
        // This fix is about 48 m past the last sent point, so it is not sent as it is: 120.1507
        // goes out as 120.15045, halfway from 120.1502.
        gps(120.1507, 30.25);
        assertEquals(120.15045, sentLongitude(page), 1e-9);
        // The next far fix is also moved back toward the earlier points, so 120.15105 goes out as
        // 120.1506.
        gps(120.15105, 30.25);
        assertEquals(120.1506, sentLongitude(page), 1e-9);
    }

    /**
     * Builds the map for a scenic page through the app's router and runs queued main-thread work.
     * The controller is kept so tests can pause and destroy the map later.
     */
    private ActivityController<MapActivity> launch() throws Exception {
        map = Robolectric.buildActivity(MapActivity.class, Host.route("https://app.tourguide.example/map/map.html?scenicId=1001")).setup();
        Host.idle();
        return map;
    }

    /** Opens the map page and runs the service it starts, bound to its helper as on a device. */
    private X5WebView open() throws Exception {
        launch();
        // The first started service is not the location one and is skipped; the second must be
        // LocationService.
        shadowOf(app).getNextStartedService();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LocationService.class.getName(), started.getComponent().getClassName());
        ServiceController<LocationService> location = Robolectric.buildService(LocationService.class, started).create();
        ServiceController<LocationHelperService> helping = Robolectric.buildService(LocationHelperService.class);
        service = location.get();
        helper = helping.get();
        // Binders are registered before either service is created or started, so any bind they
        // make while starting resolves to these instances.
        bind(service);
        bind(helper);
        helping.create();
        location.startCommand(0, 1);
        return map.get().getX5WebView();
    }

    private void bind(Service s) {
        // The intent carries the class name as its action plus an explicit component. The binder
        // from onBind is then what Robolectric hands to a bindService call with a matching intent.
        Intent intent = new Intent(s.getClass().getName()).setComponent(new ComponentName(app, s.getClass()));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), s.onBind(intent));
    }

    private long fixes() {
        // Only broadcasts with the map's receiver action are counted, so other broadcasts never
        // change the fix count.
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> MapActivity.RECEIVER_ACTION.equals(i.getAction())).count();
    }

    private String notice() {
        Notification notice = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1001);
        return notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private static double sentLongitude(X5WebView page) {
        // Takes a script like IUU.locateLatLng('120.15045;30.25'); and returns the text between
        // the first pair of single quotes, up to the semicolon, as a number: here 120.15045.
        return Double.parseDouble(js(page).split("'")[1].split(";")[0]);
    }
}
