/*
 * Launches GoodFonActivity on goodfon and checks each listing against Catalogue.select with the
 * matching category, query, colour, NSFW flag and sort. The cases are newest, the NSFW preference,
 * sort order, the category grid and back, search, the colour dialog, random-order colour pages,
 * and the site pages used when the API is down. Goodfon.apiDown is a static switch on the server,
 * shared by every test in the run, so apiUp resets it after each one. launch fills the catalogue
 * and activity fields that assertListed and the tests read.
 */
package com.braneno.goodfonandroid.sites.goodfon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.braneno.bigimageview.BigSurfaceView;
import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.TestSupport;
import com.braneno.goodfonandroid.activities.FullImageActivity;
import com.braneno.goodfonandroid.activities.GoodFonActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import stubserver.Catalogue;
import stubserver.Catalogue.Sort;
import stubserver.Goodfon;

/** Browsing goodfon from the launcher: each listing must hold what the stand-in's catalogue holds for that request. */
@RunWith(RobolectricTestRunner.class)
public class GoodfonBrowseTest {

    private static final int CATS = 14; // goodfon's "Кошки": catalog 14, the category grid's cell 12
    private static final int COLOUR_FF3300 = 26; // the colour dialog's cell of FF3300

    private Catalogue catalogue;
    private GoodFonActivity activity;

    @After
    public void apiUp() {
        // Left true, the switch would send later tests to the fallback pages too.
        Goodfon.apiDown = false;
    }

    @Test
    public void newestListingPagesOnScrollWithoutNsfw() {
        launch();
        // With the preference unset, NSFW items must be absent.
        assertListed(catalogue.select(0, null, null, false, Sort.DATE));
    }

    @Test
    public void nsfwSettingKeepsNsfwItems() {
        // Committed before launch so the first listing already follows it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("goodfon_nsfw", true).commit();
        launch();
        assertListed(catalogue.select(0, null, null, true, Sort.DATE));
    }

    @Test
    public void apiDownFallsBackToSitePages() {
        // Set before launch so even the first listing comes from the site pages.
        Goodfon.apiDown = true;
        launch();
        assertListed(catalogue.select(0, null, null, false, Sort.DATE));
        TestSupport.pickColour(activity, COLOUR_FF3300);
        List<Catalogue.Item> red = catalogue.select(0, null, "FF3300", false, Sort.DATE);
        assertListed(red);
        // the dashboard lists every comment that the item's page holds, each without replies
        Catalogue.Item commented = red.stream().filter(i -> !i.comments.isEmpty()).findFirst().get();
        // The item's index in red is its listing position, which assertListed has just checked.
        FullImageActivity full = TestSupport.openItem(activity, red.indexOf(commented));
        ListView list = (ListView) full.findViewById(R.id.listDashboard);
        // Row 0 is the header, so the dashboard has one row per comment plus one.
        int rows = commented.comments.size() + 1;
        TestSupport.waitUntil("the page's comments", () -> list.getAdapter().getCount() == rows);
    }

    @Test
    public void sortOrderReorders() {
        launch();
        // Navigation item 1 orders by votes here, most votes first.
        activity.getSupportActionBar().setSelectedNavigationItem(1);
        assertListed(catalogue.select(0, null, null, false, Sort.VOTES));
    }

    @Test
    public void categoryOpensItsListingAndBackReturnsToGrid() {
        launch();
        TestSupport.navigate(activity, 1);
        AdapterView<?> categories = (AdapterView<?>) activity.findViewById(R.id.category_grid);
        // 35 cells, one per Catalogue.CATEGORIES entry, for catalogs 2 to 36.
        assertEquals(35, categories.getCount());
        ImageView picture = (ImageView) categories.getChildAt(0).findViewById(R.id.categoryImage);
        // Waits for the first cell's picture, which loads after the grid appears.
        TestSupport.waitUntil("the category pictures", () -> picture.getDrawable() != null);
        // CATS - 2 = 12, the cell of catalog 14.
        categories.performItemClick(null, CATS - 2, CATS - 2);
        assertListed(catalogue.select(CATS, null, null, false, Sort.DATE));
        activity.onBackPressed();
        // Lets queued work run before the view tree is inspected.
        TestSupport.idle();
        // Back removes the listing's grid view and shows the category grid again, titled
        // "Categories".
        assertNull(activity.findViewById(R.id.grid_view));
        assertEquals(35, ((AdapterView<?>) activity.findViewById(R.id.category_grid)).getCount());
        assertEquals("Categories", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void searchListsMatchingItems() {
        launch();
        TestSupport.search("cat");
        assertListed(catalogue.select(0, "cat", null, false, Sort.DATE));
    }

    @Test
    public void colourDialogListsItemsOfThatColour() {
        launch();
        TestSupport.pickColour(activity, COLOUR_FF3300);
        assertListed(catalogue.select(0, null, "FF3300", false, Sort.DATE));
    }

    @Test
    public void randomOrderColourPageItemOpensItsFullImage() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("show_comments", false).commit();
        launch();
        activity.getSupportActionBar().setSelectedNavigationItem(3); // random: the site's own colour pages
        TestSupport.pickColour(activity, COLOUR_FF3300);
        List<Catalogue.Item> red = catalogue.select(0, null, "FF3300", false, Sort.DATE);
        assertListed(red);
        BigSurfaceView surface = (BigSurfaceView) TestSupport.openItem(activity, 0).findViewById(R.id.bigSurfaceView);
        TestSupport.waitUntil("the full image", () -> surface.getFile() != null);
        // The decoded width equals the catalogue item's width, so the full image, not a preview,
        // was fetched.
        assertEquals(red.get(0).width, BitmapFactory.decodeFile(surface.getFile().getPath()).getWidth());
    }

    private void launch() {
        catalogue = TestSupport.server().catalogue;
        activity = TestSupport.launch();
    }

    private void assertListed(List<Catalogue.Item> expected) {
        // goodfon ids carry no prefix in the listing.
        TestSupport.assertListed(activity, "", expected);
    }
}
