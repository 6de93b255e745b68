package com.braneno.goodfonandroid;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.braneno.goodfonandroid.activities.GoodFonActivity;
import com.braneno.goodfonandroid.utils.LinksHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
        TestSupport.server();
        // the native graphics' JNI constants are set up here, on the test's thread, before any worker decodes
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
        GoodFonActivity activity = Robolectric.buildActivity(GoodFonActivity.class).setup().get();
        TestSupport.waitUntil("the newest wallpapers' thumbnails", () -> thumbnailsShown(activity));
        AdapterView<?> grid = (AdapterView<?>) activity.findViewById(R.id.grid_view);
        // the actions panel (site spinner, navigation list) beside the grid, opened as a tap on the home icon does
        shadowOf(activity).clickMenuItem(android.R.id.home);
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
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
            items.append(i == 0 ? " " : ", ").append(LinksHolder.getInstance().getItemInfo(0, i).sid);
        }
        System.out.println(items);
        System.out.println("== screenshot: target/start.png");
    }

    /** Every grid cell on screen shows its thumbnail. */
    private static boolean thumbnailsShown(GoodFonActivity activity) {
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

    private static void print(String name, Adapter adapter) {
        StringBuilder s = new StringBuilder("== " + name + " (" + adapter.getCount() + "):");
        for (int i = 0; i < adapter.getCount(); i++) {
            s.append(i == 0 ? " " : ", ").append(adapter.getItem(i));
        }
        System.out.println(s);
    }
}
