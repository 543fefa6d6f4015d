package com.midevio.travel;

import android.content.Context;

/**
 * Audio state shared by the screens: the music volume kept while the welcome video is muted, and
 * the goodbye texts shown on leaving.
 */
public class AudioState {

    /**
     * Music stream volume to restore when the sound is turned back on.
     */
    public static int volume;

    public static String[] getGoodbyeTexts(Context context) {
        return context.getResources().getStringArray(R.array.goodbye_texts);
    }
}
