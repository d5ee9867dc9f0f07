/*
 * Robolectric tests that drive GridActivity against a stub API server, which is started for each
 * test and stopped after it. Each test fetches the same server paths the app uses, through get,
 * and compares that JSON with what the grids, drawer and error views show, so most expectations
 * follow the stub data. TestHost launches the activity and runs queued work until a named
 * condition holds. grid and shownTags read a tab's RecyclerView and lay it out so its cells exist.
 */
package com.albelio.backgrounds.hd.pixign;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.albelio.backgrounds.hd.pixign.Util.LikesLoader;
import com.albelio.backgrounds.hd.pixign.Util.MyDatabaseHelper;
import com.albelio.backgrounds.hd.pixign.Util.UrlConfig;
import com.albelio.backgrounds.hd.pixign.Util.Util;
import com.albelio.backgrounds.hd.pixign.models.WallpaperItem;
import com.albelio.backgrounds.hd.pixign.service.LoaderService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import stubserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen's jobs against the stub API server: launch, drawer, search, paging and refresh,
 * likes sync, and the error paths.
 */
@RunWith(RobolectricTestRunner.class)
public class GridActivityJobsTest {
    private ApiServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A fresh server per test; offlineOrSilentServerShowsItsMessage also stops it early so the
        // app gets no answer.
        server = TestHost.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void launchFillsTheThreeTabsInTheirOrders() throws Exception {
        GridActivity activity = TestHost.launchGrid();

        // By the time launchGrid returns, the linear progress layout must already be gone.
        assertEquals(View.GONE, activity.linearProgressLayout.getVisibility());
        JSONObject page = new JSONObject(get("/api/categories/all/page/1"));
        String[] orders = {"recent", "monthly", "mostdownloaded"};
        // Tabs 0, 1 and 2 show page 1's recent, monthly and mostdownloaded lists in that order.
        // Each tab is selected and pending work run before its cells are read, and each must hold
        // 200 wallpapers.
        for (int tab = 0; tab < 3; tab++) {
            activity.viewPager.setCurrentItem(tab);
            TestHost.runPending();
            assertEquals(orders[tab], firstTags(page.getJSONArray(orders[tab]), 4), shownTags(activity, tab, 4));
            assertEquals(200, TestHost.wallpapers(grid(activity, tab)));
        }
    }

    @Test
    public void drawerRowsLoadCategoriesShowLocalLikesAndOpenStorePages() throws Exception {
        GridActivity activity = TestHost.launchGrid();
        int cats = position(activity, "Cats");
        activity.lvNav.performItemClick(null, cats, cats);
        // Waiting for the progress bar to hide as well keeps the check from reading the grid
        // before the Cats page is in.
        TestHost.runUntil("the Cats category", () -> activity.gridPagerAdapter.getCatId() == 2
                && !activity.isProgressBarVisible());
        JSONObject page = new JSONObject(get("/api/categories/2/page/1"));
        assertEquals(page.getJSONArray("recent").length(), TestHost.wallpapers(grid(activity, 0)));
        assertEquals(firstTags(page.getJSONArray("recent"), 3), shownTags(activity, 0, 3));

        // After a stored wallpaper is marked liked, clicking row 2 must start no LoaderService.
        // That row is filled from the local database, and its grid holds just the one liked item,
        // shown with its first tag.
        WallpaperItem liked = MyDatabaseHelper.getWallpapers(app, 2, 0).get(0);
        MyDatabaseHelper.setLike(app, liked);
        activity.lvNav.performItemClick(null, 2, 2);
        TestHost.runPending();
        assertNull(TestHost.nextStartedService(LoaderService.class));
        assertEquals(1, TestHost.wallpapers(grid(activity, 0)));
        assertEquals("#" + liked.getFirstTag(), shownTags(activity, 0, 1).get(0));

        ShadowActivity shadow = shadowOf(activity);
        while (shadow.getNextStartedActivity() != null) ;
        // Rows 0 and 1 each open a store page with ACTION_VIEW. Because the latest start is read
        // first, row 1's page is checked before row 0's.
        activity.lvNav.performItemClick(null, 0, 0);
        activity.lvNav.performItemClick(null, 1, 1);
        // The most recent start comes first.
        for (String store : new String[]{"id=com.funny.gifs.jokes&", "id=com.albelio.backgrounds.hd.pixign&"}) {
            Intent view = shadow.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertTrue(view.getDataString(), view.getDataString().contains(store));
        }
    }

    @Test
    public void searchShowsMatchesOrNoResultsAndBackRestoresTheCategory() throws Exception {
        GridActivity activity = TestHost.launchGrid();
        // Tapping the search icon shows the search toolbar. The IME search action then submits the
        // text, and the pager becomes visible once results are in.
        activity.findViewById(R.id.imageSearch).performClick();
        assertEquals(View.VISIBLE, activity.searchToolbar.getVisibility());
        activity.etSearch.setText("cat");
        activity.etSearch.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestHost.runUntil("the search results", () -> activity.viewPager.getVisibility() == View.VISIBLE);
        JSONArray found = new JSONArray(get("/api/search?tag=cat&page=1"));
        assertEquals(found.length(), TestHost.wallpapers(grid(activity, 0)));
        assertEquals(firstTags(found, 3), shownTags(activity, 0, 3));

        // A term with no matches shows the no-items view with the no_search_results text.
        activity.etSearch.setText("zebra");
        activity.etSearch.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestHost.runUntil("no results", () -> activity.llNoItems.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.no_search_results), activity.tvNoResult.getText().toString());

        // Back closes the search and restores the category grid, with page 1's 200 wallpapers.
        activity.onBackPressed();
        TestHost.runPending();
        assertEquals(View.GONE, activity.searchToolbar.getVisibility());
        assertEquals(View.GONE, activity.llNoItems.getVisibility());
        assertEquals(200, TestHost.wallpapers(grid(activity, 0)));
    }

    @Test
    public void scrollingToTheEndLoadsPageTwoAndPullToRefreshReloadsPageOne() throws Exception {
        GridActivity activity = TestHost.launchGrid();
        RecyclerView grid = grid(activity, 0);
        // Scrolling far past the end triggers the next page: the grid grows from 200 to 250
        // wallpapers and the adapter's page becomes 2.
        grid.scrollBy(0, 1000000);
        TestHost.runUntil("page 2", () -> TestHost.wallpapers(grid) == 250);
        assertEquals(2, activity.gridPagerAdapter.getPage());
        // The banner rows push no wallpaper out: the grid's last cell is page 2's last item.
        JSONArray recent = new JSONObject(get("/api/categories/all/page/2")).getJSONArray("recent");
        // Scrolling to the last adapter position binds its view holder, so
        // findViewHolderForAdapterPosition returns a holder whose tag can be read.
        int last = grid.getAdapter().getItemCount() - 1;
        grid.scrollToPosition(last);
        TestHost.runPending();
        assertEquals(firstTags(recent, recent.length()).get(recent.length() - 1),
                ((TextView) grid.findViewHolderForAdapterPosition(last).itemView.findViewById(R.id.textTag)).getText().toString());

        // The pull gesture is skipped: the private mListener is read by reflection and its
        // onRefresh is called directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        SwipeRefreshLayout pull = (SwipeRefreshLayout) activity.findViewById(R.id.swipeRefresh);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        // peekNextStartedService leaves the intent queued. It must ask for category 0, page 1, and
        // the grid then drops back to 200 wallpapers.
        Intent reload = shadowOf(app).peekNextStartedService();
        assertEquals(0, reload.getIntExtra(LoaderService.CAT_ID, -1));
        assertEquals(1, reload.getIntExtra(LoaderService.PAGE, -1));
        TestHost.runUntil("page 1 again", () -> TestHost.wallpapers(grid) == 200);
    }

    @Test
    public void likesSyncFromTheSavedEmailOrTheAccountPicker() throws Exception {
        get("/api/like/7?email=ann@example.org");
        // Fetching the like path beforehand leaves wallpaper 7 liked for that email on the stub
        // server. With the email saved, launching the grid alone brings that like into the local
        // store.
        Util.saveUserEmail(app, "ann@example.org");
        TestHost.launchGrid();
        TestHost.runUntil("the likes", () -> MyDatabaseHelper.getWallpapers(app, 65536).size() == 1);
        assertEquals(7, MyDatabaseHelper.getWallpapers(app, 65536).get(0).getId());
        // A broadcast with REQUEST_CODE 3 is the one LoadRulesTest shows reaching onLikesUpdated.
        boolean likesBroadcast = false;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            likesBroadcast |= sent.getIntExtra(LoaderService.REQUEST_CODE, 0) == 3;
        }
        assertTrue(likesBroadcast);
    }

    @Test
    public void aMalformedLikesAnswerKeepsTheCachedLikes() throws Exception {
        get("/api/like/7?email=ann@example.org");
        // A direct load first fills the cache with wallpaper 7.
        new LikesLoader().load("ann@example.org");
        TestHost.runUntil("the likes", () -> MyDatabaseHelper.getWallpapers(app, 65536).size() == 1);

        // A second server on a free port (port 0) answers every path with an item missing most
        // fields. Pointing UrlConfig at it makes the next sync fail.
        HttpServer broken = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        broken.createContext("/", exchange -> {
            byte[] body = "[{\"id\":9}]".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        broken.start();
        try {
            UrlConfig.getInstance(app).setCurrentServer("127.0.0.1:" + broken.getAddress().getPort());
            new LikesLoader().load("ann@example.org");
            // The wait ends on a broadcast with BASE_REQUEST_CODE 2, taken as the sign of the
            // failed sync. The finally block stops the server even when the wait fails.
            TestHost.runUntil("the failed sync", () -> shadowOf(app).getBroadcastIntents().stream()
                    .anyMatch(sent -> sent.getIntExtra(LoaderService.BASE_REQUEST_CODE, 0) == 2));
        } finally {
            broken.stop(0);
        }
        // The cache still holds exactly wallpaper 7: the bad answer neither replaced nor cleared
        // it.
        assertEquals(1, MyDatabaseHelper.getWallpapers(app, 65536).size());
        assertEquals(7, MyDatabaseHelper.getWallpapers(app, 65536).get(0).getId());
    }

    @Test
    public void withoutSavedEmailTheAccountPickerAnswerLoadsTheLikes() throws Exception {
        get("/api/like/9?email=bob@example.org");
        GridActivity activity = TestHost.launchGrid();
        // With no saved email, launch starts an account picker for result from the
        // com.google.android.gms package. Answering it with an account name loads that account's
        // likes and saves the email.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms", picker.intent.getPackage());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "bob@example.org"));
        TestHost.runUntil("the likes", () -> MyDatabaseHelper.getWallpapers(app, 65536).size() == 1);
        assertEquals(9, MyDatabaseHelper.getWallpapers(app, 65536).get(0).getId());
        assertEquals("bob@example.org", Util.getUserEmail(app));
    }

    @Test
    public void offlineOrSilentServerShowsItsMessage() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The real network info is kept so it can be restored for the second half of the test.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network, the activity shows no_internet straight after launch.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        GridActivity offline = TestHost.launchGrid();
        assertEquals(View.VISIBLE, offline.llNoItems.getVisibility());
        assertEquals(app.getString(R.string.no_internet), offline.tvNoResult.getText().toString());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // With the network back but the server stopped, the message becomes
        // no_response_from_server.
        server.stop();
        GridActivity silent = TestHost.launchGrid();
        assertEquals(View.VISIBLE, silent.llNoItems.getVisibility());
        assertEquals(app.getString(R.string.no_response_from_server), silent.tvNoResult.getText().toString());
    }

    private String get(String path) {
        // Reads a path straight from the stub server, the same data the app is served.
        return new String(TestHost.fetch(server, path), StandardCharsets.UTF_8);
    }

    private static RecyclerView grid(GridActivity activity, int tab) {
        // Fails with the tab number when the adapter has no RecyclerView for that tab yet.
        RecyclerView grid = activity.gridPagerAdapter.getRecyclerView(tab);
        assertNotNull("tab " + tab, grid);
        return grid;
    }

    private static int position(GridActivity activity, String name) {
        for (int i = 0; i < activity.menuList.size(); i++) {
            if (activity.menuList.get(i).getName().equals(name)) return i;
        }
        // A missing drawer row fails the test with the row's name.
        throw new AssertionError(name);
    }

    /**
     * Builds the expected cell text, "#" plus each item's first tag, for the first count items; it
     * throws if the array is shorter.
     */
    private static List<String> firstTags(JSONArray items, int count) throws Exception {
        List<String> tags = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            tags.add("#" + items.getJSONObject(i).getJSONArray("tags").getString(0));
        }
        return tags;
    }

    /** The tags the grid of that tab shows on its first cells. */
    private static List<String> shownTags(GridActivity activity, int tab, int count) {
        RecyclerView grid = grid(activity, tab);
        // A fixed 720×1280 measure and layout makes the grid create view holders for its first
        // cells; without it, findViewHolderForAdapterPosition returns null.
        grid.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 720, 1280);
        List<String> tags = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            tags.add(((TextView) grid.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.textTag))
                    .getText().toString());
        }
        assertFalse(tags.isEmpty());
        return tags;
    }
}
