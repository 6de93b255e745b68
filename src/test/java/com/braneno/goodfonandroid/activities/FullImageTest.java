/*
 * Drives the full image screen end to end against the stub server. open starts the app fresh, sets
 * the show_comments preference, waits for the launcher's grid, finds the tile whose sid is "8" and
 * opens it, then stores the screen, its BigSurfaceView and the item in fields for the tests to
 * read. With comments on, a dashboard list shows first and the full image loads only after the
 * preview is tapped; with them off the image loads at once. The tests then cover applying as
 * wallpaper, saving, downloading a resized copy, sharing, the site link and a tag search.
 */
package com.braneno.goodfonandroid.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.braneno.bigimageview.BigSurfaceView;
import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.TestSupport;
import com.braneno.goodfonandroid.WallpaperShadow;
import com.braneno.goodfonandroid.cache.DataBaseSqlite;
import com.braneno.goodfonandroid.cache.FileCache;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.LinksHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The full image screen, opened by a tap on the tile of goodfon's "Dog 8" (1280x800, 3 comments). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = WallpaperShadow.class)
public class FullImageTest {
    /**
     * Set by open, which every test calls first, so these fields are null before it runs.
     */
    private FullImageActivity activity;
    private BigSurfaceView surface;
    private ItemInfo item;

    /** Starts the launcher as a user would (storage mounted or not), taps the tile and opens what the tap asks for. */
    private void open(boolean showComments, boolean mounted) throws Exception {
        // The storage state and the preference are set before the launcher is built, so the app
        // reads them when it starts.
        TestSupport.server();
        TestSupport.freshApp();
        if (!mounted) {
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        }
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("show_comments", showComments).commit();
        GoodFonActivity main = Robolectric.buildActivity(GoodFonActivity.class).setup().get();
        AdapterView<?> grid = (AdapterView<?>) main.findViewById(R.id.grid_view);
        // More than 20 tiles are awaited so that item 8 is already among the loaded newest items;
        // the scan below stops only at sid 8, so it relies on that.
        TestSupport.waitUntil("the newest wallpapers", () -> grid.getCount() > 20);
        int position = 0;
        while (!"8".equals(LinksHolder.getInstance().getItemInfo(0, position).sid)) {
            position++;
        }
        // Kept so that shareSiteAndTags can compare the site link with the item's url_site.
        item = LinksHolder.getInstance().getItemInfo(0, position);
        activity = TestSupport.openItem(main, position);
        surface = (BigSurfaceView) activity.findViewById(R.id.bigSurfaceView);
    }

    /**
     * A non-null file on the surface marks the full image as loaded; dashboardThenFullImage
     * asserts it is still null before the preview tap.
     */
    private void waitForImage() {
        TestSupport.waitUntil("the full image", () -> surface.getFile() != null);
    }

    @Test
    public void dashboardThenFullImage() throws Exception {
        open(true, true);
        ListView list = (ListView) activity.findViewById(R.id.listDashboard);
        // Four rows: the dashboard at position 0 and the item's three comments at positions 1 to
        // 3.
        TestSupport.waitUntil("the comments", () -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        View dashboard = list.getAdapter().getView(0, null, list);
        ImageView preview = (ImageView) dashboard.findViewById(R.id.imageView);
        TestSupport.waitUntil("the preview", () -> preview.getDrawable() != null);
        assertEquals("1280x800", activity.getSupportActionBar().getTitle());
        AdapterView<?> tags = (AdapterView<?>) dashboard.findViewById(R.id.gallery);
        assertEquals(2, tags.getAdapter().getCount());
        // Tag position 1 is "puppy"; shareSiteAndTags picks the same position from the tags
        // dialog.
        assertEquals("puppy", ((TextView) tags.getAdapter().getView(1, null, tags)).getText().toString());
        assertTrue(((TextView) dashboard.findViewById(R.id.dashboardMisc)).getText().toString().startsWith("alice / 2013-09-01 / "));
        View comment = list.getAdapter().getView(3, null, list);
        assertEquals("Nice wallpaper number 8, comment 3", ((TextView) comment.findViewById(R.id.comment_text)).getText().toString());
        assertNull(surface.getFile());

        // Tapping the preview hides the dashboard list and only then starts loading the full
        // image.
        preview.performClick();
        assertEquals(View.GONE, list.getVisibility());
        waitForImage();
        assertEquals(1280, BitmapFactory.decodeFile(surface.getFile().getPath()).getWidth());
    }

    @Test
    public void applyAsWallpaper() throws Exception {
        open(false, true);
        // without comments the full image comes at once
        waitForImage();
        shadowOf(activity).clickMenuItem(R.id.menu_apply);
        // the frame has the wallpaper's 640x480 shape over the fitted image (320 px wide, scale 1/4)
        assertEquals(new Rect(64, -32, 1216, 832), surface.getSelectionRect());
        View oneToOne = TestSupport.find(activity.getWindow().getDecorView(), "1:1");
        oneToOne.performClick();
        // After 1:1 the frame is exactly 640x480 image pixels, still centred on (640, 400), so the
        // crop needs no scaling.
        assertEquals(new Rect(320, 160, 960, 640), surface.getSelectionRect());
        TestSupport.find((View) oneToOne.getParent(), "Apply").performClick();
        // The wallpaper must be 640x480, the desired size WallpaperShadow reports; the shadow
        // stores a copy, so the app recycling its own bitmap does not spoil these reads.
        Bitmap wall = TestSupport.wallpaperSet(activity);
        assertEquals(640, wall.getWidth());
        assertEquals(480, wall.getHeight());
        assertEquals("8", DataBaseSqlite.getInstance().getFromApply().get(0).sid);
    }

    @Test
    public void save() throws Exception {
        open(false, true);
        // Saving before the image is loaded only shows a toast; the second save, after
        // waitForImage, writes the file.
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        assertEquals(activity.getString(R.string.wait_for_download), ShadowToast.getTextOfLatestToast());
        waitForImage();
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        // The saved name carries the sid and the 1280x800 image size.
        File saved = new File(FileCache.getInstance().getSaveDir(), "goodfon_8-1280x800.jpg");
        assertEquals(activity.getString(R.string.fia_saved) + " " + saved, ShadowToast.getTextOfLatestToast());
        assertEquals(surface.getFile().length(), saved.length());
        // Saving also records the item in the database list read back by getFromIndex.
        assertEquals("8", DataBaseSqlite.getInstance().getFromIndex().get(0).sid);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getPath()));
    }

    @Test
    public void downloadOriginal() throws Exception {
        open(true, true);
        shadowOf(activity).clickMenuItem(R.id.menu_original);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // not the original: the bars start at the wallpaper size
        dialog.findViewById(R.id.checkBox1).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // the notification stays ongoing while the download runs
        TestSupport.waitUntil("the download", () -> shadowOf(nm).getAllNotifications().size() == 1
                && (shadowOf(nm).getAllNotifications().get(0).flags & Notification.FLAG_ONGOING_EVENT) == 0);
        Notification done = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(activity.getString(R.string.fia_finished), done.extras.getCharSequence(Notification.EXTRA_TEXT));
        // With the checkbox ticked, the file takes the 640x480 wallpaper size in both its name and
        // its pixels, unlike save's 1280x800 copy.
        File file = new File(FileCache.getInstance().getSaveDir(), "goodfon_8-640x480.jpg");
        Bitmap b = BitmapFactory.decodeFile(file.getPath());
        assertEquals(640, b.getWidth());
        assertEquals(480, b.getHeight());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.getPath()));
    }

    @Test
    public void shareSiteAndTags() throws Exception {
        // Storage is removed here: saving fails with insert_sdcard, while sharing still works from
        // the surface's own file.
        open(false, false);
        waitForImage();
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        assertEquals(activity.getString(R.string.insert_sdcard), ShadowToast.getTextOfLatestToast());

        shadowOf(activity).clickMenuItem(R.id.menu_share);
        // The started activity is a chooser; the ACTION_SEND intent travels in its EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(surface.getFile()), send.getParcelableExtra(Intent.EXTRA_STREAM));
        // Sharing also puts the item's mobile page link on the clipboard.
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://m.goodfon.ru/wallpaper.php?id=8", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        shadowOf(activity).clickMenuItem(R.id.menu_site);
        assertEquals(Uri.parse(item.url_site), shadowOf(activity).getNextStartedActivity().getData());

        shadowOf(activity).clickMenuItem(R.id.menu_tags);
        // Choosing item 1, "puppy", finishes this screen and starts the main one with the tag as
        // an extra.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(activity.isFinishing());
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals("puppy", search.getStringExtra("tag"));
        // the main screen comes again with a search for the tag: the dogs, newest first
        Robolectric.buildActivity(GoodFonActivity.class, search).setup();
        // Tag results fill list 1 of LinksHolder, separate from list 0, which held the newest
        // wallpapers.
        TestSupport.waitUntil("the tag's wallpapers", () -> LinksHolder.getInstance().getSize(1) > 0);
        String[] found = new String[LinksHolder.getInstance().getSize(1)];
        for (int i = 0; i < found.length; i++) {
            found[i] = LinksHolder.getInstance().getItemInfo(1, i).sid;
        }
        assertArrayEquals(new String[] {"8", "18", "28", "38", "48"}, found);
    }
}
