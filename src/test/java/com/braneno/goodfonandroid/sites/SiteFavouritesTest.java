package com.braneno.goodfonandroid.sites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.GridView;
import android.widget.EditText;
import android.widget.ListView;

import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.TestSupport;
import com.braneno.goodfonandroid.activities.FullImageActivity;
import com.braneno.goodfonandroid.activities.GoodFonActivity;
import com.braneno.goodfonandroid.cache.DataBaseSqlite;
import com.braneno.goodfonandroid.sites.goodfon.LoginDialogGoodfon;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.LinksHolder;

import org.apache.http.cookie.Cookie;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import stubserver.SiteServer;

/** J12: the full image's favourite menu, locally and on the site; the favourites screen takes the site's in. */
@RunWith(RobolectricTestRunner.class)
public class SiteFavouritesTest {

    @After
    public void logOut() {
        LinksHolder.getInstance().setGoodfonCookies(new ArrayList<Cookie>());
    }

    @Test
    public void goodfonFavouriteRoundTrip() throws Exception {
        // PreferencesMan keeps the first preferences it is given; each Robolectric test has new ones
        Field prefs = PreferencesMan.class.getDeclaredField("instance");
        prefs.setAccessible(true);
        prefs.set(null, null);
        SiteServer server = TestSupport.server();
        Set<Integer> siteFavs = server.catalogue.favourites("goodfon", "alice");
        GoodFonActivity main = Robolectric.buildActivity(GoodFonActivity.class).setup().get();
        GridView grid = (GridView) main.findViewById(R.id.grid_view);
        TestSupport.waitUntil("the newest wallpapers", () -> grid.getChildCount() > 0);
        DataBaseSqlite db = DataBaseSqlite.getInstance();
        db.deleteFromFav(db.getFromFav());
        // the account screen's login (behind the free-variant gate in the settings)
        new LoginDialogGoodfon(main).show();
        AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) login.findViewById(R.id.acc_dialog_editLogin)).setText("alice");
        ((EditText) login.findViewById(R.id.acc_dialog_editPass)).setText("secret");
        login.findViewById(R.id.acc_dialog_buttonLogin).performClick();
        TestSupport.waitUntil("the login", () -> !login.isShowing());
        assertFalse(LinksHolder.getInstance().isNotLoginedGoodfon());

        int position = 0;
        while (siteFavs.contains(Integer.parseInt(LinksHolder.getInstance().getItemInfo(0, position).sid))) {
            position++;
        }
        ItemInfo item = LinksHolder.getInstance().getItemInfo(0, position);
        grid.performItemClick(grid.getChildAt(position), position, position);
        Intent open = shadowOf(main).getNextStartedActivity();
        FullImageActivity full = Robolectric.buildActivity(FullImageActivity.class, open).setup().get();
        assertTrue(shadowOf(full).clickMenuItem(R.id.menu_fav));
        assertTrue(db.getFromFav().contains(item));
        TestSupport.waitUntil("the site favourite", () -> siteFavs.contains(Integer.parseInt(item.sid)));

        // the favourites screen takes in every site favourite
        ((ListView) main.findViewById(R.id.actions)).performItemClick(null, 4, 4);
        TestSupport.waitUntil("the site's favourites in the list", () -> {
            Set<String> local = new HashSet<>();
            for (ItemInfo i : db.getFromFav()) local.add(i.sid);
            for (int id : siteFavs) if (!local.contains(String.valueOf(id))) return false;
            return true;
        });
        GridView favGrid = (GridView) main.getSupportFragmentManager().findFragmentByTag("FAV").getView()
                .findViewById(R.id.grid_view);
        assertEquals(db.getFromFav().size(), favGrid.getCount());
    }
}
