/*
 * Reports a tapped push notification to the Umeng tracker and then opens a screen for it. The
 * broadcast extras carry the raw message JSON and a Notices object. When the app is running, the
 * body's after_open value picks between MainActivity and OutsideURLActivity. Otherwise the app is
 * started through its launch intent.
 */
package com.midevio.travel.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.midevio.travel.bean.Notices;
import com.midevio.travel.ui.activity.MainActivity;
import com.midevio.travel.ui.activity.OutsideURLActivity;
import com.midevio.travel.utils.AppInfo;
import com.umeng.message.UTrack;
import com.umeng.message.entity.UMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationClickReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Only this action is handled; a null or different action makes the receiver do nothing.
        if (action != null && action.equals("REFRESH_BORADCAST_RECEIVER_ACTION")) {
            Bundle bundle = intent.getExtras();
            if (bundle == null) return;
            String message = (String) bundle.get("message");
            if (message != null) {
                try {
                    // A message that is not valid JSON is only logged, and the notices handling
                    // below still runs.
                    UTrack.getInstance(context).trackMsgClick(new UMessage(new JSONObject(message)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Without a notices extra nothing is opened, even if the click was tracked above.
            Notices notices = (Notices) bundle.get("notices");
            if (notices == null) return;
            Notices.BodyBean body = notices.getBody();
            String after_open = body.getAfter_open();
            boolean appRunning = AppInfo.isAppRunning(context, "com.midevio.travel");
            if (appRunning) {
                // Values other than "go_app" and "go_url" start nothing.
                switch (after_open) {
                    case "go_app":
                        // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an
                        // Activity.
                        Intent mainIntent = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(mainIntent);
                        break;
                    case "go_url":
                        Intent urlIntent = new Intent(context, OutsideURLActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Bundle extras = new Bundle();
                        // The url goes in as the "url" extra that OutsideURLActivity is handed.
                        extras.putSerializable("url", body.getUrl());
                        urlIntent.putExtras(extras);
                        context.startActivity(urlIntent);
                        break;
                }
            } else {
                // When the app is not running, after_open is ignored and the app just opens at its
                // launcher activity.
                Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage("com.midevio.travel");
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                context.startActivity(launchIntent);
            }
        }
    }
}
