/*
 * Stand-in for lzy imagepicker's util.Utils (com.lzy.imagepicker.util); the library is not served.
 * What it really does: reads the screen's display metrics.
 */
package com.lzy.imagepicker.util;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Screen helpers.
 */
public class Utils {

    /** The metrics of the activity's display (pixels, density). */
    public static DisplayMetrics getScreenPix(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }
}
