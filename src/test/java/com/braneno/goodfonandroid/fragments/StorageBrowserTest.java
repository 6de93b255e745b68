package com.braneno.goodfonandroid.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.TestSupport;
import com.braneno.goodfonandroid.WallpaperShadow;
import com.braneno.goodfonandroid.WallpaperShadow;
import com.braneno.goodfonandroid.activities.FileViewerAcitivity;
import com.braneno.goodfonandroid.activities.GoodFonActivity;
import com.braneno.goodfonandroid.adapters.FSBrowseAdapter;
import com.braneno.goodfonandroid.cache.DataBaseSqlite;
import com.braneno.goodfonandroid.cache.FileCache;
import com.braneno.goodfonandroid.services.autobundle.StateBundle;
import com.braneno.goodfonandroid.sites.PreferencesMan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = WallpaperShadow.class)
public class StorageBrowserTest {

    /** Mounted storage, and the app's singletons made again for this test's files. */
    public static void freshStorage() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (Class<?> c : new Class<?>[] {FileCache.class, PreferencesMan.class, DataBaseSqlite.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
    }

    public static File png(File f) throws Exception {
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xff336699);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    private static String names(GridView grid) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < grid.getCount(); i++) {
            s.append(((FSBrowseAdapter) grid.getAdapter()).getFile(i).getName()).append(' ');
        }
        return s.toString().trim();
    }

    private static void tap(AdapterView<?> list, int position) {
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void browseFoldersOpenAndDeleteImages() throws Exception {
        TestSupport.server();
        freshStorage();
        GoodFonActivity activity = Robolectric.buildActivity(GoodFonActivity.class).setup().get();
        File save = FileCache.getInstance().getSaveDir();
        File trip = new File(save, "trip");
        trip.mkdirs();
        File sea = png(new File(save, "sea.png"));
        File hill = png(new File(trip, "hill.jpg"));
        new File(save, "notes.txt").createNewFile();

        tap((ListView) activity.findViewById(R.id.actions), FragmentNavigationManager.NavigationItem.SDCARD.ordinal());
        GridView grid = (GridView) activity.findViewById(R.id.grid_view);
        AdapterView<?> crumbs = (AdapterView<?>) activity.findViewById(R.id.gallery);
        // the save folder (with the cache's own folder), folders first, no text file
        assertEquals(".cache trip sea.png", names(grid));
        int depth = crumbs.getCount();
        TestSupport.waitUntil("the thumbnail", () -> grid.getChildCount() == 3
                && ((ImageView) grid.getChildAt(2).findViewById(R.id.image)).getDrawable() != null);

        tap(grid, 1);
        assertEquals("hill.jpg", names(grid));
        assertEquals(depth + 1, crumbs.getCount());
        // the auto changer takes the folder shown
        assertTrue(shadowOf(activity).clickMenuItem(R.id.set_auto_change));
        assertEquals(hill, StateBundle.create(activity, PreferencesMan.readDownloadOptions(activity)).getItem());
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(".cache trip sea.png", names(grid));
        tap(grid, 1);
        tap(crumbs, depth - 1);
        assertEquals(".cache trip sea.png", names(grid));
        assertEquals(depth, crumbs.getCount());

        tap(grid, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(FileViewerAcitivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(sea.getAbsolutePath(), viewer.getStringExtra("filename"));

        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(2), 2, 2);
        find(activity.getWindow().getDecorView(), "Delete").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(sea.exists());
        assertEquals(".cache trip", names(grid));
    }

    @Test
    public void applyTheSelectionAndShareTheFile() throws Exception {
        TestSupport.server();
        org.robolectric.shadows.ShadowLog.stream = System.out;
        freshStorage();
        GoodFonActivity main = Robolectric.buildActivity(GoodFonActivity.class).setup().get();
        File sea = png(new File(FileCache.getInstance().getSaveDir(), "sea.png"));
        Intent open = new Intent(main, FileViewerAcitivity.class).putExtra("filename", sea.getAbsolutePath());
        FileViewerAcitivity viewer = Robolectric.buildActivity(FileViewerAcitivity.class, open).setup().get();
        WallpaperManager wm = WallpaperManager.getInstance(viewer);

        assertTrue(shadowOf(viewer).clickMenuItem(R.id.menu_apply));
        shadowOf(Looper.getMainLooper()).idle();
        View bar = viewer.getWindow().getDecorView().findViewById(
                Resources.getSystem().getIdentifier("action_context_bar", "id", "android"));
        System.out.println("== bar " + bar);
        find(bar, "Apply").performClick();
        TestSupport.waitUntil("the wallpaper", () -> shadowOf(wm).getBitmap(WallpaperManager.FLAG_SYSTEM) != null);
        Bitmap wall = shadowOf(wm).getBitmap(WallpaperManager.FLAG_SYSTEM);
        android.graphics.Rect sel = ((com.braneno.bigimageview.BigSurfaceView) viewer.findViewById(R.id.bigSurfaceView)).getSelectionRect();
        System.out.println("== wall " + wall.getWidth() + "x" + wall.getHeight() + " sel " + sel);

        assertTrue(shadowOf(viewer).clickMenuItem(R.id.menu_share));
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        System.out.println("== share " + send + " " + send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
