/*
 * Tests the full image's favourite menu both locally and on the site, and the favourites screen's
 * import of the site's favourites, against the stub server. After logging into goodfon as alice,
 * the test picks the first newest item that is not yet a site favourite and marks it from the full
 * image menu. It then checks the local favourites table and waits until the server's set holds the
 * item. Finally it opens the favourites screen, waits until every site favourite's sid is in the
 * local table, and requires the grid to show exactly the table's rows.
 */
package com.braneno.goodfonandroid.sites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.GridView;

import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.TestSupport;
import com.braneno.goodfonandroid.activities.FullImageActivity;
import com.braneno.goodfonandroid.activities.GoodFonActivity;
import com.braneno.goodfonandroid.cache.DataBaseSqlite;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.LinksHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

/** The full image's favourite menu, locally and on the site; the favourites screen takes the site's in. */
@RunWith(RobolectricTestRunner.class)
public class SiteFavouritesTest {

    @Test
    public void goodfonFavouriteRoundTrip() throws Exception {
        // The test later waits for this set to gain the new id, so it follows the server's state
        // as it changes.
        Set<Integer> siteFavs = TestSupport.server().catalogue.favourites("goodfon", "alice");
        GoodFonActivity main = TestSupport.launch();
        GridView grid = (GridView) main.findViewById(R.id.grid_view);
        TestSupport.waitUntil("the newest wallpapers", () -> grid.getChildCount() > 0);
        DataBaseSqlite db = DataBaseSqlite.getInstance();
        // the account screen's login (behind the free-variant gate in the settings)
        assertTrue(TestSupport.logIn(main, SitesManager.Site.goodfon, "secret"));
        assertFalse(LinksHolder.getInstance().isNotLoginedGoodfon());

        int position = 0;
        // Sids here are numeric strings, and the loop expects page 0 to hold at least one item
        // that is not yet a site favourite.
        while (siteFavs.contains(Integer.parseInt(LinksHolder.getInstance().getItemInfo(0, position).sid))) {
            position++;
        }
        ItemInfo item = LinksHolder.getInstance().getItemInfo(0, position);
        FullImageActivity full = TestSupport.openItem(main, position);
        assertTrue(shadowOf(full).clickMenuItem(R.id.menu_fav));
        assertTrue(db.getFromFav().contains(item));
        // The site request completes later than the local insert, so the server side is awaited.
        TestSupport.waitUntil("the site favourite", () -> siteFavs.contains(Integer.parseInt(item.sid)));

        // the favourites screen takes in every site favourite
        TestSupport.navigate(main, 4);
        TestSupport.waitUntil("the site's favourites in the list", () -> {
            Set<String> local = new HashSet<>();
            for (ItemInfo i : db.getFromFav()) local.add(i.sid);
            // Site ids are ints and local sids are strings, so each id is turned into a string
            // before the lookup.
            for (int id : siteFavs) if (!local.contains(String.valueOf(id))) return false;
            return true;
        });
        GridView favGrid = (GridView) main.getSupportFragmentManager().findFragmentByTag("FAV").getView()
                .findViewById(R.id.grid_view);
        // The grid must show exactly as many cells as the favourites table has rows.
        assertEquals(db.getFromFav().size(), favGrid.getCount());
    }
}
