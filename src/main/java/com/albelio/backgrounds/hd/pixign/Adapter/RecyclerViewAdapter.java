/*
 * Feeds a two-column wallpaper grid from a list of WallpaperItem and inserts one banner row after
 * each 24 wallpapers. getItemViewType, getItemCount and the offset in onBindViewHolder all follow
 * one rule: a grid position maps to a list index by subtracting the banner rows before it. Content
 * rows load a webp thumbnail through Fresco and show the first tag. Tapping a thumbnail opens
 * PageZoomActivity with the list index, page, category, search and ad state as extras. Banner rows
 * use a LinearLayout container when showAd is true and a hidden plain View otherwise, and the
 * container's children are removed on bind and on recycling.
 */
package com.albelio.backgrounds.hd.pixign.Adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.albelio.backgrounds.hd.pixign.GridActivity;
import com.albelio.backgrounds.hd.pixign.PageZoomActivity;
import com.albelio.backgrounds.hd.pixign.R;
import com.albelio.backgrounds.hd.pixign.Util.LikeKeys;
import com.albelio.backgrounds.hd.pixign.Util.Util;
import com.albelio.backgrounds.hd.pixign.models.WallpaperItem;

import java.util.Calendar;
import java.util.List;

public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> {

    /**
     * Wallpapers per banner block. The banner takes the 25th slot of each block of 25 positions,
     * which is why COUNT_ITEMS_ON_ADS + 1 appears in the position math here and in
     * ViewPagerAdapter.
     */
    public static final int COUNT_ITEMS_ON_ADS = 24;
    private int pagerPosition;
    private int page;
    int adBgColor;
    /**
     * Shared by every ZoomOnClickListener of this adapter, so one tap blocks taps on all
     * thumbnails for 500 ms.
     */
    private boolean clicked;

    public static final String TABLE_NAME = "table_name";
    public static final String PAGE = "page";
    public static final String PAGER_POSITION = "pager_position";
    public static final String CAT_ID = "cat_id";
    public static final String GRID_POSITION = "position";
    public static final String SHOW_AD = "show_ad";

    private List<WallpaperItem> objects;
    List<NativeExpressAdView> adViewList;
    /**
     * While false, onClick ignores taps. It is set through setAllItemsEnabled.
     */
    private boolean mAllEnabled = true;
    private Context context;
    private int categoryId;
    int likesCounterVisible;
    final String LOG = "cursor_log";
    final String TAG = "GridViewAdapter";
    private boolean isSearch = false;
    boolean isLikes;
    boolean showAd;
    /**
     * Path segment placed between the item's base URL and its file name to build the grid
     * thumbnail URL.
     */
    final String THUMBS = "wgrid/";

    String bannerId;
    public static final int TYPE_CONTENT = 1;
    /**
     * ViewPagerAdapter's span lookup also returns these two values as span sizes in a 2-column
     * grid, so content takes one column and a banner the full row; changing them changes the
     * layout.
     */
    public static final int TYPE_AD_BANNER = 2;
    LikeKeys likeKeys = LikeKeys.getInstance();

    public RecyclerViewAdapter(Context context, List<WallpaperItem> walls, int pagerPosition, int catId, int page, boolean isSearch) {
        Log.d(TAG, "created pagerPosition " + pagerPosition + " category " + catId + " page " + page + " search " + isSearch);
        this.context = context;
        objects = walls;
        categoryId = catId;
        this.pagerPosition = pagerPosition;
        this.page = page;
        this.isSearch = isSearch;
        // Favorites mode applies only outside search, and in that mode the likes counter
        // visibility becomes GONE.
        this.isLikes = (catId == Util.FAVORITES_CAT) && !isSearch;
        likesCounterVisible = isLikes ? View.GONE : View.VISIBLE;

        adBgColor =  context.getResources().getColor(android.R.color.white);
        likesCounterVisible = isLikes ? View.GONE : View.VISIBLE;

        //calc banner
        Calendar cal = Calendar.getInstance();
        cal.set(2016, 6, 1, 0, 0);
        boolean isPremium = Util.isPremium(context);
        // Ads show only when the current time is later than the calendar moment set above and the
        // user is not premium. The result is also passed on to PageZoomActivity as SHOW_AD.
        showAd = (System.currentTimeMillis() - cal.getTimeInMillis()) > 0 && !isPremium;
    }

    /**
     * Builds a full-width, 250 dp high native ad view for the given unit id on the white
     * background and starts loading it at once. The caller still has to add it to a layout for it
     * to appear.
     */
    NativeExpressAdView createAdView(String bannerId) {
        Log.d(TAG, "createAdView");
        AdRequest.Builder adRequestBuiler = new AdRequest.Builder();
        NativeExpressAdView mNativeExpressAdView = new NativeExpressAdView(context);
        mNativeExpressAdView.setAdSize(new AdSize(AdSize.FULL_WIDTH, 250));
        mNativeExpressAdView.setAdUnitId(bannerId);
        mNativeExpressAdView.setBackgroundColor(adBgColor);
        mNativeExpressAdView.loadAd(adRequestBuiler.build());
        return mNativeExpressAdView;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.d(TAG, "create holder");
        View itemLayoutView;
        // When ads are off, a banner holder gets a hidden plain View, so the slot stays in the
        // count but shows nothing. Otherwise a full-width LinearLayout is made to host an ad view.
        if (viewType == TYPE_AD_BANNER) {
            if (!showAd) {
                itemLayoutView = new View(context);
                itemLayoutView.setVisibility(View.GONE);
            } else {
                LinearLayout ll =  new LinearLayout(context);
                ll.setBackgroundColor(adBgColor);
                ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                itemLayoutView = ll;
            }
        } else {
            // Inflated against the parent but not attached, so the grid's layout params apply
            // while RecyclerView does the attaching.
            itemLayoutView = LayoutInflater.from(context).inflate(R.layout.grid_view_item, parent, false);
        }
        return new ViewHolder(itemLayoutView);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int gridPosition) {
        if (viewHolder.getItemViewType() == TYPE_AD_BANNER) {
            Log.d(TAG, "banner position " + gridPosition);
            if (showAd) {
                LinearLayout container = (LinearLayout) viewHolder.itemView;
                // The view at index 0 left from an earlier bind is dropped before this position
                // uses the container.
                if(container.getChildCount() > 0) {
                    container.removeViewAt(0); // remove the first child as the ad
                }
            }
        } else {
            int offset;
            // Maps a grid position to a list index by subtracting the banner rows placed before
            // it. Example: position 30 gives (30 + 1) / 25 = 1, so index 29.
            if (gridPosition < 24) {
                offset = 0;
            } else {
                // Example: position 50 gives 51 / 25 = 2 banner rows before it (at 24 and 49), so
                // it maps to list index 48.
                offset =  (gridPosition + 1) / (COUNT_ITEMS_ON_ADS + 1);
            }
            WallpaperItem wallpaperItem = objects.get(gridPosition - offset);
            // Grid position with banners included, unlike the list index given to the click
            // listener.
            viewHolder.cur_pos = gridPosition;
            // Clears any image a recycled holder may still show until Fresco delivers the new one.
            viewHolder.img.setImageDrawable(null);
            viewHolder.img.setOnClickListener(new ZoomOnClickListener(gridPosition - offset));
            String url = wallpaperItem.getUrlAll() + THUMBS + wallpaperItem.getFilename() + ".webp";
            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setUri(url)
                    .setAutoPlayAnimations(true)
                    .build();
            // INVISIBLE rather than GONE keeps the tag view's layout space when an item has no
            // tags.
            if (wallpaperItem.getTagsStr() == null) {
                viewHolder.tvTag.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.tvTag.setVisibility(View.VISIBLE);
                viewHolder.tvTag.setText("#" + wallpaperItem.getFirstTag());
            }
            viewHolder.img.setController(controller);
        }
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        // Removing all children lets the container be reused at another banner position without
        // carrying a view over from this one.
        if (holder.getItemViewType() == TYPE_AD_BANNER) {
            if (showAd) {
                ((LinearLayout) holder.itemView).removeAllViews();
            }
        }
        super.onViewRecycled(holder);
    }


    /**
     * Like createAdView, but it sets no unit id and starts no load, so the caller must do both
     * before the view can show an ad.
     */
    NativeExpressAdView createAdview() {
        Log.d(TAG, "createAdview");
        NativeExpressAdView mNativeExpressAdView;
        mNativeExpressAdView = new NativeExpressAdView(context);
        mNativeExpressAdView.setAdSize(new AdSize(AdSize.FULL_WIDTH, 250));
        mNativeExpressAdView.setBackgroundColor(adBgColor);
        return mNativeExpressAdView;
    }

    @Override
    public int getItemViewType(int position) {
        int type;
        // The first 24 positions are always content. After that, a position is a banner when
        // position + 1 is a multiple of 25; for example, position 24 gives 25, which is a banner,
        // and so do 49, 74 and so on: one banner after each 24 wallpapers.
        if (position < 24) {
            type = TYPE_CONTENT;
        } else {
            int bannerPosition = position + 1;
            if (bannerPosition % (COUNT_ITEMS_ON_ADS + 1) == 0) {
                type = TYPE_AD_BANNER;
            } else {
                type = TYPE_CONTENT;
            }
        }
        return type;
    }

    /**
     * Example: 50 wallpapers give 50 + 50 / 24 = 52 positions, with banners at 24 and 49 and
     * content in the other 50.
     */
    @Override
    public int getItemCount() {
        // The wallpapers plus one banner row after each 24 of them, so the banner rows do not
        // push the last wallpapers out of the grid.
        return getWallpaperCount() + getWallpaperCount() / COUNT_ITEMS_ON_ADS;
    }

    /** The number of wallpapers, without the banner rows. */
    public int getWallpaperCount() {
        return objects.size();
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids shift with banner rows and data swaps.
        return position;
    }



    /**
     * The category and page set here are what the next tap passes to PageZoomActivity.
     */
    public void swapData(List<WallpaperItem> list, int categoryId, int page) {
        Log.d(TAG, "swap data to catId " + categoryId);
        this.categoryId = categoryId;
        this.page = page;

        swapData(list);
    }
    public void swapData(List<WallpaperItem> list) {
        objects = list;
        // The whole grid is rebound, since banner positions depend on the list size.
        notifyDataSetChanged();
    }

    public void update() {
        Log.d(TAG, "cursor requery");
        notifyDataSetChanged();
    }

    public void setAllItemsEnabled(boolean b) {
        mAllEnabled = b;
    }

    public void setIsSearch(boolean isSearch) {
        this.isSearch = isSearch;
    }

    /**
     * A banner holder's itemView has neither id, so img and tvTag are null there; onBindViewHolder
     * touches them only for content rows.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView img;
        public TextView tvTag;

        public int cur_pos;

        public ViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            Log.d(TAG, "vieholder created");
            img = (SimpleDraweeView) itemLayoutView.findViewById(R.id.grid_item_anim);
            tvTag = (TextView) itemLayoutView.findViewById(R.id.textTag);
        }
    }

    /**
     * gridPosition here holds the list index computed in onBindViewHolder, not the grid position.
     */
    public class ZoomOnClickListener implements View.OnClickListener {
        int gridPosition;

        public ZoomOnClickListener(int gridPosition) {
            this.gridPosition = gridPosition;
        }

        @Override
        public void onClick(View v) {
            // clicked is set before the delayed reset is posted, so any further tap within 500 ms,
            // on any thumbnail, is dropped.
            if (!clicked && mAllEnabled) {
                clicked = true;
                moveToFullScreenView();
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        clicked = false;
                    }
                }, 500L);

            }
        }

        public void moveToFullScreenView() {
            Log.d(TAG, "grid position " + gridPosition);
            Intent intent = new Intent(context, PageZoomActivity.class);
            // NEW_TASK lets startActivity work from a non-activity context, such as the
            // application context that ViewPagerAdapter supplies.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(GRID_POSITION, gridPosition);
            intent.putExtra(PAGER_POSITION, pagerPosition);
            intent.putExtra("is_search", isSearch);
            Log.d(TAG, "pager position " + pagerPosition);
            intent.putExtra(CAT_ID, categoryId);
            intent.putExtra(PAGE, page);
            intent.putExtra(SHOW_AD, showAd);
            // isPicking is true only when the context is a GridActivity that reports picking.
            boolean isPicking = context instanceof GridActivity && ((GridActivity)context).isPicking();
            intent.putExtra("picking_fb_messenger", isPicking);
            Log.d(TAG, "picking " + isPicking );
            if (isPicking) {
                // setFlags overwrites the NEW_TASK flag set above, so this path carries only
                // SINGLE_TOP.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                ((GridActivity) context).startPageZoomForPick(intent);
            } else {
                context.startActivity(intent);
            }
            Log.d(TAG, "category " + categoryId);
        }
    }

    /**
     * Page number sent as the PAGE extra on the next tap.
     */
    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

}
