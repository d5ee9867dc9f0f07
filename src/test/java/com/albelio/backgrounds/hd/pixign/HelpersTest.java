/*
 * Robolectric tests of static helpers. They cover album folders under the public Pictures
 * directory and their clean-up, the swipe and download counters, category lookups, and the choice
 * of URL size folder by density or height.
 */
package com.albelio.backgrounds.hd.pixign;

import android.app.Application;
import android.os.Environment;

import com.albelio.backgrounds.hd.pixign.Util.NavigationDrawerItem;
import com.albelio.backgrounds.hd.pixign.Util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The helper calls with no screen of their own, as they work when called. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void folderHelpers() throws Exception {
        File album = HttpRequests.getAlbumStorageDir("Saved");
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Saved"), album);
        assertTrue(new File(album, "a.png").createNewFile());
        assertTrue(new File(album, "b.gif").createNewFile());
        // Everything but .nomedia goes.
        assertEquals(2, HttpRequests.removeAllImagesFromDirectory("Saved"));
        assertEquals(Arrays.asList(".nomedia"), Arrays.asList(album.list()));
        File sent = new File(HttpRequests.getAlbumStorageDir("EmojiAnimations"), "c.gif");
        assertTrue(sent.createNewFile());
        // removeImageFromDirectory takes only a file name and deletes that file from the
        // EmojiAnimations folder.
        HttpRequests.removeImageFromDirectory("c.gif");
        assertFalse(sent.exists());
    }

    @Test
    public void counterAndLookupHelpers() {
        // The swipe counter fires on every 50th call, the download counter on every 7th.
        for (int round = 0; round < 2; round++) {
            for (int i = 1; i < 50; i++) assertFalse(Util.setCountSwipes());
            assertTrue(Util.setCountSwipes());
            for (int i = 1; i < 7; i++) assertFalse(Util.setCountSetWallpapersAndDownloads());
            assertTrue(Util.setCountSetWallpapersAndDownloads());
        }

        assertEquals("Cats", Util.getCategoryById(app, 2));
        // An unknown id gives an empty string, and its position lookup gives -1.
        assertEquals("", Util.getCategoryById(app, 99));
        assertEquals(1, Util.getPositionByCategory(app, 2, Arrays.asList(new NavigationDrawerItem("Animals", null, 7),
                new NavigationDrawerItem("Cats", null, 2))));
        assertEquals(-1, Util.getPositionByCategory(app, 99, Arrays.asList(new NavigationDrawerItem("Cats", null, 2))));

        // getProperUrl swaps the size folder in the URL: med becomes big at HDPI, and big becomes
        // hd at XXHDPI.
        assertEquals("http://h/files/big/gif_1", Util.getProperUrl("http://h/files/med/gif_1", ScreenDensity.HDPI));
        assertEquals("http://h/files/hd/gif_1", Util.getProperUrl("http://h/files/big/gif_1", ScreenDensity.XXHDPI));
        // 599 gives med, 600 big, 1200 hd and 1600 qhd, so 600 is the first height to get big.
        assertEquals(Arrays.asList("med/", "big/", "hd/", "qhd/"), Arrays.asList(Util.getImageTypeByHeight(599),
                Util.getImageTypeByHeight(600), Util.getImageTypeByHeight(1200), Util.getImageTypeByHeight(1600)));
        assertEquals("big/", Util.getCroperTypeUrl(ScreenDensity.XXXHDPI));
        assertEquals("med/", Util.getCroperTypeUrl(ScreenDensity.HDPI));
        // With no interstitial set up, asking to load one does nothing.
        Util.startGoogleAdMobInterstitial();
    }
}
