/*
 * Lays out a BigSurfaceView over a generated 1600x1200 blue PNG and checks its selection
 * rectangle, in image pixels, after setup, after a drag and after scaleToSelection. It then runs
 * SetBackgroundAsync and reads the bitmap set as wallpaper. Native graphics mode gives real pixel
 * data for decoding and for the pixel checks.
 */
package com.braneno.goodfonandroid.threads;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.braneno.bigimageview.BigSurfaceView;
import com.braneno.goodfonandroid.TestSupport;
import com.braneno.goodfonandroid.WallpaperShadow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** The selection frame over a 1600x1200 image in a 400x300 view (fitted at scale 1/4), and applying it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = WallpaperShadow.class)
public class SetBackgroundAsyncTest {
    private static final int BLUE = 0xff0000ff;
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private BigSurfaceView surface(int requestedW, int requestedH) throws Exception {
        File file = TestSupport.png(new File(activity.getCacheDir(), "image.png"), 1600, 1200, BLUE);
        BigSurfaceView surface = new BigSurfaceView(activity, null);
        surface.layout(0, 0, 400, 300);
        surface.setBitmapFile(file);
        surface.setSelectionRequestedSizes(requestedW, requestedH);
        return surface;
    }

    /**
     * Down at (100, 100), then move and up at the offset point, so the gesture pans by dx, dy
     * screen px.
     */
    private static void drag(BigSurfaceView surface, float dx, float dy) {
        surface.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        surface.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy, 0));
        surface.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100 + dx, 100 + dy, 0));
    }

    @Test
    public void selectionFramePanAndOneToOne() throws Exception {
        BigSurfaceView surface = surface(200, 300);
        // the largest 2:3 frame in 90% of the view: 180x270 screen px, centred
        assertEquals(new Rect(440, 60, 1160, 1140), surface.getSelectionRect());
        drag(surface, 40, -20);
        // A drag of 40, -20 screen px is 160, -80 image px; the rect moves the opposite way, to
        // 280 and 140, because the image moves under a fixed frame.
        assertEquals(new Rect(280, 140, 1000, 1220), surface.getSelectionRect());
        // 1:1 zooms about the frame's centre until the frame holds exactly 200x300 image px
        surface.scaleToSelection();
        // The frame's centre (640, 680) is kept: 640 - 100 = 540 and 680 - 150 = 530.
        assertEquals(new Rect(540, 530, 740, 830), surface.getSelectionRect());
    }

    @Test
    public void samplingAndCropping() throws Exception {
        // A 4:3 frame: 360x270 screen px, i.e. 1440x1080 image px from (80, 60).
        BigSurfaceView surface = surface(200, 150);
        WallpaperManager wm = WallpaperManager.getInstance(activity);
        // a 1440x1080 selection for a 200x150 wallpaper is decoded at 1/4
        new SetBackgroundAsync(activity, surface, 200, 150).execute();
        Bitmap wall = TestSupport.wallpaperSet(activity);
        assertEquals(360, wall.getWidth());
        // 1440 / 4 = 360 and 1080 / 4 = 270, so the bitmap keeps the sampled size here.
        assertEquals(270, wall.getHeight());

        // moved 400 image px right: the selection starts 320 px left of the image, which stays black
        drag(surface, 100, 0);
        // 100 screen px are 400 image px, so the left edge goes from 80 to -320.
        assertEquals(new Rect(-320, 60, 1120, 1140), surface.getSelectionRect());
        new SetBackgroundAsync(activity, surface, 200, 150).execute();
        TestSupport.waitUntil("the cropped wallpaper", () -> shadowOf(wm).getBitmap(WallpaperManager.FLAG_SYSTEM).getWidth() == 200);
        wall = shadowOf(wm).getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertEquals(150, wall.getHeight());
        // 320 of the 1440 selected px lie off the image, about 44 of the 200 output px, so column
        // 40 is black (alpha masked off) and column 50 is blue.
        assertEquals(0, wall.getPixel(40, 75) & 0xffffff);
        assertEquals(BLUE, wall.getPixel(50, 75));
        assertEquals(BLUE, wall.getPixel(199, 149));
    }
}
