/*
 * Runs the app's zoom screen under Robolectric against a local ApiServer. Each test launches
 * GridActivity, taps a cell, builds the PageZoomActivity from the intent that tap recorded, and
 * checks the screen: paging, starring, tags, author info, sharing, downloading and the pick flow.
 * setUp starts a fresh server and saves the user email before any screen exists. Every zoom built
 * is kept in a list so tearDown can run each through its lifecycle before the server stops.
 * Helpers read state from views, such as author and tag text, the star's drawable id and the share
 * icons, and wait on background work through TestHost.runUntil.
 */
package com.albelio.backgrounds.hd.pixign;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.albelio.backgrounds.hd.pixign.Adapter.ViewPagerZoomAdapter;
import com.albelio.backgrounds.hd.pixign.Dialogs.ImageInfoDialog;
import com.albelio.backgrounds.hd.pixign.Fragments.FragmentPagerZoom;
import com.albelio.backgrounds.hd.pixign.Util.MyDatabaseHelper;
import com.albelio.backgrounds.hd.pixign.Util.Util;
import com.facebook.messenger.MessengerUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.ApiServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The zoom screen's jobs, each started from a tap on a grid cell of GridActivity. */
@RunWith(RobolectricTestRunner.class)
public class ZoomScreenTest {
    /**
     * Favorites query for the email saved in setUp; tests read its JSON body to see whether a like
     * or unlike reached the server.
     */
    final String FAVORITES = "/api/favorites?email=ann@example.org";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every controller built by tapGridItem, so tearDown can take each through pause, stop and
     * destroy.
     */
    final List<ActivityController<PageZoomActivity>> zooms = new ArrayList<>();
    /**
     * A new server per test, stopped in tearDown; one test also stops it early to make loads fail.
     */
    ApiServer server;

    @Before
    public void setUp() throws Exception {
        // The server is started before any activity launches, so the first grid load already has
        // something to answer it.
        server = TestHost.startServer();
        Util.saveUserEmail(app, "ann@example.org");
    }

    @After
    public void tearDown() {
        // Stops the zoom screens as leaving them would, so their fragments leave the EventBus.
        for (ActivityController<PageZoomActivity> zoom : zooms) zoom.pause().stop().destroy();
        // Stopped only after the zooms are destroyed.
        server.stop();
    }

    /**
     * Raw response body; tests compare it byte for byte with files the app wrote.
     */
    private byte[] bytes(String path) {
        return TestHost.fetch(server, path);
    }

    private String get(String path) {
        // Decodes with the platform default charset; fine for the JSON and URLs the tests compare.
        return new String(bytes(path));
    }

    private static File pictures(String path) {
        // Resolves under the public Pictures folder in EmojiAnimations, so
        // pictures("gif_0245.gif") is Pictures/EmojiAnimations/gif_0245.gif and shared copies pass
        // "EmojiSent/..." to land one folder deeper.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "EmojiAnimations/" + path);
    }

    /** Taps the grid cell at index in GridActivity's first tab and builds the zoom it starts. */
    private PageZoomActivity tapGridItem(GridActivity grid, int index) {
        // Cells are tapped in the RecyclerView of tab 0 only.
        TestHost.tapCell(grid.gridPagerAdapter.getRecyclerView(0), index);
        // Robolectric records the start instead of running it; this takes the recorded intent off
        // the queue, so each tap's intent is read once.
        Intent intent = shadowOf(grid).getNextStartedActivity();
        // setup() takes the new activity through create, start and resume, as a real launch would.
        ActivityController<PageZoomActivity> zoom = Robolectric.buildActivity(PageZoomActivity.class, intent).setup();
        // Registered before the wait below, so tearDown still destroys the screen if that wait
        // fails.
        zooms.add(zoom);
        RecyclerView apps = (RecyclerView) zoom.get().findViewById(R.id.rvApps);
        // The share row's adapter is set by later work, and shareRow reads its children, so
        // callers get the zoom only once the row exists.
        TestHost.runUntil("the share row", () -> apps.getAdapter() != null);
        return zoom.get();
    }

    /** The share row's icons in order; taps the entry with the icon tap. */
    private static List<Integer> shareRow(PageZoomActivity zoom, int tap) {
        // Only children currently laid out are visited, in on-screen order.
        RecyclerView rv = (RecyclerView) zoom.findViewById(R.id.rvApps);
        List<Integer> icons = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            // Each entry is identified by the resource id its icon drawable was made from.
            icons.add(shadowOf(((ImageView) rv.getChildAt(i)).getDrawable()).getCreatedFromResId());
            // The click happens inside the loop, after that icon is recorded; the returned list
            // still holds every icon.
            if (icons.get(i) == tap) rv.getChildAt(i).performClick();
        }
        return icons;
    }

    private static Intent nextShared(PageZoomActivity zoom) {
        // A one-element array lets the lambda below store the intent it found.
        Intent[] next = new Intent[1];
        TestHost.runUntil("a started activity", () -> (next[0] = shadowOf(zoom).getNextStartedActivity()) != null);
        // A chooser wraps the real send intent in EXTRA_INTENT; unwrapping it lets tests check
        // action, package, type and stream directly.
        return next[0].hasExtra(Intent.EXTRA_INTENT) ? next[0].getParcelableExtra(Intent.EXTRA_INTENT) : next[0];
    }

    private static String shown(PageZoomActivity zoom) {
        // Author text followed by each tag view's text, space-separated: author "A" with tags "#x"
        // and "#y" gives "A #x #y".
        StringBuilder sb = new StringBuilder(((TextView) zoom.findViewById(R.id.textAuthor)).getText());
        LinearLayout tags = (LinearLayout) zoom.findViewById(R.id.linLayoutTags);
        for (int i = 0; i < tags.getChildCount(); i++) sb.append(' ').append(((TextView) tags.getChildAt(i)).getText());
        return sb.toString();
    }

    private static int star(PageZoomActivity zoom) {
        // Compared against starwhite and staryellow to tell unliked from liked.
        return shadowOf(((ImageView) zoom.findViewById(R.id.imageStar)).getDrawable()).getCreatedFromResId();
    }

    private static ViewPager pager(PageZoomActivity zoom) {
        return (ViewPager) zoom.findViewById(R.id.viewPagerZoom);
    }

    private static void select(PageZoomActivity zoom, int position) {
        pager(zoom).setCurrentItem(position);
        // Runs the page-change work queued on the main looper, so the views show the new page
        // before the test asserts.
        TestHost.runPending();
    }

    private String liked() {
        // The liked ids as the app stores them in default preferences, or "" when nothing is
        // stored; one like of item 245 gives "245".
        return PreferenceManager.getDefaultSharedPreferences(app).getString(MainActivity.KEY_WALLS_LIKED, "");
    }

    /** With two share apps installed and the storage permission granted. */
    private PageZoomActivity zoomWithApps() {
        // Both packages are registered with the shadow PackageManager before the grid launches, so
        // the zoom's share row finds them installed.
        for (String name : new String[]{"com.vkontakte.android", "com.whatsapp"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.applicationInfo = new ApplicationInfo();
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        // Storage permission granted up front so download and share write files without a
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return tapGridItem(TestHost.launchGrid(), 5);
    }

    @Test
    public void zoomShowsTheTappedItemFollowsPagesAndLoadsTheNextPage() {
        PageZoomActivity zoom = tapGridItem(TestHost.launchGrid(), 5);
        assertEquals(5, pager(zoom).getCurrentItem());
        assertEquals("Eva #good morning #funny", shown(zoom));
        // Moving one page changes the shown author and tags, and the star stays white for an item
        // not liked.
        select(zoom, 6);
        assertEquals("Farid #lol #sad", shown(zoom));
        assertEquals(R.drawable.starwhite, star(zoom));

        // Position 190 is near the end of the 200 items of page 1; the count reaching 250 shows
        // page 2 was appended.
        select(zoom, 190);
        TestHost.runUntil("page 2 in the pager", () -> pager(zoom).getAdapter().getCount() == 250);
        assertEquals(View.GONE, zoom.pagerZoomProgressLayout.getVisibility());
    }

    @Test
    public void offlineTheZoomShowsNoConnectionAndAFailedPageLoadKeepsThePager() {
        PageZoomActivity zoom = tapGridItem(TestHost.launchGrid(), 5);
        // A null active network makes the app see itself offline before the next page is asked
        // for.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        select(zoom, 190);
        // The no-connection row is visible straight after the page change, before the failed load
        // ends.
        assertEquals(View.VISIBLE, zoom.findViewById(R.id.linearLayoutNoConnection).getVisibility());
        TestHost.runUntil("the failed load", () -> zoom.pagerZoomProgressLayout.getVisibility() == View.GONE);
        // The failed load leaves the pager at its first 200 items.
        assertEquals(200, pager(zoom).getAdapter().getCount());
    }

    @Test
    public void starLikesEverywhereAndASecondTapUndoesIt() {
        PageZoomActivity zoom = tapGridItem(TestHost.launchGrid(), 5);
        zoom.findViewById(R.id.imageStar).performClick();
        // The like runs in the background; the preference is waited on first, then the server and
        // the local database are checked.
        TestHost.runUntil("the like", () -> liked().equals("245"));
        assertTrue(get(FAVORITES).startsWith("[{\"id\":245,"));
        assertEquals(245, MyDatabaseHelper.getWallpapers(app, 65536).get(0).getId());
        assertEquals(R.drawable.staryellow, star(zoom));
        // The star follows the current page: white on the unliked item 6, yellow again back on
        // 245.
        select(zoom, 6);
        assertEquals(R.drawable.starwhite, star(zoom));
        select(zoom, 5);
        assertEquals(R.drawable.staryellow, star(zoom));

        // A second tap undoes the like in preferences, on the server and in the local database.
        zoom.findViewById(R.id.imageStar).performClick();
        TestHost.runUntil("the unlike", () -> liked().equals(""));
        assertEquals("[]", get(FAVORITES));
        assertEquals(0, MyDatabaseHelper.getWallpapers(app, 65536).size());
        assertEquals(R.drawable.starwhite, star(zoom));
    }

    @Test
    public void inLikesTheStarRemovesTheItemAndMovesOn() {
        get("/api/like/7?email=ann@example.org");
        get("/api/like/9?email=ann@example.org");
        // Items 7 and 9 are liked on the server before launch; the wait below sees the grid copy
        // both into the local database.
        GridActivity grid = TestHost.launchGrid();
        TestHost.runUntil("the likes", () -> MyDatabaseHelper.getWallpapers(app, 65536).size() == 2);
        // The drawer entry at position 2 switches the grid to the liked items this test uses.
        grid.lvNav.performItemClick(null, 2, 2);
        TestHost.runPending();
        // The first cell here is item 9, ahead of item 7.
        PageZoomActivity zoom = tapGridItem(grid, 0);
        assertEquals("Ben #happy #heart", shown(zoom));
        assertEquals(R.drawable.staryellow, star(zoom));
        // Unstarring inside the likes list drops that page at once: one page is left, it shows
        // item 7, and the local database holds only 7 while the server catches up.
        zoom.findViewById(R.id.imageStar).performClick();
        TestHost.runPending();
        assertEquals(1, pager(zoom).getAdapter().getCount());
        assertEquals("Hiro #dance #party #cat", shown(zoom));
        assertEquals(7, MyDatabaseHelper.getWallpapers(app, 65536).get(0).getId());
        TestHost.runUntil("the unlike", () -> !get(FAVORITES).contains("\"id\":9,"));

        // Unstarring the last remaining item leaves nothing to show, so the zoom finishes.
        zoom.findViewById(R.id.imageStar).performClick();
        TestHost.runPending();
        assertTrue(zoom.isFinishing());
    }

    @Test
    public void tagTapSearchesThatTagInGridActivity() {
        PageZoomActivity zoom = tapGridItem(TestHost.launchGrid(), 5);
        ((LinearLayout) zoom.findViewById(R.id.linLayoutTags)).getChildAt(0).performClick();
        // The started intent's tag extra has no leading '#': the tag shown as "#good morning" is
        // sent as "good morning".
        Intent intent = shadowOf(zoom).getNextStartedActivity();
        assertEquals("good morning", intent.getStringExtra("tag"));
        assertTrue(zoom.isFinishing());
        // The search grid is built from the intent the tag tap recorded, as the app would start
        // it.
        GridActivity search = Robolectric.buildActivity(GridActivity.class, intent).setup().get();
        // Counts ids in page 1 of the search JSON: splitting on "\"id\":" gives one more part than
        // there are matches, hence the minus one.
        int matches = get("/api/search?tag=good%20morning&page=1").split("\"id\":").length - 1;
        TestHost.runUntil("the search", () -> search.gridPagerAdapter.getRecyclerView(0) != null
                && TestHost.wallpapers(search.gridPagerAdapter.getRecyclerView(0)) == matches);
        PageZoomActivity found = tapGridItem(search, 1);
        // A zoom opened from the search holds exactly the search results, not the original list.
        assertEquals(matches, pager(found).getAdapter().getCount());
        assertEquals("Dmitri #good morning #happy birthday", shown(found));
    }

    @Test
    public void authorTapShowsTheImageInfo() {
        PageZoomActivity zoom = tapGridItem(TestHost.launchGrid(), 5);
        // Tapping the author opens ImageInfoDialog with the author, the license link and the
        // item's own link.
        zoom.findViewById(R.id.textAuthor).performClick();
        TestHost.runUntil("the info dialog", () -> ShadowDialog.getLatestDialog() instanceof ImageInfoDialog);
        ImageInfoDialog dialog = (ImageInfoDialog) ShadowDialog.getLatestDialog();
        assertEquals("Eva", ((TextView) dialog.findViewById(R.id.author)).getText().toString());
        assertEquals(app.getString(R.string.url_attribution_2_0_generic), link(dialog, R.id.license));
        assertEquals("https://example.org/gifs/245", link(dialog, R.id.link));
    }

    private static String link(ImageInfoDialog dialog, int id) {
        // The text must be a Spanned with at least one URLSpan; the first span's URL is returned.
        Spanned text = (Spanned) ((TextView) dialog.findViewById(id)).getText();
        return text.getSpans(0, text.length(), URLSpan.class)[0].getURL();
    }

    @Test
    public void shareRowListsTheAppsAndDownloadSavesTheFile() throws Exception {
        PageZoomActivity zoom = zoomWithApps();
        // Order: the messenger button, the two installed apps, generic share, then download, which
        // shareRow taps.
        assertEquals(Arrays.asList(R.drawable.messenger_button_white_bg_round, R.drawable.ic_whatsapp, R.drawable.ic_vk,
                R.drawable.ic_share, R.drawable.ic_download), shareRow(zoom, R.drawable.ic_download));

        // The downloaded gif goes straight into Pictures/EmojiAnimations under its file name.
        File saved = pictures("gif_0245.gif");
        TestHost.runUntil("the download message", () -> ShadowToast.getTextOfLatestToast() != null);
        // The toast joins the download message with the saved path.
        assertEquals(app.getString(R.string.message_download) + saved.getPath(), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(bytes("/files/orig/gif_0245.gif"), Files.readAllBytes(saved.toPath()));
        // The server's download count for that file is read back through a search listing; (?s)
        // lets the pattern cross lines, and [^}]* keeps the match inside the same item's object.
        TestHost.runUntil("the counted download", () -> get("/api/search?tag=funny&page=1")
                .matches("(?s).*\"file\":\"gif_0245\"[^}]*\"downloads\":221,.*"));
    }

    @Test
    public void shareEntriesSendFileVideoOrLinkOrGoToMessenger() throws Exception {
        PageZoomActivity zoom = zoomWithApps();

        // Generic share sends ACTION_SEND with the gif copied into the EmojiSent folder.
        shareRow(zoom, R.drawable.ic_share);
        Intent send = nextShared(zoom);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(pictures("EmojiSent/gif_0245.gif")), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // This app gets a video/mp4 send aimed at its package, and the mp4 written is the server's
        // converted file byte for byte.
        shareRow(zoom, R.drawable.ic_whatsapp);
        send = nextShared(zoom);
        assertEquals("com.whatsapp video/mp4", send.getPackage() + " " + send.getType());
        File video = pictures("EmojiSent/gif_0245.mp4");
        assertEquals(Uri.fromFile(video), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertArrayEquals(bytes("/files/mp4/gif_0245.mp4"), Files.readAllBytes(video.toPath()));

        // This app gets a text link to the original gif on this test's server instead of a file.
        shareRow(zoom, R.drawable.ic_vk);
        send = nextShared(zoom);
        assertEquals("com.vkontakte.android", send.getPackage());
        assertEquals("http://" + server.hostPort() + "/files/orig/gif_0245.gif", send.getStringExtra(Intent.EXTRA_TEXT));

        // With the messenger app not installed, its button opens the store page for it.
        shareRow(zoom, R.drawable.messenger_button_white_bg_round);
        assertEquals("market://details?id=com.facebook.orca", nextShared(zoom).getDataString());
    }

    @Test
    public void aDeniedStoragePermissionShowsTheDialog() {
        // The denial is set before launch, so the download below has to ask for the permission.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PageZoomActivity zoom = tapGridItem(TestHost.launchGrid(), 5);
        zoom.findViewById(R.id.imageMenu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.download));
        ShadowActivity.PermissionsRequest asked = shadowOf(zoom).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        // Robolectric shows no system prompt, so the denial is delivered by calling the activity's
        // callback with the recorded request code.
        zoom.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.no_storage_permission), dialog.getContentView().getText().toString());
    }

    @Test
    public void messengerPickReturnsTheSavedFileToMessenger() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The thread token sits in a nested "extras" bundle inside the app link data, where the
        // messenger library reads it.
        Bundle appLink = new Bundle();
        appLink.putBundle("extras", new Bundle());
        appLink.getBundle("extras").putString(MessengerUtils.EXTRA_THREAD_TOKEN_KEY, "thread-1");
        // As Messenger starts it: a pick in one of its threads.
        Intent pick = new Intent(Intent.ACTION_PICK).addCategory(MessengerUtils.ORCA_THREAD_CATEGORY_20150314)
                .putExtra("al_applink_data", appLink);
        // Started with that pick intent, the grid runs in pick mode, and so does the zoom it
        // opens.
        GridActivity grid = Robolectric.buildActivity(GridActivity.class, pick).setup().get();
        TestHost.runUntil("the first load", () -> !grid.isProgressBarVisible());
        // The first cell here is item 250, whose saved copy the result points at.
        PageZoomActivity zoom = tapGridItem(grid, 0);
        // In pick mode the messenger button saves the gif and finishes the zoom with RESULT_OK and
        // the file's Uri.
        shareRow(zoom, R.drawable.messenger_button_white_bg_round);
        TestHost.runUntil("the picked gif", zoom::isFinishing);
        Uri picked = Uri.fromFile(pictures("EmojiSent/gif_0250.gif"));
        assertEquals(Activity.RESULT_OK, shadowOf(zoom).getResultCode());
        assertEquals(picked, shadowOf(zoom).getResultIntent().getParcelableExtra(GridActivity.PICKED_GIF_URI));

        // Robolectric does not route results between activities, so the zoom's result is handed to
        // the grid by hand.
        shadowOf(grid).receiveResult(zoom.getIntent(), Activity.RESULT_OK, shadowOf(zoom).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(grid).getResultCode());
        // The grid answers its caller with the file as data and the thread token copied from the
        // pick intent.
        assertEquals(picked, shadowOf(grid).getResultIntent().getData());
        assertEquals("thread-1", shadowOf(grid).getResultIntent().getStringExtra(MessengerUtils.EXTRA_THREAD_TOKEN_KEY));
    }

    @Test
    public void imageTapShowsItFullAndItsMenuDownloadsItOnce() {
        PageZoomActivity zoom = tapGridItem(TestHost.launchGrid(), 5);
        ((ViewPagerZoomAdapter) pager(zoom).getAdapter()).getViewMap().get(5).findViewById(R.id.imageZoom).performClick();
        // The full image view exists and is enabled once its image has loaded.
        TestHost.runUntil("the big image", () -> zoom.findViewById(R.id.imageTouch) != null
                && zoom.findViewById(R.id.imageTouch).isEnabled());
        assertEquals(View.GONE, zoom.pagerZoomProgressLayout.getVisibility());

        // Menu downloads of the full image go to WallpapersQHD under external storage, named with
        // no extension, and the toast is that path.
        File saved = new File(Environment.getExternalStorageDirectory(), "WallpapersQHD/gif_0245");
        downloadFromMenu(zoom);
        TestHost.runUntil("the saved image", () -> saved.getPath().equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(saved.length() > 0);
        TestHost.runUntil("the counted download", () -> get("/api/search?tag=funny&page=1")
                .matches("(?s).*\"file\":\"gif_0245\"[^}]*\"downloads\":221,.*"));
        // A second download of the same item only toasts already_downloaded.
        downloadFromMenu(zoom);
        TestHost.runUntil("the second download", () -> app.getString(R.string.already_downloaded)
                .equals(ShadowToast.getTextOfLatestToast()));

        // The left arrow goes back to the pager fragment, still on item 5.
        zoom.findViewById(R.id.imageLeftArrow).performClick();
        TestHost.runPending();
        assertTrue(zoom.getSupportFragmentManager().findFragmentById(R.id.container_zoom) instanceof FragmentPagerZoom);
        assertEquals(5, pager(zoom).getCurrentItem());
    }

    @Test
    public void withTheServerGoneTheFullImageAndItsDownloadEndTheirProgress() {
        PageZoomActivity zoom = tapGridItem(TestHost.launchGrid(), 7);
        // The server stops before the tap, so loading the full image fails; the progress layout
        // must still end hidden.
        server.stop();
        ((ViewPagerZoomAdapter) pager(zoom).getAdapter()).getViewMap().get(7).findViewById(R.id.imageZoom).performClick();
        TestHost.runUntil("the failed image", () -> zoom.findViewById(R.id.imageTouch) != null
                && zoom.pagerZoomProgressLayout.getVisibility() == View.GONE);

        downloadFromMenu(zoom);
        // Progress shows at once when the download starts and hides again after the failure toast.
        assertEquals(View.VISIBLE, zoom.pagerZoomProgressLayout.getVisibility());
        TestHost.runUntil("the failed download", () -> app.getString(R.string.image_not_saved)
                .equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, zoom.pagerZoomProgressLayout.getVisibility());
    }

    private static void downloadFromMenu(PageZoomActivity zoom) {
        // Opens the popup, then calls its listener with the download item, as tapping that item
        // would.
        zoom.findViewById(R.id.imageMenu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.download));
    }
}
