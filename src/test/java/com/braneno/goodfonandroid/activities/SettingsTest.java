/*
 * Exercises the settings screen, built from the intent that the main menu starts. One test checks
 * which preferences are enabled in the free variant and where the market buttons lead. Another
 * changes most settings through their dialogs, then launches the app again to see that
 * LinksHolder, FileCache, SharedPreferences and the alarm take the new values. A third checks
 * ChooseValueViewMediator's input rules directly. The helpers choose, ok and row click through
 * dialogs and then idle the main looper, so each change is applied before the next assertion.
 */
package com.braneno.goodfonandroid.activities;

import static com.braneno.goodfonandroid.TestSupport.clickPreference;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.TestSupport;
import com.braneno.goodfonandroid.cache.FileCache;
import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.utils.LinksHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/** The settings screen, opened from the main menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

    private static PreferencesActivity openSettings() throws Exception {
        GoodFonActivity main = TestSupport.launch();
        // The menu click must be handled; the intent it starts is then used to build the settings
        // screen itself.
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_settings));
        return Robolectric.buildActivity(PreferencesActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static void choose(PreferencesActivity prefs, String key, int entry) {
        // The list preference's dialog is clicked at the entry's position, which also serves as
        // the id.
        ListView choices = clickPreference(prefs, key).getListView();
        choices.performItemClick(null, entry, entry);
        TestSupport.idle();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    /** The folder chooser's row of that name, tapped or not. */
    private static View row(ListView list, String name, boolean tap) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // laid out
        // Only the rows laid out are searched, so a name that is not in view ends in the
        // AssertionError.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.contentEquals(((TextView) row.findViewById(com.braneno.filebrowser.R.id.file_text)).getText())) {
                if (tap) {
                    // The item click needs the row's adapter position, which can differ from its
                    // child index once the list has scrolled.
                    list.performItemClick(row, list.getPositionForView(row), 0);
                }
                return row;
            }
        }
        throw new AssertionError("no row " + name);
    }

    @Test
    public void screenInTheFreeVariantAboutAndVote() throws Exception {
        PreferencesActivity prefs = openSettings();
        for (String key : ("application_source_on_start application_save_dir pref_filecache_size size show_comments goodfon_nsfw"
                + " pref_slideshow_effect auto_enabled auto_changing_interval pref_button_goodfon_account"
                + " pref_button_wallbase_account pref_button_deviantart_account pref_button_about pref_button_vote").split(" ")) {
            // Every key must be enabled unless it is an account button; the two asserts below pin
            // which account buttons are off.
            assertTrue(key, prefs.findPreference(key).isEnabled() || key.endsWith("_account"));
        }
        assertFalse(prefs.findPreference("pref_button_goodfon_account").isEnabled());
        assertFalse(prefs.findPreference("pref_button_wallbase_account").isEnabled());
        // In the free variant, the third account slot is a link to the pro app's market page.
        assertEquals("GoodFon+ on Google Market...", prefs.findPreference("pref_button_deviantart_account").getTitle());
        clickPreference(prefs, "pref_button_deviantart_account");
        assertEquals("market://details?id=com.goodfonandroidpro", shadowOf(prefs).getNextStartedActivity().getDataString());

        AlertDialog about = clickPreference(prefs, "pref_button_about");
        String log = ((TextView) about.findViewById(android.R.id.message)).getText().toString();
        assertEquals("Change log", shadowOf(about).getTitle());
        assertTrue(log, log.startsWith("1.0\n") && log.contains("• Automatic wallpaper changer"));

        clickPreference(prefs, "pref_button_vote");
        assertEquals("market://details?id=com.braneno.goodfonandroid", shadowOf(prefs).getNextStartedActivity().getDataString());
        // without a market app
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        clickPreference(prefs, "pref_button_vote");
        assertEquals("Could not launch the market", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void preferencesChangedAreWhatTheAppReads() throws Exception {
        PreferencesActivity prefs = openSettings();
        // The walls folder is created first so the chooser has it to tick.
        File walls = new File(FileCache.getInstance().getSaveDir(), "walls");
        walls.mkdirs();
        // The entries follow the Site enum order, so the ordinal is the entry position; Flickr's
        // summary confirms this.
        choose(prefs, "application_source_on_start", SitesManager.Site.flickr.ordinal());
        assertEquals("Flickr", prefs.findPreference("application_source_on_start").getSummary());
        choose(prefs, "pref_slideshow_effect", 1);
        // These clicks toggle the check preferences; the relaunch below confirms that NSFW ends up
        // on and comments off.
        clickPreference(prefs, "goodfon_nsfw");
        clickPreference(prefs, "show_comments");
        clickPreference(prefs, "size");
        clickPreference(prefs, "auto_enabled");

        // the folder chooser: into GoodFon, back up by its parent strip, in again, tick walls
        AlertDialog chooser = clickPreference(prefs, "application_save_dir");
        ListView dirs = (ListView) chooser.findViewById(com.braneno.filebrowser.R.id.list);
        TextView path = (TextView) chooser.findViewById(com.braneno.filebrowser.R.id.text_dir);
        // The chooser opens at a top folder; its GoodFon row leads to the parent of walls.
        File top = new File(path.getText().toString());
        row(dirs, "GoodFon", true);
        assertEquals(walls.getParent(), path.getText().toString());
        android.view.ViewGroup parents = (android.view.ViewGroup) chooser.findViewById(com.braneno.filebrowser.R.id.parent_list);
        // The last child of the parent strip goes back to the folder the chooser started in.
        parents.getChildAt(parents.getChildCount() - 1).performClick();
        assertEquals(top.getPath(), path.getText().toString());
        row(dirs, "GoodFon", true);
        row(dirs, "walls", false).findViewById(com.braneno.filebrowser.R.id.file_check).performClick();
        ok(chooser);
        assertEquals(walls.getPath(), prefs.findPreference("application_save_dir").getSummary());

        // cache size: typed, the bar follows
        AlertDialog size = clickPreference(prefs, "pref_filecache_size");
        ((EditText) size.findViewById(R.id.choose_size_EditText)).setText("120");
        assertEquals(119, ((SeekBar) size.findViewById(R.id.choose_size_seekBar)).getProgress());
        ok(size);
        // The summary shows the stored value in MB, and the same 120 is read back as an int after
        // the relaunch.
        assertEquals("120 MB", prefs.findPreference("pref_filecache_size").getSummary());

        // interval: dragged, the field follows
        AlertDialog interval = clickPreference(prefs, "auto_changing_interval");
        SeekBar bar = (SeekBar) interval.findViewById(R.id.choose_size_seekBar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        // Progress set between the start and the stop of tracking counts as a drag; progress 29
        // puts 30 in the field.
        drag.onStartTrackingTouch(bar);
        bar.setProgress(29);
        drag.onStopTrackingTouch(bar);
        assertEquals("30", ((EditText) interval.findViewById(R.id.choose_size_EditText)).getText().toString());
        ok(interval);
        assertEquals("30 m", prefs.findPreference("auto_changing_interval").getSummary());
        AlarmManager alarms = (AlarmManager) prefs.getSystemService(Context.ALARM_SERVICE);
        // Worked: 30 minutes times 60000 ms gives 1800000 ms between alarms.
        assertEquals(30 * 60000L, shadowOf(alarms).getNextScheduledAlarm().interval);

        // the next start of the app
        GoodFonActivity main = TestSupport.launch();
        LinksHolder links = LinksHolder.getInstance();
        assertEquals(SitesManager.Site.flickr, links.getSite());
        assertTrue(links.isNsfwEnabled());
        assertFalse(links.isShowComments());
        android.view.Display d = main.getWindowManager().getDefaultDisplay();
        // Thumbnails are a quarter of the shorter screen side, e.g. 480 >> 2 = 120.
        assertEquals(Math.min(d.getWidth(), d.getHeight()) >> 2, links.getThumbSize());
        assertEquals(walls, FileCache.getInstance().getSaveDir());
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(main);
        // Entry 1 of the effect list is stored as "rotate".
        assertEquals("rotate", sp.getString("pref_slideshow_effect", null));
        assertEquals(120, sp.getInt("pref_filecache_size", 0));
    }

    /** ChooseValueViewMediator: the field shows the value, the bar one less; bad input answers 20. */
    @Test
    public void chooseValueInputRules() {
        Context c = RuntimeEnvironment.getApplication();
        View view = LayoutInflater.from(c).inflate(R.layout.choose_size, null);
        SeekBar bar = (SeekBar) view.findViewById(R.id.choose_size_seekBar);
        EditText field = (EditText) view.findViewById(R.id.choose_size_EditText);
        int max = bar.getMax();
        // Built with a value 10 above the bar's maximum, the field still shows that value in full.
        PreferencesActivity.ChooseValueViewMediator m = new PreferencesActivity.ChooseValueViewMediator(view, max + 10);
        assertEquals(max + 10, m.getValue());
        assertEquals(String.valueOf(max + 10), field.getText().toString());
        // Empty, non-numeric and 8194 inputs are all replaced by 20, so 8193 is the largest value
        // accepted.
        for (String bad : new String[] {"", "abc", "8194"}) {
            field.setText(bad);
            assertEquals(bad, "20", field.getText().toString());
            assertEquals(bad, 20, m.getValue());
        }
        // Accepting 8193 stretches the bar's maximum to 8192, the value minus one, and a smaller
        // value typed later leaves that maximum unchanged.
        field.setText("8193");
        assertEquals(8193, m.getValue());
        assertEquals(8192, bar.getMax());
        field.setText("7");
        assertEquals(7, m.getValue());
        assertEquals(8192, bar.getMax());
    }
}
