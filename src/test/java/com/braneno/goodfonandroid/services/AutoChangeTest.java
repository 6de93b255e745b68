/*
 * Robolectric tests of the auto wallpaper changer against the stub site server. The first test
 * enables it through the main menu and the settings checkbox, fires the scheduled alarm twice,
 * runs the service each firing starts and matches each new wallpaper's corner to the next newest
 * catalogue item, then covers a reboot and disabling. The second test covers an empty favourites
 * source and StateBundle's paging through listings. All fields share one application, its default
 * preferences and the alarm manager shadow, and runService treats a change of autoLastTimeChanged
 * as the sign that the service has finished.
 */
package com.braneno.goodfonandroid.services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.widget.AdapterView;

import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.TestSupport;
import com.braneno.goodfonandroid.WallpaperShadow;
import com.braneno.goodfonandroid.activities.GoodFonActivity;
import com.braneno.goodfonandroid.activities.PreferencesActivity;
import com.braneno.goodfonandroid.cache.DataBaseSqlite;
import com.braneno.goodfonandroid.fragments.FragmentNavigationManager.NavigationItem;
import com.braneno.goodfonandroid.services.autobundle.StateBundle;
import com.braneno.goodfonandroid.sites.SitesManager.Site;
import com.braneno.goodfonandroid.utils.ItemInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import stubserver.Catalogue;
import stubserver.SiteServer;

/** The auto wallpaper changer, from the menu and the settings to the alarm, the service and its bundles. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = WallpaperShadow.class) // the service recycles its bitmap once it is set
public class AutoChangeTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Application.ALARM_SERVICE));

    private Bitmap wallpaper() {
        return shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM);
    }

    /** Taps the auto_enabled checkbox in the settings. */
    private void toggleAutoEnabled() {
        TestSupport.clickPreference(Robolectric.buildActivity(PreferencesActivity.class,
                new Intent(app, PreferencesActivity.class)).setup().get(), "auto_enabled");
    }

    /** Runs the service as the system would for the intent, until it has handled it. */
    private void runService(Intent intent) {
        // The service must write autoLastTimeChanged even when it gives up, since the empty-source
        // case waits on it too.
        long before = prefs.getLong("autoLastTimeChanged", 0);
        Robolectric.buildService(AutoChangeService.class, intent).create().startCommand(0, 1);
        TestSupport.waitUntil("the auto changer", () -> prefs.getLong("autoLastTimeChanged", 0) != before);
    }

    /** Fires the scheduled alarm and runs the service it starts; gives the new wallpaper's corner colour. */
    private int fire() {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // 60 * 60000 ms is an interval of one hour.
        assertEquals(60 * 60000L, alarm.interval);
        Bitmap before = wallpaper();
        alarms.fireAlarm(alarm);
        // Idling lets the alarm's broadcast start the service, which is then read as the next
        // started service.
        TestSupport.idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AutoChangeService.class.getName(), started.getComponent().getClassName());
        runService(started);
        // assertNotSame compares bitmap identity, so any newly set bitmap passes here and the
        // colour is checked by the caller.
        assertNotSame(before, wallpaper());
        return wallpaper().getPixel(0, 0);
    }

    private static void assertColour(Catalogue.Item item, int pixel) {
        // Shifts 0, 8 and 16 compare blue, green and red within 8 each, leaving alpha out; for rgb
        // 0x336699, shift 8 gives 0x66.
        for (int shift = 0; shift <= 16; shift += 8) {
            assertEquals((item.rgb() >> shift) & 0xff, (pixel >> shift) & 0xff, 8);
        }
    }

    @Test
    public void alarmAppliesTheNextItemsOfTheListing() {
        SiteServer server = TestSupport.server();
        GoodFonActivity main = TestSupport.launch();
        AdapterView<?> grid = (AdapterView<?>) main.findViewById(R.id.grid_view);
        TestSupport.waitUntil("the newest wallpapers", () -> grid.getCount() > 1);
        assertTrue(shadowOf(main).clickMenuItem(R.id.set_auto_change));
        toggleAutoEnabled();

        // Catalogue 0 sorted by date is the newest listing the grid shows, so the first two
        // firings must apply its first two items.
        List<Catalogue.Item> newest = server.catalogue.select(0, null, null, false, Catalogue.Sort.DATE);
        assertColour(newest.get(0), fire());
        assertColour(newest.get(1), fire());

        // The reset empties the schedule, so the interval found next can only come from the boot
        // broadcast.
        ShadowAlarmManager.reset(); // a reboot drops the alarms; the boot broadcast schedules it again
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        TestSupport.idle();
        assertEquals(60 * 60000L, alarms.peekNextScheduledAlarm().interval);
        toggleAutoEnabled();
        // Unticking the checkbox again must cancel the alarm.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    private StateBundle listing(int catalog, String filter) {
        StateBundle b = StateBundle.create(app, new AutoChangeService.DownloadOptions(catalog, 0, Site.goodfon, filter, false, 0, ""));
        // reInit loads the listing's first page into the auto items table, which autoItems then
        // reads.
        b.reInit();
        return b;
    }

    private static List<String> autoItems() {
        // Items are compared by url_original, so pages can be checked for overlap.
        return DataBaseSqlite.getInstance().getFromAutoItems().stream().map((ItemInfo ii) -> ii.url_original)
                .collect(Collectors.toList());
    }

    @Test
    public void bundleRules() {
        TestSupport.server();
        TestSupport.freshApp();
        // an empty source: the service gives up without applying anything
        prefs.edit().putBoolean("auto_enabled", true).putInt("auto_menu_position", NavigationItem.FAV.ordinal()).commit();
        runService(new Intent(app, AutoChangeService.class));
        assertNull(wallpaper());

        // a listing: the next position, then the next page after the last item of a page
        StateBundle b = listing(0, "");
        File first = b.getItem();
        List<String> page = autoItems();
        b.nextPosition();
        assertNotEquals(first, b.getItem());
        // Setting the last position onto the page's final item makes the next step cross to the
        // following page.
        b.setLastPosition(page.size() - 1);
        b.nextPosition();
        // Crossing the page's end must print the fields as 1:0, and the page then loaded must
        // share no item with the first.
        assertEquals("1:0", b.printFields());
        assertNotNull(b.getItem());
        assertTrue(Collections.disjoint(page, autoItems()));

        // past the last page the listing starts again
        b = listing(1, "car");
        first = b.getItem();
        b.setLastPosition(autoItems().size() - 1);
        b.nextPosition();
        // Past the listing's end getItem gives null once, the fields return to 0:0, and the next
        // getItem returns the first item again.
        assertNull(b.getItem());
        assertEquals("0:0", b.printFields());
        assertEquals(first, b.getItem());

        // an empty listing stays at its start
        b = listing(1, "no-such-tag");
        // A tag with no matches gives no item, and stepping must leave the fields at 0:0.
        assertNull(b.getItem());
        b.nextPosition();
        assertEquals("0:0", b.printFields());
    }
}
