/*
 * Checks push notices, their list and badge, and the music and volume bridge calls against the app
 * running under Robolectric. A push message is delivered by building the push intent service that
 * the app registered. A notification is tapped by handing its saved content intent to
 * NotificationClickReceiver. Page calls go through the WebAppInterface registered as "app" on the
 * WebView inside an X5 view, and each call's effect is read back as the last JavaScript that view
 * evaluated. Robolectric only records started services, so the tests build InitializeService and
 * MusicService from the recorded intents and run them by hand.
 */
package com.midevio.travel;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.webkit.WebView;

import com.midevio.travel.base.BaseFragment;
import com.midevio.travel.listener.WebAppInterface;
import com.midevio.travel.receiver.NotificationClickReceiver;
import com.midevio.travel.service.init.InitializeService;
import com.midevio.travel.service.media.MusicService;
import com.midevio.travel.ui.activity.MainActivity;
import com.midevio.travel.ui.activity.MapActivity;
import com.midevio.travel.ui.activity.OutsideURLActivity;
import com.midevio.travel.ui.activity.WebActivity;
import com.midevio.travel.ui.activity.WelcomeActivity;
import com.midevio.travel.ui.fragment.Tab1Fragment;
import com.midevio.travel.ui.x5.utils.X5WebView;
import com.umeng.message.PushAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push notices, music and volume, played by the push server and by the page through its "app" object. */
@RunWith(RobolectricTestRunner.class)
public class BridgeNoticeTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadows of these two managers let the tests read the posted notifications and set which
     * processes and services count as running.
     */
    private final NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);

    private static WebAppInterface page(X5WebView x5) {
        // getView yields the platform WebView behind the X5 view; the object registered there
        // under "app" is the one the page's JavaScript calls.
        return (WebAppInterface) shadowOf((WebView) x5.getView()).getJavascriptInterface("app");
    }

    private static String js(X5WebView x5) {
        // Only the latest evaluated script is kept, so each check reads the call made by the step
        // just before it; null means no script ran.
        return shadowOf((WebView) x5.getView()).getLastEvaluatedJavascript();
    }

    private Intent started(Class<?> service) {
        Intent intent;
        // Started services are taken off the queue in order until one of the requested class
        // appears, and the others are dropped. If none was started, the queue yields null and the
        // test fails with an exception.
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(service.getName()));
        return intent;
    }

    /** The push server hands a message to the service the app registered at start. */
    private void push(String message) throws Exception {
        // The push service class is known only after InitializeService has run. The app started
        // that service but Robolectric did not run it, so it is built from its recorded intent.
        if (PushAgent.getInstance(app).getPushIntentServiceClass() == null) {
            Robolectric.buildService(InitializeService.class, started(InitializeService.class)).create().startCommand(0, 1);
        }
        // Registration may finish on a worker thread. Each Host.idle sleeps 20 times 50 ms, so
        // this waits up to about 30 seconds, across 30 rounds, for the class to be set.
        for (int i = 0; i < 30 && PushAgent.getInstance(app).getPushIntentServiceClass() == null; i++) {
            Host.idle();
        }
        Class service = PushAgent.getInstance(app).getPushIntentServiceClass();
        // The message text travels in the "body" extra; startCommand(0, 1) passes no flags and
        // start id 1.
        Robolectric.buildService(service, new Intent().putExtra("body", message)).create().startCommand(0, 1);
        Host.idle();
    }

    private String message(String id, String title, String open, String day) {
        // after_open picks what a tap opens: go_url leads to OutsideURLActivity showing the url,
        // and go_app leads into the app. extra.time is the day the notice list shows.
        return "{\"msg_id\":\"" + id + "\",\"body\":{\"ticker\":\"t\",\"title\":\"" + title + "\",\"text\":\"x\",\"after_open\":\"" + open
                + "\",\"url\":\"https://news.example/" + id + "\"},\"extra\":{\"time\":\"" + day + "\"}}";
    }

    /** Taps the notification titled so: NotificationClickReceiver gets its content intent. */
    private Intent tap(String title) {
        for (Notification n : shadowOf(notices).getAllNotifications()) {
            if (title.equals(shadowOf(n).getContentTitle())) {
                // The receiver is called directly with the PendingIntent's saved intent, as a tap
                // would deliver it, and the activity it starts is then read from the application.
                // The method returns null when no notification has this title.
                new NotificationClickReceiver().onReceive(app, shadowOf(n.contentIntent).getSavedIntent());
                return shadowOf(app).getNextStartedActivity();
            }
        }
        return null;
    }

    private X5WebView indexPageFinished() throws Exception {
        MainActivity main = Host.launch(new Intent(app, MainActivity.class));
        X5WebView index = ((BaseFragment) main.getSupportFragmentManager().findFragmentByTag(Tab1Fragment.class.getName())).getWebView();
        WebView view = (WebView) index.getView();
        // No page actually loads under Robolectric, so onPageFinished is called by hand; the test
        // expects the badge call to follow from it.
        shadowOf(view).getWebViewClient().onPageFinished(view, index.getUrl());
        return index;
    }

    @Test
    public void pushNoticesAreShownOpenedListedNewestFirstAndBadged() throws Exception {
        push(message("m1", "Lake", "go_url", "2024-05-01"));
        OutsideURLActivity outside = Host.launch(tap("Lake"));
        // The outside screen's first child under R.id.activity_web is the X5 view, which holds the
        // pushed url.
        assertEquals("https://news.example/m1", ((X5WebView) ((android.view.ViewGroup) outside.findViewById(R.id.activity_web)).getChildAt(0)).getUrl());
        push(message("m2", "Hill", "go_app", "2024-05-02"));
        assertEquals(MainActivity.class.getName(), tap("Hill").getComponent().getClassName());
        // Once no running processes are reported, tapping the same notice goes to WelcomeActivity
        // instead of MainActivity.
        shadowOf(am).setProcesses(Collections.emptyList());
        assertEquals(WelcomeActivity.class.getName(), tap("Hill").getComponent().getClassName());

        assertEquals("index.setNotiBadge(1)", js(indexPageFinished()));
        WebActivity list = Host.launch(new Intent(app, WebActivity.class).putExtra("url", "https://app.tourguide.example/notification.html"));
        page(list.getX5WebView()).appGetNotifications();
        // The list holds both notices, newest day first, each with its title, text, message id and
        // day.
        assertEquals("notification.setNotifications([{\"title\":\"Hill\",\"content\":\"x\",\"notiID\":\"m2\",\"time\":\"2024-05-02\"},"
                + "{\"title\":\"Lake\",\"content\":\"x\",\"notiID\":\"m1\",\"time\":\"2024-05-01\"}])", js(list.getX5WebView()));
        // After the list has been shown, a fresh index page gets no badge call, so no script is
        // evaluated.
        assertNull(js(indexPageFinished()));
        page(list.getX5WebView()).appGetDeviceToken();
        // The token is delivered on a later looper turn. The page gets the push registration id,
        // quoted as a JavaScript string.
        Host.idle();
        String token = PushAgent.getInstance(app).getRegistrationId();
        assertFalse(token.isEmpty());
        assertEquals("IUU.setDeviceToken(\"" + token + "\")", js(list.getX5WebView()));
    }

    @Test
    public void aPushMessageThatIsNotJsonIsNeitherShownNorListed() throws Exception {
        // A body that is not JSON posts no notification, and the list call then evaluates no
        // script.
        push("hello");
        assertTrue(shadowOf(notices).getAllNotifications().isEmpty());
        WebActivity list = Host.launch(new Intent(app, WebActivity.class).putExtra("url", "https://app.tourguide.example/notification.html"));
        page(list.getX5WebView()).appGetNotifications();
        assertNull(js(list.getX5WebView()));
    }

    @Test
    public void musicPlaysTogglesIsReplacedByAnotherPageAndStopsAtTheEndAndVolumeIsShared() throws Exception {
        // Host.route follows the map link from the index page and returns the intent it started.
        MapActivity map = Host.launch(Host.route("https://app.tourguide.example/map.html?scenicId=7"));
        page(map.getX5WebView()).appSetVolumeValue("0.5");
        // The page's 0.5 is applied to the music stream's maximum and rounded down. With a maximum
        // of 15, for example, the volume becomes 7 and the page is told 7/15 as a float.
        int max = ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        assertEquals(max / 2, ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
        page(map.getX5WebView()).appGetVolumeValue();
        assertEquals("map.setProgressVolume(" + (float) (max / 2) / max + ")", js(map.getX5WebView()));

        String a = "https://media.example/a.mp3";
        String b = "https://media.example/b.mp3";
        // Each address gets media info, a 1000 ms duration and no preparation delay, so the shadow
        // players can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(a), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(b), new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // The create listener records each MediaPlayer in creation order, so index 0 is the first
        // track's player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        page(map.getX5WebView()).appPlayMp3(a);
        ServiceController<MusicService> first = Robolectric.buildService(MusicService.class, started(MusicService.class)).create().startCommand(0, 1);
        assertTrue(players.get(0).isPlaying());
        // Each "PLAYING" broadcast toggles between play and pause; two are sent to see a pause and
        // then a resume.
        app.sendBroadcast(new Intent("PLAYING"));
        Host.idle();
        assertFalse(players.get(0).isPlaying());
        app.sendBroadcast(new Intent("PLAYING"));
        Host.idle();
        assertTrue(players.get(0).isPlaying());

        // Reporting MusicService as running makes the other page's play call stop it before
        // starting it again with the new track.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, MusicService.class);
        shadowOf(am).setServices(Collections.singletonList(running));
        WebActivity other = Host.launch(new Intent(app, WebActivity.class).putExtra("url", "https://app.tourguide.example/scenic.html"));
        page(other.getX5WebView()).appPlayMp3(b);
        assertEquals(running.service, shadowOf(app).getNextStoppedService().getComponent());
        // The stop only queues a record, so the first service is destroyed by hand. That ends its
        // player and unregisters its PLAYING receiver.
        first.destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().noneMatch(r -> r.intentFilter.hasAction("PLAYING")));
        ServiceController<MusicService> second = Robolectric.buildService(MusicService.class, started(MusicService.class)).create().startCommand(0, 1);
        assertEquals(DataSource.toDataSource(b), shadowOf(players.get(1)).getDataSource());
        assertTrue(players.get(1).isPlaying());
        // The second track lasts 1000 ms, so two seconds of looper time run past its end and the
        // service stops itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(shadowOf(second.get()).isStoppedBySelf());
    }
}
