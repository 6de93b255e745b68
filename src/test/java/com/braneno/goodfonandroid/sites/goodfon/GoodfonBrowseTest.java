package com.braneno.goodfonandroid.sites.goodfon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.TestSupport;
import com.braneno.goodfonandroid.activities.GoodFonActivity;
import com.braneno.goodfonandroid.activities.GoodFonActivityMain;
import com.braneno.goodfonandroid.utils.LinksHolder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import stubserver.Catalogue;
import stubserver.Catalogue.Sort;
import stubserver.Goodfon;

/** J2-J6 on goodfon from the launcher: each listing must hold what the stand-in's catalogue holds for that request. */
@RunWith(RobolectricTestRunner.class)
public class GoodfonBrowseTest {

    private static final int CATS = 14; // goodfon's "Кошки": catalog 14, the category grid's cell 12
    private static final int COLOUR_FF3300 = 26; // the colour dialog's cell of FF3300

    private Catalogue catalogue;
    private GoodFonActivity activity;

    @After
    public void freshProcess() {
        Goodfon.apiDown = false;
        LinksHolder.getInstance().setIsort(0);
    }

    @Test
    public void newestListingPagesOnScrollWithoutNsfw() {
        launch();
        assertListed(catalogue.select(0, null, null, false, Sort.DATE));
    }

    @Test
    public void nsfwSettingKeepsNsfwItems() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("goodfon_nsfw", true).commit();
        launch();
        assertListed(catalogue.select(0, null, null, true, Sort.DATE));
    }

    @Test
    public void apiDownFallsBackToSitePages() {
        Goodfon.apiDown = true;
        launch();
        assertListed(catalogue.select(0, null, null, false, Sort.DATE));
        pickColour();
        assertListed(catalogue.select(0, null, "FF3300", false, Sort.DATE));
    }

    @Test
    public void sortOrderReorders() {
        launch();
        activity.getSupportActionBar().setSelectedNavigationItem(1);
        assertListed(catalogue.select(0, null, null, false, Sort.VOTES));
    }

    @Test
    public void categoryOpensItsListingAndBackReturnsToGrid() {
        launch();
        shadowOf((ListView) activity.findViewById(R.id.actions)).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        AdapterView<?> categories = (AdapterView<?>) activity.findViewById(R.id.category_grid);
        assertEquals(35, categories.getCount());
        ImageView picture = (ImageView) categories.getChildAt(0).findViewById(R.id.categoryImage);
        TestSupport.waitUntil("the category pictures", () -> picture.getDrawable() != null);
        categories.performItemClick(null, CATS - 2, CATS - 2);
        assertListed(catalogue.select(CATS, null, null, false, Sort.DATE));
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.findViewById(R.id.grid_view));
        assertEquals(35, ((AdapterView<?>) activity.findViewById(R.id.category_grid)).getCount());
        assertEquals("Categories", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void searchListsMatchingItems() {
        launch();
        GoodFonActivityMain.searchView.setIconified(false);
        GoodFonActivityMain.searchView.setQuery("cat", true);
        assertListed(catalogue.select(0, "cat", null, false, Sort.DATE));
    }

    @Test
    public void colourDialogListsItemsOfThatColour() {
        launch();
        pickColour();
        assertListed(catalogue.select(0, null, "FF3300", false, Sort.DATE));
    }

    private void launch() {
        catalogue = TestSupport.server().catalogue;
        activity = Robolectric.buildActivity(GoodFonActivity.class).setup().get();
    }

    private void pickColour() {
        shadowOf(activity).clickMenuItem(R.id.menu_color);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((AdapterView<?>) dialog.findViewById(R.id.colorsGridView)).performItemClick(null, COLOUR_FF3300, COLOUR_FF3300);
        assertFalse(dialog.isShowing());
    }

    /** Scrolls the grid down, as a user reading on does, until it lists the expected items in their order. */
    private void assertListed(List<Catalogue.Item> expected) {
        List<String> ids = new ArrayList<>();
        for (Catalogue.Item item : expected) {
            ids.add(String.valueOf(item.id));
        }
        TestSupport.waitUntil("the listing " + ids, () -> {
            AdapterView<?> grid = (AdapterView<?>) activity.findViewById(R.id.grid_view);
            List<String> shown = new ArrayList<>();
            for (int i = 0; grid != null && i < grid.getCount(); i++) {
                shown.add(LinksHolder.getInstance().getItemInfo(LinksHolder.getInstance().getCatalog(), i).sid);
            }
            if (grid != null && grid.getCount() > 0) {
                grid.setSelection(grid.getCount() - 1);
            }
            return shown.equals(ids);
        });
    }
}
