package com.midevio.travel.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Rows of the map-app chooser: one map app name per row, in a layout that is a single TextView.
 */
public class MapAppAdapter extends ArrayAdapter<String> {

    public MapAppAdapter(Context context, int layout, String[] names) {
        super(context, layout, names);
    }
}
