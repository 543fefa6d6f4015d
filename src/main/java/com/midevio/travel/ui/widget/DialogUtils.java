package com.midevio.travel.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.midevio.travel.R;

/**
 * Short-lived messages: the goodbye dialog (a picture and a text) and a toast.
 */
public class DialogUtils {

    private static final long GOODBYE_DURATION_MS = 2000;

    /**
     * Shows the picture with the text; the dialog closes itself after about two seconds or when
     * touched.
     */
    public static void show(Activity activity, int imageRes, String text) {
        if (activity.isFinishing()) {
            return;
        }
        Dialog dialog = new Dialog(activity, R.style.selectorDialog);

        LinearLayout layout = LoadingDialog.panel(activity, LinearLayout.VERTICAL, Gravity.CENTER_HORIZONTAL);
        ImageView image = new ImageView(activity);
        image.setImageResource(imageRes);
        layout.addView(image);
        TextView message = new TextView(activity);
        message.setText(text);
        message.setTextColor(Color.WHITE);
        message.setGravity(Gravity.CENTER);
        layout.addView(message);
        layout.setOnClickListener(v -> dialog.dismiss());

        dialog.setContentView(layout);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        layout.postDelayed(() -> {
            if (dialog.isShowing() && !activity.isFinishing()) {
                dialog.dismiss();
            }
        }, GOODBYE_DURATION_MS);
    }

    /**
     * Shows the message as a short toast.
     */
    public static void showMessage(Activity activity, String msg) {
        activity.runOnUiThread(() -> Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show());
    }
}
