/*
 * Renders a string array as popup menu rows, reusing recycled row views. Row 0 is styled as the
 * lead item with bold text, plus a crown icon when isPremium is set.
 */
package com.albelio.backgrounds.hd.pixign.Adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.albelio.backgrounds.hd.pixign.R;

public class PopupMenuAdapter extends ArrayAdapter<String> {
    LayoutInflater inflater;
    String[] objects;
    int res;
    boolean isPremium;

    public PopupMenuAdapter(Context context, int resource, String[] objects, boolean isPremium) {
        // The array is also kept in a field, and getView reads it directly by position.
        super(context, resource, objects);
        this.objects = objects;
        res = resource;
        this.isPremium = isPremium;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates only when no recycled view is offered; otherwise the existing view is reused
        // and its text, typeface and icon are set again below.
        if (convertView == null) {
            convertView = inflater.inflate(res, parent, false);
        }
        TextView text = (TextView) convertView.findViewById(R.id.menuText);
        text.setText(objects[position]);
        // Views are recycled, so the other rows put back the layout's icon and the plain typeface
        // that row 0 may have changed.
        if (position == 0) {
            if (isPremium) {
                ((ImageView) convertView.findViewById(R.id.menuIcon)).setImageResource(R.drawable.donatecrown);
            }
            text.setTypeface(null, Typeface.BOLD);
        } else {
            ((ImageView) convertView.findViewById(R.id.menuIcon)).setImageResource(R.drawable.ic_menu);
            text.setTypeface(null, Typeface.NORMAL);
        }
        return convertView;
    }
}
