/*
 * Boots the launcher, waits until every visible grid cell has a thumbnail, opens the actions
 * panel, then draws the whole window into a bitmap and saves it as PNG. It then prints the title,
 * the panel state and the contents of the site spinner, navigation list, sort list and grid, one
 * line each, so the output describes the screen in text.
 */
package com.braneno.goodfonandroid;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.braneno.goodfonandroid.activities.GoodFonActivity;
import com.braneno.goodfonandroid.utils.LinksHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (README): the launcher under Robolectric with the site stand-in up; writes target/start.png
 * and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        GoodFonActivity activity = TestSupport.launch();
        // waitUntil pumps the main looper between checks, so thumbnails posted from loader threads
        // reach the cells; it fails the test after 30 seconds.
        TestSupport.waitUntil("the newest wallpapers' thumbnails", () -> TestSupport.thumbnailsShown(activity));
        AdapterView<?> grid = (AdapterView<?>) activity.findViewById(R.id.grid_view);
        // the actions panel (site spinner, navigation list) beside the grid, opened as a tap on the home icon does
        shadowOf(activity).clickMenuItem(android.R.id.home);
        // Idling runs the messages the tap posted before the window is drawn, so the drawing
        // reflects the opened panel.
        TestSupport.idle();
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size, so it covers the action bar and panel as well as
        // the grid.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen: " + activity.getSupportActionBar().getTitle()
                + (activity.isActionsShown() ? ", actions panel shown" : ""));
        print("site spinner", ((AdapterView<?>) activity.findViewById(R.id.spinner_site)).getAdapter());
        print("navigation", ((AdapterView<?>) activity.findViewById(R.id.actions)).getAdapter());
        print("sort list", activity.listSortOrder);
        StringBuilder items = new StringBuilder("== grid, wallpaper ids (" + grid.getCount() + "):");
        for (int i = 0; i < grid.getCount(); i++) {
            // Ids come from the link holder's catalog 0, one per grid position, not from the
            // grid's adapter.
            items.append(i == 0 ? " " : ", ").append(LinksHolder.getInstance().getItemInfo(0, i).sid);
        }
        System.out.println(items);
        System.out.println("== screenshot: target/start.png");
    }

    /**
     * Each entry is printed through its toString, comma-separated after the count.
     */
    private static void print(String name, Adapter adapter) {
        StringBuilder s = new StringBuilder("== " + name + " (" + adapter.getCount() + "):");
        for (int i = 0; i < adapter.getCount(); i++) {
            s.append(i == 0 ? " " : ", ").append(adapter.getItem(i));
        }
        System.out.println(s);
    }
}
