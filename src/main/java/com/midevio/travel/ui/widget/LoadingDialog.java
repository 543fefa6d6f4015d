package com.midevio.travel.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.midevio.travel.R;

/**
 * The "please wait" dialog shown while a page loads or an upload runs: a spinner and a message.
 */
public class LoadingDialog {

    /**
     * Builds the dialog and shows it.
     *
     * @return the dialog, for {@link #dismiss(Dialog)}
     */
    public static Dialog show(Context context, String msg) {
        Dialog dialog = new Dialog(context, R.style.selectorDialog);

        LinearLayout layout = panel(context, LinearLayout.HORIZONTAL, Gravity.CENTER_VERTICAL);
        layout.addView(new ProgressBar(context));
        TextView message = new TextView(context);
        message.setText(msg);
        message.setTextColor(Color.WHITE);
        message.setPadding(layout.getPaddingLeft(), 0, 0, 0);
        layout.addView(message);

        dialog.setContentView(layout);
        dialog.setCanceledOnTouchOutside(false);
        // A finishing activity has no window left to show a dialog in.
        if (!(context instanceof Activity) || !((Activity) context).isFinishing()) {
            dialog.show();
        }
        return dialog;
    }

    public static void dismiss(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /** The app's dialog panel: a dark rounded box with 16dp padding (DialogUtils uses it too). */
    static LinearLayout panel(Context context, int orientation, int gravity) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(orientation);
        layout.setGravity(gravity);
        float density = context.getResources().getDisplayMetrics().density;
        int padding = (int) (16 * density);
        layout.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.parseColor("#CC000000"));
        background.setCornerRadius(8 * density);
        layout.setBackground(background);
        return layout;
    }
}
