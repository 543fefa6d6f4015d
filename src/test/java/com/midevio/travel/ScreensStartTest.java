/*
 * Robolectric tests for start-up. They cover the initialization service setting up the image
 * picker and push token, the three-page guide that leads to MainActivity once per version code,
 * and WelcomeVideoActivity's sound toggle, delayed enter button, replay and login paths. Volume is
 * read from AudioManager's music stream. Delays are passed by advancing the main looper clock
 * three seconds at a time. The guide test records statistics posts on a backend from Host and
 * stops it in a finally block.
 */
package com.midevio.travel;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.VideoView;

import com.lzy.imagepicker.ImagePicker;
import com.midevio.travel.listener.WebAppInterface;
import com.midevio.travel.service.init.InitializeService;
import com.midevio.travel.ui.activity.LoginActivity;
import com.midevio.travel.ui.activity.MainActivity;
import com.midevio.travel.ui.activity.WelcomeVideoActivity;
import com.midevio.travel.utils.AppInfo;
import com.midevio.travel.utils.PrefsUtils;
import com.midevio.travel.utils.loader.GlideImageLoader;
import com.umeng.message.PushAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Start-up, the guide and the welcome video, as a person and the pages use them. */
@RunWith(RobolectricTestRunner.class)
public class ScreensStartTest {

    /**
     * Stream whose volume the video screen mutes and restores.
     */
    private static final int MUSIC = AudioManager.STREAM_MUSIC;
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = app.getSystemService(AudioManager.class);

    @Test
    public void appSetsUpTheSdksAndTheGuideLeadsToMainOnce() throws Exception {
        // Application start queues InitializeService. The test runs it itself through the service
        // controller.
        Intent init = shadowOf(app).getNextStartedService();
        assertEquals(InitializeService.class.getName(), init.getComponent().getClassName());
        ImagePicker picker = ImagePicker.getInstance();
        // Sets non-default picker values first so the assertions show the service replaced them.
        picker.setImageLoader(null);
        picker.setSelectLimit(1);
        Robolectric.buildService(InitializeService.class, init).create().startCommand(0, 1);
        Host.idle();
        assertTrue(picker.getImageLoader() instanceof GlideImageLoader);
        assertEquals(9, picker.getSelectLimit());
        assertFalse(picker.isCrop());
        // The stored device token must match the push agent's registration id.
        assertEquals(PushAgent.getInstance(app).getRegistrationId(), PrefsUtils.get(app, "deviceToken", "none"));

        BackendServer backend = Host.backend();
        try {
            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity welcome = Host.launch(launcher);
            ViewPager pager = welcome.findViewById(R.id.viewpager);
            View enterRow = welcome.findViewById(R.id.lin_enter);
            // The adapter holds three pages, but the pager has only built the first two web views
            // at this point.
            assertEquals(3, pager.getAdapter().getCount());
            assertEquals(List.of("file:///android_asset/appstart/page1.html", "file:///android_asset/appstart/page2.html"), pages(pager));
            assertEquals(View.INVISIBLE, enterRow.getVisibility());
            // Moving pages starts the animation on the current page and stops it on the others.
            // The enter row is INVISIBLE on page one, GONE on page two and VISIBLE on the last
            // page.
            pager.setCurrentItem(1, false);
            assertEquals(List.of("javascript:stopAnimate()", "javascript:startAnimate()", "javascript:stopAnimate()"), pages(pager));
            assertEquals(View.GONE, enterRow.getVisibility());
            pager.setCurrentItem(2, false);
            assertEquals(List.of("javascript:stopAnimate()", "javascript:startAnimate()"), pages(pager));
            assertEquals(View.VISIBLE, enterRow.getVisibility());
            // The guide's start sends exactly one statistics post carrying the app's statistics
            // params.
            assertEquals(List.of(AppInfo.getStatisticsParams(app)), backend.statistics());
            // Entering stores the version code as welcome_flag, starts MainActivity and finishes
            // the guide.
            welcome.findViewById(R.id.inter).performClick();
            assertEquals(AppInfo.getVersionCode(app), PrefsUtils.get(app, "welcome_flag", 0));
            assertStarted(MainActivity.class, welcome);
            assertTrue(welcome.isFinishing());

            // With the flag stored, a second launch forwards to MainActivity and finishes at once,
            // with no new statistics post.
            Activity again = Host.launch(launcher);
            assertTrue(again.isFinishing());
            assertStarted(MainActivity.class, again);
            assertEquals(1, backend.statistics().size());
        } finally {
            backend.stop();
        }
    }

    @Test
    public void welcomeVideoPlaysMutedAndEntersThroughLogin() throws Exception {
        // Volume is preset to 9 to show that playback mutes it and the music button restores it.
        audio.setStreamVolume(MUSIC, 9, 0);
        WelcomeVideoActivity video = Host.launch(new Intent(app, WelcomeVideoActivity.class));
        VideoView view = video.findViewById(R.id.welcomeVideo);
        ShadowVideoView player = shadowOf(view);
        View music = video.findViewById(R.id.musicBtn), enter = video.findViewById(R.id.enter), replay = video.findViewById(R.id.replay);
        // The video URI names a resource of the app's own package.
        assertEquals("android.resource://" + app.getPackageName() + "/2131230721", player.getVideoURIString());
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        assertEquals(0, audio.getStreamVolume(MUSIC));
        music.performClick();
        assertEquals(9, audio.getStreamVolume(MUSIC));
        music.performClick();
        assertEquals(0, audio.getStreamVolume(MUSIC));
        assertEquals(View.GONE, enter.getVisibility());
        // The enter button appears only after three seconds of playback.
        wait3s();
        assertEquals(View.VISIBLE, enter.getVisibility());
        view.pause();
        // Completion shows replay. Replaying hides replay and enter again and restarts playback.
        player.getOnCompletionListener().onCompletion(null);
        assertEquals(View.VISIBLE, replay.getVisibility());
        replay.performClick();
        assertEquals(View.GONE, replay.getVisibility());
        assertEquals(View.GONE, enter.getVisibility());
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        wait3s();
        assertEquals(View.VISIBLE, enter.getVisibility());
        // Entering while not logged in opens LoginActivity for result 100. An OK result then
        // starts MainActivity and stores the flag.
        enter.performClick();
        var login = shadowOf(video).getNextStartedActivityForResult();
        assertEquals(100, login.requestCode);
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        shadowOf(video).receiveResult(login.intent, Activity.RESULT_OK, null);
        assertStarted(MainActivity.class, video);
        assertEquals(AppInfo.getVersionCode(app), PrefsUtils.get(app, "welcome_flag", 0));
        assertTrue(video.isFinishing());
    }

    @Test
    public void launchMovieFromThePageHidesEnterAndLoginRulesDecideTheWay() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity main = Host.launch(new Intent(app, MainActivity.class));
        WebAppInterface page = (WebAppInterface) shadowOf((WebView) main.getX5WebView().getView()).getJavascriptInterface("app");
        // the harmless mistake: a function the app does not have is only logged
        page.androidMethod("{\"functionName\":\"appShowLaunchFilm\",\"params\":[]}");
        assertNull(shadowOf(main).getNextStartedActivity());
        // The failed lookup is logged under the tag "travel" and starts nothing.
        var log = ShadowLog.getLogsForTag("travel");
        assertTrue(log.get(log.size() - 1).msg.startsWith("androidMethod:java.lang.NoSuchMethodException"));

        page.androidMethod("{\"functionName\":\"appShowLaunchMovie\",\"params\":[]}");
        // With the volume at 0 before the toggle, the music button raises it to 6.
        audio.setStreamVolume(MUSIC, 0, 0);
        WelcomeVideoActivity replayMode = Host.launch(shadowOf(main).getNextStartedActivity());
        replayMode.findViewById(R.id.musicBtn).performClick();
        assertEquals(6, audio.getStreamVolume(MUSIC));
        wait3s();
        // When started from the page, the video never shows enter and back closes it.
        assertEquals(View.GONE, replayMode.findViewById(R.id.enter).getVisibility());
        replayMode.onBackPressed();
        assertTrue(replayMode.isFinishing());

        WelcomeVideoActivity first = Host.launch(new Intent(app, WelcomeVideoActivity.class));
        first.findViewById(R.id.enter).performClick();
        // A cancelled login leaves the screen open, and back neither finishes it nor starts
        // anything.
        shadowOf(first).receiveResult(shadowOf(first).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        first.onBackPressed();
        assertNull(shadowOf(first).getNextStartedActivity());
        assertFalse(first.isFinishing());
        // With isLogin stored, enter skips login and goes straight to MainActivity.
        PrefsUtils.put(app, "isLogin", true);
        first.findViewById(R.id.enter).performClick();
        assertStarted(MainActivity.class, first);
        // Once entered, a new launch of the video screen finishes at once and forwards to
        // MainActivity.
        Activity later = Host.launch(new Intent(app, WelcomeVideoActivity.class));
        assertTrue(later.isFinishing());
        assertStarted(MainActivity.class, later);
    }

    /**
     * Last URL loaded into each child web view, in child order.
     */
    private static List<String> pages(ViewPager pager) {
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            urls.add(shadowOf((WebView) pager.getChildAt(i)).getLastLoadedUrl());
        }
        return urls;
    }

    private static void wait3s() {
        // Advances the main looper clock by three seconds, which runs the delayed posts due in
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    private static void assertStarted(Class<?> screen, Activity from) {
        // Takes the next started intent and checks which screen it targets.
        assertEquals(screen.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }
}
