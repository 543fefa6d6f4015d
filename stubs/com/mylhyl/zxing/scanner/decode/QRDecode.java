/*
 * Stand-in for mylhyl zxing-scanner's decode.QRDecode (com.mylhyl.zxing.scanner.decode); the
 * library is not served. What it really does: decodes a QR code from a picture file with zxing
 * core (pixels from BitmapFactory, RGBLuminanceSource, HybridBinarizer, QRCodeReader with
 * TRY_HARDER) on a worker thread, then calls the listener on the main thread.
 */
package com.mylhyl.zxing.scanner.decode;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.mylhyl.zxing.scanner.OnScannerCompletionListener;

import java.util.EnumMap;
import java.util.Map;

/**
 * Reads a QR code from a picture file.
 */
public class QRDecode {

    /**
     * Pictures are subsampled (halved) until their longer side is at most this many pixels, to
     * bound memory on a device; smaller pictures are read at full size.
     */
    private static final int MAX_SIDE = 2048;

    /**
     * Decodes the picture at picturePath and reports (result, parsed result, bitmap) to the listener
     * on the main thread, or (null, null, null) when the file cannot be read or holds no QR code.
     */
    public static void decodeQR(final String picturePath, final OnScannerCompletionListener listener) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = loadBitmap(picturePath);
                final Result result = bitmap == null ? null : decode(bitmap);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result == null) {
                            listener.onScannerCompletion(null, null, null);
                        } else {
                            listener.onScannerCompletion(result, ResultParser.parseResult(result), bitmap);
                        }
                    }
                });
            }
        }, "QRDecode").start();
    }

    private static Bitmap loadBitmap(String path) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_SIDE) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeFile(path, options);
    }

    private static Result decode(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            return new QRCodeReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints);
        } catch (ReaderException e) {
            Log.d("QRDecode", "no QR code found: " + e);
            return null;
        }
    }
}
