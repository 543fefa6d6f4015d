package com.midevio.travel.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Picture helpers: EXIF rotation, rotating a bitmap and saving it as JPEG.
 */
public class ImageUtils {

    /** The rotation (0, 90, 180 or 270) the picture's EXIF orientation asks for; 0 on error. */
    public static int readPictureDegree(String path) {
        try {
            int orientation = new ExifInterface(path)
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException | RuntimeException e) {
            Logger.error("readPictureDegree " + path + ": " + e);
            return 0;
        }
    }

    /** A copy rotated by the degrees; the bitmap itself for null or 0 degrees. */
    public static Bitmap rotate(Bitmap bitmap, int degree) {
        if (bitmap == null || degree % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** Saves the bitmap as JPEG (quality 90) to dir/name (dir made); the file, or null on failure. */
    public static File saveBitmap(Bitmap bitmap, String dir, String name) {
        if (bitmap == null) {
            return null;
        }
        File folder = new File(dir);
        if (!folder.exists() && !folder.mkdirs()) {
            Logger.error("saveBitmap: cannot create " + dir);
            return null;
        }
        File file = new File(folder, name);
        try (OutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                Logger.error("saveBitmap: compress failed");
                file.delete();
                return null;
            }
            return file;
        } catch (IOException e) {
            Logger.error("saveBitmap " + file + ": " + e);
            file.delete();
            return null;
        }
    }
}
