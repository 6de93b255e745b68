package com.braneno.goodfonandroid.cache;

import static org.junit.Assert.assertEquals;

import com.braneno.goodfonandroid.TestSupport;
import com.braneno.goodfonandroid.utils.ItemInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/** The rules the saved, applied and favourites lists rest on: one row per item, deletes by the selection. */
@RunWith(RobolectricTestRunner.class)
public class DataBaseSqliteTest {

    @Test
    public void deletesTakeOnlyTheSelectedItemsOutOfTheirList() {
        TestSupport.freshApp();
        DataBaseSqlite.init(RuntimeEnvironment.getApplication());
        DataBaseSqlite db = DataBaseSqlite.getInstance();
        ItemInfo x = item(), y = item(), z = item();
        for (ItemInfo i : new ItemInfo[] {x, y, z}) {
            db.changeItem(i, 666);
            db.addApplyLast();
            db.addFavLast();
        }
        db.deleteFromApply(Arrays.asList(x, y));
        check(db.getFromApply(), z);
        check(db.getFromFav(), x, y, z);
        db.deleteFromFav(Collections.singletonList(z));
        check(db.getFromFav(), x, y);
        check(db.getFromApply(), z);
        // opening y again (as the full image does) finds its row: it stays saved, and applying links that row
        db.addItem(y, 3);
        db.addApplyLast();
        check(db.getFromApply(), y, z);
        check(db.getFromIndex(), x, y, z);
        // the site's favourites are taken in once, next to the local ones
        db.putToFavs(Arrays.asList(y, z, z));
        check(db.getFromFav(), x, y, z);
        db.deleteFromSaved(Arrays.asList(x, z));
        check(db.getFromIndex(), y);
    }

    /** The items of the test that are in the list, in its order (newest first) and once each. */
    private static void check(List<ItemInfo> list, ItemInfo... expected) {
        List<ItemInfo> mine = new java.util.ArrayList<ItemInfo>(list);
        mine.retainAll(Arrays.asList(expected));
        Collections.reverse(mine);
        assertEquals(Arrays.asList(expected), mine);
    }

    private static ItemInfo item() {
        ItemInfo ii = new ItemInfo();
        ii.sid = UUID.randomUUID().toString();
        ii.url_small = "http://im.goodfon.ru/wallpaper/previews/" + ii.sid + "-n.jpg";
        ii.filename_original = "goodfon_" + ii.sid + "-1920x1080.jpg";
        return ii;
    }
}
