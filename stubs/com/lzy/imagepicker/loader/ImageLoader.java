/*
 * Stand-in for lzy imagepicker's ImageLoader (com.lzy.imagepicker.loader); the library is not
 * served. What it really does: the interface through which the picker has the app draw images
 * (the app's GlideImageLoader implements it).
 */
package com.lzy.imagepicker.loader;

import android.app.Activity;
import android.widget.ImageView;

/**
 * Draws a picture file into an ImageView for the picker's grid.
 */
public interface ImageLoader {

    void displayImage(Activity activity, String path, ImageView imageView, int width, int height);

    void clearMemoryCache();
}
