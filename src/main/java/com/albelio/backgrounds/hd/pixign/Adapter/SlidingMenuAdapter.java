/*
 * Lists the navigation drawer's rows as NavigationDrawerItem entries, colors the selected row and
 * shows tag text for rows from firstTagsPosition on. Rows with icon id 0 show the category part of
 * the row layout, and other rows show the app part with its icon and name. The selected index is
 * kept here, and ViewPagerAdapter reads it together with arrayCatId to choose the category id for
 * a grid. getCurrentCategoryName gives the selected row's name.
 */
package com.albelio.backgrounds.hd.pixign.Adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.albelio.backgrounds.hd.pixign.R;
import com.albelio.backgrounds.hd.pixign.Util.NavigationDrawerItem;
import com.albelio.backgrounds.hd.pixign.Util.Util;

import java.util.ArrayList;
import java.util.List;

public class SlidingMenuAdapter extends ArrayAdapter<NavigationDrawerItem> {

    private List<NavigationDrawerItem> menuList;
    LayoutInflater li;
    private int resource, currentSelectedItem;
    final String TAG = "SlidingMenuAdapter";
    private Context context;
    /**
     * Category ids as strings, indexed from menu row 1. It is public because ViewPagerAdapter
     * indexes it with the selected row minus the drawer offset. Only the array constructor sets
     * it.
     */
    public String[] arrayCatId;
    private String[] arrayNames;
    private String[] arrayTags;
    final int colorSelectText;
    final int colorUnselectText;
    /**
     * Index of the first row that shows tags; rows before it hide the tags view.
     */
    private int firstTagsPosition;



    /**
     * Uses the given list as it is and leaves arrayCatId, arrayNames and arrayTags null.
     */
    public SlidingMenuAdapter(Context context, int resource, List<NavigationDrawerItem> objects, int pos, int firstTagsPosition) {
        // The items go to menuList and not to the superclass, so getCount and getView read
        // menuList instead of ArrayAdapter's own store.
        super(context, resource);

        Log.d(TAG, "position " + pos);
        this.context = context;
        this.resource = resource;
        currentSelectedItem = pos;
        menuList = objects;
        colorSelectText = context.getResources().getColor(R.color.colorRightMenuSelectText);
        colorUnselectText  = context.getResources().getColor(R.color.colorRightMenuUnselectText);
        this.firstTagsPosition = firstTagsPosition;
    }

    /**
     * Builds menuList from the arrays: row 0 is likes (65536), row p >= 1 has the id catId[p - 1],
     * and from firstTagsPosition on row p shows arrayTags[p - firstTagsPosition].
     */
    public SlidingMenuAdapter(Context context, int resId, String[] arrayNames, String[] arrayTags, String[] catId, int currentSelectedItem, int firstTagsPosition) {
        super(context, resId);
        Log.d(TAG, "position " + currentSelectedItem);
        this.context = context;
        resource = resId;
        this.currentSelectedItem = currentSelectedItem;
        this.arrayNames = arrayNames;
        this.arrayTags = arrayTags;
        arrayCatId = catId;
        menuList = new ArrayList<>();
        // catId needs at least arrayNames.length - 1 entries, and arrayTags needs at least
        // arrayNames.length - firstTagsPosition. A non-numeric id makes Integer.parseInt throw
        // NumberFormatException. Example: with firstTagsPosition 5, row 7 takes arrayTags[2] and
        // catId[6].
        for (int i = 0; i < arrayNames.length; i++)
            menuList.add(new NavigationDrawerItem(arrayNames[i], i < firstTagsPosition ? null : arrayTags[i - firstTagsPosition], i == 0 ? Util.FAVORITES_CAT : Integer.parseInt(catId[i - 1])));
        colorSelectText = context.getResources().getColor(R.color.colorRightMenuSelectText);
        colorUnselectText  = context.getResources().getColor(R.color.colorRightMenuUnselectText);
        this.firstTagsPosition = firstTagsPosition;
    }

    /**
     * Overridden because the superclass was given no items and would report zero.
     */
    public int getCount() {
        return menuList.size();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        // A recycled view with no holder tag is inflated fresh, so every view in use carries its
        // ViewHolder.
        if (convertView == null || convertView.getTag() == null) {
            li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = li.inflate(resource, parent, false);

            vh = new ViewHolder();
            vh.textView = (TextView) convertView.findViewById(R.id.textView);
            vh.textTags = (TextView) convertView.findViewById(R.id.textTags);
            vh.appIcon = (ImageView) convertView.findViewById(R.id.appIcon);
            vh.appName = (TextView) convertView.findViewById(R.id.appName);
            vh.appItem = convertView.findViewById(R.id.appItem);
            vh.categoryItem = convertView.findViewById(R.id.categoryItem);
            convertView.setTag(vh);
        } else {
            vh =  (ViewHolder)convertView.getTag();
        }
        NavigationDrawerItem item = menuList.get(position);
        int textColor;
        vh.textView.setText(item.getName());
        // The name, tags and app name all take the selected color, so the whole row stands out.
        if (currentSelectedItem == position) {
            textColor = colorSelectText;
        } else {
            textColor = colorUnselectText ;
        }
        if (position >= firstTagsPosition) {
            vh.textTags.setVisibility(View.VISIBLE);
            vh.textTags.setTextColor(textColor);
            vh.textTags.setText(item.getTags());
        } else {
            vh.textTags.setVisibility(View.GONE);
        }
        vh.textView.setTextColor(textColor);
        vh.appName.setTextColor(textColor);

        // Icon id 0 marks a category row and any other id marks an app row; only one of the two
        // sub-layouts is shown.
        if (item.getIconId() == 0) {
            vh.categoryItem.setVisibility(View.VISIBLE);
            vh.appItem.setVisibility(View.GONE);

        } else {
            vh.categoryItem.setVisibility(View.GONE);
            vh.appItem.setVisibility(View.VISIBLE);
            vh.appName.setText(item.getName());
            vh.appIcon.setImageResource(item.getIconId());
        }
                return convertView;
    }

    public int getCurrentSelectedItem() {
        return currentSelectedItem;
    }

    /**
     * This only stores the index; rows are not recolored until they are drawn again, for example
     * after notifyDataSetChanged.
     */
    public void setCurrentSelectedItem(int currentSelectedItem) {
        this.currentSelectedItem = currentSelectedItem;
    }

    /**
     * List.get throws IndexOutOfBoundsException if the selected index lies outside menuList.
     */
    public String getCurrentCategoryName() {
        return menuList.get(currentSelectedItem).getName();
    }

    /**
     * Caches a row's sub-views in its tag, so findViewById runs only when a row is inflated.
     */
    public class ViewHolder {
        public TextView textView;
        public TextView textTags;
        public ImageView appIcon;
        public TextView appName;
        public View appItem;
        public View categoryItem;
    }
}
