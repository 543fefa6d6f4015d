/*
 * Stand-in for the Umeng analytics SDK's MobclickAgent (com.umeng.analytics). The real SDK's
 * classes fail bytecode verification on this JVM, and it reports to Umeng's servers.
 * What it really does: records each call (activity resume/pause, custom event, page start/end) as
 * a string such as "event:into_map" in a bounded in-memory list, logs it with android.util.Log,
 * and hands out a copy of the list. Nothing is sent anywhere.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Records the app's analytics calls in memory.
 */
public class MobclickAgent {

    private static final String TAG = "MobclickAgent";
    private static final int MAX_RECORDS = 200;
    private static final LinkedList<String> records = new LinkedList<>();

    private MobclickAgent() {
    }

    public static void onResume(Context context) {
        record("resume:" + context.getClass().getName());
    }

    public static void onPause(Context context) {
        record("pause:" + context.getClass().getName());
    }

    public static void onEvent(Context context, String eventId) {
        record("event:" + eventId);
    }

    public static void onPageStart(String pageName) {
        record("page_start:" + pageName);
    }

    public static void onPageEnd(String pageName) {
        record("page_end:" + pageName);
    }

    /**
     * The recorded calls, oldest first (at most the last 200).
     */
    public static synchronized List<String> getRecordedEvents() {
        return Collections.unmodifiableList(new ArrayList<>(records));
    }

    private static synchronized void record(String entry) {
        if (records.size() == MAX_RECORDS) {
            records.removeFirst();
        }
        records.addLast(entry);
        Log.i(TAG, entry);
    }
}
