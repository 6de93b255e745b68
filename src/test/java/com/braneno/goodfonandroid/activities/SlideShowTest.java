/*
 * Runs the slideshow over the main screen's newest list. startSlideShow launches the app, waits
 * for three items, takes the intent the menu starts and builds the show; it can first pause the
 * Choreographer so animation frames advance only with the looper clock. shows tells whether the
 * image view holds the bitmap decoded from an item's original-size cache file, and waitForItem
 * waits for that and checks that the loading pulse has stopped. One test steps through the items
 * by timer and menu; the other checks the rotate effect chosen in the settings.
 */
package com.braneno.goodfonandroid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.ListPreference;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.TestSupport;
import com.braneno.goodfonandroid.cache.FileCache;
import com.braneno.goodfonandroid.utils.ItemLoadState;
import com.braneno.goodfonandroid.utils.LinksHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.Arrays;

/** The slideshow of the main screen's list, from the main menu. */
@RunWith(RobolectricTestRunner.class)
public class SlideShowTest {
    private SlideShowActivity show;
    private ImageView image;

    private void startSlideShow(boolean framesWithTheClock) {
        GoodFonActivity main = TestSupport.launch();
        // Three items are needed because stepsThroughTheItems goes up to position 2.
        TestSupport.waitUntil("the newest wallpapers", () -> LinksHolder.getInstance().getSize(0) >= 3);
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_slideshow));
        Intent intent = shadowOf(main).getNextStartedActivity();
        // the animations then move only when the test moves the clock
        ShadowChoreographer.setPaused(framesWithTheClock);
        show = Robolectric.buildActivity(SlideShowActivity.class, intent).setup().get();
        image = (ImageView) show.findViewById(R.id.slideshowImageView);
    }

    @Test
    public void stepsThroughTheItems() {
        startSlideShow(false);
        waitForItem(0);
        // the timer shows the next item
        idleFor(5000);
        waitForItem(1);
        assertTrue(shadowOf(show).clickMenuItem(R.id.menu_slideshow_pause));
        // While paused, even 20 s of clock leaves item 1 shown, though 5 s was enough to advance
        // before the pause.
        idleFor(20000);
        assertTrue(shows(1));
        assertTrue(shadowOf(show).clickMenuItem(R.id.menu_slideshow_next));
        waitForItem(2);
        // Prev after next returns to item 1; the show is still paused, so the wait below keeps it
        // there.
        assertTrue(shadowOf(show).clickMenuItem(R.id.menu_slideshow_prev));
        waitForItem(1);
        idleFor(20000);
        assertTrue(shows(1));
        assertTrue(shadowOf(show).clickMenuItem(R.id.menu_slideshow_resume));
        idleFor(5000);
        waitForItem(2);

        assertTrue(shadowOf(show).clickMenuItem(R.id.menu_slideshow_fullscreen));
        assertTrue((show.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertFalse(show.getSupportActionBar().isShowing());
        // a tap leaves full screen
        image.performClick();
        TestSupport.idle();
        assertEquals(0, show.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertTrue(show.getSupportActionBar().isShowing());
    }

    @Test
    public void effectChosenInTheSettings() {
        // the settings' list offers the effects by name
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class, new Intent()).setup().get();
        ListPreference effect = (ListPreference) settings.findPreference("pref_slideshow_effect");
        assertEquals("Fade", effect.getEntry());
        // setValueIndex stores the value of the "Rotate" entry, which the slideshow reads when it
        // starts.
        effect.setValueIndex(Arrays.asList(effect.getEntries()).indexOf("Rotate"));
        startSlideShow(true);
        // the picture shown (none yet) turns out, then the loaded one turns in
        TestSupport.waitUntil("the turn out", () -> {
            // Each check moves the clock by 16 ms, about one frame, so the paused animations step
            // forward.
            idleFor(16);
            return image.getAnimation() instanceof RotateAnimation;
        });
        Animation out = image.getAnimation();
        assertNull(image.getDrawable());
        idleFor(out.getDuration());
        assertTrue(shows(0));
        assertTrue(image.getAnimation() instanceof RotateAnimation && image.getAnimation() != out);
    }

    private void waitForItem(int position) {
        TestSupport.waitUntil("item " + position, () -> shows(position));
        // no longer pulsing as it does while loading
        assertFalse(image.getAnimation() instanceof AlphaAnimation && image.getAnimation().getRepeatCount() != 0);
    }

    private boolean shows(int position) {
        // The bitmap's shadow description names the file it was decoded from, so finding the path
        // of the item's original-size cache file identifies the item.
        String file = FileCache.getInstance().get(LinksHolder.getInstance().getItemInfo(0, position),
                ItemLoadState.original_size).getPath();
        return image.getDrawable() instanceof BitmapDrawable
                && shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getDescription().contains(file);
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
