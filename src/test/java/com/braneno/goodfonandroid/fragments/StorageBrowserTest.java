/*
 * Robolectric tests, with native graphics and the wallpaper shadow, of the storage browser
 * fragment, the file viewer it opens and the FileBrowser class underneath. The first test builds a
 * folder tree in the save folder, opens the SDCARD entry and walks it through grid taps, the back
 * key and the breadcrumb list. Listings are compared as space-joined names read from the adapter's
 * FileBrowser, and thumbnails are told apart by their corner colour. The second test drives the
 * viewer's apply selection and share menu. The third checks FileBrowser's navigation and filtering
 * without any UI.
 */
package com.braneno.goodfonandroid.fragments;

import static com.braneno.goodfonandroid.TestSupport.navigate;
import static com.braneno.goodfonandroid.TestSupport.png;
import static com.braneno.goodfonandroid.TestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.braneno.bigimageview.BigSurfaceView;
import com.braneno.filebrowser.FileBrowser;
import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.TestSupport;
import com.braneno.goodfonandroid.WallpaperShadow;
import com.braneno.goodfonandroid.activities.FileViewerAcitivity;
import com.braneno.goodfonandroid.activities.GoodFonActivity;
import com.braneno.goodfonandroid.adapters.FSBrowseAdapter;
import com.braneno.goodfonandroid.cache.FileCache;
import com.braneno.goodfonandroid.services.autobundle.StateBundle;
import com.braneno.goodfonandroid.sites.PreferencesMan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** The storage browser (navigation list's SDCARD entry) and the file viewer it opens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = WallpaperShadow.class)
public class StorageBrowserTest {
    /**
     * Two fills with very different red channels, 0x33 against 0xff, so a thumbnail shows which
     * file it came from.
     */
    private static final int COLOUR = 0xff336699;
    private static final int PINK = 0xffff69b4;

    /**
     * Reads the adapter's FileBrowser rather than the grid cells, so every entry is compared,
     * drawn or not.
     */
    private static String names(GridView grid) {
        return names(((FSBrowseAdapter) grid.getAdapter()).getFileBrowser().getFiles());
    }

    /**
     * Thumbnails may arrive after the cell is laid out, so this waits for a BitmapDrawable with a
     * bitmap and returns its top-left pixel.
     */
    private static int thumbnailPixel(GridView grid, int position) {
        ImageView thumbnail = (ImageView) grid.getChildAt(position).findViewById(R.id.image);
        TestSupport.waitUntil("the thumbnail " + position, () -> thumbnail.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) thumbnail.getDrawable()).getBitmap() != null);
        return ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getPixel(0, 0);
    }

    @Test
    public void browseFoldersOpenAndDeleteImages() throws Exception {
        GoodFonActivity activity = TestSupport.launch();
        // The tree is built after launch inside FileCache's save folder, which the SDCARD entry
        // opens on.
        File save = FileCache.getInstance().getSaveDir();
        File trip = new File(save, "trip");
        new File(trip, "a").mkdirs();
        new File(trip, "b").mkdirs();
        File sea = png(new File(save, "sea.png"), 64, 48, COLOUR);
        File tripSea = png(new File(trip, "sea.png"), 64, 48, PINK);
        // A text file, created so the listing can be shown to leave it out.
        new File(save, "notes.txt").createNewFile();

        navigate(activity, FragmentNavigationManager.NavigationItem.SDCARD.ordinal());
        GridView grid = (GridView) activity.findViewById(R.id.grid_view);
        AdapterView<?> crumbs = (AdapterView<?>) activity.findViewById(R.id.gallery);
        // the save folder (with the cache's own folder), folders first, no text file
        assertEquals(".cache trip sea.png", names(grid));
        // The breadcrumb count at the save folder, used as the base depth for the later checks.
        int depth = crumbs.getCount();
        // Waits until the third cell, the top-level sea.png, has its thumbnail before any
        // navigation.
        TestSupport.waitUntil("the thumbnail", () -> grid.getChildCount() == 3
                && ((ImageView) grid.getChildAt(2).findViewById(R.id.image)).getDrawable() != null);

        // Position 1 is the trip folder, after .cache.
        tap(grid, 1);
        assertEquals("a b sea.png", names(grid));
        assertEquals(depth + 1, crumbs.getCount());
        // the same name at the same place in another folder shows its own thumbnail
        assertEquals(Color.red(PINK), Color.red(thumbnailPixel(grid, 2)), 8);
        // the auto changer takes the folder shown
        assertTrue(shadowOf(activity).clickMenuItem(R.id.set_auto_change));
        // A StateBundle built from the saved download options must give trip's only image, which
        // shows that the auto changer took the folder on screen.
        assertEquals(tripSea, StateBundle.create(activity, PreferencesMan.readDownloadOptions(activity)).getItem());
        activity.onBackPressed();
        TestSupport.idle();
        assertEquals(".cache trip sea.png", names(grid));
        tap(grid, 1);
        // Tapping the crumb at depth - 1, the save folder's own entry, must return there and drop
        // trip's crumb.
        tap(crumbs, depth - 1);
        assertEquals(".cache trip sea.png", names(grid));
        assertEquals(depth, crumbs.getCount());

        tap(grid, 2);
        // Advances the main looper by a second so that work queued by the tap has run before the
        // started activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(FileViewerAcitivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(sea.getAbsolutePath(), viewer.getStringExtra("filename"));

        // The long press opens a menu whose Delete entry is found by its text.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(2), 2, 2);
        TestSupport.find(activity.getWindow().getDecorView(), "Delete").performClick();
        TestSupport.idle();
        assertFalse(sea.exists());
        // sea.png must be gone both from disk and from the listing.
        assertEquals(".cache trip", names(grid));
    }

    @Test
    public void viewerAppliesTheSelectionAndSharesTheFile() throws Exception {
        GoodFonActivity main = TestSupport.launch();
        File sea = png(new File(FileCache.getInstance().getSaveDir(), "sea.png"), 64, 48, COLOUR);
        Intent open = new Intent(main, FileViewerAcitivity.class).putExtra("filename", sea.getAbsolutePath());
        FileViewerAcitivity viewer = Robolectric.buildActivity(FileViewerAcitivity.class, open).setup().get();

        // Apply starts a selection mode whose Apply button sits in the platform's action context
        // bar, found through the system resource id.
        assertTrue(shadowOf(viewer).clickMenuItem(R.id.menu_apply));
        TestSupport.idle();
        View modeBar = viewer.getWindow().getDecorView().findViewById(
                Resources.getSystem().getIdentifier("action_context_bar", "id", "android"));
        TestSupport.find(modeBar, "Apply").performClick();
        Bitmap wall = TestSupport.wallpaperSet(viewer);
        Rect selection = ((BigSurfaceView) viewer.findViewById(R.id.bigSurfaceView)).getSelectionRect();
        // The wallpaper set must be exactly the selection rectangle's size.
        assertEquals(selection.width() + "x" + selection.height(), wall.getWidth() + "x" + wall.getHeight());
        int pixel = wall.getPixel(wall.getWidth() / 2, wall.getHeight() / 2);
        // The centre pixel must carry COLOUR's red 0x33 and blue 0x99, within 8.
        assertEquals(0x33, Color.red(pixel), 8);
        assertEquals(0x99, Color.blue(pixel), 8);

        assertTrue(shadowOf(viewer).clickMenuItem(R.id.menu_share));
        // Share starts a chooser, and the SEND intent is carried in its EXTRA_INTENT.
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
        // With false and the jpg/jpeg filter, the listing keeps the folder a first, matches Z.JPG
        // despite its case, and drops y.png.txt, whose last extension is txt.
        FileBrowser images = new FileBrowser(root, false, new String[] {"jpg", "jpeg"});
        assertEquals(root, images.getCurrentDir());
        assertEquals("a c.jpeg Z.JPG", names(images.getFiles()));
        // At the root there is no parent, so goToParent(-1) returns false.
        assertFalse(images.goToParent(-1));
        // Entry 1 is the file c.jpeg, so goDir leaves the current folder at root.
        images.goDir(1);
        assertEquals(root, images.getCurrentDir());

        images.navigateTo(deep);
        // Parents run from root down to deep's parent and leave out deep itself.
        assertEquals(Arrays.asList(root, deep.getParentFile()), images.getParentDirs());
        images.navigateTo(root.getParentFile());
        // Navigating above root stops at root, with no parents left.
        assertEquals(root, images.getCurrentDir());
        assertTrue(images.getParentDirs().isEmpty());
        images.goDir(0);
        // Entry 0 is a at root, then b inside a, which ends in deep.
        images.goDir(0);
        assertEquals(deep, images.getCurrentDir());
        // goToParent(0) jumps to the first listed parent, root.
        assertTrue(images.goToParent(0));
        assertEquals(root, images.getCurrentDir());
        assertTrue(images.getParentDirs().isEmpty());

        // true gives folders only; a null filter keeps every file, y.png.txt included.
        assertEquals("a", names(new FileBrowser(root, true, null).getFiles()));
        assertEquals("a c.jpeg y.png.txt Z.JPG", names(new FileBrowser(root, false, null).getFiles()));
    }

    private static String names(List<File> files) {
        StringBuilder s = new StringBuilder();
        for (File f : files) {
            // Joins names with single spaces and no leading space; an empty list gives an empty
            // string.
            s.append(s.length() == 0 ? "" : " ").append(f.getName());
        }
        return s.toString();
    }
}
