/*
 * Robolectric tests for GridActivity's settings popup, the rating prompt and in-app purchases,
 * each run against a fresh stub API server. IabHelper's test state is reset both before and after
 * each test, so purchases set up with addPurchaseForTest or letNextPurchaseSucceedForTest reach no
 * other test. The helpers tap a popup row and return the activity it started, read the first row's
 * icon, bring up the enjoy dialog on a due launch, and press a dialog button and check the dialog
 * that follows. The purchase tests follow GridActivity's inventory query, its restart once
 * premium, and DonateActivity's spinner of amounts still left to buy.
 */
package com.albelio.backgrounds.hd.pixign;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.albelio.backgrounds.hd.pixign.Util.IabHelper;
import com.albelio.backgrounds.hd.pixign.Util.Util;
import com.calldorado.android.ui.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsRatingPurchasesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        // Started before any activity so UrlConfig points at this server.
        server = TestHost.startServer();
        IabHelper.resetForTest();
    }

    @After
    public void tearDown() {
        server.stop();
        IabHelper.resetForTest();
    }

    /** Taps the settings icon and the popup row; returns the next activity started. */
    private Intent popupRow(GridActivity activity, int row) {
        // Clearing first makes the returned intent the one this row started, not one left over
        // from the launch or an earlier row.
        shadowOf(activity).clearNextStartedActivities();
        activity.findViewById(R.id.imageSettings).performClick();
        // The test fails at once if the popup does not handle the click on this row.
        assertTrue(activity.popupWindow.performItemClick(row));
        TestHost.runPending();
        return shadowOf(activity).getNextStartedActivity();
    }

    private int rowIcon(GridActivity activity) {
        activity.findViewById(R.id.imageSettings).performClick();
        TestHost.runPending();
        // Row 0's icon tells free from premium: only the premium test expects donatecrown there.
        ImageView icon = (ImageView) activity.popupWindow.getListView().getChildAt(0).findViewById(R.id.menuIcon);
        // getCreatedFromResId gives the drawable resource id the icon was loaded from.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void settingsPopupRowsShareMailAboutCalldoradoTerms() {
        GridActivity activity = TestHost.launchGrid();
        // With no purchase owned, row 0 shows no crown.
        assertNotEquals(R.drawable.donatecrown, rowIcon(activity));
        List<String> rows = new ArrayList<>();
        // Rows are read from the popup's laid-out children, so the check needs every row on screen
        // at once.
        for (int i = 0; i < activity.popupWindow.getListView().getChildCount(); i++) {
            rows.add(((TextView) activity.popupWindow.getListView().getChildAt(i).findViewById(R.id.menuText)).getText().toString());
        }
        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.popup_menu_items)), rows);

        Intent share = popupRow(activity, 0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.share_app_text), share.getStringExtra(Intent.EXTRA_TEXT));

        Intent mail = popupRow(activity, 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + app.getString(R.string.email_address), mail.getDataString());

        // The about row starts nothing and shows a dialog with about_text, so its returned intent
        // is ignored.
        popupRow(activity, 2);
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertEquals(app.getString(R.string.about_text), ((TextView) about.findViewById(R.id.content)).getText().toString());

        Intent settings = popupRow(activity, 3);
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // Building SettingsActivity from that intent checks that it can be set up here.
        Robolectric.buildActivity(SettingsActivity.class, settings).setup();

        Intent terms = popupRow(activity, 4);
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals("http://ciamedia.com/terms-conditions/", terms.getDataString());
    }

    /** Launches GridActivity as a second launch a day after the first; the enjoy dialog must show. */
    private AlertDialog dueLaunchShowsEnjoyDialog() {
        // The apprater preferences record one earlier launch, with the first launch two days
        // (172,800,000 ms) back, so the launch below is the second one.
        app.getSharedPreferences("apprater", 0).edit().putLong("launch_count", 1)
                .putLong("date_firstlaunch", System.currentTimeMillis() - 2 * 24 * 3600 * 1000L).apply();
        GridActivity activity = TestHost.launchGrid();
        // Cleared so that later checks see only the intents that the dialog buttons start.
        shadowOf(activity).clearNextStartedActivities();
        AlertDialog enjoy = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(enjoy.isShowing());
        // The enjoy dialog is told apart by its custom view, which holds the plus-one button.
        assertTrue(shadowOf(enjoy).getView().findViewById(R.id.plus_one_button) != null);
        return enjoy;
    }

    private AlertDialog press(AlertDialog dialog, int button, int expectedText) {
        // Each press replaces the dialog with the next one, whose view is a TextView holding
        // expectedText; on enjoy, positive leads to rating_text and negative to feedback_text.
        dialog.getButton(button).performClick();
        TestHost.runPending();
        AlertDialog next = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(next.isShowing());
        assertEquals(app.getString(expectedText), ((TextView) shadowOf(next).getView()).getText().toString());
        return next;
    }

    @Test
    public void ratingYesOpensStoreAndNeverShowsAgain() {
        // Yes on enjoy, then yes on rate, opens the google_play_url page.
        AlertDialog rate = press(dueLaunchShowsEnjoyDialog(), AlertDialog.BUTTON_POSITIVE, R.string.rating_text);
        rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.runPending();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(app.getString(R.string.google_play_url), store.getDataString());

        // The next launch is due on both paths (apprater launch count; nto with one prompt shown).
        TestHost.launchGrid();
        // The latest dialog is still rate, so this launch made no new prompt.
        assertSame(rate, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void ratingNoAsksFeedbackAndOpensGmail() {
        // A mail app for message/rfc822 sends is registered so that the feedback path finds it and
        // addresses its intent to that package.
        ResolveInfo gmail = new ResolveInfo();
        gmail.activityInfo = new ActivityInfo();
        gmail.activityInfo.packageName = "com.example.gmail";
        gmail.activityInfo.name = "com.example.gmail.Compose";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("message/rfc822"), gmail);

        AlertDialog feedback = press(dueLaunchShowsEnjoyDialog(), AlertDialog.BUTTON_NEGATIVE, R.string.feedback_text);
        feedback.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.runPending();
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("com.example.gmail", mail.getPackage());
        // Answering feedback stores kns in the apprater preferences.
        assertTrue(app.getSharedPreferences("apprater", 0).contains("kns"));
    }

    private List<String> spinnerItems(DonateActivity donate) {
        Spinner spinner = (Spinner) donate.findViewById(R.id.donateSpinner);
        List<String> items = new ArrayList<>();
        // Items are read from the adapter, not from drawn views, so every amount counts even if
        // the spinner is closed.
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) items.add((String) spinner.getAdapter().getItem(i));
        return items;
    }

    @Test
    public void unpaidStartStaysFreeAndDonateGrantsNothing() {
        GridActivity activity = TestHost.launchGrid();
        // isLoadPurchases turns true once the inventory query is done, and only then is isPremium
        // false a real answer.
        TestHost.runUntil("the inventory query", () -> Util.isLoadPurchases(app));
        assertFalse(Util.isPremium(app));
        assertFalse(activity.isFinishing());

        // With nothing owned, every value in values_donate stays listed, and pressing donate
        // grants nothing because no purchase was allowed to succeed.
        DonateActivity donate = Robolectric.buildActivity(DonateActivity.class).setup().get();
        TestHost.runPending();
        List<String> all = Arrays.asList(app.getResources().getStringArray(R.array.values_donate));
        assertEquals(all, spinnerItems(donate));
        donate.findViewById(R.id.donateButton).performClick();
        TestHost.runPending();
        assertFalse(Util.isPremium(app));
        assertTrue(Util.loadListNumberOfPurchases(app).isEmpty());
        assertEquals(all, spinnerItems(donate));
    }

    @Test
    public void foundPurchaseMakesPremiumAndRestartsOnDrawerRow() {
        // An owned removeads purchase makes the app premium, and GridActivity finishes to restart.
        IabHelper.addPurchaseForTest("removeads");
        GridActivity activity = TestHost.launchGrid();
        TestHost.runUntil("the restart", activity::isFinishing);
        assertTrue(Util.isPremium(app));
        Intent restart = shadowOf(activity).getNextStartedActivity();
        // Other activities may have been started first, so intents are skipped until the
        // GridActivity restart is reached.
        while (!GridActivity.class.getName().equals(restart.getComponent().getClassName())) {
            restart = shadowOf(activity).getNextStartedActivity();
        }
        // The restart reopens the drawer at row 3.
        assertEquals(3, restart.getIntExtra(GridActivity.DRAWER_POSITION, -1));
        GridActivity premium = Robolectric.buildActivity(GridActivity.class, restart).setup().get();
        assertEquals(R.drawable.donatecrown, rowIcon(premium));
    }

    @Test
    public void donateLeavesBoughtAmountOutAndThanksAfterPurchase() {
        // An owned 2dollar purchase leaves $2 out of the spinner.
        IabHelper.addPurchaseForTest("2dollar");
        DonateActivity donate = Robolectric.buildActivity(DonateActivity.class).setup().get();
        TestHost.runPending();
        assertEquals(Arrays.asList("$1", "$3", "$4", "$5", "Remove ads"), spinnerItems(donate));

        // The next purchase is allowed to succeed and is delivered by the PURCHASES_UPDATED
        // broadcast; a thanks dialog then shows, and the bought $1, the first item, leaves the
        // list.
        IabHelper.letNextPurchaseSucceedForTest();
        donate.findViewById(R.id.donateButton).performClick();
        TestHost.runPending();
        app.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        TestHost.runPending();
        Dialog thanks = ShadowDialog.getLatestDialog();
        assertTrue(thanks.isShowing());
        assertEquals(app.getString(R.string.thanks_for_donation), ((TextView) thanks.findViewById(R.id.content)).getText().toString());
        assertEquals(Arrays.asList("$3", "$4", "$5", "Remove ads"), spinnerItems(donate));
    }
}
