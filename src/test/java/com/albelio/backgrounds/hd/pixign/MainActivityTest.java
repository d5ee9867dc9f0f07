/*
 * Robolectric tests that drive MainActivity end to end against a stub API server, which setUp
 * starts and tearDown stops around each test. Each test builds the activity through start or build
 * and waits with waitLoaded until the progress layout is gone. It then reads the grids that the
 * pager adapter holds, through grid and shown, and compares what was drawn. TestHost runs started
 * services and posted work, so every check follows a runPending or runUntil call. The tests cover
 * the start load, drawer categories and favourites, search, the settings popup, an offline start,
 * a tag handed in from the zoom, the return from the zoom and the rating box.
 */
package com.albelio.backgrounds.hd.pixign;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.albelio.backgrounds.hd.pixign.Adapter.ViewPagerAdapter;
import com.albelio.backgrounds.hd.pixign.Util.Util;
import com.calldorado.android.ui.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowListPopupWindow;

import java.net.URL;

import stubserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MainActivity, started with action MAIN, against the stub API server. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The Robolectric application for this test, used for preferences, system services, resources
     * and the intents it records.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        // Must run before any activity is built, because startServer also points UrlConfig at this
        // server's host and port.
        server = TestHost.startServer();
    }

    @After
    public void tearDown() {
        // @After runs even when the test fails, so each test starts with its own server.
        server.stop();
    }

    /**
     * setup runs create, start, resume and visible, but the first load may still be running, so
     * callers wait with waitLoaded before they read grids.
     */
    private MainActivity start() {
        return build().setup().get();
    }

    /**
     * Returning the controller lets a test drive the lifecycle steps itself, as the zoom round
     * trip does with pause, stop and restart.
     */
    private ActivityController<MainActivity> build() {
        return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).setClass(app, MainActivity.class));
    }

    private static void waitLoaded(MainActivity a) {
        // Loaded means exactly GONE, so INVISIBLE would keep the wait going until the 15 s limit
        // fails the test.
        View progress = a.findViewById(R.id.linearProgressLayout);
        TestHost.runUntil("the load", () -> progress.getVisibility() == View.GONE);
    }

    private static RecyclerView grid(MainActivity a, int tab) {
        // The pager adapter keeps one RecyclerView per tab, so tab must be a valid index into that
        // array.
        return ((ViewPagerAdapter) a.viewPager.getAdapter()).getGrids()[tab];
    }

    /** The first drawn cell's tag and the item count of a grid, e.g. "#lol of 200". */
    private static String shown(RecyclerView grid) {
        // Only the first attached child is read, and a grid with no drawn children gives "-". The
        // count after "of" comes from the adapter either way, with banner rows left out.
        String first = grid.getChildCount() == 0 ? "-" : ((TextView) grid.getChildAt(0).findViewById(R.id.textTag)).getText().toString();
        return first + " of " + TestHost.wallpapers(grid);
    }

    private static MotionEvent down() {
        // A single ACTION_DOWN at (10,10); the pager's return value shows whether it takes
        // touches, which is true in a category and false in favourites.
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void startLoadsFirstCategoryIntoThreeGrids() {
        MainActivity a = start();
        waitLoaded(a);
        // The first category fills the first two tabs at start, each with 200 wallpapers, whose
        // first cells are tagged #lol and #smile.
        assertEquals("#lol of 200", shown(grid(a, 0)));
        assertEquals("#smile of 200", shown(grid(a, 1)));
        // Picking spinner entry 2 moves the pager to tab 2, and runPending delivers the posted
        // selection work before the checks.
        a.spinner.setSelection(2);
        TestHost.runPending();
        assertEquals(2, a.viewPager.getCurrentItem());
        assertEquals("#party of 200", shown(grid(a, 2)));
    }

    @Test
    public void drawerLoadsItsCategoryAndFavouritesComeFromRealmWithPagingOff() throws Exception {
        // The email is saved first so the app has an account to sync likes for. The like on item 4
        // goes straight to the stub server and not through the app, which gives that account one
        // favourite.
        Util.saveUserEmail(app, "ann@example.org");
        new URL("http://" + server.hostPort() + "/api/like/4?email=ann@example.org").openStream().close();
        MainActivity a = start();
        waitLoaded(a);
        ListView nav = a.lvNav;
        // Row 6 is built with the adapter's getView, not taken from the list, so it exists without
        // a layout pass; it shows the title "Happy" and three tags.
        View row = nav.getAdapter().getView(6, null, nav);
        assertEquals("Happy: happy, smile, joy", text(row, R.id.textView) + ": " + text(row, R.id.textTags));

        // The test also waits for likeUpdated so that the favourites opened below already hold the
        // server's like.
        nav.performItemClick(row, 6, 6);
        waitLoaded(a);
        TestHost.runUntil("the likes sync", () -> a.likeUpdated);
        // This category's first cell is #sad and it holds 32 wallpapers, and here the pager takes
        // touches.
        assertEquals("#sad of 32", shown(grid(a, 0)));
        assertTrue(a.viewPager.onTouchEvent(down()));

        // Row 0 holds only the one liked wallpaper, hides the spinner, refuses touches and reports
        // no further pages.
        nav.performItemClick(nav.getAdapter().getView(0, null, nav), 0, 0);
        waitLoaded(a);
        assertEquals(1, TestHost.wallpapers(grid(a, 0)));
        assertEquals(View.GONE, a.spinner.getVisibility());
        assertFalse(a.viewPager.onTouchEvent(down()));
        assertFalse(a.isHasMore());
    }

    @Test
    public void searchShowsResultsOrNoResultsAndBackRestoresCategory() {
        MainActivity a = start();
        waitLoaded(a);
        // The search icon opens the search toolbar, and Enter on the field submits the query.
        a.findViewById(R.id.imageSearch).performClick();
        EditText search = (EditText) a.findViewById(R.id.searchView);
        search.setText("dog");
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // The wait stops at 42 results for "dog", and the extra runPending lets the grid draw its
        // first cell before shown reads it.
        TestHost.runUntil("the results", () -> TestHost.wallpapers(grid(a, 0)) == 42);
        TestHost.runPending();
        assertEquals("#good morning of 42", shown(grid(a, 0)));

        // A query with no matches on the stub server shows the no_search_results text instead of a
        // grid.
        search.setText("zebra");
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        TextView none = (TextView) a.findViewById(R.id.textNoSearchResults);
        TestHost.runUntil("no results", none::isShown);
        assertEquals(a.getString(R.string.no_search_results), none.getText().toString());

        // Back leaves search: the message and the search toolbar hide, and the first category's
        // grid returns as it was at start.
        a.onBackPressed();
        TestHost.runPending();
        assertFalse(none.isShown());
        assertEquals(View.GONE, a.toolbar_search.getVisibility());
        assertEquals("#lol of 200", shown(grid(a, 0)));
    }

    @Test
    public void settingsPopupRowsShareMailAboutSettingsAndTerms() {
        MainActivity a = start();
        waitLoaded(a);
        // One slot per popup row; a row that starts no activity leaves its slot null.
        Intent[] started = new Intent[5];
        for (int row = 0; row < 5; row++) {
            // The popup is reopened for each row because clicking a row dismisses it, as the
            // isShowing check confirms.
            a.findViewById(R.id.imageSettings).performClick();
            ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
            ListView list = popup.getListView();
            TextView title = (TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.menuText);
            assertEquals(app.getResources().getStringArray(R.array.popup_menu_items)[row], title.getText().toString());
            // Only row 0's title is bold; the other four rows are normal.
            assertEquals(row == 0 ? Typeface.BOLD : Typeface.NORMAL, title.getTypeface().getStyle());
            assertTrue(popup.performItemClick(row));
            assertFalse(popup.isShowing());
            started[row] = shadowOf(a).getNextStartedActivity();
        }
        // The share and mail rows start choosers, so the intent being checked is the one carried
        // in EXTRA_INTENT.
        Intent share = started[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(a.getString(R.string.share_app_text), share.getStringExtra(Intent.EXTRA_TEXT));
        Intent mail = started[1].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:" + a.getString(R.string.email_address), mail.getDataString());
        // Row 2 shows a dialog and starts no activity, so its slot stays null.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(started[2]);
        // Row 3 opens that library's SettingsActivity, and row 4 views the terms page URL.
        assertEquals(SettingsActivity.class.getName(), started[3].getComponent().getClassName());
        assertEquals("http://ciamedia.com/terms-conditions/", started[4].getDataString());
    }

    @Test
    public void offlineStartShowsNoConnectionAndASearchSaysSo() {
        // With no active network set before launch, the app sees no connection from its first
        // check.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity a = start();
        // No load starts, so a single runPending is enough for the no-connection layout to show
        // and the progress layout to hide.
        TestHost.runPending();
        assertTrue(a.findViewById(R.id.linearLayoutNoConnection).isShown());
        TextView message = (TextView) a.findViewById(R.id.textNoInternetConnectionUpper);
        assertTrue(message.isShown());
        assertEquals(a.getString(R.string.no_internet), message.getText().toString());
        assertFalse(a.findViewById(R.id.linearProgressLayout).isShown());

        // With no pager built, a tab pick changes nothing and a search answers that the network
        // is missing, while the no-connection layout stays.
        a.spinner.setSelection(1);
        TestHost.runPending();
        a.findViewById(R.id.imageSearch).performClick();
        EditText search = (EditText) a.findViewById(R.id.searchView);
        search.setText("dog");
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        TestHost.runPending();
        // The search answer is written into the no-search-results text view and read through the
        // decor view.
        assertEquals(a.getString(R.string.no_internet), text(a.getWindow().getDecorView(), R.id.textNoSearchResults));
        assertTrue(a.findViewById(R.id.linearLayoutNoConnection).isShown());
    }

    @Test
    public void aTagFromTheZoomWithNoMatchesShowsNoResults() {
        // This launch looks like one coming from the zoom screen, with action FragmentPagerZoom
        // and tag, catId and pagerPos extras; the tag "zebra" matches nothing on the stub server.
        Intent fromZoom = new Intent("FragmentPagerZoom").setClass(app, MainActivity.class)
                .putExtra("tag", "zebra").putExtra("catId", 0).putExtra("pagerPos", 0);
        MainActivity a = Robolectric.buildActivity(MainActivity.class, fromZoom).setup().get();
        TextView none = (TextView) a.findViewById(R.id.textNoSearchResults);
        // The test doesn't call waitLoaded here; it waits for the message itself.
        TestHost.runUntil("no results", none::isShown);
        assertEquals(a.getString(R.string.no_search_results), none.getText().toString());
    }

    @Test
    public void gridTapOpensTheZoomAtThatItemAndBackScrollsTheGridToWhereTheZoomLeft() {
        // The activity is kept as a controller so main can be paused, stopped and brought back by
        // hand around the zoom.
        ActivityController<MainActivity> main = build().setup();
        waitLoaded(main.get());
        // Tapping cell 5 starts PageZoomActivity, and main is paused and stopped as it would be
        // behind the new screen.
        TestHost.tapCell(grid(main.get(), 0), 5);
        main.pause().stop();
        // The zoom is built from the intent that the tap started, so it opens at item 5 with that
        // item's author.
        ActivityController<PageZoomActivity> zoom = Robolectric.buildActivity(PageZoomActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        ViewPager pager = (ViewPager) zoom.get().findViewById(R.id.viewPagerZoom);
        assertEquals(5, pager.getCurrentItem());
        assertEquals("Eva", text(zoom.get().getWindow().getDecorView(), R.id.textAuthor));
        // After the zoom moves to item 120 and back is pressed, main's grid must have scrolled so
        // that position 120 lies between its first and last visible items.
        pager.setCurrentItem(120);
        TestHost.runPending();

        zoom.get().onBackPressed();
        assertTrue(zoom.get().isFinishing());
        zoom.pause().stop().destroy();
        // restart, start, resume and postResume follow the order in which an activity returns to
        // the front.
        main.restart().start().resume().postResume();
        TestHost.runPending();
        GridLayoutManager lm = (GridLayoutManager) grid(main.get(), 0).getLayoutManager();
        assertTrue(lm.findFirstVisibleItemPosition() <= 120 && 120 <= lm.findLastVisibleItemPosition());
    }

    @Test
    public void aDueLaunchShowsTheRatingBoxOnceTheFirstPageIsShown() {
        // nto set to 2 and iod set two days back (2 * 24 * 3600 * 1000 = 172,800,000 ms) make this
        // launch due for the rating box.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("nto", 2)
                .putLong("iod", System.currentTimeMillis() - 2 * 24 * 3600 * 1000L).apply();
        MainActivity a = start();
        waitLoaded(a);
        AlertDialog enjoy = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(enjoy.isShowing());
        assertNotNull(enjoy.findViewById(R.id.plus_one_button));
        // Showing the box counts one opening in pref_nums_rating_dialog_open.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("pref_nums_rating_dialog_open", 0));
    }
}
