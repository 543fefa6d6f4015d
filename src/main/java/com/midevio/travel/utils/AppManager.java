package com.midevio.travel.utils;

import android.app.Activity;

import java.util.Stack;

/**
 * The stack of the app's activities, in the order they were created.
 */
public class AppManager {

    private static final Stack<Activity> activityStack = new Stack<>();

    public static void addActivity(Activity activity) {
        activityStack.push(activity);
    }
}
