/*
 * Shows a swipeable full-screen pager of wallpapers for one category, search result or the
 * favorites list, with the author, tags and a like star for the current page, and a horizontal row
 * of installed sharing apps underneath. onCreateView reads the arguments, loads the list from the
 * database and fills the app row in the background, and onViewCreated then builds the pager at the
 * saved or grid position. Picking an app posts a type 3 EventLoadFile, which onMessageEvent turns
 * into a storage-permission check, a download task and a type 1 event that hands the file to the
 * chosen app. Events only arrive between onStart and onStop, the span in which the fragment is
 * registered with EventBus. Swiping near the end of the list asks LoaderData for the next page
 * until the host clears loadingProgress through setLoadingProgress.
 */
package com.albelio.backgrounds.hd.pixign.Fragments;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.messenger.MessengerUtils;
import com.facebook.messenger.ShareToMessengerParams;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoTools;
import com.albelio.backgrounds.hd.pixign.Adapter.ApplicationsChooserAdapter;
import com.albelio.backgrounds.hd.pixign.Adapter.ViewPagerZoomAdapter;
import com.albelio.backgrounds.hd.pixign.Dialogs.ImageInfoDialog;
import com.albelio.backgrounds.hd.pixign.HttpRequests;
import com.albelio.backgrounds.hd.pixign.MineApplication;
import com.albelio.backgrounds.hd.pixign.PageZoomActivity;
import com.albelio.backgrounds.hd.pixign.R;
import com.albelio.backgrounds.hd.pixign.Util.AppItem;
import com.albelio.backgrounds.hd.pixign.Util.ImageLoadingTask;
import com.albelio.backgrounds.hd.pixign.Util.LoaderData;
import com.albelio.backgrounds.hd.pixign.Util.MyDatabaseHelper;
import com.albelio.backgrounds.hd.pixign.Util.RaitingUpAsyncTask;
import com.albelio.backgrounds.hd.pixign.Util.Util;
import com.albelio.backgrounds.hd.pixign.models.WallpaperItem;
import com.albelio.backgrounds.hd.pixign.service.EventLoadFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the toolbar, author and star views and as the pager's
 * page-change listener, so onClick and onPageSelected both read the pager's current item to find
 * the wallpaper to act on.
 */
public class FragmentPagerZoom extends Fragment implements View.OnClickListener, ViewPager.OnPageChangeListener{

    final String TAG = "FragmentPagerZoom";
    final String CURRENT_TAG = "current_tag";
    /**
     * Taken from the "pagerPosition" argument and passed to the database query as its position
     * value, separately from the pager index that initPagerZoom receives.
     */
    private int pagerPosition;
    Toolbar toolbar_pager_zoom;
    private ViewPager pagerZoom;
    private ImageView imageMenu;
    private TextView textAurhor;
    private LinearLayout layoutTags;
    private int catId;
    private ImageView imageStar;
    private ViewPagerZoomAdapter pagerZoomAdapter;
    /**
     * True from the moment a next-page load is started in onPageSelected until the host calls
     * setLoadingProgress(false), so only one load runs at a time.
     */
    private boolean loadingProgress;
    private View view;
    /**
     * Last page number requested, starting from the "page" argument (1 when absent);
     * onPageSelected pre-increments it before each load.
     */
    private int page;
    private LinearLayout linearLayoutNoConnection;
    /**
     * When set, the database query uses Util.SEARCH_CAT instead of catId, and favorites mode is
     * switched off even if catId is the favorites category.
     */
    private boolean isSearchResult = false;
    /**
     * Cleared when the loaded list is empty or its size is not a multiple of 200, and blocks
     * further page loads in onPageSelected; the host can change it through setIsHasMore.
     */
    private boolean isHasMore = true;

    /**
     * Favorites-mode flag for the whole fragment, not for one item: when true, every star is drawn
     * filled, no more pages are loaded and pressing the star removes the wallpaper.
     */
    boolean isLiked;

    /**
     * The wallpapers read from the database in onCreateView; the same list is handed to each new
     * ViewPagerZoomAdapter and indexed by the pager's current item.
     */
    private List<WallpaperItem> objects;

    RecyclerView rvApps;
    private String PERMISSION_INTENT = "permission intent";
    private static final int REQUEST_WRITE_STORAGE = 112;
    ProgressBar progressBar;

    private static final String PACKAGE_NAME = "package_name";

    private File outputFile;

    final int REQUEST_CODE_SHARE_TO_MESSENGER = 10;

    final String APP_DOWNLOAD_ITEM = "download";
    final String APP_SHARE_ITEM = "share_to_apps";
    /**
     * Package names from the webp_apps resource array; a chosen app in this list gets the video
     * download ("mp4/") instead of the GIF ("orig/").
     */
    List<String> videoAppPackages;
    /**
     * True when the host opened this screen to pick a GIF for Messenger, in which case the file
     * goes back to the activity instead of being shared.
     */
    private boolean mPicking;

    BroadcastReceiver br;
    Button btnFacebook;
    private Button buttonSetWallpaper;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStop() {
        // Unregisters before the superclass stop so no more load or app-selection events reach
        // this fragment once it is no longer visible.
        EventBus.getDefault().unregister(this);
        super.onStop();
        // Clears Picasso's memory cache each time the fragment stops, freeing the decoded
        // full-size images held for the pager.
        PicassoTools.clearCache(Picasso.with(MineApplication.getInstance()));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pagerZoom != null) {
            // Only saved once the pager exists; onViewCreated restores it in preference to the
            // activity's grid position.
            outState.putInt("position", pagerZoom.getCurrentItem());
        }
        // Keeps the chosen target app across recreation so a pending permission result or download
        // can still be routed to it.
        outState.putString(PACKAGE_NAME, packageName);
        Log.d("fragments", "FragmentPagerZoom onSaveInstanceState outState: " + outState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("pager_current", "bundle " + (savedInstanceState == null? "null" : savedInstanceState.toString()));
        // Everything below looks views up inside this root, so it must be inflated before
        // initToolbar and the list setup run.
        view = inflater.inflate(R.layout.fragment_pager_zoom, container, false);
        videoAppPackages = Arrays.asList(getResources().getStringArray(R.array.webp_apps));
        Bundle bundle = getArguments();

        // getArguments() is used without a null check, so the fragment must always be created with
        // an arguments bundle.
        pagerPosition = bundle.getInt("pagerPosition", 0);
        catId = bundle.getInt("category", 0);
        page = bundle.getInt("page", 1);
        isSearchResult = bundle.getBoolean("is_search", false);
        // Favorites mode applies only when the category is the favorites one and the list does not
        // come from a search.
        isLiked = catId == Util.FAVORITES_CAT && !isSearchResult;
        mPicking = bundle.getBoolean("picking_fb_messenger", false);
        Log.d(TAG, "picking " + mPicking);

        initToolbar();

        // The query reads from the local database on the main thread; the result decides in
        // initPagerZoom whether more pages can be loaded.
        objects = MyDatabaseHelper.getWallpapers(MineApplication.getInstance(), isSearchResult? Util.SEARCH_CAT : catId, pagerPosition);
        Log.d(TAG, "grid position from bundle " + bundle.getInt("gridPosition", 0));

        progressBar = (ProgressBar) view.findViewById(R.id.ProgressBar);
        rvApps = (RecyclerView)view.findViewById(R.id.rvApps);
        // Starts the background task that fills rvApps; progressBar and rvApps must be looked up
        // first because the task and the pager adapter use them.
        showListApps();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (savedInstanceState != null) {
            // A saved pager position wins; the activity's grid position is only the fallback when
            // the saved bundle has no "position" key.
            initPagerZoom(savedInstanceState.getInt("position", ((PageZoomActivity)getActivity()).getGridPosition()));
            packageName = savedInstanceState.getString(PACKAGE_NAME);
        } else {
            // On a first start the pager opens at the item tapped in the grid, which the host
            // activity keeps.
            initPagerZoom(((PageZoomActivity) getActivity()).getGridPosition());
        }
        ((PageZoomActivity)getActivity()).setProgressVisibility(false);


        Calendar calendar = Calendar.getInstance();
        // Fixed calendar point used as the earliest moment ads are allowed; Calendar months are
        // zero-based, so the middle argument counts from 0.
        calendar.set(2016, 6, 20, 0, 0);

        // Ads show only when the current time is past that point and the user is not premium.
        if (System.currentTimeMillis() - calendar.getTimeInMillis() > 0 && !Util.isPremium(getActivity()))
            showAd = true;
        else
            showAd = false;

        // Ad loading or hiding happens only when adView has been set; with no adView both steps
        // are skipped.
        if (adView != null) {
            if (showAd)
                loadAd();
            else
                adView.setVisibility(View.GONE);
        }
    }



    /**
     * Builds a plain request with no targeting and loads it into adView; the listener only logs
     * success or failure and does not retry.
     */
    void loadAd() {
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        AdRequest adRequest = adRequestBuilder.build();
        adView.loadAd(adRequest);

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Log.d(TAG, "onAdLoaded");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                Log.e(TAG, "loading ad failed");
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            // Forwards the fragment's resume and pause to the ad view so it stops and restarts its
            // work with the screen.
            adView.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
    }

    /**
     * Installs the fragment's own toolbar as the activity's action bar and clears the title so
     * only the arrow and menu icons show.
     */
    private void initToolbar() {
        toolbar_pager_zoom = (Toolbar)view.findViewById(R.id.toolbar_pager_zoom);
        ((PageZoomActivity)getActivity()).setSupportActionBar(toolbar_pager_zoom);
        getActivity().setTitle("");

        ImageView imageLeftArrow = (ImageView)toolbar_pager_zoom.findViewById(R.id.imageLeftArrow);
        imageLeftArrow.setOnClickListener(this);
        imageMenu = (ImageView)toolbar_pager_zoom.findViewById(R.id.imageMenu);
        imageMenu.setOnClickListener(this);

    }


    FrameLayout frameLayout;
    private Button btnShareAnim;
    ImageView imageFullView;
    private ImageView imageDownload;
    private ImageView imageShare;
    private Bitmap _bitmap;

    /**
     * Builds or rebuilds the pager at index pos and shows that item's author, tags and star; it
     * also runs after a favorite is removed, so it has to cope with a list that has become empty
     * or shorter.
     */
    private void initPagerZoom(int pos) {
        // An empty favorites list has nothing to show, so the screen closes instead of showing an
        // empty pager.
        if (objects.size() == 0 && isLiked) {
            getActivity().onBackPressed();
            return;
        }

        linearLayoutNoConnection = (LinearLayout)view.findViewById(R.id.linearLayoutNoConnection);
        frameLayout = (FrameLayout) view.findViewById(R.id.frameLayout);
        textAurhor = (TextView)view.findViewById(R.id.textAuthor);
        layoutTags = (LinearLayout)view.findViewById(R.id.linLayoutTags);
        imageStar = (ImageView)view.findViewById(R.id.imageStar);
        imageStar.setOnClickListener(this);

        pagerZoom = (ViewPager)view.findViewById(R.id.viewPagerZoom);
        // Example: 200 or 400 items keep isHasMore true; 0 or 150 items set it false and stop
        // next-page loading.
        if (objects.size() == 0 || objects.size() % 200 != 0) {
            isHasMore = false;
        }
        // A new adapter is created on every call, so the view lookups above are also repeated on
        // each rebuild.
        pagerZoomAdapter = new ViewPagerZoomAdapter(objects, getActivity().getApplicationContext(), progressBar);
        pagerZoom.setAdapter(pagerZoomAdapter);
        pagerZoom.setCurrentItem(pos);
        // Set after setCurrentItem, so the initial jump to pos does not pass through
        // onPageSelected; the header below fills the first item's details itself.
        pagerZoom.setOnPageChangeListener(this);

        // An index past the end, for example a stale saved position, closes the screen rather than
        // reading outside the list.
        if (pos >= objects.size()) {
            getActivity().onBackPressed();
            return;
        }

        WallpaperItem item = objects.get(pos);

        layoutTags.removeAllViews();
        setTags(item.getTagsStr());
        textAurhor.setText(item.getAuthor());
        textAurhor.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        textAurhor.setOnClickListener(this);

        // The star is filled when the item itself is liked or when the whole screen is the
        // favorites list.
        imageStar.setImageResource((item.isLiked() || isLiked) ? R.drawable.staryellow : R.drawable.starwhite);
    }

    /**
     * Set by onClick from the current wallpaper just before getImageInfo runs, and read by
     * showImageInfo when the dialog opens.
     */
    int licenseId;
    String imageAliasUrl;
    String imageName;

    /**
     * Fetches the image's name and link on a background thread, then opens the info dialog on the
     * main thread. If the response is empty or not valid JSON, the fields keep the values left by
     * the previous call (null the first time) and the dialog still opens. urlAll is accepted but
     * not used in the request.
     */
    public void getImageInfo(final long imageId, final String urlAll) {
        AsyncTask<Long, Void, Void> task = new AsyncTask<Long, Void, Void>() {
            @Override
            protected Void doInBackground(Long... params) {
                // The request URL comes from the server config and is keyed only by the image id
                // passed to execute.
                String url = MineApplication.getInstance().getServerConfig().getImageInfoUrl(params[0]);
                String response = Util.getResponse(MineApplication.getInstance(), url);
                if (response != null && !response.equals("")) {
                    try {
                        JSONObject json = new JSONObject(response);
                        imageName = json.getString("name");
                        imageAliasUrl = json.getString("url");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                showImageInfo();
            }
        };
        task.execute(imageId);
    }

    public void showImageInfo() {
        // The author comes from the header text view rather than the item, so it matches whatever
        // the header shows when the dialog opens.
        ImageInfoDialog infoDialog = new ImageInfoDialog(getContext(), textAurhor.getText().toString(), licenseId, imageAliasUrl);
        infoDialog.show();
        // Widens the dialog to the full screen width after show(), because the window's layout
        // attributes are applied to the shown window.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = infoDialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }

    /**
     * Parses a JSON array of strings and adds one tappable "#tag" text view per entry. Example:
     * ["sky","sea"] adds "#sky" and "#sea". Null input adds nothing; invalid JSON is logged, and
     * any views added before the failing entry stay. Callers clear layoutTags first, or tags would
     * pile up.
     */
    public void setTags(String jsonTags) {
        if (jsonTags != null) {
            try {
                JSONArray tags = new JSONArray(jsonTags);
                for (int i = 0; i < tags.length(); i++) {
                    TextView textView = new TextView(getContext());
                    textView.setTextColor(getResources().getColor(R.color.mainTextColor));
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    // Tapping a tag passes the view's trimmed text, "#" included, to the
                    // activity's tag search.
                    textView.setText("#" + tags.getString(i));
                    LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    int textMargin = (int) getResources().getDimension(R.dimen.text_tags_padding);
                    textLayoutParams.setMargins(textMargin, textMargin, textMargin, textMargin);
                    textView.setLayoutParams(textLayoutParams);
                    textView.setSingleLine(true);
                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((PageZoomActivity) getActivity()).searchByTag(((TextView) v).getText().toString().trim());
                        }
                    });
                    layoutTags.addView(textView);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }




    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Called repeatedly during every swipe, so the connection check below runs many times per
        // page change.
        Log.d("pager_zoom", "FragmentPagerZoom onPageScrolled on position: " + position + " of " + pagerZoomAdapter.getCount());

        // Offline, the no-connection panel is shown, the menu is hidden and the toolbar gets a
        // solid colour; online, all three are reversed.
        if (!Util.isConnected(getContext())) {
            linearLayoutNoConnection.setVisibility(View.VISIBLE);
            imageMenu.setVisibility(View.INVISIBLE);
            toolbar_pager_zoom.setBackgroundResource(R.color.toolbar_color);
            return;
        } else {
            linearLayoutNoConnection.setVisibility(View.GONE);
            imageMenu.setVisibility(View.VISIBLE);
            toolbar_pager_zoom.setBackgroundResource(android.R.color.transparent);
        }
    }

    @Override
    public void onPageSelected(int pos) {
        // Repeats the connectivity toggle from onPageScrolled so the state is also correct when a
        // page is selected without scrolling.
        if (!Util.isConnected(getContext())) {
            linearLayoutNoConnection.setVisibility(View.VISIBLE);
            imageMenu.setVisibility(View.INVISIBLE);
            toolbar_pager_zoom.setBackgroundResource(R.color.toolbar_color);
        } else {
            linearLayoutNoConnection.setVisibility(View.GONE);
            imageMenu.setVisibility(View.VISIBLE);
            toolbar_pager_zoom.setBackgroundResource(android.R.color.transparent);
        }

        Log.d("pager_zoom", "FragmentPagerZoom onPageSelected");

        // Item details come from the adapter's map keyed by page index, not from objects, so a
        // page with no map entry leaves the header unchanged.
        HashMap<Integer, WallpaperItem> map = pagerZoomAdapter.getMap();
        WallpaperItem wallpaper = map.get(pos);

        // Requests the next page when 10 or fewer items remain. Example: with 200 items, selecting
        // index 190 gives 200 - 190 = 10, so page 1 becomes 2 and loading starts; no load is made
        // in favorites mode, when no more pages exist, or while one is already running.
        if (objects.size() - pos <= 10 && !loadingProgress && isHasMore && !isLiked) {
            LoaderData loaderData = new LoaderData(MineApplication.getInstance());
            loaderData.loadToBase(catId, ++page);
            loadingProgress = true;
            ((PageZoomActivity)getActivity()).setProgressVisibility(true);
        }

        if (wallpaper != null) {
            textAurhor.setText(wallpaper.getAuthor());
            textAurhor.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            imageStar.setImageResource((wallpaper.isLiked() || isLiked) ? R.drawable.staryellow : R.drawable.starwhite);
            layoutTags.removeAllViews();
            setTags(wallpaper.getTagsStr());
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        Log.d("pager_zoom", "FragmentPagerZoom onPageScrollStateChanged state: " + state);
    }



    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.textAuthor:
                // The author tap uses the objects list while the star tap uses the adapter map, so
                // the two lookups rely on both being indexed the same way.
                WallpaperItem item = objects.get(pagerZoom.getCurrentItem());
                // The licence must be stored before the request starts, because showImageInfo
                // reads it when the background task finishes.
                licenseId = item.getLicense();
                getImageInfo(item.getId(), item.getUrlAll());

                break;
            case R.id.imageStar:
                HashMap<Integer, WallpaperItem> map = pagerZoomAdapter.getMap();
                WallpaperItem wallpaper = map.get(pagerZoom.getCurrentItem());

                if (wallpaper != null) {
                    // The like request is sent to the server on every star tap, whether the item
                    // is being liked, unliked or removed from favorites.
                    HttpRequests.launchAsyncLike(wallpaper.getId());

                    // Outside favorites mode the like state is flipped both in the stored
                    // wallpaper row and in the local like record.
                    if (!isLiked) {
                        boolean isLike = wallpaper.isLiked();
                        MyDatabaseHelper.updateLike(MineApplication.getInstance(), wallpaper, !isLike);
                        MyDatabaseHelper.proceedLikeLocally(getContext(), wallpaper, !isLike);
                    }
                    imageStar.setImageResource((isLiked || wallpaper.isLiked()) ? R.drawable.staryellow : R.drawable.starwhite);

                    // In favorites mode a tap removes the wallpaper: it is disliked in the
                    // database, dropped from the adapter map and the pager is rebuilt.
                    if (isLiked) {
                        int currentItem = pagerZoom.getCurrentItem();
                        MyDatabaseHelper.setDislike(getContext(), wallpaper);
                        ((ViewPagerZoomAdapter)(pagerZoom.getAdapter())).getMap().remove(currentItem);
                        pagerZoom.getAdapter().notifyDataSetChanged();
                        pagerZoom.invalidate();
                        // Steps back one page when the removed item was the last one. Example: the
                        // current index 4 is captured before removal; if the adapter count is then
                        // 4, the pager reopens at 3, otherwise it stays at 4.
                        initPagerZoom(pagerZoom.getCurrentItem() + ((pagerZoom.getCurrentItem() > 0 && currentItem == pagerZoomAdapter.getCount())? -1 : 0));
                    } else
                        pagerZoomAdapter.getMap().put(pagerZoom.getCurrentItem(), wallpaper);
                }

                break;

            case R.id.imageLeftArrow:
                getActivity().onBackPressed();
                break;
            case R.id.imageMenu:
                imageMenuPressed();
                break;
        }
    }

    /**
     * Builds the app list on the calling thread and discards the result.
     */
    private void shareAnimation() {
        prepareAppsContent();
    }

    /**
     * Gets the current wallpaper to the chosen app. Facebook and VK receive a link to the original
     * GIF as text and nothing is downloaded; every other target starts an ImageLoadingTask that
     * fetches the "mp4/" or "orig/" file, with a progress bar, and posts a type 1 event on
     * success. The boolean passed to the task is false only for the download menu entry.
     */
    private void loadAnimation(boolean video) {
        final WallpaperItem wallpaperItem = objects.get(pagerZoom.getCurrentItem());

        // packageName must already be set by the app row, the menu or a restored state before this
        // runs.
        if (packageName.equals(getString(R.string.facebook_client)) || packageName.equals(getString(R.string.vk_client))) {
            shareUrl(wallpaperItem.getUrlAll() + "orig/" + wallpaperItem.getFilename() + ".gif");
            showRatingBox();
        } else
            new ImageLoadingTask(wallpaperItem.getUrlAll(), wallpaperItem.getFilename(), video?"mp4/":"orig/", wallpaperItem.getId(), !packageName.equals(APP_DOWNLOAD_ITEM), video) {

                @Override
                protected void onPreExecute() {
                    progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                protected void onProgressUpdate(Integer... progress) {
                    progressBar.setProgress(progress[0]);
                }

                @Override
                protected void onPostExecute(Bitmap result) {
                    progressBar.setVisibility(View.INVISIBLE);

                    // A failed download just hides the progress bar; no event is posted and
                    // nothing is shared.
                    if (loadingSuccess) {
                        // Type 1 routes the file through onMessageEvent to onFileLoaded, the same
                        // path whichever app was picked.
                        EventLoadFile eventLoadFile = new EventLoadFile();
                        eventLoadFile.setFileName(localPath);
                        eventLoadFile.setType(1);
                        eventLoadFile.setVideo(this.video);
                        eventLoadFile.setId(id);
                        EventBus.getDefault().post(eventLoadFile);
                        Log.d(TAG, "loading complete");
                    }
                }

            }.execute();
    }

    public int getPagerPosition(){
        return pagerZoom.getCurrentItem();
    }

    /**
     * Shows the toolbar overflow menu; its only handled entry sets the target to the download item
     * and runs the same permission-checked load as picking the download app.
     */
    private void imageMenuPressed() {
        PopupMenu popup = new PopupMenu(getActivity(), imageMenu);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_pager_zoom, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.download:
                        Log.d("mylog", "button clicked to download image");
                        packageName = APP_DOWNLOAD_ITEM;
                        loadAnimation();
                        break;
                }
                return true;
            }
        });
        popup.show();
    }

    /**
     * Target of the current share: a package name from the app row, or the download or
     * share_to_apps keys; it is saved in onSaveInstanceState and decides every branch in
     * loadAnimation and shareToOneMessenger.
     */
    String packageName;
    private void shareToFacebookMessenger(Uri contentUri) {
        String mimeType = "image/gif";
        // In picking mode the GIF's URI is returned to the activity instead of opening Messenger's
        // share screen.
        if (mPicking) {
            ((PageZoomActivity)getActivity()).onPickGif(contentUri);
        } else {
            ShareToMessengerParams shareToMessengerParams = ShareToMessengerParams.newBuilder(contentUri, mimeType).build();
            MessengerUtils.shareToMessenger(getActivity(), REQUEST_CODE_SHARE_TO_MESSENGER, shareToMessengerParams);
        }

    }

    /**
     * Called by the host when the requested page has arrived, which allows onPageSelected to start
     * the next load.
     */
    public void setLoadingProgress(boolean inProgress) {
        loadingProgress = inProgress;
    }

    /**
     * Builds the app row off the main thread, then attaches a horizontal adapter. Selecting an app
     * does not download directly: it stores the package and posts a type 3 event, which
     * onMessageEvent turns into the permission check and download.
     */
    void showListApps() {

        AsyncTask<Void, Void, List<AppItem>> asyncTask = new AsyncTask<Void, Void, List<AppItem>>() {
            @Override
            protected List<AppItem> doInBackground(Void... params) {
                return prepareAppsContent();
            }

            @Override
            protected void onPostExecute(List<AppItem> item) {
                super.onPostExecute(item);
                // The task can finish after the fragment has been detached; with no activity the
                // adapter is not attached.
                if (getActivity() != null) {
                    ApplicationsChooserAdapter appAdapter = new ApplicationsChooserAdapter(getContext(), item, R.layout.app_chooser_item) {
                        @Override
                        public void onAppSelected(String packageName) {
                            FragmentPagerZoom.this.packageName = packageName;
                            EventLoadFile event = new EventLoadFile();
                            event.setType(3);
                            event.setPackageName(packageName);
                            EventBus.getDefault().post(event);
                        }
                    };
                    LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayout.HORIZONTAL, false);
                    rvApps.setLayoutManager(layoutManager);
                    rvApps.setAdapter(appAdapter);
                }
            }
        };
        asyncTask.execute();
    }

    /**
     * Assembles the app row in a fixed order: Messenger first with an empty label, then each
     * package from the packages_apps array that Util.getAppInfo finds on the device, then share
     * and download last. Icons for found packages come from the map below, keyed by the same
     * resource strings, so a package missing from the map gets no icon entry. Runs on a background
     * thread from showListApps.
     */
    private List<AppItem> prepareAppsContent() {
        long start1 = System.currentTimeMillis();
        HashMap<String, Integer> hashMapApp = new HashMap();
        hashMapApp.put(getString(R.string.facebook_messenger), R.drawable.messenger_button_white_bg_round);
        hashMapApp.put(getString(R.string.facebook_client), R.drawable.ic_facebook);
        hashMapApp.put(getString(R.string.viber), R.drawable.ic_viber);
        hashMapApp.put(getString(R.string.gmail), R.drawable.ic_gmail);
        hashMapApp.put(getString(R.string.bbm), R.drawable.ic_bbm);
        hashMapApp.put(getString(R.string.line), R.drawable.ic_line);
        hashMapApp.put(getString(R.string.kakao_talk), R.drawable.ic_kakaotalk);
        hashMapApp.put(getString(R.string.hangouts), R.drawable.ic_hangouts);
        hashMapApp.put(getString(R.string.icq), R.drawable.ic_icq);
        hashMapApp.put(getString(R.string.whatsapp), R.drawable.ic_whatsapp);
        hashMapApp.put(getString(R.string.telegram), R.drawable.ic_telegram);
        hashMapApp.put(getString(R.string.vk_client), R.drawable.ic_vk);
        hashMapApp.put(getString(R.string.googleallo), R.drawable.ic_googleallo);
        hashMapApp.put(getString(R.string.wechart), R.drawable.ic_wechat);
        hashMapApp.put(getString(R.string.snapchat), R.drawable.ic_snapchat);

        hashMapApp.put(APP_DOWNLOAD_ITEM, R.drawable.ic_download);
        hashMapApp.put(APP_SHARE_ITEM, R.drawable.ic_share);

        long end1 = System.currentTimeMillis();
        Log.d(TAG, "init map " + (end1 - start1));

        start1 = System.currentTimeMillis();
        PackageManager pm = getContext().getPackageManager();


        String[] packageNames = getContext().getResources().getStringArray(R.array.packages_apps);

        end1 = System.currentTimeMillis();
        Log.d(TAG, "fetch package names " + (end1 - start1));

        start1 = System.currentTimeMillis();
        ArrayList<AppItem> appList = new ArrayList<>();

        // Messenger is added whether or not it is installed, and without a label.
        appList.add(new AppItem(getString(R.string.facebook_messenger), "", R.drawable.messenger_button_white_bg_round));

        for (String pName : packageNames) {
            ApplicationInfo packageInfo = Util.getAppInfo(pm, pName);

            if (packageInfo != null) {
                AppItem app = new AppItem(pName, packageInfo.loadLabel(pm).toString(), hashMapApp.get(pName));
                appList.add(app);
            }
        }

        appList.add(new AppItem(APP_SHARE_ITEM, MineApplication.getInstance().getString(R.string.share_app), R.drawable.ic_share));
        appList.add(new AppItem(APP_DOWNLOAD_ITEM, MineApplication.getInstance().getString(R.string.download), R.drawable.ic_download));

        end1 = System.currentTimeMillis();
        Log.d(TAG, "fetch apps " + (end1 - start1));

        return appList;
    }

    /**
     * Shares a URL as plain text, limited to the current target package but still shown through a
     * chooser.
     */
    void shareUrl(String name) {
        Log.d(TAG, "share gif" + name);
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.setPackage(packageName);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, name);
        startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_using)));
    }

    /**
     * Sends a finished download to the target in packageName: the download key only reports the
     * saved path, the share key opens a generic chooser, Messenger goes through
     * shareToFacebookMessenger, and any other package gets a SEND intent limited to it with a
     * video or GIF type. Every branch that shares also calls showRatingBox.
     */
    void shareToOneMessenger(String filepath, boolean video) {

        switch (packageName) {
            case APP_DOWNLOAD_ITEM:
                Toast.makeText(getContext(), getString(R.string.message_download) + filepath, Toast.LENGTH_LONG).show();
                showRatingBox();
                break;
            case APP_SHARE_ITEM:
                shareGif(Uri.fromFile(new File(filepath)));
                showRatingBox();
                break;
            default:
                if(packageName.equals(MineApplication.getInstance().getString(R.string.facebook_messenger))) {
                    shareToFacebookMessenger(Uri.fromFile(new File(filepath)));
                    showRatingBox();
                    return;
                }
                Intent waIntent = new Intent(Intent.ACTION_SEND);
                // The MIME type follows the video flag set when the download started, so an "mp4/"
                // download is sent as video/mp4.
                waIntent.setType(video? "video/mp4" : "image/gif");
                waIntent.setPackage(packageName);

                if (waIntent != null) {
                    waIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filepath)));
                    startActivity(Intent.createChooser(waIntent, "Share with"));
                    showRatingBox();
                } else {
                    Toast.makeText(MineApplication.getInstance(), "no app " + packageName + " installed", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Opens an unrestricted chooser for the file so the user can pick any app that accepts a GIF.
     */
    private void shareGif(Uri imageUri) {
        Intent waIntent = new Intent(Intent.ACTION_SEND);
        waIntent.setType("image/gif");
        waIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        waIntent.putExtra(Intent.EXTRA_SUBJECT, "Test");
        startActivity(Intent.createChooser(waIntent, "Share with"));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case REQUEST_WRITE_STORAGE:
                // An empty result array, as when the request is cancelled, counts as a denial and
                // opens the permission dialog.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // On grant the load resumes with the packageName stored before the request,
                    // which is why it is also kept across recreation.
                    loadAnimation(videoAppPackages.contains(packageName));
                } else {
                    Log.e(TAG, "The app was not allowed to write to your storage");
                    openPermissionDialog();
                }
                break;
        }
    }

    /**
     * Entry point for every download: on Android 6.0 and later without write-storage permission it
     * asks for it and lets onRequestPermissionsResult continue, otherwise it starts the load
     * straight away with the video flag taken from videoAppPackages.
     */
    private void loadAnimation() {
        boolean shouldAsk = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Marshmallow+
                boolean hasPermission = (ContextCompat.checkSelfPermission(getActivity().getBaseContext(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

                if (!hasPermission) {
                    shouldAsk = true;
                }
        }
        if (shouldAsk) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_WRITE_STORAGE);
        } else {
            loadAnimation(videoAppPackages.contains(packageName));
        }
    }

    /**
     * Tells the user storage access is needed; OK just closes the dialog, while the settings
     * button opens this app's system details page where the permission can be granted.
     */
    void openPermissionDialog() {
        new MaterialDialog.Builder(getActivity())
                .title(R.string.app_name)
                .content(R.string.no_storage_permission)
                .positiveText(R.string.ok)
                .negativeText(R.string.settings)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .negativeColorRes(R.color.material_grey)
                .positiveColorRes(R.color.material_grey)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        Intent i = new Intent();
                        i.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.setData(Uri.parse("package:" + getActivity().getPackageName()));
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        startActivity(i);
                    }
                })
                .show();
    }

    /**
     * Compares the full path of each entry in the folder with the given name, so the name must be
     * a complete path to match; a folder that cannot be listed gives false.
     */
    private boolean alreadyDownloaded(File outputFile, String imageName) {
        boolean exists = false;
        File[] flist = outputFile.listFiles();

        if(outputFile.listFiles() != null) {
            Log.e(CURRENT_TAG, String.valueOf(flist.length));

            for (File f : flist) {
                if(imageName.equals(f.toString())){
                    exists = true;
                    Log.d(CURRENT_TAG, "image already downloaded earlier");
                    return exists;
                }
            }
            Log.d(CURRENT_TAG, "image no downloaded earlier");
        }
        return exists;
    }

    @Subscribe
    public void onMessageEvent(EventLoadFile event) {
        // Type 1 is a finished download and type 3 is an app chosen in the row; other types are
        // ignored.
        switch (event.getType()) {
            case 1:
                onFileLoaded(event.getFileName(), event.isVideo(), event.getId());
                break;
            case 3:
                // The event's package replaces packageName before the load, so the latest
                // selection decides the target.
                packageName = event.getPackageName();
                loadAnimation();
                break;
        }
    }

    /**
     * Starts the rating task for the wallpaper id, builds the media scanner object for the saved
     * file, and then passes the file to the chosen app.
     */
    private void onFileLoaded(String fileName, boolean video, long id) {
        RaitingUpAsyncTask raitingUpAsyncTask = new RaitingUpAsyncTask();
        raitingUpAsyncTask.execute(id);
        NewSingleMediaScanner newSingleMediaScanner = new NewSingleMediaScanner(MineApplication.getInstance(), new File(fileName));
        shareToOneMessenger(fileName, video);
    }
    /**
     * Lets the host refresh the pager adapter after new items reach the database.
     */
    public void updateContent() {
        pagerZoomAdapter.update();
    }

    public boolean isHasMore() {
        return isHasMore;
    }

    public void setIsHasMore(boolean isHasMore) {
        this.isHasMore = isHasMore;
    }

    private static final String SHOW_RATE_US_DIALOG = "show_rate_us_dialog";
    private static final String PREF_NEVER_SHOW_AGAIN = "ratingNeverShowAgain";
    private static final String PREF_SHOWED_COUNT = "ratingShowedCount";
    private static final String PREF_LAST_SHOWED_TIME = "ratingLastShowedTime";
    private static final String PREF_FIRST_START = "prefFirstStart";
    boolean showAd;

    NativeExpressAdView adView;

    /**
     * Counts each call in preferences unless the user chose never to see the rating prompt again.
     * It then returns when less than a day has passed since the last recorded showing, stores the
     * first-start time if none is saved, and returns again when that first start is less than a
     * day old. Example: with no saved last time the stored 0 plus one day is long past, so the
     * first check passes.
     */
    private void showRatingBox() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean neverShowAgain = prefs.getBoolean(PREF_NEVER_SHOW_AGAIN, false);
        if (!neverShowAgain) {
            int count = prefs.getInt(PREF_SHOWED_COUNT, 0) + 1;
            prefs.edit().putInt(PREF_SHOWED_COUNT, count).apply();

            GregorianCalendar today = new GregorianCalendar();
            GregorianCalendar lastDate = new GregorianCalendar();

            lastDate.setTimeInMillis(prefs.getLong(PREF_LAST_SHOWED_TIME, 0));
            lastDate.add(Calendar.DAY_OF_MONTH, 1);

            if (today.before(lastDate))
                return;

            long startTime = prefs.getLong(PREF_FIRST_START, 0);
            if (startTime == 0) {
                startTime = System.currentTimeMillis();
                prefs.edit().putLong(PREF_FIRST_START, startTime).apply();
            }

            GregorianCalendar weekDate = new GregorianCalendar();
            weekDate.setTimeInMillis(startTime);
            weekDate.add(Calendar.DAY_OF_MONTH, 1);

            if (today.before(weekDate))
                return;
        }
    }
}
