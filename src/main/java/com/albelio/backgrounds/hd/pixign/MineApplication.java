package com.albelio.backgrounds.hd.pixign;

import android.app.Application;
import android.content.res.Resources;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.albelio.backgrounds.hd.pixign.Util.UrlConfig;

/**
 * Application class: initialises the libraries the layouts and screens need, and keeps the state
 * shared between the grid and the zoom screens.
 */
public class MineApplication extends Application {
    final String TAG = "MineApplication";

    /**
     * Set in onCreate, before any activity or static field reads it.
     */
    public static Resources Res;
    /**
     * Null until onCreate runs, so getInstance must not be used earlier.
     */
    private static MineApplication instance;

    private Tracker mTracker;
    /**
     * This and pagerPosition carry state from the zoom screen back to the grid. They live only in
     * memory and reset with the process.
     */
    private boolean isFromZoom;
    private int pagerPosition;

    public static MineApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the library setup below, so code running during that setup can already use
        // getInstance and Res.
        instance = this;
        Res = getResources();
        // Fresco must be ready before a layout with a SimpleDraweeView is inflated.
        Fresco.initialize(this);
        FacebookSdk.sdkInitialize(getApplicationContext());
        Log.d(TAG, "onCreate");
    }

    public UrlConfig getServerConfig() {
        return UrlConfig.getInstance(this);
    }

    /**
     * synchronized, so threads racing on the first call share one tracker.
     */
    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_tracking_id));
        }
        return mTracker;
    }

    public boolean isFromZoom() {
        return isFromZoom;
    }

    public void setIsFromZoom(boolean isFromZoom) {
        this.isFromZoom = isFromZoom;
    }

    public int getPagerPosition() {
        return pagerPosition;
    }

    public void setPagerPosition(int pagerPosition) {
        this.pagerPosition = pagerPosition;
    }
}
