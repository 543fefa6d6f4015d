package com.midevio.travel.utils;

import android.content.res.Resources;

/**
 * dp to pixels with the system's display density (no Context needed).
 */
public class DensityUtils {

    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
