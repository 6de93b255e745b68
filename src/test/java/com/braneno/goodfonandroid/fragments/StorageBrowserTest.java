package com.braneno.goodfonandroid.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.braneno.bigimageview.BigSurfaceView;
import com.braneno.filebrowser.FileBrowser;
import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.TestSupport;
import com.braneno.goodfonandroid.WallpaperShadow;
import com.braneno.goodfonandroid.activities.FileViewerAcitivity;
import com.braneno.goodfonandroid.activities.GoodFonActivity;
import com.braneno.goodfonandroid.activities.GoodFonActivityMain;
import com.braneno.goodfonandroid.adapters.FSBrowseAdapter;
import com.braneno.goodfonandroid.cache.DataBaseSqlite;
import com.braneno.goodfonandroid.cache.FileCache;
import com.braneno.goodfonandroid.cache.MemoryCache;
import com.braneno.goodfonandroid.services.autobundle.StateBundle;
import com.braneno.goodfonandroid.sites.PreferencesMan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** J16: the storage browser (navigation list's SDCARD entry) and the file viewer it opens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = WallpaperShadow.class)
public class StorageBrowserTest {

    /** A new start of the app's process: mounted storage, its singletons made again for this test's files. */
    public static void freshStorage() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (Class<?> c : new Class<?>[] {FileCache.class, PreferencesMan.class, DataBaseSqlite.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            if (f.get(null) instanceof DataBaseSqlite) {
                ((DataBaseSqlite) f.get(null)).close();
            }
            f.set(null, null);
        }
        if (GoodFonActivityMain.allMemory > 0) { // made by the first launcher
            MemoryCache.getInstance().evictAll();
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
        return names(((FSBrowseAdapter) grid.getAdapter()).getFileBrowser().getFiles());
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
    public void viewerAppliesTheSelectionAndSharesTheFile() throws Exception {
        TestSupport.server();
        freshStorage();
        GoodFonActivity main = Robolectric.buildActivity(GoodFonActivity.class).setup().get();
        File sea = png(new File(FileCache.getInstance().getSaveDir(), "sea.png"));
        Intent open = new Intent(main, FileViewerAcitivity.class).putExtra("filename", sea.getAbsolutePath());
        FileViewerAcitivity viewer = Robolectric.buildActivity(FileViewerAcitivity.class, open).setup().get();
        WallpaperManager wm = WallpaperManager.getInstance(viewer);

        assertTrue(shadowOf(viewer).clickMenuItem(R.id.menu_apply));
        shadowOf(Looper.getMainLooper()).idle();
        View modeBar = viewer.getWindow().getDecorView().findViewById(
                Resources.getSystem().getIdentifier("action_context_bar", "id", "android"));
        find(modeBar, "Apply").performClick();
        TestSupport.waitUntil("the wallpaper", () -> shadowOf(wm).getBitmap(WallpaperManager.FLAG_SYSTEM) != null);
        Bitmap wall = shadowOf(wm).getBitmap(WallpaperManager.FLAG_SYSTEM);
        Rect selection = ((BigSurfaceView) viewer.findViewById(R.id.bigSurfaceView)).getSelectionRect();
        assertEquals(selection.width() + "x" + selection.height(), wall.getWidth() + "x" + wall.getHeight());
        int pixel = wall.getPixel(wall.getWidth() / 2, wall.getHeight() / 2);
        assertEquals(0x33, Color.red(pixel), 8);
        assertEquals(0x99, Color.blue(pixel), 8);

        assertTrue(shadowOf(viewer).clickMenuItem(R.id.menu_share));
        Intent send = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(sea), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** FileBrowser: parents from the root down, the root as the floor, folders first, files by extension. */
    @Test
    public void fileBrowserRules() throws Exception {
        File root = new File(RuntimeEnvironment.getApplication().getCacheDir(), "root");
        File deep = new File(root, "a/b");
        deep.mkdirs();
        new File(root, "Z.JPG").createNewFile();
        new File(root, "y.png.txt").createNewFile();
        new File(root, "c.jpeg").createNewFile();
        FileBrowser images = new FileBrowser(root, false, new String[] {"jpg", "jpeg"});
        assertEquals(root, images.getCurrentDir());
        assertEquals("a c.jpeg Z.JPG", names(images.getFiles()));
        assertFalse(images.goToParent(-1));
        images.goDir(1);
        assertEquals(root, images.getCurrentDir());

        images.navigateTo(deep);
        assertEquals(Arrays.asList(root, deep.getParentFile()), images.getParentDirs());
        images.navigateTo(root.getParentFile());
        assertEquals(root, images.getCurrentDir());
        assertTrue(images.getParentDirs().isEmpty());
        images.goDir(0);
        images.goDir(0);
        assertEquals(deep, images.getCurrentDir());
        assertTrue(images.goToParent(0));
        assertEquals(root, images.getCurrentDir());
        assertTrue(images.getParentDirs().isEmpty());

        assertEquals("a", names(new FileBrowser(root, true, null).getFiles()));
        assertEquals("a c.jpeg y.png.txt Z.JPG", names(new FileBrowser(root, false, null).getFiles()));
    }

    private static String names(List<File> files) {
        StringBuilder s = new StringBuilder();
        for (File f : files) {
            s.append(s.length() == 0 ? "" : " ").append(f.getName());
        }
        return s.toString();
    }
}
