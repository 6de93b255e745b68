/*
 * Checks the menu's clear cache and the exit dialog. launchAndFillCache waits until the thumbnail
 * files in the save folder's .cache directory, FileCache's size and the database's file cache
 * records all show a filled cache, with the downloader idle. waitUntilCleared then waits for the
 * folder and the records to empty and checks that the size is 0. The exit test ticks both options,
 * sees the cache cleared, the process killed and the choice stored, and then sees the next exit
 * dialog open with both options ticked.
 */
package com.braneno.goodfonandroid.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.TestSupport;
import com.braneno.goodfonandroid.activities.GoodFonActivity;
import com.braneno.goodfonandroid.sites.PreferencesMan;
import com.braneno.goodfonandroid.utils.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.time.Duration;

/** Clear cache and exit, from the main menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClearCacheAndExitTest {

    private File cache;

    /** The launcher, once its thumbnails are loaded and counted (a file written again counts again). */
    private GoodFonActivity launchAndFillCache() throws Exception {
        GoodFonActivity main = TestSupport.launch();
        AdapterView<?> grid = (AdapterView<?>) main.findViewById(R.id.grid_view);
        cache = new File(FileCache.getInstance().getSaveDir(), ".cache");
        TestSupport.waitUntil("the thumbnails cached", () -> {
            // Sizes are summed in whole KB, e.g. a 3000-byte file counts as 2, and FileCache's own
            // size must reach at least this sum.
            int kb = 0;
            for (File f : cache.listFiles()) {
                kb += (int) (f.length() >> 10);
            }
            // The executor must be idle with an empty queue, so no download is still writing files
            // when the test moves on.
            return grid.getCount() > 0 && cache.list().length >= grid.getChildCount() && kb > 0
                    && ImageLoader.downloaderExecutor.getActiveCount() == 0 && ImageLoader.downloaderExecutor.getQueue().isEmpty()
                    && FileCache.getInstance().getCurrentCacheSize() >= kb
                    && !DataBaseSqlite.getInstance().getFileCacheRecords().isEmpty();
        });
        return main;
    }

    private void waitUntilCleared() {
        TestSupport.waitUntil("the cache cleared", () -> cache.list().length == 0
                && DataBaseSqlite.getInstance().getFileCacheRecords().isEmpty());
        assertEquals(0, FileCache.getInstance().getCurrentCacheSize());
    }

    private static AlertDialog exitDialog(GoodFonActivity activity) {
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_exit));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // its list ticks the options when laid out
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void clearCacheEmptiesFolderAndRecords() throws Exception {
        GoodFonActivity main = launchAndFillCache();
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_clearcache));
        waitUntilCleared();
        assertFalse(main.isFinishing());
    }

    @Test
    public void exitRemembersItsOptionsClearsAndEnds() throws Exception {
        GoodFonActivity main = launchAndFillCache();
        // Kills recorded earlier are cleared, so wasKilled below answers for this exit only.
        ShadowProcess.clearKilledProcesses();
        AlertDialog dialog = exitDialog(main);
        ListView options = dialog.getListView();
        assertEquals("Clear cache", options.getAdapter().getItem(0).toString());
        assertEquals("End the process", options.getAdapter().getItem(1).toString());
        // A fresh app starts with neither option ticked.
        assertFalse(options.isItemChecked(0) || options.isItemChecked(1));
        options.performItemClick(null, 0, 0);
        options.performItemClick(null, 1, 1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertTrue(main.isFinishing());
        waitUntilCleared();
        TestSupport.waitUntil("the process ended", () -> ShadowProcess.wasKilled(Process.myPid()));
        // The chosen options are stored as a pair: clear cache first, then end the process.
        assertArrayEquals(new boolean[] {true, true}, PreferencesMan.getOnCloseOpts(PreferenceManager.getDefaultSharedPreferences(main)));

        // the next exit offers the options chosen last time
        GoodFonActivity next = Robolectric.buildActivity(GoodFonActivity.class).setup().get();
        options = exitDialog(next).getListView();
        assertTrue(options.isItemChecked(0) && options.isItemChecked(1));
    }
}
