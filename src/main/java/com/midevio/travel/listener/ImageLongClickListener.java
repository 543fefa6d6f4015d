/*
 * Turns a long press on a web picture into a save action. onLongClick checks the hit-test result
 * and shows a two-item dialog. When the first item is picked, savePicture fetches the bitmap and
 * writes it off the main thread, then reports the file path or a failure in a toast on the UI
 * thread.
 */
package com.midevio.travel.listener;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.midevio.travel.ui.x5.utils.X5WebView;
import com.midevio.travel.utils.Logger;
import com.tencent.smtt.sdk.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Long press on a picture in the page offers to save it; the picture is then fetched and written
 * to the app's pictures folder.
 */
public class ImageLongClickListener implements View.OnLongClickListener {

    private final Activity activity;
    private final X5WebView webView;

    public ImageLongClickListener(Activity activity, X5WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    @Override
    public boolean onLongClick(View v) {
        WebView.HitTestResult result = webView.getHitTestResult();
        if (result == null) {
            return false;
        }
        int type = result.getType();
        String url = result.getExtra();
        // Only plain images and images inside links qualify, and for those getExtra holds the
        // picture address; returning false leaves the press unconsumed.
        if ((type != WebView.HitTestResult.IMAGE_TYPE && type != WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)
                || TextUtils.isEmpty(url)) {
            return false;
        }
        new AlertDialog.Builder(activity)
                .setItems(new String[]{"保存图片", "取消"}, (dialog, which) -> {
                    dialog.dismiss();
                    // Index 0 is the save item; any other choice only closes the dialog.
                    if (which == 0) {
                        savePicture(url);
                    }
                })
                .show();
        return true;
    }

    private void savePicture(String url) {
        // Glide's blocking get and the file write must not run on the main thread, so both run on
        // a plain thread and only the toast goes back through runOnUiThread.
        new Thread(() -> {
            String message;
            try {
                File file = writePicture(loadPicture(url));
                message = "图片已保存到" + file.getPath();
            } catch (Exception e) {
                Logger.error("save picture:" + e);
                message = "保存失败";
            }
            final String toast = message;
            activity.runOnUiThread(() -> Toast.makeText(activity, toast, Toast.LENGTH_SHORT).show());
        }).start();
    }

    private Bitmap loadPicture(String url) throws Exception {
        Bitmap bitmap;
        if (url.startsWith("data:")) {
            // An inline picture: data:image/...;base64,<data>
            byte[] bytes = Base64.decode(url.substring(url.indexOf(',') + 1), Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } else {
            // SIZE_ORIGINAL asks for the full-size picture; get() blocks until it is loaded and
            // throws when loading fails.
            bitmap = Glide.with(activity).load(url).asBitmap()
                    .into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get();
        }
        // decodeByteArray gives null for bytes that are no picture, and this turns that into the
        // failure toast.
        if (bitmap == null) {
            throw new IOException("not a picture: " + url);
        }
        return bitmap;
    }

    private File writePicture(Bitmap bitmap) throws IOException {
        // getExternalFilesDir returns null when shared storage is unavailable; the folder is
        // created when it does not yet exist.
        File dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null || (!dir.isDirectory() && !dir.mkdirs())) {
            throw new IOException("no pictures folder");
        }
        // The name is IMG_ plus the current time in ms, as in IMG_<ms>.jpg.
        File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        // try-with-resources closes the stream on every path, including when compress fails.
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file;
    }
}
