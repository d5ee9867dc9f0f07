/*
 * Pages three wallpaper grids in a ViewPager. Each grid is a RecyclerView backed by a
 * RecyclerViewAdapter filled from Realm for the drawer's selected category and the pager position.
 * The adapter also listens to page changes: the drawer can be opened only while page 0 sits still,
 * and selecting a page syncs the activity's spinner. Each grid's scroll listener asks the activity
 * for the next page once the last item is visible, guarded by the activity's loading and has-more
 * flags. Grids and adapters are kept in arrays indexed by page position, and destroyItem clears
 * the adapter slot.
 */
package com.albelio.backgrounds.hd.pixign.Adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.albelio.backgrounds.hd.pixign.MainActivity;
import com.albelio.backgrounds.hd.pixign.MineApplication;
import com.albelio.backgrounds.hd.pixign.R;
import com.albelio.backgrounds.hd.pixign.Util.MyDatabaseHelper;
import com.albelio.backgrounds.hd.pixign.Util.Util;
import com.albelio.backgrounds.hd.pixign.models.WallpaperItem;

import io.realm.RealmResults;

public class ViewPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {

    /**
     * Fixed at 3, matching the sizes of gv and gvpa.
     */
    private int count = 3;

    private LayoutInflater inflater;
    private MainActivity activity;
    /**
     * One adapter per page position. A slot is null until its page is instantiated and again after
     * destroyItem.
     */
    public RecyclerViewAdapter[] gvpa = new RecyclerViewAdapter[3];
    private MyDatabaseHelper helper = MyDatabaseHelper.getInstance();
    private final String LOG = "mikelog";
    /**
     * One counter shared by all three pages. It starts at 1, so the first scroll-triggered load
     * asks for page 2.
     */
    private int pageToLoad = 1;
    /**
     * Separate from the activity's flag of the same name, which is the one the scroll listener
     * checks.
     */
    private boolean isHasMore = true;

    private RecyclerView[] gv = new RecyclerView[3];


    public ViewPagerAdapter(MainActivity mainActiv) {
        Log.d(LOG, "ViewPagerAdapter created");
        activity = mainActiv;
    }

    @Override
    public int getCount() {
        return count;
    }

    public boolean isViewFromObject(View view, Object object) {
        // The page key returned by instantiateItem is the page view itself, so an identity
        // comparison is enough.
        return view == ((View) object);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        Log.d(LOG, "onPageScrolled");
        // Unlocked only when page 0 is fully settled at offset 0; during any swipe, or on other
        // pages, the drawer is locked closed.
        if (position == 0 && positionOffset == 0) {
            activity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        } else {
            activity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    @Override
    public void onPageSelected(int pos) {
        Log.d(LOG, "onPageSelected");
        // Both slots must be set; a page that is not yet instantiated or already destroyed is
        // skipped.
        if (gv[pos] != null && gvpa[pos] != null) {
            activity.spinner.setSelection(pos);
            gv[pos].getAdapter().notifyDataSetChanged();
        }

    }


    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object the_view) {
        Log.d(LOG, "destroyItem");
        container.removeView((View) the_view);
        // Only the adapter slot is cleared; gv keeps the old RecyclerView until the page is
        // instantiated again.
        gvpa[position] = null;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int pagerPosition) {
        Log.d(LOG, "instantiateItem");
        int position;
        // With a single page, every pager position maps to slot 0.
        if (count == 1) {
            position = 0;
        } else {
            position = pagerPosition;
        }

        inflater = (LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null root and added to the container below, so its layout params come
        // from the container's addView.
        ViewGroup vw = (ViewGroup) inflater.inflate(R.layout.list_grid, null);
        popTabData(position, vw, MainActivity.wallsTables[position]);

        container.addView(vw, 0);

        return (vw);
    }

    private ViewGroup popTabData(final int pagerPosition, ViewGroup vw, String tableName) {
        Log.d("progress", "popTabData setProgressVisibility: false");
        int catId;
        // Menu row 0 is likes. Other rows look up their id in arrayCatId after subtracting the
        // activity's drawer offset; for example, row 3 with offset 1 reads arrayCatId[2].
        if (activity.myAdapter.getCurrentSelectedItem() == 0) { //likes
            catId = Util.FAVORITES_CAT;
        } else {
            catId = Integer.parseInt(activity.myAdapter.arrayCatId[ activity.myAdapter.getCurrentSelectedItem()
                                                                      - activity.getDrawerOffset()]);

        }
        // The query results for this category and pager position feed the adapter directly.
        RealmResults<WallpaperItem> results =  MyDatabaseHelper.getWallpapers(MineApplication.getInstance(), catId, pagerPosition);
        Log.d(LOG, "RealmResults results size: " + results.size());
        // Because the application context is passed, RecyclerViewAdapter's picking check is false
        // for these grids, and its NEW_TASK flag is what lets startActivity run.
        gvpa[pagerPosition] = new RecyclerViewAdapter(activity.getApplicationContext(), results, pagerPosition, catId, pageToLoad, catId == Util.SEARCH_CAT);
        final GridLayoutManager mLayoutManager = new GridLayoutManager(activity, 2);
        // The span size reuses the view type value: 1 for content and 2 for a banner, which fills
        // the row in a 2-column grid.
        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return getItemTypeByPosition(position);
            }
        });

        gv[pagerPosition] = (RecyclerView) vw.findViewById(R.id.the_grid);
        gv[pagerPosition].setLayoutManager(mLayoutManager);
        gv[pagerPosition].setAdapter(gvpa[pagerPosition]);
        gv[pagerPosition].setVerticalScrollBarEnabled(true);
        gv[pagerPosition].addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView mRecyclerView, int newState) {
                super.onScrollStateChanged(mRecyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView mRecyclerView, int dx, int dy) {
                super.onScrolled(mRecyclerView, dx, dy);

                int visibleItemCount = mLayoutManager.getChildCount();
                int totalItemCount = mLayoutManager.getItemCount();
                int pastVisiblesItems = mLayoutManager.findFirstVisibleItemPosition();
                // While likes is selected, the activity's has-more flag is cleared on every
                // scroll, so likes never loads more pages.
                if (activity.myAdapter.getCurrentSelectedItem() == 0) { // if likes category
                    activity.setIsHasMore(false);
                }
                if (activity.isHasMore() && !activity.isLoading()) {
                    // True once the visible range reaches the end; for example, first visible 44
                    // plus 6 visible meets 50 items. Loading is flagged before the request, so
                    // later scroll events start no other load until the activity clears the flag.
                    if ((visibleItemCount + pastVisiblesItems) >= totalItemCount ) {
                        Log.d(LOG, "load next page");
                        activity.setIsLoading(true);
                        pageToLoad++;
                        loadNextPage(pageToLoad, pagerPosition, pastVisiblesItems);
                    }
                }

                // Redraws this page when the grid's item count no longer matches the count of the
                // adapter now held in gvpa for it. The slot can be null after destroyItem.
                if (gvpa != null && gvpa[pagerPosition] != null) {
                    if ((totalItemCount != gvpa[pagerPosition].getItemCount())) {
                        Log.d(LOG, "adapter notify");
                       gvpa[pagerPosition].notifyDataSetChanged();
                    }
                }
            }
        });
        return vw;
    }



    /**
     * Shows the activity's progress indicator, then asks the activity to load the given page for
     * the selected menu row.
     */
    private void loadNextPage(int pageToLoad, int pagerPosition, int verticalScrollPosition) {
        activity.setProgressVisibility(true);
        Log.d("progress", "loadNextPage setProgressVisibility: true");
        activity.loadPage(activity.myAdapter.getCurrentSelectedItem(), pageToLoad);
        gv[pagerPosition].setVerticalScrollbarPosition(verticalScrollPosition);
    }

    // banner rows span both columns, content items span one
    private int getItemTypeByPosition(int position) {
        int itemsOnAds = RecyclerViewAdapter.COUNT_ITEMS_ON_ADS;
        if (position < itemsOnAds) {
            return RecyclerViewAdapter.TYPE_CONTENT;
        } else {
            int bannerPosition = position + 1;
            if (bannerPosition % (itemsOnAds + 1) == 0) {
                return  RecyclerViewAdapter.TYPE_AD_BANNER;
            } else {
                return  RecyclerViewAdapter.TYPE_CONTENT;
            }
        }
    }

    /**
     * Back to 1, so the next scroll-triggered load asks for page 2 again.
     */
    public void resetPageCounter() {
        pageToLoad = 1;
    }

    public int getPageToLoad() {
        return pageToLoad;
    }

    public void setPageToLoad(int page) {
        pageToLoad = page;
    }

    /**
     * Both accessors return the live internal array, not a copy.
     */
    public RecyclerView[] getGrids() {
        return gv;
    }

    public RecyclerView[] getRecViews() {
        return gv;
    }

    public boolean isHasMore() {
        return isHasMore;
    }

    public void setIsHasMore(boolean isHasMore) {
        this.isHasMore = isHasMore;
    }
}
