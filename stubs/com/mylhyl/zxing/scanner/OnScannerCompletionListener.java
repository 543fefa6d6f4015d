/*
 * Stand-in for mylhyl zxing-scanner's OnScannerCompletionListener (com.mylhyl.zxing.scanner); the
 * library is not served. What it really does: the callback that receives a decoded code (zxing
 * Result, its parsed form and the picture), or nulls when no code was found.
 */
package com.mylhyl.zxing.scanner;

import android.graphics.Bitmap;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;

/**
 * Receives the outcome of a scan or of decoding a picture, on the main thread.
 */
public interface OnScannerCompletionListener {

    void onScannerCompletion(Result rawResult, ParsedResult parsedResult, Bitmap barcode);
}
