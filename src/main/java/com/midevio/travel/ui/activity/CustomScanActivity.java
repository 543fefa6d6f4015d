/*
 * QR scanning screen. ScannerView is configured for QR codes, and a decoded result is returned to
 * the caller as the "SCAN_RESULT" extra with RESULT_OK before the screen finishes. The user can
 * instead pick a gallery image through ImagePicker. The first picked path is decoded by QRDecode,
 * which reports back through the same onScannerCompletion callback as the camera. A third button
 * opens a web page for manual entry. The camera preview follows onResume and onPause, and
 * scanResult marks a pending result for back-key handling.
 */
package com.midevio.travel.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.midevio.travel.R;
import com.midevio.travel.base.BaseActivity;
import com.midevio.travel.utils.AppManager;
import com.midevio.travel.utils.Logger;
import com.midevio.travel.utils.StatusBarUtils;
import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;
import com.lzy.imagepicker.ui.ImageGridActivity;
import com.mylhyl.zxing.scanner.ScannerView;
import com.mylhyl.zxing.scanner.OnScannerCompletionListener;
import com.mylhyl.zxing.scanner.decode.QRDecode;

import java.util.ArrayList;

public class CustomScanActivity extends BaseActivity implements View.OnClickListener, OnScannerCompletionListener {

    public static final String EXTRA_RETURN_SCANNER_RESULT = "return_scanner_result";
    public static final String EXTRA_SCAN_MODE = "extra_scan_mode";
    public static final String EXTRA_LASER_LINE_MODE = "extra_laser_line_mode";
    public static final String EXTRA_SHOW_THUMBNAIL = "EXTRA_SHOW_THUMBNAIL";
    public static final String EXTRA_SCAN_FULL_SCREEN = "EXTRA_SCAN_FULL_SCREEN";
    public static final String EXTRA_HIDE_LASER_FRAME = "EXTRA_HIDE_LASER_FRAME";
    /**
     * Request code used by gotoActivity, so the caller's onActivityResult can tell scan results
     * apart.
     */
    public static final int REQUEST_CODE_SCANNER = 188;

    private ScannerView scannerView;
    private ImageView backButton;
    private TextView titleView;
    private ImageView flashlightButton;
    private TextView openGalleryView;
    private TextView inputView;
    /**
     * Mirrors the torch state. It starts off and flips on each flashlight tap.
     */
    private boolean flashOn = false;
    /**
     * When non-null, the back key restarts the preview and keeps the screen open instead of
     * leaving.
     */
    private Result scanResult;
    private BaseBroadcastReceiver broadcastReceiver;
    /**
     * Filled from the picker result. It is cleared on every openAlbum call because only index 0 is
     * decoded.
     */
    private ArrayList<String> selectedPaths = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtils.setStatusBarMode(this,false);
        setContentView(R.layout.activity_custom_scan);
        initViews();

        // Devices without the camera flash feature get no torch button.
        if (!hasFlashlight()) {
            flashlightButton.setVisibility(View.GONE);
        }

        AppManager.addActivity(this);
    }


    private void initViews() {
        backButton = (ImageView) findViewById(R.id.back);
        backButton.setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.title);
        titleView.setText("二维码");
        flashlightButton = (ImageView) findViewById(R.id.flashlight);
        flashlightButton.setOnClickListener(this);
        openGalleryView = (TextView) findViewById(R.id.open_gallery);
        openGalleryView.setOnClickListener(this);
        inputView = (TextView) findViewById(R.id.input);
        inputView.setOnClickListener(this);
        scannerView = (ScannerView) findViewById(R.id.scanner_view);
        scannerView.setOnScannerCompletionListener(this);
        scannerView.setMediaResId(R.raw.beep);
        scannerView.setDrawText("将二维码放入框内，即可自动扫描", true);
        scannerView.setLaserFrameBoundColor(Color.WHITE);
        // Restricts decoding to QR codes.
        scannerView.setScanMode("QR_CODE");
        scannerView.isShowResThumbnail(false);
        scannerView.isScanFullScreen(false);
        scannerView.isHideLaserFrame(false);
        scannerView.setLaserLineResId(R.mipmap.wx_scan_line);

        // Tagged "CustomScanActivity" and unregistered in onDestroy.
        broadcastReceiver = registerBaseBoardCast("CustomScanActivity");
    }

    @Override
    protected void onResume() {
        scannerView.onResume();
        // Any stale result is dropped on return, so the back key falls through to normal handling.
        clearScanResult();
        super.onResume();
    }

    @Override
    protected void onPause() {
        scannerView.onPause();
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With a pending result, back restarts the preview at once, clears the result and consumes
        // the event.
        if (keyCode == KeyEvent.KEYCODE_BACK && scanResult != null) {
            stopScanning(0L);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Restarts the preview after delayMillis and forgets the pending result.
     */
    private void stopScanning(long delayMillis) {
        scannerView.restartPreviewAfterDelay(delayMillis);
        clearScanResult();
    }

    private void clearScanResult() {
        scanResult = null;
    }

    private boolean hasFlashlight() {
        return getApplicationContext().getPackageManager().
                hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                // Any pending result is cleared first, but the screen finishes either way.
                if (scanResult != null) {
                    stopScanning(0L);
                }
                finish();
                break;
            case R.id.flashlight:
                flashOn = !flashOn;
                scannerView.toggleLight(flashOn);
                if (flashOn) {
                    flashlightButton.setImageResource(R.drawable.ic_flashlight_green);
                } else {
                    flashlightButton.setImageResource(R.drawable.ic_flashlight_white);
                }
                break;
            case R.id.open_gallery:
                // One image, no crop, no camera entry.
                openAlbum(1, false,false);
                break;
            case R.id.input:
                Intent intent = new Intent(this, WebActivity.class);
                intent.putExtra("url", "https://app.company.example/v_input.html");
                startActivity(intent);
                break;
        }
    }

    @Override
    public void openAlbum(int maxSelect, boolean crop, boolean showCamera) {

        selectedPaths.clear();
        if(maxSelect == 1){
            ImagePicker.getInstance().setMultiMode(false);
        }else{
            ImagePicker.getInstance().setMultiMode(true);
        }
        ImagePicker.getInstance().setShowCamera(showCamera);
        ImagePicker.getInstance().setSelectLimit(maxSelect);
        ImagePicker.getInstance().setCrop(crop);
        Intent intent = new Intent(this, ImageGridActivity.class);


        startActivityForResult(intent, REQUEST_CODE_SELECT);
    }

    @Override
    public void onScannerCompletion(Result result, ParsedResult parsedResult, Bitmap barcode) {
        // Reached from both camera scans and QRDecode. A null result shows a "no QR code found"
        // toast and finishes without setResult, so the caller sees the default RESULT_CANCELED.
        if(result == null){
            Toast.makeText(this,"未发现二维码",Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        returnScanResult(result);


    }

    private void returnScanResult(Result rawResult) {
        // Reuses the launching intent as result data, so the caller gets back its own extras plus
        // SCAN_RESULT.
        Intent intent = getIntent();
        intent.putExtra("SCAN_RESULT", rawResult.getText());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // For request code 1, an empty result array (a cancelled request) or a denial closes the
        // screen.
        if (requestCode == 1) {
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                finish();
            }
        }
    }

    public static void gotoActivity(Activity activity) {
        // Launched by an implicit action, so it resolves only through an intent filter for that
        // action string. The result arrives under request code 188.
        Intent intent = new Intent("com.midevio.travel.zxing.scanner.client.android.SCAN");
        activity.startActivityForResult(intent, REQUEST_CODE_SCANNER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // ImagePicker reports picks with RESULT_CODE_ITEMS, not RESULT_OK.
        if (resultCode == ImagePicker.RESULT_CODE_ITEMS) {
            Logger.debug("data:" + data);
            if (data == null) {
                return;
            }

            if (requestCode == REQUEST_CODE_SELECT) {
                ArrayList<ImageItem> images = (ArrayList<ImageItem>) data.getSerializableExtra("extra_result_items");
                for (ImageItem item : images) {
                    Logger.debug("添加图片返回:" + item.toString());
                    selectedPaths.add(item.path);
                }
                if(selectedPaths == null || selectedPaths.size() == 0){
                    return;
                }
                // Only the first path is decoded, even in multi mode. The outcome arrives later in
                // onScannerCompletion.
                QRDecode.decodeQR(selectedPaths.get(0), this);
                Logger.debug("photoPathList 大小：" + selectedPaths.size());
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration made in initViews.
        unregisterReceiver(broadcastReceiver);
    }
}
