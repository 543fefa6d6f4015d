package com.midevio.travel.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Base64 (no line breaks) of files and bitmaps for the page, and back to a bitmap.
 */
public class Base64Utils {

    /** The file's bytes in Base64, or null when it cannot be read. */
    public static String encodeFile(File file) {
        if (file == null) {
            return null;
        }
        try {
            return Base64.encodeToString(Files.readAllBytes(file.toPath()), Base64.NO_WRAP);
        } catch (IOException | RuntimeException e) {
            Logger.error("encodeFile " + file + ": " + e);
            return null;
        }
    }

    /** {@link #encodeFile(File)} of the file at the path. */
    public static String encodePath(String path) {
        return path == null ? null : encodeFile(new File(path));
    }

    /** The bitmap as JPEG (quality 90) in Base64, null for no bitmap. */
    public static String bitmapToBase64(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /** Decodes Base64 (with or without a "data:image/...;base64," prefix) to a bitmap, or null. */
    public static Bitmap toBitmap(String base64) {
        if (base64 == null) {
            return null;
        }
        int comma = base64.indexOf(',');
        String data = base64.startsWith("data:") && comma >= 0 ? base64.substring(comma + 1) : base64;
        try {
            byte[] bytes = Base64.decode(data, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            Logger.error("toBitmap: " + e);
            return null;
        }
    }
}
