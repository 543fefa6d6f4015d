/*
 * Stand-in for mylhyl zxing-scanner's ScannerView (com.mylhyl.zxing.scanner); the library is not
 * served and the camera preview is a device. What it really does: a plain dark view that shows
 * the draw text and the laser frame (in the frame colour, unless hidden or full screen), keeps
 * the settings it is given and the light state; it never opens a camera, so it never scans.
 * Decoding a picture is real: see decode.QRDecode.
 */
package com.mylhyl.zxing.scanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * The scanner area of a scan screen.
 */
public class ScannerView extends FrameLayout {

    private final TextView drawTextView;
    private final Paint framePaint = new Paint();
    private OnScannerCompletionListener listener;
    private int mediaResId;
    private int laserLineResId;
    private String scanMode;
    private boolean showResThumbnail;
    private boolean scanFullScreen;
    private boolean hideLaserFrame;
    private boolean previewing;
    private boolean lightOn;

    public ScannerView(Context context) {
        this(context, null);
    }

    public ScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        setWillNotDraw(false);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(4f);
        framePaint.setColor(Color.GREEN);
        drawTextView = new TextView(context);
        drawTextView.setTextColor(Color.WHITE);
        drawTextView.setGravity(Gravity.CENTER);
        addView(drawTextView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM));
    }

    public void setOnScannerCompletionListener(OnScannerCompletionListener listener) {
        this.listener = listener;
    }

    /** The sound to play on a scan (a raw resource). */
    public void setMediaResId(int mediaResId) {
        this.mediaResId = mediaResId;
    }

    /** Shows the text below (bottom) or above the frame. */
    public void setDrawText(String text, boolean bottom) {
        drawTextView.setText(text);
        LayoutParams params = (LayoutParams) drawTextView.getLayoutParams();
        params.gravity = Gravity.CENTER_HORIZONTAL | (bottom ? Gravity.BOTTOM : Gravity.TOP);
        drawTextView.setLayoutParams(params);
    }

    public void setLaserFrameBoundColor(int color) {
        framePaint.setColor(color);
        invalidate();
    }

    /** The code format to scan for, e.g. "QR_CODE". */
    public void setScanMode(String scanMode) {
        this.scanMode = scanMode;
    }

    public void isShowResThumbnail(boolean showResThumbnail) {
        this.showResThumbnail = showResThumbnail;
    }

    public void isScanFullScreen(boolean scanFullScreen) {
        this.scanFullScreen = scanFullScreen;
        invalidate();
    }

    public void isHideLaserFrame(boolean hideLaserFrame) {
        this.hideLaserFrame = hideLaserFrame;
        invalidate();
    }

    /** The laser line picture (a drawable resource). */
    public void setLaserLineResId(int laserLineResId) {
        this.laserLineResId = laserLineResId;
    }

    /** Starts the preview (the text shows while previewing). */
    public void onResume() {
        previewing = true;
        drawTextView.setVisibility(VISIBLE);
    }

    public void onPause() {
        previewing = false;
        drawTextView.setVisibility(INVISIBLE);
    }

    /** Resumes the preview after the delay. */
    public void restartPreviewAfterDelay(long delayMs) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                onResume();
            }
        }, delayMs);
    }

    /** Keeps the light state; there is no camera light here. */
    public void toggleLight(boolean on) {
        lightOn = on;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (hideLaserFrame || scanFullScreen) {
            return;
        }
        // A centred square of 60 % of the shorter side, as the laser frame.
        int side = Math.min(getWidth(), getHeight()) * 3 / 5;
        int left = (getWidth() - side) / 2;
        int top = (getHeight() - side) / 2;
        canvas.drawRect(left, top, left + side, top + side, framePaint);
    }
}
