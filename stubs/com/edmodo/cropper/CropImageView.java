/*
 * Stand-in for a crop image view (com.edmodo.cropper.CropImageView). The served edmodo cropper lacks
 * the members the app calls (the save listener, rotate, save to file come from lzy's crop view).
 * What it really does: an ImageView that shows the picture with its crop frame (the whole picture,
 * or the centred largest square when the aspect ratio is fixed), cuts the shown bitmap to that
 * frame, rotates bitmaps, and saves a bitmap as a JPEG on a worker thread, reporting the file to
 * the listener on the main thread.
 */
package com.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Shows a picture with a crop frame and cuts, rotates and saves bitmaps.
 */
public class CropImageView extends AppCompatImageView {

    /** Told on the main thread how saveBitmapToFile went. */
    public interface OnBitmapSaveCompleteListener {
        void onBitmapSaveSuccess(File file);

        void onBitmapSaveError(File file);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Paint framePaint = new Paint();
    private volatile OnBitmapSaveCompleteListener listener;
    private boolean fixedAspectRatio;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(3f);
        framePaint.setColor(Color.WHITE);
    }

    public void setOnBitmapSaveCompleteListener(OnBitmapSaveCompleteListener listener) {
        this.listener = listener;
    }

    /** A square crop frame when fixed, else the whole picture. */
    public void setFixedAspectRatio(boolean fixedAspectRatio) {
        this.fixedAspectRatio = fixedAspectRatio;
        invalidate();
    }

    /** A copy of the bitmap turned clockwise by degrees; null for null. */
    public Bitmap rotate(Bitmap bitmap, int degrees) {
        if (bitmap == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        return rotated != bitmap ? rotated : bitmap.copy(Bitmap.Config.ARGB_8888, false);
    }

    /** The shown bitmap cut to the crop frame; null when no bitmap is shown. */
    public Bitmap getCroppedImage() {
        Drawable drawable = getDrawable();
        if (!(drawable instanceof BitmapDrawable)) {
            return null;
        }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        if (bitmap == null || !fixedAspectRatio) {
            return bitmap;
        }
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
    }

    /**
     * Writes the bitmap as a JPEG named by the time into dir on a worker thread, then tells the
     * listener on the main thread.
     */
    public void saveBitmapToFile(final File dir, final Bitmap bitmap) {
        final File file = new File(dir, "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".jpg");
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean saved = false;
                if (bitmap != null && (dir.isDirectory() || dir.mkdirs())) {
                    try (OutputStream out = new FileOutputStream(file)) {
                        saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    } catch (IOException | IllegalStateException e) {
                        saved = false;
                    }
                }
                final boolean success = saved;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        OnBitmapSaveCompleteListener current = listener;
                        if (current == null) {
                            return;
                        }
                        if (success) {
                            current.onBitmapSaveSuccess(file);
                        } else {
                            current.onBitmapSaveError(file);
                        }
                    }
                });
            }
        }, "CropImageView-save").start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Drawable drawable = getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        // The picture's place on screen, then the frame inside it.
        RectF shown = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        getImageMatrix().mapRect(shown);
        shown.offset(getPaddingLeft(), getPaddingTop());
        if (fixedAspectRatio) {
            float side = Math.min(shown.width(), shown.height());
            shown.inset((shown.width() - side) / 2, (shown.height() - side) / 2);
        }
        canvas.drawRect(shown, framePaint);
    }
}
