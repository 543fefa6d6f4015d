/*
 * Stand-in for the Umeng push SDK's UTrack (com.umeng.message). The real SDK's classes fail
 * bytecode verification on this JVM, and it reports message clicks to Umeng's servers.
 * What it really does: records the id of each clicked message in memory, logs it, and hands out
 * a copy of the recorded ids. Nothing is sent anywhere.
 */
package com.umeng.message;

import android.content.Context;
import android.util.Log;

import com.umeng.message.entity.UMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Records push message clicks.
 */
public class UTrack {

    private static final String TAG = "UTrack";
    private static UTrack instance;

    private final List<String> clickedMessageIds = new ArrayList<>();

    private UTrack() {
    }

    public static synchronized UTrack getInstance(Context context) {
        if (instance == null) {
            instance = new UTrack();
        }
        return instance;
    }

    public synchronized void trackMsgClick(UMessage message) {
        clickedMessageIds.add(message.msg_id);
        Log.i(TAG, "message click: " + message.msg_id);
    }

    /**
     * Ids of the clicked messages, oldest first.
     */
    public synchronized List<String> getClickedMessageIds() {
        return Collections.unmodifiableList(new ArrayList<>(clickedMessageIds));
    }
}
