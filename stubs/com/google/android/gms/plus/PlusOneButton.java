// Stand-in for com.google.android.gms.plus.PlusOneButton (play-services-plus, not served as a
// package): an empty view that a layout can inflate and that keeps the URL and request code
// given to initialize().
package com.google.android.gms.plus;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

public class PlusOneButton extends FrameLayout {

    private static final String TAG = "PlusOneButton";

    private String url;
    private int activityRequestCode;

    public PlusOneButton(Context context) {
        super(context);
        setMinimumSize();
    }

    public PlusOneButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMinimumSize();
    }

    public void initialize(String url, int activityRequestCode) {
        this.url = url;
        this.activityRequestCode = activityRequestCode;
        Log.d(TAG, "initialize " + url + " request code " + activityRequestCode);
    }

    private void setMinimumSize() {
        int min = (int) (32 * getResources().getDisplayMetrics().density);
        setMinimumWidth(min);
        setMinimumHeight(min);
    }
}
