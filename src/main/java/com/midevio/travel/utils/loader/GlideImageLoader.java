package com.midevio.travel.utils.loader;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.lzy.imagepicker.loader.ImageLoader;
import com.midevio.travel.R;

import java.io.File;

/**
 * Draws the image picker's pictures with Glide.
 */
public class GlideImageLoader implements ImageLoader {

    /** The application context of the last display, for clearing Glide's memory cache. */
    private Context appContext;

    @Override
    public void displayImage(Activity activity, String path, ImageView imageView, int width, int height) {
        appContext = activity.getApplicationContext();
        Glide.with(activity)
                .load(new File(path))
                .placeholder(R.mipmap.gallery_pick_photo)
                .override(width, height)
                .centerCrop()
                .into(imageView);
    }

    /** Clears Glide's memory cache (on the main thread); nothing before the first display. */
    @Override
    public void clearMemoryCache() {
        final Context context = appContext;
        if (context == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Glide.get(context).clearMemory();
        } else {
            new Handler(Looper.getMainLooper()).post(() -> Glide.get(context).clearMemory());
        }
    }
}
