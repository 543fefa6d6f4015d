package com.midevio.travel;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.midevio.travel.base.BaseFragment;
import com.midevio.travel.ui.activity.MainActivity;
import com.midevio.travel.ui.fragment.Tab1Fragment;
import com.midevio.travel.ui.x5.utils.X5WebView;
import com.midevio.travel.utils.PrefsUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the host does for the tests and the start: runs the backend stand-in, launches and idles the app. */
public final class Host {

    private Host() {
    }

    /** Starts the backend stand-in on 127.0.0.1 and points the app's API setting at it. */
    public static BackendServer backend() {
        BackendServer backend = new BackendServer().start();
        PrefsUtils.put(RuntimeEnvironment.getApplication(), "api_base_url", backend.baseUrl());
        return backend;
    }

    /** Creates, starts and resumes the activity the intent names (explicitly or by resolution). */
    public static <T extends Activity> T launch(Intent intent) throws Exception {
        String name = intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager()).getClassName();
        Class<T> type = (Class<T>) Class.forName(name);
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Starts the app's main screen and follows a link of its first tab's page, as a person's tap does. */
    public static Intent route(String link) throws Exception {
        MainActivity main = launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        shadowOf(main).clearNextStartedActivities();
        return follow(main, ((BaseFragment) main.getSupportFragmentManager().findFragmentByTag(Tab1Fragment.class.getName())).getWebView(), link);
    }

    /** Hands a link of the screen's page to its web view client: the intent it started, for request 100. */
    public static Intent follow(Activity screen, X5WebView page, String link) {
        assertTrue(link, page.getWebViewClient().shouldOverrideUrlLoading(page, link));
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).clearNextStartedActivities();
        assertEquals(100, started.requestCode);
        return started.intent;
    }

    /** Lets the main looper and the app's worker threads (backend calls, decoders) finish their work. */
    public static void idle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
