/*
 * Checks the floating ball on web pages. A tap fans out a menu, each item of which sends a page
 * call, and the menu folds again after a frame. A drag ends with the ball snapped to the nearer
 * side edge. The snapped spot is kept, because another activity on the same page opens with the
 * ball already there. The information page and the scanner show no ball at all.
 */
package com.midevio.travel;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.midevio.travel.ui.activity.CustomScanActivity;
import com.midevio.travel.ui.activity.WebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationBallTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void ballFansOutSendsTheItemsFoldsAndSnapsToTheNearerSideWhereItStays() throws Exception {
        Intent page = new Intent(app, WebActivity.class).putExtra("url", "https://app.tourguide.example/a.html");
        WebActivity web = Host.launch(page);
        View ball = web.findViewById(R.id.float_img);
        ViewGroup dragger = (ViewGroup) ball.getParent();
        assertEquals(240, ball.getLeft());

        ball.performClick();
        // After the tap the dragger holds ten children. Clicking children 8, 6, 4 and 2 sends
        // button indices 3, 2, 1 and 0, so child i stands for item i / 2 - 1.
        assertEquals(10, dragger.getChildCount());
        StringBuilder sent = new StringBuilder();
        for (int i = 8; i > 0; i -= 2) {
            dragger.getChildAt(i).performClick();
            sent.append(LocationTest.js(web.getX5WebView()));
        }
        assertEquals("IUU.popViewButtonClick(3);IUU.popViewButtonClick(2);IUU.popViewButtonClick(1);IUU.popViewButtonClick(0);", sent.toString());
        frame(web);
        // One second of idle time plus a drawn frame folds the menu back down to two children.
        assertEquals(2, dragger.getChildCount());

        long t = SystemClock.uptimeMillis();
        float x = 280, y = 353;
        dragger.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Each move steps the pointer 20 px left and 10 px up, so after ten steps it is at
            // (80, 253). The ball's left edge goes from 240 to 60 over the drag, which is 180 px.
            dragger.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * 20, y - i * 10, 0));
        }
        assertEquals(60, ball.getLeft());
        dragger.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x - 200, y - 100, 0));
        frame(web);
        // Released about 200 px left of where it started, the ball is nearer the left side, so the
        // snap puts its left edge at 0.
        assertEquals(0, ball.getLeft());
        assertEquals(223, ball.getTop());
        View other = Host.launch(page).findViewById(R.id.float_img);
        assertEquals(0, other.getLeft());
        assertEquals(223, other.getTop());
        assertNull(Host.launch(Host.route("https://app.tourguide.example/infomation.html")).findViewById(R.id.float_img));
        assertNull(Host.launch(new Intent(app, CustomScanActivity.class)).findViewById(R.id.float_img));
    }

    /** Lets a second pass and draws the window once, as the screen would. */
    private static void frame(Activity activity) {
        // The idle time lets posted and delayed work such as the fold and the snap run before the
        // frame is drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.getWindow().getDecorView().draw(new Canvas());
    }
}
