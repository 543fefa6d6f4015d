package com.midevio.travel;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.midevio.travel.service.init.InitializeService;

/**
 * The application: keeps its own instance, tracks the resumed activity (dialogs and the floating
 * ball reach the page through it) and starts the background set-up of the SDKs.
 */
public class App extends Application {

    private static App instance;

    private Activity currentActivity;

    public static App getInstance() {
        return instance;
    }

    /**
     * @return the activity resumed last, or null when it has been destroyed since
     */
    public Activity getCurrentActivity() {
        return currentActivity;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (currentActivity == activity) {
                    currentActivity = null;
                }
            }
        });
        InitializeService.start(this);
    }
}
