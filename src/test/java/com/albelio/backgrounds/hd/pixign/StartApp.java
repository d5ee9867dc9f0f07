/*
 * Renders the app's first screen under native graphics and asserts nothing. It starts the stub
 * server, launches GridActivity as the launcher would and lays its window out at 720 by 1280. It
 * then prints the drawer rows, the current tab's drawn tags with its item count and any no-items
 * message, and saves the window as a PNG. Measure and layout come before the prints and the
 * drawing so that the views have sizes and the grid has attached children to read.
 */
package com.albelio.backgrounds.hd.pixign;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.ApiServer;

/**
 * The start command (see README), not part of the test run: starts the stub API server, launches
 * GridActivity from the launcher intent as the phone would, does the host's part until the first
 * load is shown, prints what the screen shows and writes a PNG of the window to target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ApiServer server = TestHost.startServer();
        System.out.println("API server on " + server.hostPort());
        GridActivity activity = TestHost.launchGrid();

        View window = activity.getWindow().getDecorView();
        // EXACTLY specs force a 720 by 1280 window, the same size as the bitmap below, so the
        // drawing fills it.
        window.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 720, 1280);

        ListView nav = (ListView) activity.findViewById(R.id.nav_list);
        ListAdapter rows = nav.getAdapter();
        System.out.println("Drawer:");
        for (int i = 0; i < rows.getCount(); i++) {
            // Rows are built fresh from the adapter with a null convertView, so rows that are off
            // screen print too.
            View row = rows.getView(i, null, nav);
            TextView tags = (TextView) row.findViewById(R.id.textTags);
            System.out.println("  " + ((TextView) row.findViewById(R.id.textView)).getText()
                    + (tags.getVisibility() == View.VISIBLE && tags.getText().length() > 0 ? "  [" + tags.getText() + "]" : ""));
        }
        // The grid for the pager's current tab; a null grid prints 0 items and no tags.
        RecyclerView grid = activity.gridPagerAdapter.getRecyclerView(activity.viewPager.getCurrentItem());
        StringBuilder shown = new StringBuilder();
        for (int i = 0; grid != null && i < grid.getChildCount(); i++) {
            TextView tag = (TextView) grid.getChildAt(i).findViewById(R.id.textTag);
            // Children without a textTag view are skipped.
            if (tag != null) shown.append(' ').append(tag.getText());
        }
        System.out.println("Tab " + activity.spinner.getSelectedItem() + " ("
                + (grid == null ? 0 : TestHost.wallpapers(grid)) + " items):" + shown);
        if (activity.llNoItems.getVisibility() == View.VISIBLE) {
            System.out.println("Message: " + activity.tvNoResult.getText());
        }

        Bitmap picture = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // The path is relative to the working directory, and the target folder must already exist
        // for the stream to open.
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath());
        server.stop();
    }
}
