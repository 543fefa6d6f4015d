/*
 * Runs the app's start-up path under Robolectric and prints what each screen shows; it asserts
 * nothing. It starts the backend server through Host.backend, then follows the chain of started
 * activities from the launcher intent. For each screen it prints the visible texts and page
 * addresses, and it taps through the guide when the guide's enter button is present. At the end it
 * saves a PNG of the last screen when native graphics are on. The backend is stopped in finally,
 * even when a step throws.
 */
package com.midevio.travel;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.midevio.travel.ui.x5.utils.X5WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

import backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric (the README's start command runs it by name; the normal test run skips it):
 * starts the backend stand-in, points the API setting at it, launches the manifest's launcher activity, enters the
 * guide as a person would, follows the activities started and prints what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        BackendServer backend = Host.backend();
        try {
            Application app = RuntimeEnvironment.getApplication();
            System.out.println("backend stand-in: " + backend.baseUrl());
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity activity = null;
            // hop caps the chain at five launches, so screens that keep starting one another
            // cannot loop forever; the loop also ends when a screen started nothing, which makes
            // the intent null.
            for (int hop = 0; intent != null && hop < 5; hop++) {
                System.out.println("-> starts " + intent);
                // Host.launch reads the class name from the resolved activity, so an intent that
                // nothing in the manifest resolves ends the walk here instead.
                if (intent.resolveActivity(app.getPackageManager()) == null) {
                    break;
                }
                activity = Host.launch(intent);
                print(activity);
                // The guide is recognized by its R.id.inter view. A screen that is already
                // finishing is not driven. The pager is moved to page 2 before the button is
                // clicked.
                if (activity.findViewById(R.id.inter) != null && !activity.isFinishing()) {
                    ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(2);
                    activity.findViewById(R.id.inter).performClick();
                    // idle lets the click's work, including any backend calls, finish before the
                    // next started activity is read.
                    Host.idle();
                }
                intent = shadowOf(activity).getNextStartedActivity();
            }
            screenshot(activity);
            System.out.println("statistics received by the backend: " + backend.statistics().size());
        } finally {
            backend.stop();
        }
    }

    private static void print(Activity activity) {
        System.out.println("== screen: " + activity.getClass().getSimpleName()
                + (activity.isFinishing() ? " (finishing)" : ""));
        walk(activity.getWindow().getDecorView());
    }

    private static void walk(View view) {
        // isShown is false for a view with any hidden ancestor, so returning here skips the whole
        // hidden subtree.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   text: " + ((TextView) view).getText());
        }
        // A web view's children are not walked; its page address is printed instead, for both the
        // X5 wrapper and the platform WebView.
        if (view instanceof X5WebView || view instanceof android.webkit.WebView) {
            String url = view instanceof X5WebView ? ((X5WebView) view).getUrl() : ((android.webkit.WebView) view).getUrl();
            System.out.println("   page: " + url);
            return;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                walk(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void screenshot(Activity activity) throws Exception {
        // Drawing into a Bitmap yields real pixels only in Robolectric's native graphics mode,
        // which is read from this system property.
        if (!"NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
            System.out.println("no PNG: Robolectric's native graphics are off on this machine");
            return;
        }
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. PNG is lossless, so the quality 100
        // passed to compress has no effect.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("PNG of the window: " + png.getPath());
    }
}
