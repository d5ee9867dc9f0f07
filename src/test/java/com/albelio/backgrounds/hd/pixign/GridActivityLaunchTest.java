/*
 * Launches GridActivity with the app's own launcher intent, then checks the drawer rows' order and
 * the first load request.
 */
package com.albelio.backgrounds.hd.pixign;

import android.app.Application;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.albelio.backgrounds.hd.pixign.service.LoaderService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GridActivityLaunchTest {

    @Test
    public void launcherStartListsDrawerRowsAndAsksForFirstPageOfAll() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start and resume before the drawer is read.
        GridActivity activity = Robolectric.buildActivity(GridActivity.class, launch).setup().get();

        ListView nav = (ListView) activity.findViewById(R.id.nav_list);
        ListAdapter adapter = nav.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row's text comes from getView with no convertView, so every row is inflated and
            // bound even if the ListView has not laid it out.
            names.add(((TextView) adapter.getView(i, null, nav).findViewById(R.id.textView)).getText().toString());
        }
        String[] categories = app.getResources().getStringArray(R.array.emoji_categories);
        // Expected order: the wallpapers and jokes menu rows, then the first two entries of
        // emoji_categories as given, then the rest sorted case-insensitively.
        List<String> tagCategories = new ArrayList<>(Arrays.asList(categories).subList(2, categories.length));
        tagCategories.sort(String.CASE_INSENSITIVE_ORDER);
        List<String> expected = new ArrayList<>(Arrays.asList(app.getString(R.string.menu_wallpapers),
                app.getString(R.string.menu_jokes), categories[0], categories[1]));
        expected.addAll(tagCategories);
        assertEquals(expected, names);

        // The first service started must be LoaderService for category 0, page 1.
        Intent load = TestHost.nextStartedService(LoaderService.class);
        assertEquals(0, load.getIntExtra(LoaderService.CAT_ID, -1));
        assertEquals(1, load.getIntExtra(LoaderService.PAGE, -1));
    }
}
