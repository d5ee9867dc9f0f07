/*
 * Drives a three-page ViewPager in which each page is a two-column wallpaper grid inside a
 * pull-to-refresh layout, filled from the local database by category and by sub-category, which is
 * the page index. instantiateItem builds a page and stores its grid and refresh layout in per-page
 * arrays, and setAdaptersContent later swaps fresh data into whichever grids exist. Scrolling to
 * the end or pulling to refresh calls loadNextPage, which starts LoaderService for the next page
 * number; the category, page and search state are shared fields. In search mode only grid 0 shows
 * results, read from the search category.
 */
package com.albelio.backgrounds.hd.pixign.Adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NewSwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.albelio.backgrounds.hd.pixign.GridActivity;
import com.albelio.backgrounds.hd.pixign.R;
import com.albelio.backgrounds.hd.pixign.Util.ClearDatabaseTask;
import com.albelio.backgrounds.hd.pixign.Util.ClearOneCategoryDataTask;
import com.albelio.backgrounds.hd.pixign.Util.MyDatabaseHelper;
import com.albelio.backgrounds.hd.pixign.Util.Util;
import com.albelio.backgrounds.hd.pixign.Util.ViewUtil;
import com.albelio.backgrounds.hd.pixign.models.WallpaperItem;
import com.albelio.backgrounds.hd.pixign.service.LoaderService;

import java.util.List;

public class GridPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {

    final int count = 3;
    private final String LOG = "mikelog";
    final String TAG = "GridPagerAdapter";
    boolean hasData = true;//for all categories
    boolean hasSearchData = true;
    /**
     * Per-page flag that the runnable posted in instantiateItem sets and that setAdaptersContent
     * clears.
     */
    boolean[] adapterUpdated = new boolean[]{false, false, false};
    /**
     * A null slot means that page is not instantiated, so the helpers that take a page index skip
     * it or return null.
     */
    RecyclerView[] gridArray = new RecyclerView[3];
    NewSwipeRefreshLayout[] rrlArray = new NewSwipeRefreshLayout[3];
    private LayoutInflater inflater;
    private Context context;
    private int catId;
    /**
     * The page number last requested or set. loadNextPage pre-increments it, and the scroll
     * listener compares it with the loaded count.
     */
    private int page;
    boolean isSearch = false;
    private String searchTag;
    private int searchPage;

    public GridPagerAdapter(Context context) {

        Log.d(LOG, "ViewPagerAdapter created");
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Requires an Activity context, or the cast fails; loadNextPage further needs a
        // GridActivity.
        Activity a = (Activity) context;
        Display display = a.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int height = size.y;
        int circleSize = ViewUtil.calculateCircleDiameter(display) * 2;
        // These are static fields of NewSwipeRefreshLayout, so the values set here apply to every
        // instance of it, not only to this adapter's pages.
        NewSwipeRefreshLayout.CIRCLE_DIAMETER = circleSize;
        // This is a fifth of the screen height in density-independent units: a 1920 px screen at
        // density 3 gives 1920 / 15 = 128.
        NewSwipeRefreshLayout.DEFAULT_CIRCLE_TARGET = (int) (height / (5f * context.getResources().getDisplayMetrics().density));
        Log.d(TAG, "circle size " + circleSize);
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == (View) object;
    }

    @Override
    public void onPageScrolled(int i, float v, int i2) {
        Log.d(LOG, "onPageScrolled");
    }

    @Override
    public void onPageSelected(int pos) {
        Log.d(LOG, "onPageSelected");
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    @Override
    public void destroyItem(ViewGroup container, final int position, Object the_view) {
        Log.d(LOG, "destroyItem");
        container.removeView((View) the_view);
        // Clearing the slot keeps later setAdaptersContent and enableClick calls from touching a
        // detached grid.
        gridArray[position] = null;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int pagerPosition) {
        Log.d(LOG, "instantiateItem");
        // Each page reads its data straight from the database using the stored catId, page and
        // isSearch, so a page built after setAdaptersContent still shows current content.
        ViewGroup vw = (ViewGroup) inflater.inflate(R.layout.list_grid, container, false);
        final RecyclerView rv = (RecyclerView) vw.findViewById(R.id.the_grid);
        List<WallpaperItem> data;
        // As in setAdaptersContent, search results fill only grid 0.
        if (isSearch && pagerPosition == 0) {
            data = MyDatabaseHelper.getWallpapers(context, Util.SEARCH_CAT, 0);
        } else {
            data = MyDatabaseHelper.getWallpapers(context, catId, pagerPosition);
        }

        RecyclerViewAdapter adapter = new RecyclerViewAdapter(context, data, pagerPosition, catId, page, isSearch);
        setRecyclerViewAdapter(adapter, rv);
        rv.setEnabled(false);
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                GridLayoutManager mLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
                int visibleItemCount = mLayoutManager.getChildCount();
                int totalItemCount = mLayoutManager.getItemCount();
                int wallpaperCount = ((RecyclerViewAdapter) recyclerView.getAdapter()).getWallpaperCount();
                int pastVisiblesItems = mLayoutManager.findFirstVisibleItemPosition();

                // Loading is attempted only at the end of the list, when the wallpaper count (the
                // banner rows left out) is a multiple of 200. It must also equal 200 times the
                // pages loaded, for example 400 items at page 2. This stops a repeat request for
                // the same page.
                if ((visibleItemCount + pastVisiblesItems) >= totalItemCount && wallpaperCount % 200 == 0) {
                    Log.d(LOG, "load next page");
                    // The request is blocked by a zero count, by an unscrolled list, or by a
                    // cleared data flag for the current mode (hasData for categories,
                    // hasSearchData for search).
                    if (wallpaperCount != 0 && recyclerView.computeVerticalScrollOffset() > 0 &&
                            ((hasData && !isSearch) || (isSearch && hasSearchData))
                            && wallpaperCount / 200 == page) {
                        loadNextPage(false);
                    }
                }
            }
        });
        final NewSwipeRefreshLayout srl = (NewSwipeRefreshLayout) vw.findViewById(R.id.swipeRefresh);
        rrlArray[pagerPosition] = srl;
        srl.setOnRefreshListener(new NewSwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.d(TAG, "onRefresh");
                // Resetting page to 0 makes the pre-increment in loadNextPage request page 1, and
                // passing true clears the saved data for the current mode.
                page = 0;
                loadNextPage(true);
                // Item clicks stay disabled on every existing grid until enableClick(true) is
                // called.
                enableClick(false);
            }
        });
        rv.post(new Runnable() {
            @Override
            public void run() {
                // Posted to the grid, so the flag turns true only after instantiateItem has
                // returned, not during it.
                adapterUpdated[pagerPosition] = true;
            }
        });

        gridArray[pagerPosition] = rv;
        container.addView(vw, 0);
        return vw;
    }

    public void scrollToPosiTion(int rvNumber, int position) {
        RecyclerView rv = getRecyclerView(rvNumber);
        if (rv != null) {
            ((GridLayoutManager) rv.getLayoutManager()).scrollToPositionWithOffset(position, 10);
        }
    }

    void disableProgressAfterRefresh() {
        for (int i = 0; i < count; i++) {
            NewSwipeRefreshLayout srl = rrlArray[i];
            if (srl != null) {
                srl.setRefreshing(false);
                // Stops the spinner on every page that has a refresh layout; setAdaptersContent
                // calls this after new content is set.
                srl.setProgressBarVisibility(View.GONE);
            }

        }
    }

    public void setRecyclerViewAdapter(RecyclerViewAdapter adapter, RecyclerView recyclerView) {
        GridLayoutManager mLayoutManager = new GridLayoutManager(context, 2);
        // The span size sets how wide each cell is in the two-column grid, and a span of 2 makes a
        // full-width row.
        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return getItemTypeByPosition(position);
            }
        });
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setVerticalScrollBarEnabled(true);
    }

    private int getItemTypeByPosition(int position) {
        // Returns 2 for every 25th position from 24 on, so positions 24, 49 and 74 span both
        // columns and the rest span one. For 49, (49 + 1) % 25 == 0 gives 2, while 50 gives 1.
        int itemsOnAds = 24;
        return (position >= itemsOnAds && (position + 1) % (itemsOnAds + 1) == 0) ? 2 : 1;
    }

    public void setAdaptersContent(int categoryId, int page, boolean isSearch) {
        // State is stored before the grids are filled, so any page that instantiateItem builds
        // later reads the same category, page and mode.
        this.isSearch = isSearch;
        hasData = true;
        Log.d(TAG, "category id " + categoryId + " page " + page + " search " + isSearch);
        for (int x = 0; x < adapterUpdated.length; x++) {
            adapterUpdated[x] = false;
        }
        this.catId = categoryId;
        this.page = page;
        // Search results go only to grid 0, read from the search category, and the other grids
        // keep their content.
        if (isSearch) {
            List<WallpaperItem> data = MyDatabaseHelper.getWallpapers(context, Util.SEARCH_CAT, 0);
            RecyclerView recyclerView = gridArray[0];
            setRecyclerViewAdapter(recyclerView, data, categoryId, 0, page, isSearch);
        } else {
            for (int i = 0; i < gridArray.length; i++) {

                List<WallpaperItem> data = MyDatabaseHelper.getWallpapers(context, categoryId, i);
                Log.d(TAG, "setAdaptersContent count data " + data.size());
                RecyclerView recyclerView = gridArray[i];
                setRecyclerViewAdapter(recyclerView, data, categoryId, i, page, isSearch);
            }
        }

        notifyDataSetChanged();
        disableProgressAfterRefresh();
    }

    public void switchToCategoryContent() {
        this.isSearch = false;
        // Reuses the stored category and page, so leaving search shows the category as it was last
        // stored.
        setAdaptersContent(catId, page, false);
    }

    private void setRecyclerViewAdapter(RecyclerView recyclerView, List<WallpaperItem> data, int categoryId, int subCategory, int page, boolean isSearch) {
        if (recyclerView != null) {
            RecyclerViewAdapter adapter = (RecyclerViewAdapter) recyclerView.getAdapter();
            if (adapter == null) {
                adapter = new RecyclerViewAdapter(context, data, subCategory, categoryId, page, isSearch);
                setRecyclerViewAdapter(adapter, recyclerView);
            } else {
                // An existing adapter is reused: the data, category and page are swapped in, while
                // the sub-category passed at creation stays.
                adapter.swapData(data, categoryId, page);
                adapter.setIsSearch(isSearch);
                // Page 1 is a fresh first page, so the grid jumps back to the top, while later
                // pages keep the scroll position.
                if (page == 1) {
                    recyclerView.getLayoutManager().scrollToPosition(0);
                }
            }
        }
    }

    public RecyclerView.Adapter getRecyclerViewAdapter(int positon) {
        RecyclerView rv = (RecyclerView) gridArray[positon];
        return rv == null ? null : rv.getAdapter();
    }

    public RecyclerView getRecyclerView(int positon) {
        return gridArray[positon];
    }

    public int getCatId() {
        return catId;
    }

    public void setCatId(int catId) {
        this.catId = catId;
    }

    public int getPage() {
        return page;
    }

    void loadNextPage(boolean clearSvaed) {
        Log.d(TAG, "load next page");
        // While GridActivity shows its progress bar, a load is taken to be running and the call
        // does nothing.
        if (!((GridActivity) context).isProgressBarVisible()) {
            // This is checked before the increment, so the progress bar shows only when page 3 or
            // later is requested.
            if (page > 1) {
                ((GridActivity) context).setProgressVisibility(true);
            }
            // ++page updates the field and sends the new number. In search mode the category sent
            // is the search category, and search_tag carries searchTag.
            context.startService(new Intent(context, LoaderService.class)
                    .putExtra("category_id", isSearch ? Util.SEARCH_CAT : catId).putExtra("page", ++page)
                    .putExtra("search_tag", searchTag).putExtra("from_first_tab", false));
            if (clearSvaed) {
                if (isSearch) {
                    // A search refresh clears only the search category. Otherwise
                    // ClearDatabaseTask gets FAVORITES_CAT.
                    new ClearOneCategoryDataTask().execute(Util.SEARCH_CAT);
                } else {
                    new ClearDatabaseTask().execute(Util.FAVORITES_CAT);
                }
            }
        }
    }

    public void enableClick(boolean enable) {

        // Reaches only the grids that are currently instantiated; a page built later gets a new
        // adapter that this call does not reach.
        for (int i = 0; i < count; i++) {
            RecyclerViewAdapter ra = (RecyclerViewAdapter) getRecyclerViewAdapter(i);
            if (ra != null) {
                ra.setAllItemsEnabled(enable);
            }
        }
    }

    public boolean isHasData() {
        return hasData;
    }

    public void setHasData(boolean hasData) {
        this.hasData = hasData;
    }

    public boolean isHasSearchData() {
        return hasSearchData;
    }

    public void setHasSearchData(boolean hasSearchData) {
        this.hasSearchData = hasSearchData;
    }

    public void setSearchTag(String searchTag) {
        this.searchTag = searchTag;
    }

    public boolean isSearch() {
        return isSearch;
    }

    public void setSearch(boolean search) {
        isSearch = search;
    }
}
