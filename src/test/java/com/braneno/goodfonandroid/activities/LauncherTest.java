/*
 * Checks the launcher as the app opens it: list navigation in the action bar with "Date" selected,
 * the site icon, search, a site spinner of 7 entries, an actions list of 6, and tiles that match
 * the stub catalogue's newest items in order. A second test shows that the changelog dialog
 * appears on the first launch only.
 */
package com.braneno.goodfonandroid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.actionbarsherlock.app.ActionBar;
import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.TestSupport;
import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.utils.LinksHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import stubserver.Catalogue;

/** The launcher screen, and its changelog. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherShowsSitesNavigationAndNewestThumbnails() {
        // The expected order is read from the stub server's catalogue, sorted by date, before the
        // app loads anything.
        List<Catalogue.Item> newest = TestSupport.server().catalogue.select(0, null, null, false, Catalogue.Sort.DATE);
        GoodFonActivity activity = TestSupport.launch();
        ActionBar ab = activity.getSupportActionBar();
        assertEquals(ActionBar.NAVIGATION_MODE_LIST, ab.getNavigationMode());
        assertEquals("Date", activity.listSortOrder.getItem(ab.getSelectedNavigationIndex()));
        ImageView icon = (ImageView) activity.findViewById(android.R.id.home);
        assertEquals(SitesManager.getIconForSite(SitesManager.Site.goodfon), shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertTrue(GoodFonActivityMain.searchView.isShown());
        assertTrue(activity.colorSearchMenu.isVisible());
        AdapterView<?> sites = (AdapterView<?>) activity.findViewById(R.id.spinner_site);
        assertEquals(7, sites.getCount());
        assertEquals("GoodFon", sites.getSelectedItem().toString());
        assertEquals(6, ((AdapterView<?>) activity.findViewById(R.id.actions)).getCount());

        ViewGroup grid = (ViewGroup) activity.findViewById(R.id.grid_view);
        TestSupport.waitUntil("the newest thumbnails", () -> TestSupport.thumbnailsShown(activity));
        // Only the tiles laid out in the grid are compared, each with the catalogue item at the
        // same index.
        for (int i = 0; i < grid.getChildCount(); i++) {
            assertEquals(String.valueOf(newest.get(i).id), LinksHolder.getInstance().getItemInfo(0, i).sid);
        }
    }

    @Test
    public void changelogShowsOnFirstRunOnly() {
        TestSupport.launch();
        AlertDialog changelog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(changelog.isShowing());
        assertEquals(changelog.getContext().getString(R.string.changelog_title), shadowOf(changelog).getTitle().toString());
        changelog.dismiss();
        // Resetting drops the record of the first dialog, so the null below means the second
        // launch showed none.
        ShadowAlertDialog.reset();

        Robolectric.buildActivity(GoodFonActivity.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
