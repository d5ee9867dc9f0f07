/*
 * Drives the main wallpaper screen: a drawer of categories with favorites at row 0, a three-tab
 * pager of grids chosen by a toolbar spinner, a search toolbar, and overlays for progress, search
 * messages and lost connection. loadPage and loadSearchPage fire HttpRequests calls. Their results
 * return as broadcasts that the receiver registered in onResume sorts by request_code, after which
 * initViewPager or initSearchViewPager bind Realm-backed RecyclerViewAdapters to the grids. Shared
 * fields such as isSearch, isFirst, isRecreateAdapters, fromSearch, page, lastPosition and
 * isHasMore carry state between those steps, and across recreation through onSaveInstanceState and
 * onRestoreInstanceState. Failed requests either wait for a connectivity broadcast or retry after
 * five seconds through loadContentFromServer. A fresh launch may also query billing, prune cached
 * rows, check a promotion counter and schedule a preference-driven rating dialog.
 */
package com.albelio.backgrounds.hd.pixign;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.ViewDragHelper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.calldorado.android.ui.SettingsActivity;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.plus.PlusOneButton;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoTools;
import com.albelio.backgrounds.hd.pixign.Adapter.RecyclerViewAdapter;
import com.albelio.backgrounds.hd.pixign.Adapter.SlidingMenuAdapter;
import com.albelio.backgrounds.hd.pixign.Adapter.SpinnerAdapter;
import com.albelio.backgrounds.hd.pixign.Adapter.ViewPagerAdapter;
import com.albelio.backgrounds.hd.pixign.CustomViews.CustomViewPager;
import com.albelio.backgrounds.hd.pixign.CustomViews.RoundProgress;
import com.albelio.backgrounds.hd.pixign.Util.IabHelper;
import com.albelio.backgrounds.hd.pixign.Util.IabResult;
import com.albelio.backgrounds.hd.pixign.Util.Inventory;
import com.albelio.backgrounds.hd.pixign.Util.LikesLoader;
import com.albelio.backgrounds.hd.pixign.Util.MyDatabaseHelper;
import com.albelio.backgrounds.hd.pixign.Util.Util;
import com.albelio.backgrounds.hd.pixign.Util.ViewUtil;
import com.albelio.backgrounds.hd.pixign.models.WallpaperItem;

import io.realm.RealmResults;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class MainActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener, View.OnClickListener {

    public static final String NUMBERS_OF_PURCHASES = "numbers_purchses";

    public final static String TAG = "mylog";
    public static final String IS_FIRST = "isFirst";
    public static final String LIKES_UPDATED = "likes_updated";
    public static final String KEY_LOAD_PURCHASES = "load_purchases";
    public static final String PREFS = "preferences";
    public static final String CATEGORY_ID = "catId";
    public static final String KEY_REMOVE_ADS = "wallpaper_type";
    public static final String VALUE_PREMIUM_USER = "wallpaper_cool";
    /**
     * Resolved from MineApplication.Res when MainActivity is first loaded, so that static must
     * already hold the resources by then, or class initialization throws.
     */
    public static final String KEY_WALLS_LIKED = MineApplication.Res.getString(R.string.key_walls_linked);
    public static final String KEY_WALLS_LIKED_SLUG = MineApplication.Res.getString(R.string.key_walls_linked_slug);
    public static final String PAGER_POS = "pagerPos";

    public static final String IS_HASMORE = "is_hasmore";
    public static final String IS_SEARCH_RESULT = "is_search";
    public static final String MY_TAG = "my_tag";
    public static final String NO_CONNECTION = "noconnection";

    /**
     * Default-preferences key holding the millisecond time of the last completed promotion check.
     * Only requestPromo writes it, and launchAsyncPromoRequest waits 24 hours past it.
     */
    private static final String KEY_LAST_UPDATE_TIME = "klut";
    /**
     * Fallback for the catId and pagerPos extras when a search is opened from an intent that lacks
     * them.
     */
    private static final int CODE_DEFAULT_VALUE = 0;
    /**
     * Polled by requestPromo, whose response body must parse as a plain integer. Anything else
     * ends in its catch block and is dropped.
     */
    private static final String selfPromotionURL = "http://promo.wallpapers.example/wall_promo.txt";
    /**
     * Reads as true when absent. requestPromo sets it to false once a newer promotion number
     * arrives, and while it stays false launchAsyncPromoRequest makes no further checks.
     */
    public static final String KEY_PROMOTION_SEEN = "kps";
    /**
     * Highest promotion number stored so far. A response must be nonzero and larger than it to
     * count as new.
     */
    private static final String KEY_LAST_PROMOTION = "klp";
    public DrawerLayout drawerLayout;
    ActionBarDrawerToggle actionBarDrawerToggle;
    FrameLayout drawer_pane;
    private String[] arrayNames;
    public String[] arrayCatId;
    public CustomViewPager viewPager;
    public SlidingMenuAdapter myAdapter;
    public Spinner spinner;
    public ListView lvNav;
    String[] spinnerItems;
    /**
     * Grid item position restored after search, rotation or zoom. It is a float because the search
     * path stores the mean of the first and last visible items, e.g. (10 + 21) / 2 = 15.5, which
     * the int cast before scrollToPosition truncates to 15.
     */
    float lastPosition;
    public Toolbar toolbar_search;
    public Toolbar toolbar;
    /**
     * True when onPostResume must scroll the grid back to lastPosition. It is set on rotation or
     * on return from zoom, and cleared by setGridSelectionToLastPosition.
     */
    private boolean changedGridPosition = false;
    private EditText searchView;
    /**
     * Set when the activity opens straight into a tag search. While true, the keyboard's search
     * action is ignored and only the hardware key listener starts searches.
     */
    private boolean isFromZoom;

    private ImageView imageSettings;
    private ViewPagerAdapter myViewPagerAdapter;
    private TypedArray typedArrayDrawable;
    private TypedArray typedArraySelectDrawable;
    private boolean firstRun = false;

    /**
     * Exposed through isLoading and setIsLoading; this class only clears it, after a page has been
     * bound.
     */
    boolean isLoading = false;
    /**
     * True until initViewPager has built the pager; after that, initViewPager rebinds the existing
     * grids instead. It is saved as true while offline so a restored activity builds a fresh
     * pager.
     */
    boolean isFirst = true;
    public static String[] wallsTables = {"myWalls1", "myWalls2", "myWalls3", "myWallsSearch"};
    /**
     * Set by onBackPressed so the next initViewPager recomputes isHasMore from the cached row
     * counts. initViewPager clears it after one use.
     */
    boolean fromSearch = false;
    /**
     * Tells initViewPager to give each grid a new adapter over a fresh Realm query, rather than
     * just calling update(). Drawer clicks and leaving search set it; initViewPager clears it
     * after one use.
     */
    boolean isRecreateAdapters = false;

    /**
     * Whether another page may exist. A count that is a multiple of 200 is taken as a full page,
     * so more may follow: 400 keeps paging, 350 stops it. setIsHasMore also pushes the value to
     * the pager adapter; direct writes to this field do not.
     */
    private boolean isHasMore = true;
    /**
     * Created only by loadPurchases, so it stays null when purchases are not queried. The billing
     * callbacks test it before use.
     */
    IabHelper mHelper;
    private Tracker mTracker;
    /**
     * Bundle keys used only between onSaveInstanceState, onRestoreInstanceState and onCreate.
     * IS_SEARCH holds the same text as the public IS_SEARCH_RESULT, so both name one bundle entry.
     */
    private final String ADAPTER_ITEM = "adapter_item";
    private final String IS_SEARCH = "is_search";
    private final String IS_SEARCH_TEXT = "is_search_text";
    private final String PAGE_NUMBER = "page_number";

    private final String LAST_POSITION = "last_position";

    /**
     * Last mode passed to setSearchLayoutVisibility, saved so a restore can reapply it: 0 content,
     * 1 white message overlay, 2 transparent search overlay, 3 no connection.
     */
    private int isSearchLayout;
    private final String IS_SEARCH_LAYOUT = "is_search_layout";
    // Starts at 1, the page of a fresh start, so the cleanup that onCreate starts before it sets
    // the page reads the same value.
    private int page = 1;
    private LinearLayout linearSearchLayout;
    private TextView textNoSearchResults;
    private String keyWord;

    /**
     * True while the search UI is active. It is written through setIsSearch and also directly by
     * setSearchToolbarVisibility. It decides what back does, which variant overlay mode 3 shows,
     * and which loader a retry calls.
     */
    private boolean isSearch;

    private void setIsSearch(boolean isSearch) {
        Log.d(TAG, "setIsSearch " + isSearch);
        this.isSearch = isSearch;
    }

    private boolean getIsSearch() {
        return isSearch;
    }

    /**
     * Current search text, taken from the launching intent, the search field or saved state.
     * loadContentFromServer reuses it for retries.
     */
    private String tag;
    LinearLayout linearLayoutNoConnection;
    private TextView textNoInternetConnection;
    /**
     * True when the activity was recreated from saved state. Until initSearchViewPager clears it
     * after its first rebinding, search content is reloaded from the database rather than the
     * server.
     */
    boolean rotate;
    private final String SHOW_RATING_BOX = "show_raiting_box";
    /**
     * Set in onCreate when the rating dialog is due and the device is online. initViewPager shows
     * the dialog once the first content is bound, then clears it.
     */
    boolean showRaitingBox = false;

    private String favoritesURL;
    /**
     * Kept so the first loadPage after a restore rebinds cached rows instead of requesting the
     * server. loadPage and drawer clicks set it to null so later loads go to the network.
     */
    private Bundle savedInstanceState;
    private LinearLayout linearProgressLayout;
    private final String ACTION_CONN_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";
    private final String IS_INTERNET_STATE_REGISTER = "isInternetStateRegister";
    /**
     * Whether the connectivity receiver should be registered. onPause unregisters it and onResume
     * registers it again while this is true, and it is saved across recreation for the same
     * reason.
     */
    boolean isInternetReceiverRegister;

    /**
     * Result receiver for the ready broadcast. A new one is made in each onResume and unregistered
     * in onPause, so it is live only while the screen is resumed.
     */
    BroadcastReceiver receiver;
    FrameLayout frameLayout;
    /**
     * Whether the user's likes have been loaded. Drawer clicks start a LikesLoader while it is
     * false, and a request_code 3 broadcast sets it from the result.
     */
    boolean likeUpdated;
    IntentFilter intentReady;
    private RoundProgress roundProgress;
    Handler noResponseHandler;

    /**
     * Drawer row 0 is favorites, so the category at arrayCatId[i] sits at row i + 1. loadPage and
     * getMenuPositionFromCatId use the same shift.
     */
    final int DRAWER_POSITION_OFFSET = 1;
    /**
     * Receives the inventory from loadPurchases. On success it records that purchases were loaded,
     * so onCreate skips the query on later launches. It marks the user premium when
     * Util.updateDonate reports a purchase.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");
            if (mHelper == null) return;
            if (result.isFailure()) {
                Log.e(TAG, "Failed to query inventory: " + result);
                return;
            }
            Log.d(TAG, "Query inventory was successful.");
            Util.setLoadPurchases(MainActivity.this, true);
            if (Util.updateDonate(MainActivity.this, inventory)) {
                Util.setPremium(MainActivity.this);
            }
        }
    };

    /**
     * The order of setup calls matters. populateProductsMenu must fill the category arrays before
     * initNavigationDrawer builds the drawer adapter. initSearchToolbar runs before initToolbar so
     * the main toolbar ends up as the support action bar. initSpinner needs the toolbar that
     * initToolbar finds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Recreation is told apart from a fresh launch by the presence of saved state.
        rotate = savedInstanceState != null;

        mTracker = ((MineApplication) getApplicationContext()).getDefaultTracker();

        mTracker.enableAdvertisingIdCollection(true);

        // One-time work runs only on a fresh launch without extras. A search opened from the zoom
        // screen carries extras and skips it.
        if (!rotate && getIntent().getExtras() == null) {
            if (mTracker != null) {
                mTracker.setScreenName("Main screen open");
                mTracker.send(new HitBuilders.ScreenViewBuilder().build());
            }

            if (Util.isPremium(this)) {
                Toast.makeText(this, "Ypu are premium user", Toast.LENGTH_LONG).show();
            } else {
                // Billing is queried only until mGotInventoryListener has recorded a successful
                // query.
                if (!Util.isLoadPurchases(this))
                    loadPurchases();
            }

            SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
            // Resetting this flag makes the first drawer change of each launch load the user's
            // likes again.
            sp.edit().putBoolean(LIKES_UPDATED, false).apply();
            likeUpdated = false;

            clearAsyncDatabase();
        }

        this.savedInstanceState = savedInstanceState;

        setContentView(R.layout.activity_main);


        favoritesURL = MineApplication.getInstance().getServerConfig().getFavoritesUrl();
        createPreferences();
        populateProductsMenu();

        // Restores the selected drawer row, defaulting to row 1, the first category.
        if (savedInstanceState != null)
            initNavigationDrawer(savedInstanceState.getInt(ADAPTER_ITEM, 1));
        else
            initNavigationDrawer(1);

        boolean isOnline = Util.isConnected(this);

        // timeForRatingBox has three results: null once the user chose never, true when a dialog
        // is due, false otherwise. A due dialog waits for initViewPager and needs a connection. A
        // false result counts one more open, but only on fresh creation, so rotations are not
        // counted.
        Boolean isTimeForRatingBox = timeForRatingBox();
        if (isTimeForRatingBox != null) {
            if (isTimeForRatingBox) {
                if (isOnline)
                    showRaitingBox = true;
            } else
                if (savedInstanceState == null)
                    commitAnotherOpen();
        }


        // The promotion check also runs only on fresh creation.
        if (savedInstanceState == null)
            launchAsyncPromoRequest();

        initSearchToolbar();
        initToolbar();

        initSpinner();

        // Read only on recreation, where it carries the saved search flag. The value set on a
        // fresh start is not used.
        boolean enableSearchAfterRestoreState = false;

        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean(IS_SEARCH, false))
                enableSearchAfterRestoreState = true;
        } else {
            enableSearchAfterRestoreState = true;
        }

        Intent intent = getIntent();
        Log.d("isSearch", "OnCreate isSearch= " + getIsSearch());

        frameLayout = (FrameLayout) findViewById(R.id.frameContainer);

        boolean isSearch = false;

        // On recreation, the grid position is restored later by onPostResume.
        // onRestoreInstanceState, which runs after onCreate, sets lastPosition again from the
        // saved float.
        if (rotate) {//корректировка положения сетки
            isSearch = enableSearchAfterRestoreState;

            changedGridPosition = true;
            lastPosition = savedInstanceState.getInt(LAST_POSITION, 0);
            Log.d(TAG, "grid restored position " + lastPosition);
        }
        else {
            // A fresh launch enters search mode only for the FragmentPagerZoom action.
            isSearch = intent.getAction().equals("FragmentPagerZoom");
            setProgressVisibility(true);
        }


        page = savedInstanceState == null ? 1 : savedInstanceState.getInt(PAGE_NUMBER, 1);


        // Search launch: restores the spinner tab and drawer row from the extras and shows the
        // search overlay and toolbar with the tag. It then loads the page from the server on a
        // fresh launch, or from cached rows after recreation.
        if (isSearch) {
            tag = intent.getStringExtra("tag");

            int savedCatId = intent.getIntExtra("catId", CODE_DEFAULT_VALUE);
            int spinnerPos = intent.getIntExtra("pagerPos", CODE_DEFAULT_VALUE);
            spinner.setSelection(spinnerPos);
            Log.d(TAG, "saved category " + savedCatId);
            myAdapter.setCurrentSelectedItem(getMenuPositionFromCatId(savedCatId));
            setSearchLayoutVisibility(2);
            setSearchToolbarVisibility(true, tag, false);
            isFromZoom = true;
            loadSearchPage(tag, page, !rotate);
        } else {
            // Category launch. Offline, overlay mode 3 is shown and no pager is built until a
            // later load succeeds.
            if (Util.isConnected(this)) {
                setProgressVisibility(true);
                loadPage(myAdapter.getCurrentSelectedItem(), 1);
            } else {
                setSearchLayoutVisibility(3);
            }

        }
    }

    /**
     * Maps a category id to its drawer row. Example: with arrayCatId {"5", "9"}, id 9 gives row 2.
     * The favorites id gives row 0, and an unknown id falls back to row 1.
     */
    public int getMenuPositionFromCatId(int catId) {
        String categoryId = String.valueOf(catId);
        if (catId == Util.FAVORITES_CAT)
            return 0;
        for (int i = 0; i < arrayCatId.length; i++) {
            if (arrayCatId[i].equals(categoryId))
                return i + 1;
        }
        return 1;
    }

    /**
     * Writes the same two fixed values into PREFS on every creation, replacing whatever was stored
     * under those keys.
     */
    private void createPreferences() {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        prefs.edit().putBoolean("check1", true).
                putInt("timeChange", 10).
                apply();
    }

    /**
     * Saves the flags. When the pager and drawer adapter exist, it also saves the search state,
     * grid position and next page to load.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(LIKES_UPDATED, likeUpdated);
        outState.putBoolean(SHOW_RATING_BOX, showRaitingBox);
        outState.putBoolean(IS_INTERNET_STATE_REGISTER, isInternetReceiverRegister);

        // The pager is missing after an offline start, so in that case only the flags and
        // NO_CONNECTION are saved.
        if (viewPager != null && myAdapter != null) {
            outState.putInt(ADAPTER_ITEM, myAdapter.getCurrentSelectedItem());
            outState.putInt(IS_SEARCH_LAYOUT, isSearchLayout);
            outState.putBoolean(IS_SEARCH, getIsSearch());

            // In every branch, the text now in the search field is saved under IS_SEARCH_TEXT and
            // tag is left equal to it.
            if (tag == null || (tag != null && tag != searchView.getText().toString())) {
                tag = searchView.getText().toString();
                outState.putString(IS_SEARCH_TEXT, tag);
            } else if (tag != null && tag == searchView.getText().toString())
                outState.putString(IS_SEARCH_TEXT, tag);
            // Saved as true while offline, so the restored activity builds a new pager instead of
            // rebinding grids.
            outState.putBoolean(IS_FIRST, !Util.isConnected(this) || isFirst);

            outState.putBoolean(IS_HASMORE, isHasMore);
            Log.d(TAG, "grid position " + getGridCurrentPosition());
            // Uses the last fully visible item, unlike the midpoint that the search path stores.
            outState.putFloat(LAST_POSITION, getGridCurrentPosition());
            outState.putInt(PAGE_NUMBER, myViewPagerAdapter == null ? 1 : myViewPagerAdapter.getPageToLoad());
            Log.d("isSearch", "onSaveInstanceState isSearch= " + getIsSearch());
        }

        // True when the grid container is hidden or either no-connection view is shown. On restore
        // it forces overlay mode 3.
        boolean noConnection = frameLayout.getVisibility() == View.GONE || textNoInternetConnection.getVisibility() == View.VISIBLE || linearLayoutNoConnection.getVisibility() == View.VISIBLE;
        Log.d(TAG, "save no connection " + noConnection);
        outState.putBoolean(NO_CONNECTION, noConnection);
    }

    /**
     * Runs after onCreate and reapplies the saved UI. The search toolbar is set before the overlay
     * because overlay mode 3 reads isSearch, which setSearchToolbarVisibility writes.
     */
    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        likeUpdated = savedInstanceState.getBoolean(LIKES_UPDATED, false);
        showRaitingBox = savedInstanceState.getBoolean(SHOW_RATING_BOX, false);
        isInternetReceiverRegister = savedInstanceState.getBoolean(IS_INTERNET_STATE_REGISTER);
        setIsSearch(savedInstanceState.getBoolean(IS_SEARCH));
        myAdapter.setCurrentSelectedItem(savedInstanceState.getInt(ADAPTER_ITEM, 1));
        // Row 0 is favorites, which has no tabs, so the spinner is hidden.
        spinner.setVisibility(savedInstanceState.getInt(ADAPTER_ITEM, 1) == 0 ? View.GONE : View.VISIBLE);

        setSearchToolbarVisibility(savedInstanceState.getBoolean(IS_SEARCH), savedInstanceState.getString(IS_SEARCH_TEXT),
                savedInstanceState.getBoolean(IS_SEARCH));

        // Being offline now overrides the saved overlay.
        if (!Util.isConnected(getApplicationContext()))
            setSearchLayoutVisibility(3);
        else
            setSearchLayoutVisibility(savedInstanceState.getInt(IS_SEARCH_LAYOUT));

        page = savedInstanceState.getInt(PAGE_NUMBER, 1);
        // A missing IS_FIRST reads as false, so the existing grids get rebound.
        isFirst = savedInstanceState.getBoolean(MainActivity.IS_FIRST);
        isHasMore = savedInstanceState.getBoolean(IS_HASMORE, true);

        if (savedInstanceState.getBoolean(NO_CONNECTION, false)) {
            Log.d(TAG, "no connection");
            setSearchLayoutVisibility(3);
        }

        lastPosition = savedInstanceState.getFloat(LAST_POSITION, 0);
        Log.d(TAG, "grid restored position " + lastPosition);
        // The restored page reaches the pager adapter only if that adapter already exists at this
        // point.
        if (myViewPagerAdapter != null)
            myViewPagerAdapter.setPageToLoad(page);
        Log.d("isSearch", "onRestoreInstanceState" + " isSearch= " + getIsSearch());
    }

    /**
     * Loads the category arrays so that initNavigationDrawer can hand arrayNames and arrayCatId to
     * SlidingMenuAdapter. Both typed arrays come from the same resource.
     */
    private void populateProductsMenu() {
        arrayCatId = getResources().getStringArray(R.array.arrayCatId);
        arrayNames = getResources().getStringArray(R.array.emoji_categories);
        typedArrayDrawable = this.getResources().obtainTypedArray(R.array.id_categories);
        typedArraySelectDrawable = this.getResources().obtainTypedArray(R.array.id_categories);
    }

    /**
     * Called after initSearchToolbar, so this toolbar is the one left as the support action bar.
     * Its home button shows the menu icon, and onOptionsItemSelected routes that click to the
     * drawer toggle.
     */
    private void initToolbar() {//главный тулбар с картинками поиск и настроек
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        setTitle("");

        ImageView imageSearch = (ImageView) toolbar.findViewById(R.id.imageSearch);
        imageSearch.setOnClickListener(this);

        linearLayoutNoConnection = (LinearLayout) findViewById(R.id.linearLayoutNoConnection);

        imageSettings = (ImageView) toolbar.findViewById(R.id.imageSettings);
        imageSettings.setOnClickListener(this);

        ActionBar aBar = getSupportActionBar();

        if (aBar != null) {
            aBar.setHomeAsUpIndicator(R.drawable.ic_menu);
            aBar.setDisplayHomeAsUpEnabled(true);
            aBar.setHomeButtonEnabled(true);
            aBar.setDisplayShowCustomEnabled(true);
        }
    }

    /**
     * Checks for a promotion at most once per 24 hours (86,400,000 ms): with the last check at
     * time T, the next is allowed once now ≥ T + 86,400,000. No request is made offline or while
     * KEY_PROMOTION_SEEN is false.
     */
    private void launchAsyncPromoRequest() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        if (!prefs.contains(KEY_LAST_UPDATE_TIME) || prefs.getLong(KEY_LAST_UPDATE_TIME, 0) + 24 * 3600 * 1000 <= Calendar.getInstance().getTimeInMillis()) {
            if (prefs.getBoolean(KEY_PROMOTION_SEEN, true)) {
//call method for async promo request

                boolean b = Util.isConnected(this);
                if (b)
                    requestPromo();
            }
        }
    }

    /**
     * Two listeners start a search. The hardware Enter or Search key also works after a zoom
     * launch and saves the grid position first. The keyboard's search action is ignored while
     * isFromZoom is set and saves no position.
     */
    private void initSearchToolbar() {
        toolbar_search = (Toolbar) findViewById(R.id.toolbar_search);

        setSupportActionBar(toolbar_search);
        setTitle("");

        ImageView imageClear = (ImageView) toolbar_search.findViewById(R.id.imageClear);
        imageClear.setOnClickListener(this);

        ImageView imageLeftArrow = (ImageView) toolbar_search.findViewById(R.id.imageLeftArrow);
        imageLeftArrow.setOnClickListener(this);

        searchView = (EditText) toolbar_search.findViewById(R.id.searchView);
        searchView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                Log.d(TAG, "onKey");
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    if ((i == KeyEvent.KEYCODE_ENTER) || (i == KeyEvent.KEYCODE_SEARCH)) {
                        Log.d(TAG, "onKey enter or search " + i);
                        // Blank input falls through to return false, so the key event is passed on
                        // unhandled.
                        tag = searchView.getText().toString().trim();
                        if (!tag.equals("")) {

                            final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);

                            setProgressVisibility(true);
                            Log.d("progress", "setOnKeyListener setProgressVisibility: true");
                            //сохранить позицию
                            if (myViewPagerAdapter == null)
                                lastPosition = 0;
                            else {
                                RecyclerView[] rv = myViewPagerAdapter.getGrids();
                                GridLayoutManager lm = (GridLayoutManager) rv[viewPager.getCurrentItem()].getLayoutManager();
                                // Remembers the midpoint of the visible items for the return from
                                // search; e.g. first 4 and last 15 give 9.5.
                                lastPosition = (float) (lm.findFirstVisibleItemPosition() + lm.findLastVisibleItemPosition()) / 2;
                            }
                            // Page 1 makes loadSearchPage delete the previous search rows before
                            // the request.
                            loadSearchPage(tag, 1, true);
                            return true;
                        }
                    }
                }
                return false;
            }
        });
        searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                Log.d(TAG, "onEditorAction");
                boolean handled = false;
                if (i == EditorInfo.IME_ACTION_SEARCH) {
                    if (!isFromZoom) {
                        tag = searchView.getText().toString().trim();
                        if (!tag.equals("")) {

                            final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);

                            setProgressVisibility(true);
                            Log.d("progress", "setOnEditorActionListener setProgressVisibility: true");
                            loadSearchPage(tag, 1, true);
                            handled = true;
                        }
                    }
                }

                return handled;
            }
        });
    }

    /**
     * Deletes cached rows on a background thread through MyDatabaseHelper. page is read when the
     * task runs, so if it is no longer 1 by then, nothing is removed.
     */
    private void clearAsyncDatabase() {
        new AsyncTask<Void, Void, Void>() {


            @Override
            protected Void doInBackground(Void... params) {
                if (page == 1)
                    MyDatabaseHelper.removeWithoutCatIdAndFavoritesData(getApplicationContext(), Util.FAVORITES_CAT);
                return null;
            }

        }.execute();
    }


    /**
     * Decides from default preferences whether the rating dialog is due. It needs at least two
     * counted opens and a stored first-open time. The wait then depends on the dialog count: 1 day
     * after the first open for count 0, 7 days after the last dialog time for count 1, and 10 days
     * for count 2. From count 3 on it returns false. Example: count 1 and last time D gives true
     * only after D + 7 days.
     */
    private Boolean timeForRatingBox() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        if (prefs.contains("kns"))
            return null;
        if (prefs.getInt("nto", 0) < 2)
            return false;

        long initial_open_date = prefs.getLong("iod", 0);
        if (initial_open_date == 0)
            return false;

        long current_date = System.currentTimeMillis();
        long time_to_wait, last_alert;

        switch (getRatingShowCount()) {
            case 0:
                time_to_wait = Util.ONE_DAY;//24h
                last_alert = initial_open_date;
                break;
            case 1:
                time_to_wait = 7 * Util.ONE_DAY;//7 days
                last_alert = getLastDialogShowedTime();
                break;
            case 2:
                time_to_wait = 10 * Util.ONE_DAY;//10 days
                last_alert = getLastDialogShowedTime();
                break;
            default:
                return false;
        }

        return current_date > last_alert + time_to_wait;
    }

    private void openKeyBoard(View v) {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(v, 0);
    }

    /**
     * Closes an open drawer first. In search mode it returns to the category grids built from
     * cached rows. The adapters are recreated, fromSearch makes isHasMore be recomputed, and
     * isFirst set to false makes initViewPager rebind the existing grids rather than build a new
     * pager.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(Gravity.START))
            drawerLayout.closeDrawer(GravityCompat.START);
        else {
            if (!isSearch) {
                super.onBackPressed();
            } else {
                isRecreateAdapters = true;
                setSearchLayoutVisibility(0);
                setSearchToolbarVisibility(false, "", false);
                fromSearch = true;
                isFirst = false;
                initViewPager(1);

                // Favorites, row 0, keeps paging off.
                if (myAdapter.getCurrentSelectedItem() != 0) {
                    viewPager.setPagingEnabled(true);
                }

                RecyclerView[] rv = myViewPagerAdapter.getGrids();
                if (rv == null)
                    Log.e("mylog", "recycler view null");
                else {
                    int pagerPos = viewPager.getCurrentItem();
                    // Scrolls back to the position saved when the search started.
                    rv[pagerPos].getLayoutManager().scrollToPosition((int) lastPosition);
                }
            }
        }
    }

    /**
     * Finds the overlay views and builds the drawer. The progress and search overlays get this
     * activity as click listener, which makes them clickable so they take the touches meant for
     * the grid beneath. onClick ignores their ids.
     */
    public void initNavigationDrawer(int drawerPosition) {
        // enlargeSwipeArea looks up the drawer layout itself, since the field is only assigned
        // below.
        enlargeSwipeArea();

        Log.d(TAG, "initNavigationDrawer");
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer_pane = (FrameLayout) findViewById(R.id.drawer_pane);

        lvNav = (ListView) findViewById(R.id.nav_list);

        textNoSearchResults = (TextView) findViewById(R.id.textNoSearchResults);
        textNoInternetConnection = (TextView) findViewById(R.id.textNoInternetConnectionUpper);

        TextView textNoInternet = (TextView) findViewById(R.id.textNoInternetConnection);
        textNoInternet.setVisibility(View.GONE);

        textNoInternetConnection.setVisibility(View.INVISIBLE);

        linearProgressLayout = (LinearLayout) findViewById(R.id.linearProgressLayout);
        linearProgressLayout.setBackgroundColor(MineApplication.getInstance().getResources().getColor(R.color.round_progress_background));
        linearProgressLayout.setOnClickListener(this);

        roundProgress = (RoundProgress) findViewById(R.id.roundProgress);
        roundProgress.setImageDrawable(getResources().getDrawable(R.drawable.progressbar));
        Display display = getWindowManager().getDefaultDisplay();
        int screenHeight = Util.getScreenHeight(display);
        // Progress text scales with screen height: a 1920 px phone gives 1920 / 34 = 56, and a
        // 1920 px tablet gives 1920 / 55 = 34.
        roundProgress.setTextSize(screenHeight / (Util.isTablet(this) ? 55 : 34));
        roundProgress.setText("QHD");

        linearSearchLayout = (LinearLayout) findViewById(R.id.linearSearchLayout);
        linearSearchLayout.setOnClickListener(this);
        linearSearchLayout.setBackgroundColor(MineApplication.getInstance().getResources().getColor(R.color.round_progress_background));

        // The drawer starts on drawerPosition. Later reads of getCurrentSelectedItem treat that
        // value as the drawer row.
        myAdapter = new SlidingMenuAdapter(this, R.layout.sliding_menu_list_item, arrayNames, getResources().getStringArray(R.array.emoji_categories_tags), this.arrayCatId, drawerPosition, 2);//заполнение меню слева с адаптером

        drawerLayout.closeDrawer(drawer_pane);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

        lvNav.setAdapter(myAdapter);
        lvNav.setOnItemClickListener(new DrawerItemClickListener());
        // The toggle redraws the options menu when the drawer opens or closes. This class uses it
        // through onOptionsItemSelected.
        actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, android.R.string.copy, android.R.string.copy) {

            /**
             * Called when a drawer has settled in a completely open state.
             */
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu(); // creates call to
                // onPrepareOptionsMenu()
            }

            /**
             * Called when a drawer has settled in a completely closed state.
             */
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                invalidateOptionsMenu(); // creates call to
                // onPrepareOptionsMenu()
            }

        };
    }

    /**
     * Billing setup is asynchronous. Setup finishes in the first callback, which then queries
     * inventory and hands the result to mGotInventoryListener. A failed setup is only logged.
     */
    void loadPurchases() {
        mHelper = new IabHelper(this, getString(R.string.base64EncodedPublicKey));
        mHelper.enableDebugLogging(true);

        Log.d(TAG, "Starting setup.");

        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                if (!result.isSuccess()) {
                    Log.e(TAG, "Problem setting up in-app billing: " + result);
                } else {
                    if (mHelper != null) {
                        Log.d(TAG, "Setup successful. Querying inventory.");
                        mHelper.queryInventoryAsync(mGotInventoryListener);
                    }
                }
            }
        });
    }

    /**
     * Three tabs, one per pager page; the spinner position doubles as the pager index. This needs
     * the toolbar that initToolbar finds.
     */
    public void initSpinner() {
        spinnerItems = new String[]{getResources().getString(R.string.title_1), getResources().getString(R.string.title_2), getResources().getString(R.string.title_3)};
        SpinnerAdapter spinAdapter = new SpinnerAdapter(this, android.R.layout.simple_list_item_1, spinnerItems);
        spinner = (Spinner) toolbar.findViewById(R.id.spinner);
        spinner.setAdapter(spinAdapter);
        spinner.setOnItemSelectedListener(this);
    }

    /**
     * Builds a pager without touching isFirst. openLikes uses it when favorites is opened before
     * any pager exists.
     */
    void initPager() {
        myViewPagerAdapter = new ViewPagerAdapter(this);
        viewPager = (CustomViewPager) findViewById(R.id.viewPager);
        viewPager.setAdapter(myViewPagerAdapter);
        viewPager.setOnPageChangeListener(myViewPagerAdapter);
    }

    /**
     * Binds content into the pager. The first call builds the pager and its adapter. Later calls
     * walk the three existing grids and, depending on isRecreateAdapters, either give them new
     * adapters over fresh Realm queries or just update them. Each call then syncs the tab with the
     * spinner, hides progress and shows a pending rating dialog.
     */
    public void initViewPager(int page) {
        Log.d(MY_TAG, "isFirst: " + isFirst);
        if (isFirst) {
            myViewPagerAdapter = new ViewPagerAdapter(this);
            viewPager = (CustomViewPager) findViewById(R.id.viewPager);
            viewPager.setAdapter(myViewPagerAdapter);
            viewPager.setOnPageChangeListener(myViewPagerAdapter);
            Log.d(TAG, "initViewPager 1 vetka");
            isFirst = false;
        } else {
            Log.d(TAG, "initViewPager 2 vetka");
            RecyclerView[] rv = myViewPagerAdapter.getRecViews();
            // Drawer row 0 maps to the favorites id; any other row reads arrayCatId[row - 1], so
            // row 2 reads arrayCatId[1].
            int catId = myAdapter.getCurrentSelectedItem() == 0 ? Util.FAVORITES_CAT : Integer.parseInt(myAdapter.arrayCatId[myAdapter.getCurrentSelectedItem() - 1]);
            // One grid per spinner tab. A grid not yet created, or without an adapter, is skipped.
            for (int i = 0; i < 3; i++) {
                if (rv[i] != null && rv[i].getAdapter() != null) {
                    Log.d(MY_TAG, "isRecreateAdapters: " + isRecreateAdapters);
                    if (isRecreateAdapters) {
                        RealmResults<WallpaperItem> cursor = MyDatabaseHelper.getWallpapers(MineApplication.getInstance(), catId, i);
                        Log.d(TAG, "initViewPager vetka cursor.getCount() " + cursor.size());
                        Log.d(MY_TAG, "fromSearch: " + fromSearch);
                        if (fromSearch) {
                            // On return from search, tab 0 sets isHasMore and later tabs can only
                            // turn it on. Empty counts and multiples of 200 mean more. Example:
                            // counts 150, 90, 400 give false, false, then true.
                            if (i == 0)
                                isHasMore = cursor.size() == 0 || (cursor.size() > 0 && (cursor.size() % 200 == 0));
                            else
                                isHasMore = isHasMore || cursor.size() == 0 || (cursor.size() > 0 && (cursor.size() % 200 == 0));
                        }
                        Log.d(TAG, "position menu " + myAdapter.getCurrentSelectedItem());
                        RecyclerViewAdapter gvpa = new RecyclerViewAdapter(getApplicationContext(), cursor, i, catId, page, false);
                        rv[i].setAdapter(gvpa);
                    } else {
                        ((RecyclerViewAdapter) rv[i].getAdapter()).update();
                    }
                }
            }
            if (fromSearch)
                fromSearch = false;
            if (isRecreateAdapters)
                isRecreateAdapters = false;
        }
        // Tab 0 is left as it is; any other spinner tab moves the pager there.
        if (spinner.getSelectedItemPosition() != 0)
            viewPager.setCurrentItem(spinner.getSelectedItemPosition());
        viewPager.setEnabled(false);
        setProgressVisibility(false);
        Log.d("progress", "initViewPager setProgressVisibility: false");
        // The rating dialog waits until the first content is shown and appears once.
        if (showRaitingBox) {
            showRaitingBox = false;
            actuallyShowRatingBox();
        }
    }

    /**
     * Shows search results in a new pager with paging off, so only tab 0 is used. Binding is
     * posted so it runs after the pager has created its grids. After recreation with no cached
     * search rows, it falls back to the category pager.
     */
    public void initSearchViewPager(int page) {
        setSearchLayoutVisibility(0);
        Log.d(TAG, "initSearchViewPager");
        myViewPagerAdapter = new ViewPagerAdapter(this);
        viewPager = (CustomViewPager) findViewById(R.id.viewPager);
        viewPager.setAdapter(myViewPagerAdapter);
        viewPager.setOnPageChangeListener(myViewPagerAdapter);
        viewPager.setPagingEnabled(false);

        // After recreation, tab 0 is forced without animation.
        if (rotate) {
            viewPager.post(new Runnable() {
                @Override
                public void run() {
                    viewPager.setCurrentItem(0, false);
                }
            });
        }

        viewPager.post(new Runnable() {
            @Override
            public void run() {
                RecyclerView[] rv = myViewPagerAdapter.getRecViews();
                if (rv != null)//вот здесь текущий рекьюклер вью null, вследствии убиения активити
                    if (rv[0] != null && rv[0].getAdapter() != null) {
                        RealmResults<WallpaperItem> cursor = MyDatabaseHelper.getWallpapers(MineApplication.getInstance(), Util.SEARCH_CAT, 0);
                        if (cursor.size() == 0 && rotate)
                            initViewPager(1);
                        else {
                            // The adapter gets the spinner tab, the current category id and true
                            // as the last argument, unlike the category grids, which pass false.
                            RecyclerViewAdapter gvpa = new RecyclerViewAdapter(MainActivity.this, cursor, spinner.getSelectedItemPosition(), myAdapter.getCurrentSelectedItem() == 0 ? Util.FAVORITES_CAT : Integer.parseInt(myAdapter.arrayCatId[myAdapter.getCurrentSelectedItem() - 1]), page, true);
                            rv[0].setAdapter(gvpa);
                            if (!rotate)
                                searchView.clearFocus();
                            else
                                rotate = false;
                        }
                    }
            }
        });
    }

    /**
     * No menu items are added; the toolbars carry their own image buttons.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home clicks go to the drawer toggle first.
        if (actionBarDrawerToggle.onOptionsItemSelected(item))
            return true;
        return super.onOptionsItemSelected(item);
    }

    /**
     * Leaving the screen returns the overlay to mode 0; isSearch is left unchanged.
     */
    @Override
    protected void onStop() {
        super.onStop();
        setSearchLayoutVisibility(0);
    }

    @Override
    protected void onDestroy() {
        // A retry still waiting for the silent server is dropped with the screen.
        if (noResponseHandler != null)
            noResponseHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Handles the toolbar images. The progress and search overlays also send their clicks here and
     * fall to default.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.imageLeftArrow:
                // Hides the keyboard; back then leaves search mode.
                final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                onBackPressed();
                break;

            case R.id.imageClear:
                if (searchView.getText().toString() != "")
                    searchView.setText("");
                break;

            case R.id.imageSearch:
                // Opening search shows the search toolbar with focus and the transparent overlay,
                // and remembers the grid midpoint for the way back.
                setSearchToolbarVisibility(true, "", true);
                setSearchLayoutVisibility(2);
                searchView.requestFocus();
                openKeyBoard(searchView);
                if (myViewPagerAdapter == null)
                    lastPosition = 0;
                else {
                    RecyclerView[] rv = myViewPagerAdapter.getGrids();
                    GridLayoutManager lm = (GridLayoutManager) rv[viewPager.getCurrentItem()].getLayoutManager();
                    lastPosition = (float) (lm.findFirstVisibleItemPosition() + lm.findLastVisibleItemPosition()) / 2;
                }
                break;

            case R.id.imageSettings:
                List<HashMap<String, Object>> menuItems = new ArrayList<HashMap<String, Object>>();
                String[] menuTitles = getResources().getStringArray(R.array.popup_menu_items);
                for (int i = 0; i < menuTitles.length; i++) {
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("title", menuTitles[i]);
                    map.put("icon", i == 0 ? R.drawable.donatecrown : null);
                    menuItems.add(map);
                }
                // Rows are handled by position, so their order must match
                // R.array.popup_menu_items: 0 share, 1 email, 2 about, 3 settings screen, 4 terms
                // page in a browser.
                final ListPopupWindow popupWindow = new ListPopupWindow(this);
                ListAdapter adapter = new PopupMenuAdapter(this, R.layout.popup_menu_item, menuTitles, Util.isPremium(this));
                popupWindow.setAnchorView(imageSettings);
                popupWindow.setAdapter(adapter);
                popupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        popupWindow.dismiss();
                        switch (position) {
                            case 0:
                                openShareApp();
                                break;
                            case 1:
                                sendEmail();
                                break;
                            case 2:
                                showAboutDialog();
                                break;
                            case 3:

                                Intent i = new Intent(getApplication(), SettingsActivity.class);
                                // Settings opens in a new task, clearing anything above an
                                // existing instance, and stays out of recents.
                                i.setFlags(

                                        Intent.FLAG_ACTIVITY_NEW_TASK
                                                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                startActivity(i);

                                break;
                            case 4:
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                intent.setData(Uri.parse("http://ciamedia.com/terms-conditions/"));
                                startActivity(intent);
                                break;
                            default:
                                break;
                        }
                    }
                });

                // The width is measured by ViewUtil from the adapter's rows.
                popupWindow.setContentWidth(measureContentWidth(adapter));
                popupWindow.show();

                break;

            default:
                break;
        }
    }

    private int measureContentWidth(ListAdapter listAdapter) {
        return ViewUtil.measureContentWidth(this, listAdapter);
    }

    private void openDonate() {
        startActivity(new Intent(this, DonateActivity.class));
    }

    /**
     * Shows or hides both the dimmed layer and the ring. Hidden means GONE, so they take no layout
     * space.
     */
    public void setProgressVisibility(boolean visibility) {
        Log.d(TAG, "progress visibility " + visibility);
        int val = visibility ? View.VISIBLE : View.GONE;
        linearProgressLayout.setVisibility(val);
        roundProgress.setVisibility(val);
    }

    /**
     * Switches overlays by mode and records the mode in isSearchLayout. Mode 0 shows content and
     * reshows the container that mode 3 hides. Modes 1 and 2 set isSearch and show the search
     * overlay, white with a message or transparent. Mode 3 shows the no-connection text over the
     * search overlay in search mode; otherwise it hides the grid and shows the full-screen
     * no-connection layout.
     */
    public void setSearchLayoutVisibility(int visibility) {
        isSearchLayout = visibility;
        switch (visibility) {
            case 0:
                if (frameLayout.getVisibility() == View.GONE)
                    frameLayout.setVisibility(View.VISIBLE);
                linearLayoutNoConnection.setVisibility(View.GONE);
                toolbar.setVisibility(View.VISIBLE);
                linearSearchLayout.setVisibility(View.GONE);
                textNoSearchResults.setVisibility(View.GONE);
                textNoInternetConnection.setVisibility(View.GONE);
                break;
            case 1:
                setIsSearch(true);
                Log.d("isSearch", "setSearchLayoutVisibility" + " isSearch= " + getIsSearch());
                linearSearchLayout.setBackgroundColor(MineApplication.getInstance().getResources().getColor(android.R.color.white));
                linearSearchLayout.setVisibility(View.VISIBLE);
                textNoSearchResults.setVisibility(View.VISIBLE);
                textNoSearchResults.setText(R.string.no_search_results);
                textNoInternetConnection.setVisibility(View.INVISIBLE);
                break;
            case 2:
                setIsSearch(true);
                Log.d("isSearch", "setSearchLayoutVisibility" + " isSearch= " + getIsSearch());
                linearSearchLayout.setBackgroundColor(MineApplication.getInstance().getResources().getColor(android.R.color.transparent));
                linearSearchLayout.setVisibility(View.VISIBLE);
                textNoSearchResults.setVisibility(View.INVISIBLE);
                textNoInternetConnection.setVisibility(View.INVISIBLE);
                break;
            case 3:
                if (isSearch) {
                    toolbar.setVisibility(View.VISIBLE);
                    linearLayoutNoConnection.setVisibility(View.GONE);
                    linearSearchLayout.setBackgroundColor(MineApplication.getInstance().getResources().getColor(android.R.color.white));
                    linearSearchLayout.setVisibility(View.VISIBLE);
                    textNoSearchResults.setVisibility(View.INVISIBLE);
                    textNoInternetConnection.setVisibility(View.VISIBLE);
                } else {
                    frameLayout.setVisibility(View.GONE);
                    linearSearchLayout.setVisibility(View.GONE);
                    linearLayoutNoConnection.setVisibility(View.VISIBLE);
                    textNoInternetConnection.setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns the last fully visible item of the current tab, or 0 when no pager or grid exists.
     * The layout manager reports -1 when no item is fully visible.
     */
    private float getGridCurrentPosition() {

        RecyclerView rv[] = null;
        if (myViewPagerAdapter == null || viewPager == null)
            return 0;
        rv = myViewPagerAdapter.getGrids();
        if (rv == null || rv[viewPager.getCurrentItem()] == null)
            return 0;
        GridLayoutManager lm = (GridLayoutManager) rv[viewPager.getCurrentItem()].getLayoutManager();
        return (float) lm.findLastCompletelyVisibleItemPosition();
    }

    /**
     * Scrolls the current grid back to lastPosition after layout. changedGridPosition is cleared
     * at once so onPostResume does not repeat the restore. A position of 0 does nothing. The
     * scroll runs in the first posted step; the nested posts then refresh data, clear recycled
     * views and relayout on later passes.
     */
    void setGridSelectionToLastPosition() {
        Log.d(TAG, "setGridSelectionToLastPosition");
        changedGridPosition = false;

        viewPager.post(new Runnable() {
            @Override
            public void run() {
                if (myViewPagerAdapter == null || viewPager == null) {
                    Log.e(TAG, "myViewPagerAdapter null");
                    return;
                }
                RecyclerView[] rv = myViewPagerAdapter.getGrids();
                if (rv == null) {
                    Log.e(TAG, "recycler view null");
                    return;
                }
                if (lastPosition != 0) {
                    int pagerPos = viewPager.getCurrentItem();
                    if (rv[pagerPos] != null && rv[pagerPos].getLayoutManager() != null) {
                        // Refreshes the pager pages before the grid is scrolled.
                        viewPager.getAdapter().notifyDataSetChanged();
                        rv[pagerPos].post(new Runnable() {
                            @Override
                            public void run() {
                                RecyclerView rv[] = ((ViewPagerAdapter) viewPager.getAdapter()).getGrids();
                                rv[viewPager.getCurrentItem()].getAdapter().notifyDataSetChanged();
                                rv[viewPager.getCurrentItem()].getRecycledViewPool().clear();
                                rv[viewPager.getCurrentItem()].getLayoutManager().requestLayout();
                                rv[viewPager.getCurrentItem()].post(new Runnable() {
                                    @Override
                                    public void run() {
                                        RecyclerView rv[] = ((ViewPagerAdapter) viewPager.getAdapter()).getGrids();
                                        rv[viewPager.getCurrentItem()].invalidate();
                                        rv[viewPager.getCurrentItem()].post(new Runnable() {
                                            @Override
                                            public void run() {
                                                RecyclerView rv[] = ((ViewPagerAdapter) viewPager.getAdapter()).getGrids();
                                                rv[viewPager.getCurrentItem()].getAdapter().notifyDataSetChanged();
                                                rv[viewPager.getCurrentItem()].getLayoutManager().requestLayout();
                                            }
                                        });
                                    }
                                });
                            }
                        });

                        rv[pagerPos].getLayoutManager().scrollToPosition((int) lastPosition);
                        Log.d(TAG, "position grid changed");
                    }
                }
            }


        });
    }

    /**
     * Writes isSearch directly, without setIsSearch's log. The field text is replaced in every
     * case, and focus is cleared unless the caller asks to keep it.
     */
    public void setSearchToolbarVisibility(boolean visibility, String searchText, boolean requestFocus) {
        isSearch = visibility;
        int val = visibility ? View.VISIBLE : View.GONE;
        toolbar_search.setVisibility(val);
        if (!requestFocus)
            searchView.clearFocus();
        searchView.setText(searchText);
        searchView.setHint(getResources().getString(R.string.find_image));
    }

    /**
     * Widens the edge strip that opens the left drawer. It uses reflection to reach the drawer's
     * private left ViewDragHelper and multiplies that helper's edge size by ten, so an edge of 20
     * px becomes 200 px. If the support library lacks these fields, the exception is printed and
     * the default edge stays.
     */
    void enlargeSwipeArea() {
        DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        Field mDragger = null;//mRightDragger for right obviously
        try {
            mDragger = mDrawerLayout.getClass().getDeclaredField(
                    "mLeftDragger");//mRightDragger for right obviously
            mDragger.setAccessible(true);
            ViewDragHelper draggerObj = (ViewDragHelper) mDragger
                    .get(mDrawerLayout);

            Field mEdgeSize = draggerObj.getClass().getDeclaredField(
                    "mEdgeSize");
            mEdgeSize.setAccessible(true);
            int edge = mEdgeSize.getInt(draggerObj);

            mEdgeSize.setInt(draggerObj, edge * 10); //the multiplikator to the original width
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int itemPosition, long id) {
        // The spinner fires a selection callback when its listener is first attached. That first
        // call is ignored so the pager is not moved during setup.
        // Offline starts build no pager, so there is nothing to move.
        if (firstRun && viewPager != null) viewPager.setCurrentItem(itemPosition);
        firstRun = true;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    //здесь загружается "непосредственно" и "вешается" обработчик контента с клавиатуры
    private void loadSearchPage(String tag, int page, boolean loadFromServer) {
        // The server path shows only the ring. For page 1 it also resets isHasMore and deletes
        // cached search rows, and the result comes back as a request_code 2 broadcast. Otherwise
        // cached rows are bound at once.
        Log.d(TAG, "load search page");
        if (loadFromServer) {
            roundProgress.setVisibility(View.VISIBLE);
            if (page == 1) {
                this.isHasMore = true;
                MyDatabaseHelper.removeCatIdData(MineApplication.getInstance(), Util.SEARCH_CAT);
            }
            HttpRequests.getSearchRequest(MineApplication.getInstance().getServerConfig().getSearchByTagUrl(tag, page), page);
        } else {
            initSearchViewPager(page);
        }
    }

    /**
     * Favorites, row 0, is read from the database. Other rows request a category page, which is
     * answered by a request_code 1 broadcast. The first call after a restore rebinds cached rows
     * instead and clears savedInstanceState, so later calls go to the server.
     */
    public void loadPage(int menuPosition, int page) {
        Log.d(TAG, "load page " + page + " menu position " + menuPosition);
        //загрузка с меню
        if (menuPosition == 0) {
            mTracker.send(new HitBuilders.EventBuilder().setCategory("Open category").setAction("Favorites").build());
            openLikes();
        } else {
            spinner.setVisibility(View.VISIBLE);
            if (Util.isConnected(this))
                setSearchLayoutVisibility(0);
            else
                setSearchLayoutVisibility(3);
            if (savedInstanceState == null) {
                setProgressVisibility(true);
                Log.d("progress", "loadPage setProgressVisibility: true");
                // Row 1 reads arrayCatId[0]; the entry must parse as an integer.
                int catId = Integer.parseInt(myAdapter.arrayCatId[menuPosition - 1]);

                // Analytics records a category open only for its first page.
                if (page == 1)
                    mTracker.send(new HitBuilders.EventBuilder().setCategory("Open category").setAction(Util.getCategoryById(this, catId)).build());
                HttpRequests.getBaseRequest(MineApplication.getInstance().getServerConfig().getCategoryUrl(catId, page), catId, page);
            } else {
                savedInstanceState = null;
                Log.d(TAG, "savedInstance has");
                initViewPager(page);
                setIsLoading(false);
                setProgressVisibility(false);
                Log.d("progress", "loadPage setProgressVisibility: false");
            }
            // Categories page across tabs; openLikes turns paging off for favorites.
            if (viewPager != null) {
                viewPager.setPagingEnabled(true);
            }
        }
    }

    /**
     * Stores the first-open time once and adds one to the open count. timeForRatingBox needs a
     * count of at least 2 and the stored time.
     */
    private void commitAnotherOpen() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        SharedPreferences.Editor editor = prefs.edit();

        if (!prefs.contains("iod")) {
            editor.putLong("iod", System.currentTimeMillis());
        }

        editor.putInt("nto", prefs.getInt("nto", 0) + 1);

        editor.apply();
    }

    /**
     * Shows favorites in tab 0 with paging off and no further pages. Rebinding is posted to run
     * after layout and only replaces an adapter the first grid already has. With no grid yet, it
     * stops without hiding progress.
     */
    public void openLikes() {

        isHasMore = false;
        spinner.setVisibility(View.GONE);
        if (viewPager == null)
            initPager();
        clearAsyncDatabase();

        viewPager.post(new Runnable() {
            @Override
            public void run() {

                viewPager.setCurrentItem(0);
                spinner.setVisibility(View.GONE);
                viewPager.setPagingEnabled(false);

                RecyclerView[] rv = myViewPagerAdapter.getRecViews();
                if (rv == null) {
                    return;
                }
                if (rv[0] == null) {
                    return;
                }
                if (rv[0].getAdapter() != null) {
                    RealmResults<WallpaperItem> cursor = MyDatabaseHelper.getWallpapers(MineApplication.getInstance(), Util.FAVORITES_CAT, 0);
                    RecyclerViewAdapter gvpa = new RecyclerViewAdapter(MainActivity.this, cursor, spinner.getSelectedItemPosition(), Util.FAVORITES_CAT, page, false);
                    rv[0].setAdapter(gvpa);
                }
                setProgressVisibility(false);
            }
        });
    }

    /**
     * Registers the single cached connectivity receiver and sets the flag that onPause checks.
     */
    private void registerInternetStateReceiver() {
        isInternetReceiverRegister = true;
        registerReceiver(getInternetStateReceiver(), new IntentFilter(ACTION_CONN_CHANGE));
    }

    /**
     * Registers the receivers, then reloads each grid from the database and derives paging from
     * the row counts.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d("onResume", "onResume rotate: " + rotate);

        if (isInternetReceiverRegister)
            registerInternetStateReceiver();
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // request_code says which request finished: 1 category, 2 search, 3 likes.
                // base_request_code holds an error code or a result value, treated below as a row
                // count.
                int request_code = intent.getIntExtra("request_code", 0);
                int base_request_code = intent.getIntExtra("base_request_code", 0);
                // On failure, no internet waits for a connectivity broadcast and no response
                // retries after 5000 ms. A parse error only shows a message, using the no-response
                // text.
                if (base_request_code == HttpRequests.ERROR_CODE_NO_INTERNET || base_request_code == HttpRequests.ERROR_CODE_NO_RESPONSE || base_request_code == Util.CODE_ERROR_PARSE) {
                    setProgressVisibility(false);
                    Log.d(TAG, "no connection, code " + base_request_code);
                    if (base_request_code == HttpRequests.ERROR_CODE_NO_INTERNET) {
                        isInternetReceiverRegister = true;
                        registerInternetStateReceiver();
                    } else if (base_request_code == HttpRequests.ERROR_CODE_NO_RESPONSE) {

                        if (noResponseHandler == null)
                            noResponseHandler = new Handler();

                        noResponseHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, "no response from server trying connect");
                                loadContentFromServer();
                            }
                        }, 5000);
                    }
                    // Search failures show the white message overlay; other failures show
                    // no-connection mode 3.
                    if (isSearch) {
                        setSearchLayoutVisibility(1);
                        textNoSearchResults.setText(base_request_code == HttpRequests.ERROR_CODE_NO_INTERNET ? R.string.no_internet : R.string.no_response_from_server);
                    } else {
                        textNoInternetConnection.setText(base_request_code == HttpRequests.ERROR_CODE_NO_INTERNET ? R.string.no_internet : R.string.no_response_from_server);
                        setSearchLayoutVisibility(3);
                    }
                } else {
                    // Success ends any connectivity wait and drops both the receiver and the retry
                    // handler.
                    if (isInternetReceiverRegister) {
                        isInternetReceiverRegister = false;
                        unregisterReceiver(getInternetStateReceiver());
                        noResponseHandler = null;
                        internetReceiver = null;
                    }
                    // A result of 0, CODE_EMPTY_PAGE, or a count that is not a multiple of 200
                    // stops paging: 400 keeps it going, 350 stops it.
                    if (request_code == 1) {
                        if (base_request_code == Util.CODE_EMPTY_PAGE || base_request_code == 0 || base_request_code % 200 != 0)
                            setIsHasMore(false);
                        initViewPager(page);
                        setIsLoading(false);
                        setProgressVisibility(false);
                    } else if (request_code == 2) {
                        if (base_request_code == Util.CODE_EMPTY_PAGE || base_request_code == 0 || base_request_code % 200 != 0)
                            setIsHasMore(false);
                        // An empty first page of results shows the no-results overlay; later empty
                        // pages leave the earlier results shown.
                        if (base_request_code == Util.CODE_EMPTY_PAGE && (myViewPagerAdapter == null || myViewPagerAdapter.getPageToLoad() == 1)) {
                            setSearchLayoutVisibility(1);
                        } else {
                            setSearchLayoutVisibility(0);
                            initSearchViewPager(1);
                            setProgressVisibility(false);
                            Log.d("progress", "loadPage setProgressVisibility: false");
                        }
                    } else if (request_code == 3) {
                        // Likes count as updated only when the code is 1.
                        likeUpdated = base_request_code == 1;
                    }
                }
            }
        };
        intentReady = new IntentFilter("com.albelio.backgrounds.hd.pixign.ready");
        registerReceiver(receiver, intentReady);
        // With no pager yet, there is nothing to refresh.
        if (myViewPagerAdapter == null) {
            Log.d(TAG, "viewpager null");
            return;
        }
        RecyclerView gv[] = myViewPagerAdapter.getRecViews();
        if (gv == null)
            Log.d(TAG, "adapters null");
        else {
            int previousCount;
            int count;
            int maxCount = 0;
            // Each grid's adapter reloads, and the largest count among grids whose count changed
            // decides paging: 450 stops it, while 400 sets the next page to 400 / 200 = 2.
            for (RecyclerView g : gv) {
                if (g != null) {
                    if (g.getAdapter() != null) {
                        previousCount = ((RecyclerViewAdapter) g.getAdapter()).getWallpaperCount();
                        Log.d(TAG, "adapter before changing " + previousCount + " items");
                        ((RecyclerViewAdapter) g.getAdapter()).update();
                        count = ((RecyclerViewAdapter) g.getAdapter()).getWallpaperCount();
                        Log.d(TAG, "adapter " + count + " items");
                        if (count == previousCount)
                            continue;
                        else if (maxCount < count)
                            maxCount = count;
                    }
                    if (maxCount > 0) {
                        if (maxCount % 200 != 0)
                            setIsHasMore(false);
                        else {
                            myViewPagerAdapter.setPageToLoad(maxCount / 200);
                        }
                    }
                }
            }
        }
    }

    /**
     * On return from the zoom screen, MineApplication carries a flag and a grid position; the
     * position is restored and the flag cleared. A restore already pending from rotation takes
     * precedence over the stored position.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (!changedGridPosition) {
            changedGridPosition = MineApplication.getInstance().isFromZoom();
            if (changedGridPosition) {
                lastPosition = MineApplication.getInstance().getPagerPosition();
            }
        }
        if (changedGridPosition) {//обновление сетки если после просмотра картинки возвращаемся в категории
            if (viewPager != null)
                setGridSelectionToLastPosition();
            MineApplication.getInstance().setIsFromZoom(false);
        }
    }

    /**
     * Mirrors onResume: both receivers are unregistered while the screen is not resumed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (isInternetReceiverRegister)
            unregisterReceiver(getInternetStateReceiver());
        unregisterReceiver(receiver);
    }

    public int getDrawerOffset() {
        return DRAWER_POSITION_OFFSET;
    }

    public boolean isHasMore() {
        return isHasMore;
    }

    /**
     * Also updates the pager adapter so its paging follows.
     */
    public void setIsHasMore(boolean isHasMore) {
        this.isHasMore = isHasMore;
        if (myViewPagerAdapter != null)
            myViewPagerAdapter.setIsHasMore(isHasMore);
    }

    public boolean isLoading() {
        return this.isLoading;
    }

    /**
     * Window attributes are set after show, copying the current ones first, so the dialog spans
     * the full width while keeping its other attributes.
     */
    public void showAboutDialog() {

        View view = View.inflate(this, R.layout.dialog_about_us, null);
        AlertDialog dialog = new AlertDialog.Builder(this).setView(view).create();

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);

        dialog.show();
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();


        lp.copyFrom(window.getAttributes());

        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        window.setAttributes(lp);
    }

    /**
     * Both the mailto URI and EXTRA_EMAIL carry the address; the chooser lets the user pick the
     * mail app.
     */
    public void sendEmail() {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);

        emailIntent.setData(Uri.parse("mailto:" + getString(R.string.email_address)));

        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.email_address)});

        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject));

        startActivity(Intent.createChooser(emailIntent, getString(R.string.title_send_mail_chooser)));

    }

    public void setIsLoading(boolean isLoading) {
        this.isLoading = isLoading;
    }

    private void openShareApp() {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_app_text));
        startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_using)));
    }

    /**
     * Counts the show before displaying, so the next timeForRatingBox wait uses the new count. Yes
     * leads to processYesBtn and No to processNoBtn; touches outside do not close it.
     */
    private void actuallyShowRatingBox() {

        increseRatingShowCount();

        ViewGroup rating_box = (ViewGroup) getLayoutInflater().inflate(R.layout.enjoy_dialog, null);

        PlusOneButton mPlusOneButton = (PlusOneButton) rating_box.findViewById(R.id.plus_one_button);

        mPlusOneButton.initialize(getString(R.string.google_play_url), 0);

        final AlertDialog ad = new AlertDialog.Builder(this).
                setView(rating_box).
                setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        processYesBtn();
                    }
                }).
                setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        processNoBtn();
                    }
                }).
                        create();

        ad.setCanceledOnTouchOutside(false);

        ad.show();
    }


    private void increseRatingShowCount() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int count = prefs.getInt("pref_nums_rating_dialog_open", 0);
        prefs.edit().putInt("pref_nums_rating_dialog_open", count + 1).apply();
    }

    /**
     * Sure stops future dialogs and opens the store page. No thanks stops them after more than two
     * shows; otherwise it defers them two weeks through hideDialog.
     */
    private void processYesBtn() {
        View rate = LayoutInflater.from(this).inflate(R.layout.rating_dialog, null);

        AlertDialog.Builder enjoyDialog = new AlertDialog.Builder(this);

        enjoyDialog.setView(rate)
                .setPositiveButton(R.string.ok_sure, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        neverShowRatingAgain();
                        Intent myIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(getString(R.string.google_play_url)));
                        startActivity(myIntent);
                    }
                })
                .setNegativeButton(R.string.no_thanks,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                if (getRatingShowCount() > 2) {
                                    neverShowRatingAgain();
                                } else {
                                    hideDialog(Util.TWO_WEEKS);
                                }
                            }
                        }).create();

        // Not cancelable, so back cannot close it without a choice.
        enjoyDialog.setCancelable(false);

        enjoyDialog.show();
    }


    /**
     * Works like processYesBtn, but Sure opens a feedback mail and the deferral is three weeks.
     */
    private void processNoBtn() {
        View feedback = LayoutInflater.from(this).inflate(
                R.layout.feedback_dialog, null);

        AlertDialog.Builder noEnjoyDialog = new AlertDialog.Builder(this);
        noEnjoyDialog.setView(feedback);

        noEnjoyDialog.setPositiveButton(R.string.ok_sure,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        neverShowRatingAgain();
                        Util.initEmailIntent(MainActivity.this);
                    }
                });
        noEnjoyDialog.setNegativeButton(R.string.no_thanks,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (getRatingShowCount() > 2) {
                            neverShowRatingAgain();
                        } else {
                            hideDialog(Util.THREE_WEEKS);
                        }
                    }
                });

        noEnjoyDialog.create();
        noEnjoyDialog.setCancelable(false);
        noEnjoyDialog.show();
    }

    /**
     * Runs off the main thread. A nonzero number above the stored one marks the promotion unseen
     * and stores it; any other number only refreshes the check time. Example: with 3 stored, a
     * reply of 5 stores 5, while a reply of 3 only updates the time. Any exception skips all
     * writes, so the next launch checks again.
     */
    private void requestPromo() {
        Log.e("AsyncPromo", "doInBackground firing");
        new AsyncTask<String, Void, Void>() {
            @Override
            protected Void doInBackground(String... object) {
                boolean promoResult = false;
                try {
                    String response = Util.getResponse(MineApplication.getInstance(), object[0]);
                    int new_promotion = Integer.parseInt(response);
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                    int last_promotion = prefs.getInt(KEY_LAST_PROMOTION, 0);
                    if (new_promotion != 0 && new_promotion > last_promotion) {
                        prefs.edit().putBoolean(KEY_PROMOTION_SEEN, false).
                                putInt(KEY_LAST_PROMOTION, new_promotion).
                                putLong(KEY_LAST_UPDATE_TIME, System.currentTimeMillis()).
                                commit();

                        promoResult = true;
                    } else {
                        prefs.edit().putLong(KEY_LAST_UPDATE_TIME, System.currentTimeMillis()).commit();
                        promoResult = false;
                    }
                } catch (Exception e) {
                    promoResult = false;
                }
                if (promoResult)
                    invalidateOptionsMenu();
                return null;
            }
        }.execute(selfPromotionURL);
    }

    /**
     * Stores now as the last dialog time, from which timeForRatingBox measures its 7- and 10-day
     * waits, and stores the given wait under pref_time_to_wait.
     */
    private void hideDialog(long timeToWait) {
        PreferenceManager.getDefaultSharedPreferences(this).edit().
                putLong("pref_last_dialog_showed_time", System.currentTimeMillis()).apply();
        PreferenceManager.getDefaultSharedPreferences(this).edit().
                putLong("pref_time_to_wait", timeToWait).apply();
    }


    private long getLastDialogShowedTime() {
        return PreferenceManager.getDefaultSharedPreferences(this).getLong(
                "pref_last_dialog_showed_time", 0);
    }

    private int getRatingShowCount() {
        return PreferenceManager.getDefaultSharedPreferences(this).getInt("pref_nums_rating_dialog_open", 0);
    }

    /**
     * The kns key makes timeForRatingBox return null, which also stops onCreate from counting
     * opens.
     */
    private void neverShowRatingAgain() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        prefs.edit().putBoolean("kns", true).apply();//never show
    }

    /**
     * Retries whatever the screen shows: a search with tag, or the current category. It uses the
     * pager's next page, or 1 when no pager exists. Offline, it waits for connectivity instead.
     */
    private void loadContentFromServer() {
        if (Util.isConnected(getApplicationContext())) {
            if (isSearch)
                loadSearchPage(tag, myViewPagerAdapter == null ? 1 : myViewPagerAdapter.getPageToLoad(), true);
            else
                loadPage(myAdapter.getCurrentSelectedItem(), myViewPagerAdapter != null ? myViewPagerAdapter.getPageToLoad() : 1);
        } else {

            if (!isInternetReceiverRegister)
                registerInternetStateReceiver();
        }
    }

    /**
     * Created lazily and reused so the same instance can be unregistered. A successful load clears
     * it, so a later wait creates a new one.
     */
    BroadcastReceiver internetReceiver;

    private BroadcastReceiver getInternetStateReceiver() {
        if (internetReceiver == null)
            internetReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    loadContentFromServer();
                }
            };
        return internetReceiver;
    }

    /**
     * Switching rows loads likes once if needed, resets paging, and clears Picasso's cache. It
     * then loads page 1 from the server with recreated adapters and leaves search. Clicking the
     * current row only closes the drawer.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            if (position != myAdapter.getCurrentSelectedItem()) {
                if (!likeUpdated)
                    likeUpdated = getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean(LIKES_UPDATED, false);

                if (!likeUpdated) {
                    LikesLoader ll = new LikesLoader();
                    ll.load(Util.getUserEmail(MainActivity.this));
                }
                myAdapter.setCurrentSelectedItem(position);
                lvNav.setItemChecked(position, true);
                if (myViewPagerAdapter != null) {
                    myViewPagerAdapter.resetPageCounter();
                }

                PicassoTools.clearCache(Picasso.with(getApplicationContext()));
                savedInstanceState = null;
                isHasMore = true;
                isRecreateAdapters = true;
                loadPage(position, 1);

                if (isSearch) {
                    setIsSearch(false);
                    setSearchLayoutVisibility(0);
                }

                setSearchToolbarVisibility(false, "", false);

                // Resets to tab 0; after setup, the spinner callback moves the pager there too.
                spinner.setSelection(0);
                drawerLayout.closeDrawers();
            } else
                drawerLayout.closeDrawers();
        }
    }

    /**
     * Builds the settings popup rows: row 0 is bold and gets the crown icon for premium users.
     */
    class PopupMenuAdapter extends ArrayAdapter<String> {
        String[] objects;
        boolean isPremium;
        int res;

        public PopupMenuAdapter(Context context, int resource, String[] objects, boolean isPremium) {
            super(context, resource, objects);
            this.objects = objects;
            res = resource;
            this.isPremium = isPremium;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = getLayoutInflater().inflate(res, parent, false);
            TextView text = (TextView) convertView.findViewById(R.id.menuText);
            text.setText(objects[position]);
            if (position == 0) {
                if (isPremium)
                    ((ImageView) convertView.findViewById(R.id.menuIcon)).setImageResource(R.drawable.donatecrown);
                text.setTypeface(null, Typeface.BOLD);
            }
            return convertView;
        }
    }
}
