/*
 * Runs the main screen: a navigation drawer of categories, a toolbar spinner tied to a paging
 * grid, a search toolbar, a settings popup, in-app billing and rating prompts. Content loads are
 * started by launching LoaderService with a category or a search tag. Results come back as
 * broadcasts to a receiver registered in onResume, which fills GridPagerAdapter and clears the
 * progress view. Drawer selection, category, page, search and scroll position are saved in
 * onSaveInstanceState and replayed in onRestoreInstanceState, and the scroll itself is applied in
 * onPostResume. Open counts and timestamps in shared preferences decide when the rating dialog
 * appears, and when the activity is started with ACTION_PICK, a chosen GIF's URI is handed back to
 * Messenger.
 */
package com.albelio.backgrounds.hd.pixign;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.calldorado.Calldorado;
import com.calldorado.android.ui.SettingsActivity;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.messenger.MessengerUtils;
import com.facebook.messenger.ShareToMessengerParams;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.plus.PlusOneButton;
import com.albelio.backgrounds.hd.pixign.Adapter.GridPagerAdapter;
import com.albelio.backgrounds.hd.pixign.Adapter.PopupMenuAdapter;
import com.albelio.backgrounds.hd.pixign.Adapter.SlidingMenuAdapter;
import com.albelio.backgrounds.hd.pixign.Adapter.SpinnerAdapter;
import com.albelio.backgrounds.hd.pixign.CustomViews.CustomViewPager;
import com.albelio.backgrounds.hd.pixign.CustomViews.RoundProgress;
import com.albelio.backgrounds.hd.pixign.Util.ClearDatabaseTask;
import com.albelio.backgrounds.hd.pixign.Util.ClearDirectoryTask;
import com.albelio.backgrounds.hd.pixign.Util.EmptyClickListener;
import com.albelio.backgrounds.hd.pixign.Util.IabBroadcastReceiver;
import com.albelio.backgrounds.hd.pixign.Util.IabHelper;
import com.albelio.backgrounds.hd.pixign.Util.IabResult;
import com.albelio.backgrounds.hd.pixign.Util.Inventory;
import com.albelio.backgrounds.hd.pixign.Util.LikesLoader;
import com.albelio.backgrounds.hd.pixign.Util.NavigationDrawerItem;
import com.albelio.backgrounds.hd.pixign.Util.Purchase;
import com.albelio.backgrounds.hd.pixign.Util.Util;
import com.albelio.backgrounds.hd.pixign.Util.ViewUtil;
import com.albelio.backgrounds.hd.pixign.receiver.DataBroadCastReceiver;
import com.albelio.backgrounds.hd.pixign.service.LoaderService;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class GridActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, View.OnClickListener, IabBroadcastReceiver.IabBroadcastListener {
    final String TAG = GridActivity.class.getSimpleName();
    /**
     * Index offsets used when building menuList: names from index FIRST_TAGS_POSITION onward are
     * paired with the tag at i - FIRST_TAGS_POSITION and the id at i - DRAWER_POSITION_OFFSET.
     */
    final int DRAWER_POSITION_OFFSET = 1;
    final int FIRST_TAGS_POSITION = 2;

    /**
     * Keys for the state Bundle written in onSaveInstanceState and read in onRestoreInstanceState.
     * DRAWER_POSITION is also read in onCreate, and SEARCH_TAG doubles as the launch intent extra
     * that starts a search.
     */
    final static String PAGER_HIDE = "pager_hide";
    final static String CAT_PAGE = "cat_page";
    final static String OPEN_SEARCH_CONTENT = "open_search_content";
    final static String CAT_ID = "cat_id";
    final static String DRAWER_POSITION = "drawer_position";
    final static String GRID_POSITION = "grid_position";
    final static String ERROR_MESSAGE = "error_message";
    final static String SEARCH_OPEN = "search_opened";
    final static String SEARCH_TAG = "tag";
    Toolbar mainToolbar;
    Toolbar searchToolbar;
    DrawerLayout drawerLayout;
    ListView lvNav;
    ListPopupWindow popupWindow;
    ActionBarDrawerToggle actionBarDrawerToggle;
    EditText etSearch;
    List<NavigationDrawerItem> menuList;
    RoundProgress progressBar;
    LinearLayout llNoItems;
    LinearLayout linearProgressLayout;
    TextView tvNoResult;
    Spinner spinner;
    Tracker mTracker;
    FrameLayout drawerPane;
    int[] catIds;
    SlidingMenuAdapter rightMenuAdapter;
    CustomViewPager viewPager;
    GridPagerAdapter gridPagerAdapter;
    BroadcastReceiver receiver;
    /**
     * Grid item to scroll to after resuming. It is set from saved state or from the application
     * after returning from zoom, and consumed in onPostResume while movetoposition is true.
     */
    int gridPosition;
    /**
     * Resource flag choosing the second drawer entry: false puts the jokes entry at position 1,
     * true the emoji entry.
     */
    boolean showItemPosition;
    public static final String PICKING_FB_MESSENGER = "picking_fb_messenger";
    public static final String PICKED_GIF_URI = "picking_uri";
    /**
     * Request code used by startPageZoomForPick; its result is handled in the default branch of
     * onActivityResult.
     */
    public static final int PICKED_REQUEST_CODE = 3;
    public static final int PICKED_RESULT_CODE = 2;
    boolean movetoposition = false;
    /**
     * True when the activity was started with ACTION_PICK; kept across recreation under
     * PICKING_FB_MESSENGER and exposed through isPicking.
     */
    boolean mPicking = false;
    boolean needToShowMemGamesDialog;

    /**
     * Static, so it is shared by every instance; openDialogRate reassigns it on each call.
     */
    private static SharedPreferences.Editor editor;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, boxed as a Long and unboxed when added to long
     * timestamps.
     */
    private static final Long DAY_MILLIS = 24L * 60L * 60L * 1000L;
    /**
     * Armed by openDialogRate or firstStart and consumed once by the receiver's updateUi, which
     * resets it and shows the rating dialog after a load finishes.
     */
    boolean showRaitingBox = false;
    /**
     * Static and pointed at the apprater file by openDialogRate and neverShowRatingAgain; methods
     * that need the default preferences use a local variable of the same name instead.
     */
    private static SharedPreferences prefs;
    /**
     * Starts a third-party SDK with this activity; onCreate calls it right after super.onCreate,
     * before the layout is set.
     */
    private void initializeCalldorado(){
        Calldorado.startCalldorado(this);


    }


    /**
     * Builds the views and the drawer model, then either applies a search tag from the launch
     * intent, starts the default first load, or takes the drawer position from saved state. The
     * rest of the restoration happens in onRestoreInstanceState.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initializeCalldorado();

        Log.d(TAG, "onCreate");
        setContentView(R.layout.grid_actvity);
        // The application's analytics tracker; firstStart, onItemClick and the store-link clicks
        // send hits through it.
        mTracker = ((MineApplication) getApplicationContext()).getDefaultTracker();

        viewPager = (CustomViewPager) findViewById(R.id.viewPager);
        // Created before any load starts, so openCategory and search can read its current page and
        // category.
        gridPagerAdapter = new GridPagerAdapter(this);
        viewPager.setAdapter(gridPagerAdapter);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerPane = (FrameLayout) findViewById(R.id.drawer_pane);
        progressBar = (RoundProgress) findViewById(R.id.roundProgress);
        progressBar.setImageResource(R.drawable.progressbar);

        Display display = getWindowManager().getDefaultDisplay();
        int screenHeight = Util.getScreenHeight(display);
        // Integer division: on a screen 1920 pixels high a phone gets 1920 / 34 = 56, and a tablet
        // of the same height gets 1920 / 55 = 34.
        progressBar.setTextSize(screenHeight / (Util.isTablet(this) ? 55 : 34));
        lvNav = (ListView) findViewById(R.id.nav_list);
        catIds = getResources().getIntArray(R.array.id_categories);
        llNoItems = (LinearLayout) findViewById(R.id.noItemsLayout);
        tvNoResult = (TextView) llNoItems.findViewById(R.id.textNoResults);
        linearProgressLayout = (LinearLayout) findViewById(R.id.linearProgressLayout);
        int[] arrayCategoriesId = getResources().getIntArray(R.array.id_categories);
        String[] arrayNames = getResources().getStringArray(R.array.emoji_categories);
        String[] arrayTags = getResources().getStringArray(R.array.emoji_categories_tags);

        menuList = new LinkedList<>();
        checkPickFbMessenger(getIntent());
        Log.d(TAG, "picking " + mPicking);
        // Example: i = 2 pairs names[2] with tags[0] and ids[1], and i = 3 pairs names[3] with
        // tags[1] and ids[2]. Names 0 and 1 are skipped here and added below as fixed entries.
        for (int i = FIRST_TAGS_POSITION; i < arrayNames.length; i++) {
            menuList.add(new NavigationDrawerItem(arrayNames[i], arrayTags[i-FIRST_TAGS_POSITION], arrayCategoriesId[i-DRAWER_POSITION_OFFSET]));
        }
        // The list is sorted case-insensitively by name before the fixed entries are inserted, so
        // only the category part is alphabetical.
        Collections.sort(menuList, new Comparator<NavigationDrawerItem>() {
            @Override
            public int compare(NavigationDrawerItem t1, NavigationDrawerItem t2) {
                return t1.getName().compareToIgnoreCase(t2.getName());
            }
        });
        showItemPosition = getResources().getBoolean(R.bool.funny_gif_and_jokes);
        // The fixed entries go in front in this order. Positions 0 and 1 become store links, 2
        // becomes favourites and 3 the first category, and onItemClick relies on these positions.
        menuList.add(0, new NavigationDrawerItem(getString(R.string.menu_wallpapers), null, 65539, R.drawable.ic_wallpapers));
        if (!showItemPosition){
            menuList.add(1, new NavigationDrawerItem(getString(R.string.menu_jokes), null, 65541, R.drawable.ic_funnygifs));
        } else {
            menuList.add(1, new NavigationDrawerItem(getString(R.string.menu_emoji), null, 65540, R.drawable.ic_gifsemoji));
        }

        // Favourites carries the FAVORITES_CAT id. onRestoreInstanceState and onResume compare
        // against it to hide the spinner and to refresh the grid.
        menuList.add(2, new NavigationDrawerItem(arrayNames[0], null, Util.FAVORITES_CAT));
        menuList.add(3, new NavigationDrawerItem(arrayNames[1], null, arrayCategoriesId[0]));
        initToolbar();
        initSearchToolBar();
        int position;
        // A fresh start counts an open, then either runs a tag search passed in the intent or
        // loads the first category. A recreated activity only takes the drawer selection here.
        if (savedInstanceState == null) {
            commitAnotherOpen();

            Bundle bundle = getIntent().getExtras();
            String tag;
            // Tag search: the tag goes into the field, and the drawer position is looked up from
            // the intent's catId. The adapter's category is set before search() reads it for
            // ClearDatabaseTask.
            if (bundle != null && (tag = bundle.getString(SEARCH_TAG)) != null) {
                etSearch.setText(tag);
                int catid = bundle.getInt("catId", 0);
                Log.d(TAG, "search by rag, category " + catid);
                position = Util.getPositionByCategory(getApplicationContext(), catid, menuList);
                gridPagerAdapter.setCatId(catid);
                openSearch();
                search();
            } else {
                firstStart();
                // Position 2 is favourites and 3 is the first category. In both cases firstStart
                // loads category 0, page 1.
                position = Util.isPremium(this) ? 2 : 3;
            }
            lvNav.setItemChecked(position, true);
        } else {
            // Defaults to 3, the first category entry, when the key is absent.
            position = savedInstanceState.getInt(DRAWER_POSITION, 3);
        }
        // The adapter holds the selected position; onItemClick and onSaveInstanceState read it
        // back through getCurrentSelectedItem.
        rightMenuAdapter = new SlidingMenuAdapter(this, R.layout.sliding_menu_list_item, menuList, position, 2);
        Log.d(TAG, "position drawer" + lvNav.getCheckedItemPosition());

        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        lvNav.setAdapter(rightMenuAdapter);
        lvNav.setOnItemClickListener(this);

        // needToShowMemGamesDialog becomes true only when the util flag is set and at least one
        // day has passed since the stored initial date. For an initial date 23 hours ago it stays
        // false.
        boolean isShowmemGamesDialog = Util.getNeedToShowMemoryGamesDialog(GridActivity.this);
        if (isShowmemGamesDialog) {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            long initialDate = Util.getInitialDate(prefs);
            needToShowMemGamesDialog = System.currentTimeMillis() - initialDate >= DAY_MILLIS;
        } else {
            needToShowMemGamesDialog = false;
        }
    }

    /**
     * Runs once per fresh launch that carries no search tag. It records a screen view, decides on
     * the rating prompt, loads likes, cleans the sent-files directory and starts loading category
     * 0, page 1.
     */
    void firstStart() {
        new ClearDatabaseTask().execute(Util.FAVORITES_CAT);
        if (mTracker != null) {
            mTracker.setScreenName("Main screen open");
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
        boolean isOnline = Util.isConnected(this);

        // Null means the user opted out of rating prompts; in that case the open is not counted
        // again and the prompt is never armed.
        Boolean isTimeForRatingBox = timeForRatingBox();

        if (isTimeForRatingBox != null) {
            if (isTimeForRatingBox) {
                // The prompt is armed only when a connection is available; it then waits for
                // updateUi after the first load.
                if (isOnline)
                    showRaitingBox = true;
            }
            // This counts the same start a second time, after onCreate's call. On the very first
            // launch, onCreate makes nto 1 and stores iod, timeForRatingBox returns false because
            // 1 < 2, and this call makes nto 2.
            commitAnotherOpen();
        }
        loadLikes();
        new ClearDirectoryTask().execute("EmojiAnimations/EmojiSent");
        openCategory(0, 1);
    }



    /**
     * Finds an account name for LikesLoader. It uses the saved name first. On API 23 and above it
     * falls back to an account picker whose result arrives in onActivityResult. Below that it
     * tries Util.getEmail, saves a non-empty result, and otherwise uses the picker.
     */
    void loadLikes() {
        String email = Util.getUserEmail(getApplicationContext());
        // Util.getUserEmail must not return null here, since equals is called on its result; an
        // empty string means no name was saved.
        if (!email.equals("")) {
            new LikesLoader().load(email);
        } else {
            if (Build.VERSION.SDK_INT >= 23) {
                requestUserEmail();
            } else {
                email = Util.getEmail(getApplicationContext());
                if (email != null && !email.equals("")) {
                    new LikesLoader().load(email);
                    Util.saveUserEmail(getApplicationContext(), email);
                } else {
                    requestUserEmail();
                }
            }
        }

    }

    void checkPickFbMessenger(Intent intent) {
        // ACTION_PICK marks a Messenger pick flow; a null action yields false.
        mPicking = Intent.ACTION_PICK.equals(intent.getAction());
    }

    private static final int REQUEST_CODE_EMAIL = 1;

    void requestUserEmail() {
        try {
            // The picker is limited to the com.google account type, and its result is handled
            // under REQUEST_CODE_EMAIL in onActivityResult.
            Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"}, false, null, null, null, null);
            startActivityForResult(intent, REQUEST_CODE_EMAIL);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "error creating picker", e);
        }
    }

    /**
     * Shows progress, leaves search mode and asks LoaderService for the given category and page.
     * The grid is refilled when the ready broadcast reaches the receiver from onResume, whose
     * updateUi hides the progress.
     */
    public void openCategory(int catId, int page) {
        setProgressVisibility(true);
        setNoItemsLayoutVisibility(false, null);
        closeSearch();
        // Clicks are disabled and scrolling is stopped on the visible page until updateUi
        // re-enables clicks, so old items cannot be tapped while new data loads.
        RecyclerView rv = gridPagerAdapter.getRecyclerView(viewPager.getCurrentItem());
        if (rv != null) {
            gridPagerAdapter.enableClick(false);
            rv.stopScroll();
        }
        new ClearDatabaseTask().execute(Util.FAVORITES_CAT);
        startService(new Intent(GridActivity.this, LoaderService.class).putExtra("category_id", catId).putExtra("page", page));
    }

    public void setProgressVisibility(boolean visible) {
        Log.d(TAG, "setProgressVisibility " + visible);
        // GONE removes both views from layout; the overlay and the progress image are always
        // toggled together.
        final int visibility = visible ? View.VISIBLE : View.GONE;
        linearProgressLayout.setVisibility(visibility);
        progressBar.setVisibility(visibility);
    }

    public boolean isProgressBarVisible() {
        return progressBar.getVisibility() == View.VISIBLE;
    }

    /**
     * Saves enough to rebuild the screen: drawer selection, category and page, whether search
     * results are shown, the last fully visible grid item, any error text, the search tag, pager
     * visibility and pick mode.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(DRAWER_POSITION, rightMenuAdapter.getCurrentSelectedItem());
        outState.putInt(CAT_ID, gridPagerAdapter.getCatId());
        outState.putInt(CAT_PAGE, gridPagerAdapter.getPage());
        outState.putBoolean(OPEN_SEARCH_CONTENT, gridPagerAdapter.isSearch());
        RecyclerView rv = gridPagerAdapter.getRecyclerView(viewPager.getCurrentItem());
        // Without a RecyclerView for the current page no grid position is saved. The restore side
        // then reads 0, which means no scroll.
        if (rv != null) {
            GridLayoutManager manager = (GridLayoutManager) rv.getLayoutManager();
            outState.putInt(GRID_POSITION, manager.findLastCompletelyVisibleItemPosition());
        }
        if (llNoItems.getVisibility() == View.VISIBLE) {
            outState.putString(ERROR_MESSAGE, tvNoResult.getText().toString());
        }
        // The search tag is kept only while the search toolbar is visible.
        boolean enableSearch = searchToolbar.getVisibility() == View.VISIBLE;
        if (enableSearch) {
            outState.putString(SEARCH_TAG, etSearch.getText().toString());
        }
        outState.putBoolean(SEARCH_OPEN, enableSearch);
        // INVISIBLE is how search() hides the pager while results load, so a pending search stays
        // hidden after recreation.
        outState.putBoolean(PAGER_HIDE, viewPager.getVisibility() == View.INVISIBLE);
        outState.putBoolean(PICKING_FB_MESSENGER, mPicking);
    }

    /**
     * Runs after onStart and before onResume, so the views from onCreate already exist, and the
     * scroll it arms is carried out by onPostResume.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        int catId = savedInstanceState.getInt(CAT_ID, 0);
        int page = savedInstanceState.getInt(CAT_PAGE, 1);
        boolean isSearch = savedInstanceState.getBoolean(SEARCH_OPEN, false);
        boolean isOpenSearchContent = savedInstanceState.getBoolean(OPEN_SEARCH_CONTENT, false);
        // The search-toolbar flag and the search-content flag are restored separately, since the
        // toolbar can be open over category content.
        gridPagerAdapter.setAdaptersContent(catId, page, isOpenSearchContent);
        mPicking = savedInstanceState.getBoolean(PICKING_FB_MESSENGER, false);
        int gridPosition = savedInstanceState.getInt(GRID_POSITION, 0);
        // 0 is treated as no scroll; any other value arms movetoposition for onPostResume.
        if (gridPosition != 0) {
            this.gridPosition = gridPosition;
            movetoposition = true;
        }
        String errMes;
        // Only a non-empty saved message brings the no-items layout back.
        if ((errMes = savedInstanceState.getString(ERROR_MESSAGE)) != null && !errMes.equals("")) {

            setNoItemsLayoutVisibility(true, errMes);
        }
        // Favourites has no page spinner, matching what openLikes does.
        if (catId == Util.FAVORITES_CAT) {
            spinner.setVisibility(View.INVISIBLE);
        }
        if (savedInstanceState.getBoolean(PAGER_HIDE, false)) {
            viewPager.setVisibility(View.INVISIBLE);
        }
        if (isSearch) {
            openSearch();
            String tag = savedInstanceState.getString(SEARCH_TAG, "");
            etSearch.setText(tag);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While favourites is shown, the current page's adapter rebinds its items on each resume.
        if (gridPagerAdapter.getCatId() == Util.FAVORITES_CAT) {
            RecyclerView.Adapter adapter = gridPagerAdapter.getRecyclerViewAdapter(viewPager.getCurrentItem());
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        // The receiver is created and registered only once, on the first resume, so loads that
        // finish while another screen is on top still reach it. It is unregistered in onDestroy.
        if (receiver == null) {
            receiver = new DataBroadCastReceiver() {
                @Override
                public void onNoInternet() {
                    // Error callbacks only show the message layout and do not touch the progress
                    // view.
                    setNoItemsLayoutVisibility(true, R.string.no_internet);
                }

                @Override
                public void onNoResponse() {
                    setNoItemsLayoutVisibility(true, R.string.no_response_from_server);
                }

                @Override
                public void onCategoryDataLoaded(int catId, int page, boolean hasMore, boolean fromNew) {
                    // A category result hides any error view and fills the page adapters with the
                    // new category and page. fromNew also resets the spinner and pager to the
                    // first page.
                    setNoItemsLayoutVisibility(false, null);
                    gridPagerAdapter.setAdaptersContent(catId, page, false);
                    gridPagerAdapter.setHasData(hasMore);
                    if (fromNew) {
                        spinner.setSelection(0);
                        viewPager.setCurrentItem(0);
                    }
                }

                @Override
                public void onSearchDataLoaded(int page, boolean hasResults, boolean hasMore) {


                    // An empty result shows a message and leaves the pager hidden as search() set
                    // it. Otherwise the pager moves to page 0 with swiping disabled, which
                    // closeSearch turns back on.
                    if (!hasResults) {
                        setNoItemsLayoutVisibility(true, R.string.no_search_results);

                    } else {
                        setNoItemsLayoutVisibility(false, null);
                        gridPagerAdapter.setHasSearchData(hasMore);
                        viewPager.setCurrentItem(0);
                        viewPager.setPagingEnabled(false);
                        gridPagerAdapter.setAdaptersContent(gridPagerAdapter.getCatId(), page, true);
                        gridPagerAdapter.setHasSearchData(hasMore);
                    }
                }

                @Override
                public void onLikesUpdated() {
                }

                @Override
                public void updateUi() {
                    // Runs after a load finishes. It hides progress, shows the pager that search()
                    // may have hidden, re-enables the clicks openCategory disabled, and shows the
                    // rating dialog once per armed flag.
                    setProgressVisibility(false);
                    viewPager.setVisibility(View.VISIBLE);
                    gridPagerAdapter.enableClick(true);
                    if (showRaitingBox) {
                        showRaitingBox = false;
                        showRatingBox();
                    }
                }
            };
            // The receiver listens only for this action, and its callbacks above are dispatched by
            // DataBroadCastReceiver.
            registerReceiver(receiver, new IntentFilter("com.albelio.backgrounds.hd.pixign.ready"));
        }
        AppEventsLogger.activateApp(this);
        // When returning from zoom, the application's saved pager position becomes the scroll
        // target. The flag is cleared so the position is applied only once.
        if (MineApplication.getInstance().isFromZoom()) {
            gridPosition = MineApplication.getInstance().getPagerPosition();
            MineApplication.getInstance().setIsFromZoom(false);
            movetoposition = true;
        }

    }

    @Override
    protected void onDestroy() {
        // Pairs with the single registration made in onResume.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * The spinner's three titles stand for pager pages by index. Selecting one moves the pager,
     * and the page listener set up in initToolbar moves the spinner back, keeping both in step.
     */
    public void initSpinner(Toolbar toolbar) {
        String[] spinnerItems = {
                getResources().getString(R.string.title_1),
                getResources().getString(R.string.title_2),
                getResources().getString(R.string.title_3)
        };
        SpinnerAdapter spinAdapter = new SpinnerAdapter(this, android.R.layout.simple_list_item_1, spinnerItems);
        spinner = (Spinner) toolbar.findViewById(R.id.spinner);
        spinner.setAdapter(spinAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                viewPager.setCurrentItem(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The scroll is posted so it runs after the pending layout pass; the flag is cleared only
        // when it actually runs.
        if (movetoposition) {
            viewPager.post(new Runnable() {
                @Override
                public void run() {
                    gridPagerAdapter.scrollToPosiTion(viewPager.getCurrentItem(), gridPosition);
                    movetoposition = false;
                }
            });
        }
    }

    /**
     * Tapping the already selected entry only closes the drawer. Positions 0 and 1 open a store
     * listing and leave the selection unchanged. Position 2 shows favourites, and any higher
     * position loads that entry's category from page 1.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position == rightMenuAdapter.getCurrentSelectedItem()) {
            drawerLayout.closeDrawers();
        } else {
            // The spinner is shown again because openLikes hides it; for position 2, openLikes
            // hides it again right away.
            spinner.setVisibility(View.VISIBLE);
            if (position == 0) {
                drawerLayout.closeDrawers();
                mTracker.send(new HitBuilders.EventBuilder().setCategory("Google Play opened").setAction("Wallpapers HQD").build());
                // The referrer carries the utm_source string resource in URL-encoded form.
                String url = "https://play.google.com/store/apps/details?id=com.albelio.backgrounds.hd.pixign&referrer=utm_source%3D" + getString(R.string.utm_source);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            } else if (position == 1) {
                if (!showItemPosition) {
                    drawerLayout.closeDrawers();
                    mTracker.send(new HitBuilders.EventBuilder().setCategory("Google Play opened").setAction("Funny GiFs & Jokes").build());
                    String url = "https://play.google.com/store/apps/details?id=com.funny.gifs.jokes&referrer=utm_source%3D" + getString(R.string.utm_source);
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                } else {
                    drawerLayout.closeDrawers();
                    mTracker.send(new HitBuilders.EventBuilder().setCategory("Google Play opened").setAction("Gifs Emoji").build());
                    String url = "https://play.google.com/store/apps/details?id=com.gifs.emoji.cube&referrer=utm_source%3D" + getString(R.string.utm_source);
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                }
            }
            else {
                if (position == 2) {
                    openLikes();
                } else {
                    openCategory(menuList.get(position).getId(), 1);
                }
                // The selection is updated before the analytics event is sent, so
                // getCurrentCategoryName names the newly chosen entry.
                rightMenuAdapter.setCurrentSelectedItem(position);
                mTracker.send(new HitBuilders.EventBuilder().setCategory("Open category").setAction(rightMenuAdapter.getCurrentCategoryName()).build());
                lvNav.setItemChecked(position, true);
                drawerLayout.closeDrawers();
            }
        }
    }


    // Billing work============================
    IabHelper mHelper;
    /**
     * Created only after billing setup succeeds; it triggers receivedBroadcast when the
     * purchases-updated broadcast arrives.
     */
    IabBroadcastReceiver mBroadcastReceiver;
    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 10001;

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // On success it marks purchases as loaded. If Util.updateDonate reports a purchase in the
        // inventory, it stores the premium flag and restarts the task, so the activity is rebuilt
        // from scratch in premium mode.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");
            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                Log.e(TAG, "Failed to query inventory: " + result);
                return;
            }

            Log.d(TAG, "Query inventory was successful.");
            Util.setLoadPurchases(GridActivity.this, true);
            boolean updateDonate = Util.updateDonate(GridActivity.this, inventory);
            if (updateDonate){
                Util.setPremium(GridActivity.this);
                restartActivityWithClearStack(rightMenuAdapter.getCurrentSelectedItem());
            }
        }
    };

    /**
     * Starts the purchase of the removeads product with RC_REQUEST. The outcome passes through
     * onActivityResult into mHelper and then mPurchaseFinishedListener. It does nothing until
     * loadPurchases has created the helper.
     */
    void onDisableAdClick() {
        String SkuProduct = "removeads";
        Log.d(TAG, "purchase item" + SkuProduct);
        if (mHelper != null) {
            mHelper.launchPurchaseFlow(this, SkuProduct, RC_REQUEST, mPurchaseFinishedListener, "");//SKU's developer payload, leave blank if nothing needed
        }
    }

    @Override
    public void receivedBroadcast() {
        if (mHelper != null) {
            Log.d(TAG, "Received broadcast notification. Querying inventory.");
            mHelper.queryInventoryAsync(mGotInventoryListener);
        }
    }
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // On success, showThanksDialog is set, the premium flag is stored and the activity is
            // recreated so the premium state takes effect.
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (result.isFailure()) {
                Log.e(TAG, "Error purchasing: " + result);
                return;
            }
            Log.d(TAG, "Purchase successful.");
            showThanksDialog = true;
            Util.setPremium(GridActivity.this);
            recreate();
        }
    };
    boolean showThanksDialog;

    /**
     * Creates the helper with the public key resource and starts setup asynchronously. Only after
     * setup succeeds is the purchases receiver registered and the inventory queried.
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
                    return;
                } else {
                    if (mHelper == null) return;
                    mBroadcastReceiver = new IabBroadcastReceiver(GridActivity.this);
                    IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                    registerReceiver(mBroadcastReceiver, broadcastFilter);

                    Log.d(TAG, "Setup successful. Querying inventory.");
                    mHelper.queryInventoryAsync(mGotInventoryListener);
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!Util.isPremium(this)){
            loadPurchases();
        }
        openDialogRate();
    }


    // end Billing work===========================

    void restartActivityWithClearStack(int drawerPosition) {
        // Finishes this instance and starts a new one as the root of a new task, clearing
        // everything above it; the drawer position goes along as an extra.
        finish();
        startActivity(new Intent(this, GridActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK).putExtra(DRAWER_POSITION, drawerPosition));
    }

    /**
     * Shows favourites on page 1 without starting LoaderService, with swiping disabled and the
     * spinner hidden.
     */
    void openLikes() {
        gridPagerAdapter.setAdaptersContent(Util.FAVORITES_CAT, 1, false);
        viewPager.setPagingEnabled(false);
        spinner.setVisibility(View.INVISIBLE);
    }

    /**
     * Sets the main toolbar as action bar with the menu icon as home, wires the search and
     * settings icons to onClick, and builds the spinner, the page listener and the drawer toggle.
     * onCreate calls it before initSearchToolBar, which then sets the search toolbar as action
     * bar.
     */
    private void initToolbar() {
        mainToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mainToolbar);
        setTitle("");

        ImageView imageSearch = (ImageView) mainToolbar.findViewById(R.id.imageSearch);
        imageSearch.setOnClickListener(this);
        ImageView imageSettings = (ImageView) mainToolbar.findViewById(R.id.imageSettings);
        imageSettings.setOnClickListener(this);

        ActionBar aBar = getSupportActionBar();
        if (aBar != null) {
            aBar.setHomeAsUpIndicator(R.drawable.ic_menu);
            aBar.setDisplayHomeAsUpEnabled(true);
            aBar.setHomeButtonEnabled(true);
            aBar.setDisplayShowCustomEnabled(true);
        } else {
            Log.e(TAG, "action bar null");
        }

        initSpinner(mainToolbar);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                spinner.setSelection(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // The two string arguments are the accessibility descriptions for opening and closing the
        // drawer. Each open or close redraws the options menu.
        actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, mainToolbar, android.R.string.copy, android.R.string.ok) {
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu();
            }

            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                invalidateOptionsMenu();
            }
        };
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are inflated; returning true still allows the menu to be displayed.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes taps on the home icon to open or close the drawer; other items get
        // the default handling.
        return actionBarDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Keeps the toggle's state in step after rotation or other configuration changes.
        actionBarDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Enter or the search key in the field, or the keyboard's search action, runs search(). The
     * clear and back icons go to onClick.
     */
    void initSearchToolBar() {
        searchToolbar = (Toolbar) findViewById(R.id.toolbar_search);
        setSupportActionBar(searchToolbar);
        setTitle("");
        ImageView imageClear = (ImageView) searchToolbar.findViewById(R.id.imageClear);
        imageClear.setOnClickListener(this);
        ImageView imageLeftArrow = (ImageView) searchToolbar.findViewById(R.id.imageLeftArrow);
        imageLeftArrow.setOnClickListener(this);
        etSearch = (EditText) searchToolbar.findViewById(R.id.searchView);
        etSearch.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                Log.d(TAG, "onKey");
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        ((keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == KeyEvent.KEYCODE_SEARCH))) {
                    search();
                }
                // Returning false lets the key event continue on to the field.
                return false;
            }
        });
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Log.d(TAG, "onEditorAction");
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    return true;
                }
                return false;
            }
        });
    }


    /**
     * Swaps the main toolbar for the search toolbar and focuses the field with the keyboard open.
     * onBackPressed detects this state by the main toolbar being GONE.
     */
    void openSearch() {
        mainToolbar.setVisibility(View.GONE);
        searchToolbar.setVisibility(View.VISIBLE);
        etSearch.requestFocus();
        ViewUtil.openKeyBoard(this, etSearch);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(this);

    }

    /**
     * Reverses openSearch. The keyboard is hidden only if the field has focus, search results are
     * switched back to category content, and swiping is re-enabled after search results disabled
     * it.
     */
    void closeSearch() {
        if (etSearch.hasFocus()) {
            ViewUtil.hideKeyBoard(this, viewPager);
        }
        searchToolbar.setVisibility(View.GONE);
        mainToolbar.setVisibility(View.VISIBLE);
        if (gridPagerAdapter.isSearch()) {
            gridPagerAdapter.switchToCategoryContent();
        }
        viewPager.setPagingEnabled(true);
    }


    /**
     * Resolves the string resource. Calls that pass null select the String overload instead.
     */
    void setNoItemsLayoutVisibility(boolean visible, int res) {
        setNoItemsLayoutVisibility(visible, getString(res));
    }

    /**
     * On first show a click listener is attached, which makes the layout clickable so taps on it
     * do not reach the grid beneath. Hiding uses GONE and leaves the old text in place.
     */
    void setNoItemsLayoutVisibility(boolean visible, String errMessage) {
        if (visible) {
            llNoItems.setVisibility(View.VISIBLE);
            if (!llNoItems.hasOnClickListeners()) {
                llNoItems.setOnClickListener(new EmptyClickListener());
            }
            tvNoResult.setText(errMessage);
        } else {
            llNoItems.setVisibility(View.GONE);
        }
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

    }

    @Override
    public void onBackPressed() {
        // While searching, back closes search and clears any no-results message instead of leaving
        // the screen.
        if (mainToolbar.getVisibility() == View.GONE) {
            closeSearch();
            setNoItemsLayoutVisibility(false, null);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Starts a search for the field's text in SEARCH_CAT, page 1, through LoaderService. The pager
     * stays hidden until updateUi shows it, and onSearchDataLoaded fills in the results. An empty
     * tag is sent unchanged.
     */
    void search() {

        ViewUtil.hideKeyBoard(this, etSearch);
        // A ClearDatabaseTask for the current category is started before the new request.
        new ClearDatabaseTask().execute(gridPagerAdapter.getCatId());
        etSearch.clearFocus();
        String tag = etSearch.getText().toString();
        gridPagerAdapter.setSearchTag(tag);
        viewPager.setVisibility(View.INVISIBLE);
        startService(new Intent(GridActivity.this, LoaderService.class).putExtra("category_id", Util.SEARCH_CAT).putExtra("search_tag", tag).putExtra("page", 1));

    }

    @Override
    public void onClick(View view) {
        // Handles the four toolbar icons; the settings popup is built on first use and reused
        // after that.
        switch (view.getId()) {
            case R.id.imageLeftArrow:
                onBackPressed();
                break;
            case R.id.imageSearch:
                openSearch();
                break;
            case R.id.imageSettings:
                if (popupWindow == null) {
                    createPopupMenu(view);
                }
                openPopupMenu();
                break;
            case R.id.imageClear:
                etSearch.setText("");
                break;
        }
    }

    void openPopupMenu() {
        popupWindow.show();
    }

    /**
     * Builds the settings popup once, anchored to the tapped icon; the titles come from a resource
     * array, and the adapter is told the premium state. Item positions map to share, feedback
     * email, about, the settings screen and the terms page.
     */
    void createPopupMenu(View anchor) {
        popupWindow = new ListPopupWindow(this);
        String[] menuTitles = getResources().getStringArray(R.array.popup_menu_items);
        final ListAdapter adapter = new PopupMenuAdapter(this, R.layout.popup_menu_item, menuTitles, Util.isPremium(this));
        popupWindow.setAnchorView(anchor);
        popupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The popup is dismissed before acting, so it is closed beneath any screen that
                // opens.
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
                        // The settings screen opens in a new task and is kept out of recents.
                        i.setFlags(
                                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                        Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                        break;

                    case 4:
                        Intent intent=new Intent();
                        intent.setAction("android.intent.action.VIEW");
                        intent.addCategory("android.intent.category.BROWSABLE");
                        intent.setData(Uri.parse("http://ciamedia.com/terms-conditions/"));
                        startActivity(intent);

                        break;
                }
            }
        });
        popupWindow.setAdapter(adapter);
        // The width is measured from the adapter's items so the longest title fits.
        popupWindow.setContentWidth(ViewUtil.measureContentWidth(this, adapter));
    }

    /**
     * The layout params are changed after show(), once the window exists, so the dialog's width
     * matches its parent while its height wraps the content.
     */
    public void showAboutDialog() {
        final View view = View.inflate(this, R.layout.dialog_about_us, null);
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (mHelper != null) mHelper.handleActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult req code " + requestCode + " result code " + resultCode);
        switch (requestCode) {
            // An account pick with RESULT_OK loads likes and saves the name. Any other result
            // falls through to default, where the PICKED_REQUEST_CODE check fails, so nothing more
            // happens.
            case REQUEST_CODE_EMAIL:
                if (resultCode == RESULT_OK) {
                    String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null && !accountName.equals("")) {
                        new LikesLoader().load(accountName);
                        Util.saveUserEmail(getApplicationContext(), accountName);
                    }
                    Log.d(TAG, "email is " + accountName);
                    break;
                }
            default:
                // A pick from the zoom screen returns the chosen GIF's URI, which is handed back
                // to Messenger.
                if (requestCode == PICKED_REQUEST_CODE && resultCode == RESULT_OK) {
                    Uri pickedGifUri = data.getParcelableExtra(PICKED_GIF_URI);
                    Log.d(TAG, "pickedGifUri " + pickedGifUri);
                    shareBackToFbMessenger(pickedGifUri);
                }
        }
    }

    /**
     * Also handles a returned GIF URI when the called activity finishes through a shared element
     * transition. A null intent or URI is ignored.
     */
    @Override
    public void onActivityReenter(int resultCode, Intent data) {
        super.onActivityReenter(resultCode, data);
        if (resultCode == RESULT_OK && data != null) {
            Uri uri = data.getParcelableExtra(PICKED_GIF_URI);
            if (uri != null) {
                shareBackToFbMessenger(uri);
            }
        }
    }

    public void startPageZoomForPick(Intent intent) {
        Log.d(TAG, "startPageZoomForPick");
        // Uses PICKED_REQUEST_CODE so the result reaches the default branch of onActivityResult.
        startActivityForResult(intent, PICKED_REQUEST_CODE);
    }

    public void sendEmail() {
        // ACTION_SENDTO with a mailto URI limits the chooser to mail apps; the address is also set
        // in EXTRA_EMAIL.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:" + getString(R.string.email_address)));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.email_address)});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject));
        startActivity(Intent.createChooser(emailIntent, getString(R.string.title_send_mail_chooser)));
    }

    private void openShareApp() {
        // Shares the app text resource as plain text through a chooser.
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_app_text));
        startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_using)));
    }


    private void openDonate() {
        Intent i = new Intent(this, DonateActivity.class);
        startActivity(i);
    }

    public boolean isPicking() {
        return mPicking;
    }

    /**
     * Wraps the URI as image/gif and finishes the Messenger share flow with it.
     */
    void shareBackToFbMessenger(Uri uri) {
        String mimeType = "image/gif";
        ShareToMessengerParams shareToMessengerParams = ShareToMessengerParams.newBuilder(uri, mimeType).build();
        MessengerUtils.finishShareToMessenger(GridActivity.this, shareToMessengerParams);
    }

    // Returns null once the user has opted out of rating prompts
    private Boolean timeForRatingBox() {

        // Requires at least two counted opens and a stored first-open date. The wait then depends
        // on how often the dialog was shown: count 0 waits one day after iod, count 1 waits seven
        // days and count 2 ten days after the last-shown time, and 3 or more never. Example: count
        // 0, iod at T, now T + 25 h gives true.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        if (getApplicationContext().getSharedPreferences("apprater", MODE_PRIVATE).contains("kns")) return null;

        int num_times_opened = prefs.getInt("nto", 0);
        if (num_times_opened < 2) {
            return false;
        }

        long initial_open_date = prefs.getLong("iod", 0);
        if (initial_open_date == 0) return false;

        long current_date = System.currentTimeMillis();

        // Raised by increseRatingShowCount each time the dialog is built.
        int ratingShowCount = getRatingShowCount();

        long timeOffset;
        long baseDate;
        switch (ratingShowCount) {
            case 0:
                timeOffset = DAY_MILLIS;
                baseDate = initial_open_date;
                break;
            case 1:
                timeOffset = 7 * DAY_MILLIS;
                // The last-shown time reads as 0 when the key was never written; the comparison
                // then uses 0 as its base.
                baseDate = getLastDialogShowedTime();
                break;
            case 2:
                timeOffset = 10 * DAY_MILLIS;
                baseDate = getLastDialogShowedTime();
                break;
            default:
                return false;
        }
        return current_date > baseDate + timeOffset;

    }


    private long getLastDialogShowedTime() {
        return PreferenceManager.getDefaultSharedPreferences(this).getLong("pref_last_dialog_showed_time", 0L);
    }

    private int getRatingShowCount() {
        return PreferenceManager.getDefaultSharedPreferences(this).getInt("pref_nums_rating_dialog_open", 0);
    }

    /**
     * Any value under kns counts, because openDialogRate and timeForRatingBox only test whether
     * the key exists.
     */
    private void neverShowRatingAgain() {
        prefs = getApplicationContext().getSharedPreferences("apprater", MODE_PRIVATE);
        prefs.edit().putBoolean("kns", true).apply();
    }

    /**
     * Stores iod on the first call only and adds one to nto on every call. apply() writes
     * asynchronously.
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

    private void showRatingBox() {
        actuallyShowRatingBox();

    }

    /**
     * Shows a Yes/No dialog with a +1 button for the store URL. Yes leads to a rating request, and
     * No leads to a feedback request.
     */
    private void actuallyShowRatingBox() {
        // The count is raised before the dialog is built and shown.
        increseRatingShowCount();
        ViewGroup rating_box = (ViewGroup) getLayoutInflater().inflate(R.layout.enjoy_dialog, null);
        PlusOneButton mPlusOneButton = (PlusOneButton) rating_box.findViewById(R.id.plus_one_button);
        mPlusOneButton.initialize(getString(R.string.google_play_url), 0);

        AlertDialog ad = new AlertDialog.Builder(this)
                .setView(rating_box)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        processYesBtn();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        processNoBtn();
                    }
                })
                .create();
        // Touches outside do not close it, so the user answers with one of the buttons.
        ad.setCanceledOnTouchOutside(false);
        ad.show();

    }

    /**
     * The prefix increment stores the new count, so 0 becomes 1; timeForRatingBox reads this value
     * to choose the next wait.
     */
    private void increseRatingShowCount() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int count = prefs.getInt("pref_nums_rating_dialog_open", 0);
        prefs.edit()
                .putInt("pref_nums_rating_dialog_open", ++count)
                .apply();
    }

    /**
     * Follow-up to a positive answer. Both buttons stop further prompts, and the positive one also
     * opens the store URL.
     */
    private void processYesBtn() {
        View rate = LayoutInflater.from(GridActivity.this).inflate(R.layout.rating_dialog, null);
        AlertDialog.Builder enjoyDialog = new AlertDialog.Builder(GridActivity.this);
        enjoyDialog.setView(rate);
        enjoyDialog.setPositiveButton(R.string.ok_sure, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                neverShowRatingAgain();
                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.google_play_url)));
                startActivity(myIntent);
            }
        });
        enjoyDialog.setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                neverShowRatingAgain();
            }
        });
        enjoyDialog.create();
        // Builder.show() builds a dialog from the builder's current settings, so
        // setCancelable(false) applies and back cannot dismiss it.
        enjoyDialog.setCancelable(false);
        enjoyDialog.show();
    }

    /**
     * Follow-up to a negative answer. Both buttons stop further prompts, and the positive one also
     * starts a feedback email through Util.initEmailIntent.
     */
    private void processNoBtn() {
        View feedback = LayoutInflater.from(GridActivity.this).inflate(R.layout.feedback_dialog, null);
        AlertDialog.Builder noEnjoyDialog = new AlertDialog.Builder(GridActivity.this);
        noEnjoyDialog.setView(feedback);
        noEnjoyDialog.setPositiveButton(R.string.ok_sure, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                neverShowRatingAgain();
                Util.initEmailIntent(GridActivity.this);
            }
        });
        noEnjoyDialog.setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                neverShowRatingAgain();
            }
        });
        noEnjoyDialog.create();
        noEnjoyDialog.setCancelable(false);
        noEnjoyDialog.show();
    }

    /**
     * Stores the current time under the key timeForRatingBox reads as the last-shown time, and
     * stores the wait under its own key.
     */
    private void hideDialog(long timeToWait) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GridActivity.this);
        prefs.edit().putLong("pref_last_dialog_showed_time", System.currentTimeMillis()).apply();
        prefs.edit().putLong("pref_time_to_wait", timeToWait).apply();
    }


    /**
     * Counts starts in the apprater file and arms the rating prompt from the second start once a
     * day has passed since the first; it stops as soon as kns exists. Example: a first start at T
     * stores launch_count 1 and date_firstlaunch T, and a start at T + 30 h makes the count 2 and
     * sets showRaitingBox.
     */
    private void openDialogRate(){
        prefs = getApplicationContext().getSharedPreferences("apprater", MODE_PRIVATE);
        if(!prefs.contains("kns")) {
            editor = prefs.edit();
            Long launch_count = prefs.getLong("launch_count", 0) + 1;
            editor.putLong("launch_count", launch_count);

            Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
            // 0 means no first-launch date is stored yet, so the current time is stored once.
            if (date_firstLaunch == 0) {
                date_firstLaunch = System.currentTimeMillis();
                editor.putLong("date_firstlaunch", date_firstLaunch);
            }

            Long finalDate_firstLaunch = date_firstLaunch;

            if (launch_count >= 2) {
                if (System.currentTimeMillis() >= finalDate_firstLaunch + DAY_MILLIS) {
                    showRaitingBox = true;
                }
            }
            // The count and the date are written together, whether or not the prompt was armed.
            editor.apply();
        }
    }
}
