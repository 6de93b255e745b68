package com.braneno.goodfonandroid;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.braneno.goodfonandroid.activities.FullImageActivity;
import com.braneno.goodfonandroid.activities.GoodFonActivity;
import com.braneno.goodfonandroid.activities.GoodFonActivityMain;
import com.braneno.goodfonandroid.activities.PreferencesActivity;
import com.braneno.goodfonandroid.cache.DataBaseSqlite;
import com.braneno.goodfonandroid.cache.FileCache;
import com.braneno.goodfonandroid.cache.MemoryCache;
import com.braneno.goodfonandroid.sites.PreferencesMan;
import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.utils.LinksHolder;

import org.apache.http.cookie.Cookie;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.Catalogue;
import stubserver.SiteServer;

/** The site stand-in, a fresh app for each test, waits for the app's background work, and taps as a user does. */
public final class TestSupport {

    private TestSupport() {
    }

    public static SiteServer server() {
        try {
            return SiteServer.start();
        } catch (Exception e) {
            throw new AssertionError("site stand-in did not start", e);
        }
    }

    /**
     * A new start of the app's process: the app's singletons outlive a test in the JVM, so they are made again for
     * this test's files and preferences; storage is mounted. Native graphics' JNI constants are set up here, on the
     * test's thread, before any worker decodes (a worker that first touches them can abort the JVM).
     */
    public static void freshApp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        try {
            for (Class<?> c : new Class<?>[] {FileCache.class, PreferencesMan.class, DataBaseSqlite.class}) {
                Field f = c.getDeclaredField("instance");
                f.setAccessible(true);
                if (f.get(null) instanceof DataBaseSqlite) {
                    ((DataBaseSqlite) f.get(null)).close();
                }
                f.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        if (GoodFonActivityMain.allMemory > 0) { // made by the first launcher, sized by it
            MemoryCache.getInstance().evictAll();
        }
        LinksHolder links = LinksHolder.getInstance();
        List<Cookie> none = new ArrayList<>();
        links.setGoodfonCookies(none);
        links.setWallbaseCookies(none);
        links.setDeviantArtCookies(none);
        links.setIsort(0);
        links.setFilter("flowers"); // its first value
        links.deletePages();
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
    }

    /** The launcher, started afresh with the stand-in up. */
    public static GoodFonActivity launch() {
        server();
        freshApp();
        return Robolectric.buildActivity(GoodFonActivity.class).setup().get();
    }

    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the list's item as a user does. */
    public static void tap(AdapterView<?> list, int position) {
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        idle();
    }

    /** Taps the navigation list's entry. */
    public static void navigate(Activity activity, int entry) {
        tap((ListView) activity.findViewById(R.id.actions), entry);
    }

    /** Taps the launcher grid's item and opens the full image screen the tap asks for. */
    public static FullImageActivity openItem(GoodFonActivity main, int position) {
        ((AdapterView<?>) main.findViewById(R.id.grid_view)).performItemClick(null, position, position);
        return Robolectric.buildActivity(FullImageActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** Taps the preference in the settings; gives the dialog it opens, if any. */
    public static AlertDialog clickPreference(PreferencesActivity settings, String key) {
        ListView list = settings.getListView();
        Preference p = settings.findPreference(key);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == p) {
                list.performItemClick(null, i, i);
            }
        }
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Fills in the site's login dialog as alice and waits for the answer; true when the dialog went. */
    public static boolean logIn(Activity activity, SitesManager.Site site, String password) {
        SitesManager.createLoginDialog(site, activity).show();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.acc_dialog_editLogin)).setText("alice");
        ((EditText) dialog.findViewById(R.id.acc_dialog_editPass)).setText(password);
        View progress = dialog.findViewById(R.id.acc_dialog_progress);
        dialog.findViewById(R.id.acc_dialog_buttonLogin).performClick();
        waitUntil("the login", () -> progress.getVisibility() == View.GONE);
        return !dialog.isShowing();
    }

    /** The view under v showing that text. */
    public static View find(View v, String text) {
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

    /** Every grid cell on screen shows its thumbnail. */
    public static boolean thumbnailsShown(Activity activity) {
        ViewGroup grid = (ViewGroup) activity.findViewById(R.id.grid_view);
        if (grid == null || grid.getChildCount() == 0) {
            return false;
        }
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (((ImageView) grid.getChildAt(i).findViewById(R.id.image)).getDrawable() == null) {
                return false;
            }
        }
        return true;
    }

    /** Waits until a wallpaper is set; gives it. */
    public static Bitmap wallpaperSet(Context context) {
        WallpaperManager wm = WallpaperManager.getInstance(context);
        waitUntil("the wallpaper", () -> shadowOf(wm).getBitmap(WallpaperManager.FLAG_SYSTEM) != null);
        return shadowOf(wm).getBitmap(WallpaperManager.FLAG_SYSTEM);
    }

    /** Picks the colour dialog's cell (26 is FF3300) from the menu. */
    public static void pickColour(Activity activity, int cell) {
        shadowOf(activity).clickMenuItem(R.id.menu_color);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((AdapterView<?>) dialog.findViewById(R.id.colorsGridView)).performItemClick(null, cell, cell);
        assertFalse(dialog.isShowing());
    }

    public static void search(String query) {
        GoodFonActivityMain.searchView.setIconified(false);
        GoodFonActivityMain.searchView.setQuery(query, true);
    }

    /**
     * Scrolls the grid down, as a user reading on does, until it lists the expected items (ids the site's prefix
     * and the catalogue's id) in their order.
     */
    public static void assertListed(Activity activity, String prefix, List<Catalogue.Item> expected) {
        List<String> ids = new ArrayList<>();
        for (Catalogue.Item i : expected) {
            ids.add(prefix + i.id);
        }
        waitUntil("the listing " + ids, () -> {
            AdapterView<?> grid = (AdapterView<?>) activity.findViewById(R.id.grid_view);
            List<String> shown = new ArrayList<>();
            for (int n = 0; grid != null && n < grid.getCount(); n++) {
                shown.add(LinksHolder.getInstance().getItemInfo(LinksHolder.getInstance().getCatalog(), n).sid);
            }
            if (grid != null && grid.getCount() > 0) {
                grid.setSelection(grid.getCount() - 1);
            }
            return shown.equals(ids);
        });
    }

    /** An image file of one colour. */
    public static File png(File f, int width, int height, int colour) throws Exception {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        b.eraseColor(colour);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }
}
