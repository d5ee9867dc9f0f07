package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's SwipeRefreshLayout: its circle size and pull distance are set for all instances
 * through the static fields (in dp) before the layouts are inflated.
 */
public class NewSwipeRefreshLayout extends SwipeRefreshLayout {
    /**
     * Read only in the constructor, so a change reaches only layouts created after it. Values are
     * dp and get scaled by the screen density.
     */
    public static int CIRCLE_DIAMETER = 40;
    public static int DEFAULT_CIRCLE_TARGET = 64;

    public NewSwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public NewSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // The circle starts hidden one diameter above the top and is pulled down to the target.
        setProgressViewOffset(false, (int) (-CIRCLE_DIAMETER * density), (int) (DEFAULT_CIRCLE_TARGET * density));
    }

    /**
     * This reaches the base class's circle view directly, which works only because this class sits
     * in the support library's package.
     */
    public void setProgressBarVisibility(int visibility) {
        mCircleView.setVisibility(visibility);
    }
}
