package com.midevio.travel.listener;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.midevio.travel.utils.Logger;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Chrome client that answers the page's file inputs: it opens a content chooser and hands the
 * picked file (or nothing, on cancel) back to the page. The activity forwards its results to
 * {@link #onActivityResult}.
 */
public class UploadWebChromeClient extends BaseWebChromeClient {

    public static final int REQUEST_CODE_FILE_CHOOSER = 5173;

    private ValueCallback<Uri[]> filePathCallback;
    private ValueCallback<Uri> uploadMessage;

    public UploadWebChromeClient(Activity activity) {
        super(activity);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams params) {
        cancelPending();
        filePathCallback = callback;
        if (openChooser(params == null ? null : params.getAcceptTypes())) {
            return true;
        }
        // Not handled: the web view's own handling answers this callback.
        filePathCallback = null;
        return false;
    }

    @Override
    public void openFileChooser(ValueCallback<Uri> callback, String acceptType, String capture) {
        cancelPending();
        uploadMessage = callback;
        if (!openChooser(acceptType == null ? null : acceptType.split(","))) {
            deliver(null);
        }
    }

    /**
     * Hands the picked file to the page when the result is this client's own.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_FILE_CHOOSER) {
            return;
        }
        Uri picked = (resultCode == Activity.RESULT_OK && data != null) ? data.getData() : null;
        Logger.debug("file chooser result:" + picked);
        deliver(picked);
    }

    private boolean openChooser(String[] acceptTypes) {
        List<String> mimeTypes = new ArrayList<>();
        if (acceptTypes != null) {
            for (String accept : acceptTypes) {
                // File extensions (".pdf") are no MIME types and are left to "*/*".
                if (accept != null && accept.trim().contains("/")) {
                    mimeTypes.add(accept.trim());
                }
            }
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        if (mimeTypes.size() == 1) {
            intent.setType(mimeTypes.get(0));
        } else {
            intent.setType("*/*");
            if (mimeTypes.size() > 1) {
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toArray(new String[0]));
            }
        }
        try {
            activity.startActivityForResult(Intent.createChooser(intent, null), REQUEST_CODE_FILE_CHOOSER);
            return true;
        } catch (ActivityNotFoundException e) {
            Logger.error("no file chooser:" + e);
            return false;
        }
    }

    /**
     * A page waits for its callback before it opens another chooser, so an unanswered one is
     * answered with nothing first.
     */
    private void cancelPending() {
        deliver(null);
    }

    private void deliver(Uri picked) {
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(picked == null ? null : new Uri[]{picked});
            filePathCallback = null;
        }
        if (uploadMessage != null) {
            uploadMessage.onReceiveValue(picked);
            uploadMessage = null;
        }
    }
}
