package com.albelio.backgrounds.hd.pixign.Adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * The toolbar's tab spinner: one text row per tab title.
 */
public class SpinnerAdapter extends ArrayAdapter<String> {

    /**
     * resource is the row layout. Each title string fills one row through ArrayAdapter's text
     * view.
     */
    public SpinnerAdapter(Context context, int resource, String[] objects) {
        super(context, resource, objects);
    }
}
