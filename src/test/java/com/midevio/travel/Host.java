package com.midevio.travel;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.midevio.travel.utils.PrefsUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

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

    /** Lets the main looper and the app's worker threads (backend calls, decoders) finish their work. */
    public static void idle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
