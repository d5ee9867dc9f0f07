/*
 * Hosts the full-screen wallpaper pager and its zoomed-image view in one container, started with
 * the grid position, category, pager page, search flag and picking flag as extras. onCreate copies
 * those extras into fields and, on a first start, adds the pager fragment. Tapping an image whose
 * tag is its WallpaperItem replaces the pager with a zoomed view on the back stack. While resumed,
 * the activity listens for an "invalidate_content" broadcast that hides the progress overlay and
 * refreshes the pager, and on back it records the pager position in the application object.
 */
package com.albelio.backgrounds.hd.pixign;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.LinearLayout;

import com.albelio.backgrounds.hd.pixign.CustomViews.RoundProgress;
import com.albelio.backgrounds.hd.pixign.Fragments.FragmentPagerZoom;
import com.albelio.backgrounds.hd.pixign.Fragments.FragmentZoomedImage;
import com.albelio.backgrounds.hd.pixign.Util.Util;
import com.albelio.backgrounds.hd.pixign.models.WallpaperItem;

public class PageZoomActivity extends AppCompatActivity implements View.OnClickListener {

    public static final String FILENAME = "filename";
    public static final String URL_FULL_IMAGE_BASE = "url_full_image_base";
    public static final String URL_FULL_IMAGE_FILENAME = "url_full_image_filename";
    public static final String BASE_URL = "base_url";
    public static final String ID = "id";
    public static final String MED_BITMAP = "med_bitmap";
    final static String S_TAG = "s_tag";
    public static final String CURRENT_PAGER_ITEM = "current_pager_item";
    public static final String IS_TABLET = "is_tablet";
    public LinearLayout pagerZoomProgressLayout;
    public RoundProgress roundProgress;
    private int catId;
    private int pagerPosition;
    private boolean mPicking;
    public boolean isTablet = false;

    private String TAG_FRAGMENT_PAGER_ZOOM = "fragmentPagerZoom";
    private String table_name;
    private int gridPosition;// it is necessary for selecting position in pager and grid activities

    private boolean isSearchResult = false;
    final String TAG =  "PageZoomActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("PageZoomActivity", "onCreate");
        setContentView(R.layout.activity_pager_zoom);
        isTablet = Util.isTablet(this);
        Log.d("onBackPressed", "back to PageZoomActivity");
        pagerZoomProgressLayout = (LinearLayout) findViewById(R.id.pagerZoomProgressLayout);
        pagerZoomProgressLayout.setBackgroundColor(MineApplication.getInstance().getResources().getColor(R.color.round_progress_background));
        pagerZoomProgressLayout.setOnClickListener(this);
        roundProgress = (RoundProgress) findViewById(R.id.roundProgress);
        roundProgress.setImageDrawable(getResources().getDrawable(R.drawable.progressbar));
        Display display = getWindowManager().getDefaultDisplay();
        int screenHeight = Util.getScreenHeight(display);
        // Text size scales with screen height: a phone 1920 px tall gets 1920 / 34 = 56, and a
        // tablet of the same height gets 1920 / 55 = 34.
        roundProgress.setTextSize(screenHeight / (Util.isTablet(this) ? 55 : 34));

        Intent intent = getIntent();

        if (intent.getAction() != "FragmentPagerZoom") {
            // Extras default to 0 or false when absent, so an intent without them opens category 0
            // at grid position 0.
            gridPosition = intent.getIntExtra("position", 0);
            table_name = intent.getStringExtra("table_name");
            pagerPosition = intent.getIntExtra("pager_position", 0);
            isSearchResult = intent.getBooleanExtra("is_search", false);
            mPicking = intent.getBooleanExtra("picking_fb_messenger", false);
            Log.d(TAG, "pager position " + pagerPosition);
            catId = intent.getIntExtra("cat_id", 0);
            Log.d(TAG, "category " + catId);
            Log.d(TAG, "grid position " + gridPosition);

            // After recreation the fragment manager restores the tagged pager fragment itself, so
            // adding it again would stack a second copy.
            if (savedInstanceState == null) {
                goToPagerFragment();
            }
        }

    }

    /**
     * Both views must have been found in onCreate, or the call does nothing.
     */
    public void setProgressVisibility(boolean b) {
        int v = b ? View.VISIBLE : View.GONE;
        if (pagerZoomProgressLayout != null && roundProgress != null) {
            pagerZoomProgressLayout.setVisibility(v);
            roundProgress.setVisibility(v);
        }
    }

    public int getGridPosition() {
        return gridPosition;
    }

    public void setGridPosition(int gridPosition) {
        this.gridPosition = gridPosition;
    }

    /**
     * Copies the activity's fields into the fragment arguments, while page comes straight from the
     * intent and defaults to 1.
     */
    void goToPagerFragment() {
        Bundle bundle = new Bundle();
        bundle.putString("tableName", table_name);
        bundle.putInt("pagerPosition", pagerPosition);
        bundle.putInt("gridPosition", gridPosition);
        bundle.putInt("category", catId);
        bundle.putBoolean("picking_fb_messenger", mPicking);
        Log.d(TAG, "category " + catId);
        bundle.putBoolean("is_search", isSearchResult);
        bundle.putInt("page", getIntent().getIntExtra("page", 1));
        FragmentPagerZoom fragment = new FragmentPagerZoom();
        fragment.setArguments(bundle);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // The tag is what onBackPressed, the receiver and goToZoomedImageFragment use to find this
        // fragment.
        ft.replace(R.id.container_zoom, fragment, TAG_FRAGMENT_PAGER_ZOOM);
        ft.commit();
    }

    /**
     * Shows the item's image full screen over the pager, on the back stack.
     */
    void goToZoomedImageFragment(WallpaperItem item) {
        // Assumes the pager fragment exists, and its current position is passed along as
        // CURRENT_PAGER_ITEM.
        FragmentPagerZoom fragmentPagerZoom = (FragmentPagerZoom) getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT_PAGER_ZOOM);
        Bundle bundle = new Bundle();
        bundle.putString(URL_FULL_IMAGE_BASE, item.getUrlAll());
        bundle.putString(URL_FULL_IMAGE_FILENAME, item.getFilename());
        bundle.putLong(ID, item.getId());
        bundle.putInt(CURRENT_PAGER_ITEM, fragmentPagerZoom.getPagerPosition());
        FragmentZoomedImage fragment = new FragmentZoomedImage();
        fragment.setArguments(bundle);
        // Adding the transaction to the back stack makes back return to the pager instead of
        // leaving the activity.
        getSupportFragmentManager().beginTransaction().replace(R.id.container_zoom, fragment).addToBackStack(null).commit();
    }

    @Override
    public void onBackPressed() {

        FragmentPagerZoom fragmentPagerZoom = (FragmentPagerZoom) getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT_PAGER_ZOOM);
        // The position is recorded only when the pager itself is showing; with the zoomed image on
        // top, back only pops to the pager and nothing is recorded.
        if (fragmentPagerZoom != null && fragmentPagerZoom.isVisible()) {
            MineApplication.getInstance().setPagerPosition(fragmentPagerZoom.getPagerPosition());
            MineApplication.getInstance().setIsFromZoom(true);
        }
        super.onBackPressed();
    }

    public void onPickGif(Uri uri) {
        Log.d(TAG, "onPickGif " + uri);
        Intent intent = new Intent();
        // Returns the picked URI to the calling activity under picking_uri and closes this one.
        intent.putExtra("picking_uri", uri);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so updates arrive only while the activity
        // is in the foreground.
        registerUpdateReceiver();
    }

    /**
     * Define orientation for activities when it's needed
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 0 on a phone turns on full-sensor rotation.
        if (requestCode == 0 && !isTablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(updateReceiver);
    }

    /**
     * Search by tag task
     */
    public void searchByTag(String tag) {
        Intent intent = new Intent(this, GridActivity.class);
        // The flags clear the existing task, so the new GridActivity becomes its only activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Keeps only ASCII letters, digits and spaces, so "sun-set 2!" becomes "sunset 2".
        intent.putExtra("tag", tag.replaceAll("[^a-zA-Z0-9 ]", ""));
        intent.putExtra("catId", catId);
        intent.putExtra("pagerPos", pagerPosition);
        intent.setAction("FragmentPagerZoom");
        Log.d(S_TAG, "PageZoomActivity searchByTag setAction: FragmentPagerZoom");
        startActivity(intent);
        finish();
    }

    private void registerUpdateReceiver() {
        Log.d(TAG, "registerUpdateReceiver");
        registerReceiver(updateReceiver, new IntentFilter("invalidate_content"));

    }

    BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive");
            FragmentPagerZoom pagerFragment = (FragmentPagerZoom) getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT_PAGER_ZOOM);
            // Nothing happens unless the pager fragment is visible, so a broadcast that arrives
            // while the zoomed image shows is dropped.
            if (pagerFragment != null && pagerFragment.isVisible()) {
                pagerFragment.setLoadingProgress(false);
                setProgressVisibility(false);
                if (intent != null) {
                    boolean success = intent.getBooleanExtra("is_success", false);
                    // A failed load stops here, after progress is hidden and before the pager
                    // content is refreshed.
                    if (!success) {
                        return;
                    }
                    int countIntent = intent.getIntExtra("count_intent", 0);
                    // More pages are expected only after a full multiple of 200: a count of 400
                    // sets true, while 150, 0 or the empty-page code sets false.
                    pagerFragment.setIsHasMore(countIntent != Util.CODE_EMPTY_PAGE && countIntent != 0 && countIntent % 200 == 0);

                }
                // This is also reached when the intent is null, which leaves the has-more flag
                // unchanged.
                pagerFragment.updateContent();
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The listener makes the overlay take taps, and this case ignores them, so the taps do
            // not reach the views below.
            case R.id.pagerZoomProgressLayout:
                break;
            case R.id.imageZoom:
                // The view's tag must hold a WallpaperItem, or the cast fails.
                goToZoomedImageFragment((WallpaperItem) v.getTag());
                break;
        }
    }
}
