package com.midevio.travel.service;

import android.content.Context;

/**
 * Tells the user how the background location is doing.
 *
 * @param <T> type of the notice title
 * @param <U> type of the notice text
 */
public interface LocationNotifier<T, U> {

    /**
     * @return whether notices can be shown at all
     */
    boolean isEnabled(Context context);

    /**
     * Prepares what the notices need before the first one.
     */
    void prepare(Context context);

    void notifyLocated(Context context, T title, U text);

    void notifyFailed(Context context, int errorCode, T title, U text);
}
