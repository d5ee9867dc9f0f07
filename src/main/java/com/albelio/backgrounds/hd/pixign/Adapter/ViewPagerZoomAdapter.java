/*
 * Shows wallpapers as ViewPager pages, one zoomable Fresco image per page, loaded from each item's
 * "worig" WebP address. instantiateItem inflates a page and popImageData binds the item to it.
 * popImageData gives the image a controller whose listener calls updateViewSize when the
 * intermediate or final image arrives, so the view is resized to the image's aspect ratio. map and
 * viewMap hold the live pages by position; popImageData fills them and destroyItem clears them.
 * Download progress reaches the constructor's ProgressBar through CustomProgressBar's level.
 */
package com.albelio.backgrounds.hd.pixign.Adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.albelio.backgrounds.hd.pixign.R;
import com.albelio.backgrounds.hd.pixign.models.WallpaperItem;

import java.util.HashMap;
import java.util.List;

public class ViewPagerZoomAdapter extends PagerAdapter {


    public static final String LOG = "mylog";
    /**
     * Path segments appended to an item's base URL; getUrl uses MED_URL.
     */
    public static final String BIG_URL = "big/", MED_URL = "med/", HD_URL = "hd/", QHD_URL = "qhd/";

    private List<WallpaperItem> wallpapers;
    private LayoutInflater inflater;
    private Context context;
    /**
     * Overwritten by every popImageData call, so it points at the most recently inflated page,
     * which need not be the visible one.
     */
    SimpleDraweeView imageZoom;
    /**
     * Set as the tag of each page view in instantiateItem.
     */
    boolean isLike;
    /**
     * Both maps are keyed by pager position, filled in popImageData and emptied per position in
     * destroyItem, so they hold only pages the ViewPager still keeps.
     */
    HashMap<Integer, WallpaperItem> map = new HashMap<>();
    HashMap<Integer, View> viewMap = new HashMap<>();
    /**
     * Last list size reported by getCount, used to detect growth or shrinkage.
     */
    int count =0;

    ProgressBar mProgressBar;

    final String TAG = ViewPagerZoomAdapter.class.getSimpleName();


    /**
     * The list is kept by reference, so later changes to it show up at the next getCount. pBar
     * must be non-null because CustomProgressBar writes to it.
     */
    public ViewPagerZoomAdapter(List<WallpaperItem> wallpapers, Context context,ProgressBar pBar) {
        this.wallpapers = wallpapers;
        this.context = context;
        mProgressBar = pBar;
        Log.d("page loaded","new adapter");
    }

    /**
     * Return the number of views available.
     */
    @Override
    public int getCount() {
        // count is updated before notifying, so a getCount reached again from the notification
        // sees equal sizes and does not notify again; e.g. 10 to 20 items notifies once.
        int newCount = wallpapers.size();
        if(newCount!=count){
            count = newCount;
            notifyDataSetChanged();
        }

        return newCount;
    }

    /**
     * Determines whether a page View is associated with a specific key object
     * as returned by instantiateItem(ViewGroup, int). This method is required
     * for a PagerAdapter to function properly.
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A page's key is the inflated view itself, as returned by instantiateItem.
        return view == object;
    }

    /**
     * Removes a page for the given position. The adapter is responsible for
     * removing the view from its container, although it only must ensure this
     * is done by the time it returns from finishUpdate(ViewGroup).
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object the_view) {
        ((ViewPager) container).removeView((View) the_view);
        // Removing the entry keeps updateViewSize from finding a destroyed page's view; a late
        // image callback for this position then finds no view and changes nothing.
        map.remove(position);
        viewMap.remove(position);
        Log.d(LOG,"destroy item on position: " + position);
    }


    @Override
    public Object instantiateItem(ViewGroup container, final int pagerPosition) {
        Log.d(LOG,"instantiate item on position: " + pagerPosition);
        inflater = (LayoutInflater) container.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated with no parent, so the page is attached only by the addView below.
        final ViewGroup vw = (ViewGroup) inflater.inflate(R.layout.pager_zoom_item, null);

        // Runs before addView; it registers the page in map and viewMap.
        popImageData(pagerPosition, vw);

        ((ViewPager) container).addView(vw, 0);

        vw.setTag(isLike);

        return vw;
    }


    private void popImageData(final int pagerPosition, ViewGroup vw) {
        Log.d(LOG,"pagerPosition = " + pagerPosition);
        // Throws IndexOutOfBoundsException if the position is past the end of the list.
        WallpaperItem item = wallpapers.get(pagerPosition);
        imageZoom = (SimpleDraweeView) vw.findViewById(R.id.imageZoom);
        // A tap on the image opens it full screen in the hosting PageZoomActivity.
        imageZoom.setTag(item);
        // The page's context must implement View.OnClickListener, otherwise this cast throws
        // ClassCastException.
        imageZoom.setOnClickListener((View.OnClickListener) vw.getContext());
        // For base "A/" and filename "b" this gives "A/worig/b.webp".
        String fileUrl = item.getUrlAll()  + "worig/" + item.getFilename() + ".webp";
        // The listener captures pagerPosition, so each callback resizes the view registered for
        // that position in viewMap.
        ControllerListener controllerListener = new BaseControllerListener() {
            @Override
            public void onIntermediateImageSet(String id, @Nullable Object imageInfo) {
                updateViewSize((ImageInfo) imageInfo, pagerPosition);
            }

            @Override
            public void onFinalImageSet(
                    String id,
                    @Nullable Object imageInfo,
                    @Nullable Animatable animatable) {
                updateViewSize((ImageInfo) imageInfo, pagerPosition);
            }
        };
        Log.d(TAG,"url is " + fileUrl);
        DraweeController controller = Fresco.newDraweeControllerBuilder().setUri(fileUrl)
                .setAutoPlayAnimations(true).setControllerListener(controllerListener)
                .build();
        imageZoom.setController(controller);
        // An invisible drawable whose level Fresco sets during the download; it is used only to
        // relay progress.
        imageZoom.getHierarchy().setProgressBarImage(new CustomProgressBar());
        map.put(pagerPosition, item);
        viewMap.put(pagerPosition, vw);
        Log.d(LOG,"med_url current image: " + fileUrl);
    }


    public HashMap<Integer, WallpaperItem> getMap() {
        return map;
    }

    public HashMap<Integer, View> getViewMap() {
        return viewMap;
    }

    /**
     * Medium variant without an extension; base "A/" and filename "b" give "A/med/b".
     */
    public String getUrl(int position) {
        WallpaperItem item = wallpapers.get(position);
        return item.getUrlAll() + MED_URL + item.getFilename();
    }

    void updateViewSize(@Nullable ImageInfo imageInfo, int pagerPosition) {
        // A page destroyed before its callback fired has no viewMap entry and is skipped.
        if (imageInfo != null && viewMap.get(pagerPosition) != null) {
            // Width over height; a 1080x1920 image gives 0.5625.
            float ratio = (float) imageInfo.getWidth() / imageInfo.getHeight();
            Log.d(TAG,"aspect ratio " + ratio);
            // Looks the view up by position rather than using the imageZoom field, which may
            // belong to another page.
            SimpleDraweeView imageZoom = (SimpleDraweeView) this.viewMap.get(pagerPosition).findViewById(R.id.imageZoom);
            imageZoom.setAspectRatio(ratio);
            LinearLayout.LayoutParams params = null;
            // Portrait keeps full width and derives height: a 720 px wide view at ratio 0.5625
            // gets 1280 px. Landscape keeps full height: 600 px gives 337 px width. A view not yet
            // laid out has size 0, which yields 0.
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        (int) (imageZoom.getWidth() / ratio));
            } else {
                params = new LinearLayout.LayoutParams(
                        (int) (imageZoom.getHeight() * ratio),
                        LinearLayout.LayoutParams.MATCH_PARENT);
            }
            imageZoom.setLayoutParams(params);
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the ViewPager destroy and re-create every page on each
        // notifyDataSetChanged, so update() and size changes reload all live images.
        return POSITION_NONE;
    }

    public void update() {
        this.notifyDataSetChanged();
    }

    /**
     * Draws nothing; only its level is used, and that level is forwarded to mProgressBar.
     */
    class CustomProgressBar extends Drawable{

        @Override
        public void draw(Canvas canvas) {

        }

        @Override
        public void setAlpha(int alpha) {

        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {

        }

        @Override
        public int getOpacity() {
            return 0;
        }

        @Override
        protected boolean onLevelChange(int level) {
            // Fresco levels run from 0 to 10000, so level/100 gives 0 to 100 with integer
            // truncation: 4537 becomes 45. The bar hides only at exactly 10000. Returning true
            // reports that the level changed the drawable.
            super.onLevelChange(level);
            Log.d(TAG, "level changed " + level);
            mProgressBar.setProgress(level/100);
            mProgressBar.setVisibility(level == 10000 ? View.GONE:View.VISIBLE);
            return true;
        }
    }

}
