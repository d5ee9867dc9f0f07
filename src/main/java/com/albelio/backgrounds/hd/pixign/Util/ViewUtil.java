/*
 * Static view helpers: a dp value derived from the screen size, showing and hiding the soft
 * keyboard through InputMethodManager, and the width of the widest row an adapter would produce,
 * measured off-screen.
 */
package com.albelio.backgrounds.hd.pixign.Util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

/**
 * View helpers shared by the screens.
 */
public class ViewUtil {

    /**
     * The refresh circle's diameter in dp: one eighteenth of the screen's shorter side.
     */
    public static int calculateCircleDiameter(Display display) {
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // Example: a 720×1280 screen at density 2 gives min 720, 720 / 2 = 360 dp, and 360 / 18 =
        // 20. The int cast truncates, so 768 px at density 2 gives 384 / 18 = 21.33, which becomes
        // 21.
        return (int) (Math.min(metrics.widthPixels, metrics.heightPixels) / metrics.density / 18);
    }

    public static void openKeyBoard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(view, 0);
    }

    public static void hideKeyBoard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Returns 0 for an empty adapter. Rows are measured with UNSPECIFIED specs, so each reports
     * its natural width rather than one bounded by a parent.
     */
    public static int measureContentWidth(Context context, ListAdapter listAdapter) {
        ViewGroup mMeasureParent = null;
        int maxWidth = 0;
        View itemView = null;
        int itemType = 0;

        final ListAdapter adapter = listAdapter;
        final int widthMeasureSpec =
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        final int heightMeasureSpec =
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        final int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            final int positionType = adapter.getItemViewType(i);
            // A recycled view is reused only for rows of the same view type. When the type
            // changes, the view is dropped so getView inflates a fresh one.
            if (positionType != itemType) {
                itemType = positionType;
                itemView = null;
            }

            // getView is given a parent to inflate into; one FrameLayout is made on the first row
            // and reused for every later row.
            if (mMeasureParent == null) {
                mMeasureParent = new FrameLayout(context);
            }

            itemView = adapter.getView(i, itemView, mMeasureParent);
            itemView.measure(widthMeasureSpec, heightMeasureSpec);

            final int itemWidth = itemView.getMeasuredWidth();

            if (itemWidth > maxWidth) {
                maxWidth = itemWidth;
            }
        }

        return maxWidth;
    }
}
