/*
 * Robolectric tests of the saved, applied and favourites grids. Each test launches the main
 * activity, waits until the first listing page holds two items, and takes them as a and b. It then
 * fills one database table through the calls the full image screen makes and passes that list's
 * navigation position, fragment tag, LinksHolder page and table getter to checkList. checkList
 * requires the shown page to equal the table, then exercises a tap (opens b), a long press (starts
 * selection, where taps toggle instead of opening), the delete action (removes a) and the grid's
 * behaviour once selection has ended.
 */
package com.braneno.goodfonandroid.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.TestSupport;
import com.braneno.goodfonandroid.activities.FullImageActivity;
import com.braneno.goodfonandroid.activities.GoodFonActivity;
import com.braneno.goodfonandroid.cache.DataBaseSqlite;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.LinksHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.function.Supplier;

/** The saved, applied and favourites grids, opened from the navigation list. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {
    private GoodFonActivity activity;
    private DataBaseSqlite db;
    private ItemInfo a, b;

    @Before
    public void start() {
        activity = TestSupport.launch();
        // a and b come from positions 0 and 1 of page 0, so the wait for two items is what makes
        // them two distinct items.
        TestSupport.waitUntil("the newest wallpapers", () -> LinksHolder.getInstance().getSize(0) >= 2);
        db = DataBaseSqlite.getInstance();
        a = LinksHolder.getInstance().getItemInfo(0, 0);
        b = LinksHolder.getInstance().getItemInfo(0, 1);
    }

    @Test
    public void savedList() {
        // what the full image's save does
        db.changeItem(b, 666);
        // checkList looks a and b up with indexOf, so the order in which they are saved is not
        // relied on.
        db.changeItem(a, 666);
        // The saved list is navigation position 2 with fragment tag SAVED, shown through page 666;
        // the three tests use pages 666, 667 and 668.
        checkList(2, "SAVED", 666, db::getFromIndex);
    }

    @Test
    public void appliedList() {
        // what the full image does on opening, then on apply
        for (ItemInfo i : new ItemInfo[] {b, a}) {
            // Each addItem is followed by addApplyLast, so the apply row attaches to the item just
            // added; the addFavLast after the loop therefore marks a, the item added last.
            db.addItem(i, i.index);
            db.addApplyLast();
        }
        db.addFavLast();
        // Deleting a from the applied list must leave its favourite row, which the next assertion
        // checks.
        checkList(3, "APPLIED", 667, db::getFromApply);
        assertTrue("still a favourite", db.getFromFav().contains(a));
    }

    @Test
    public void favouritesList() {
        for (ItemInfo i : new ItemInfo[] {b, a}) {
            db.addItem(i, i.index);
            db.addFavLast();
        }
        // The mirror of the applied test: a is applied after being favoured, and deleting it from
        // favourites must keep it applied.
        db.addApplyLast();
        checkList(4, "FAV", 668, db::getFromFav);
        assertTrue("still applied", db.getFromApply().contains(a));
    }

    /** Opens the list, taps b, long-presses a, deletes it, and checks that taps open items again. */
    private void checkList(int navigation, String tag, int page, Supplier<List<ItemInfo>> table) {
        TestSupport.navigate(activity, navigation);
        GridView grid = (GridView) activity.getSupportFragmentManager().findFragmentByTag(tag).getView()
                .findViewById(R.id.grid_view);
        // shown is kept as a reference, so the later equality checks after the delete require this
        // same page list to have been updated in place.
        List<ItemInfo> shown = LinksHolder.getInstance().getPages().get(page);
        assertEquals(table.get(), shown);
        int pa = shown.indexOf(a), pb = shown.indexOf(b);
        // Exactly two cells means only a and b are in the list; both thumbnails must have a
        // drawable before the clicks.
        TestSupport.waitUntil("the thumbnails", () -> grid.getChildCount() == 2 && thumb(grid, pa) && thumb(grid, pb));

        grid.performItemClick(grid.getChildAt(pb), pb, pb);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullImageActivity.class.getName(), open.getComponent().getClassName());
        // The page and position extras must lead back to b in LinksHolder; a missing extra gives
        // -1 and fails the lookup.
        assertEquals(b, LinksHolder.getInstance().getItemInfo(open.getIntExtra("page", -1), open.getIntExtra("position", -1)));

        // A true return means the long press was consumed and selection started with a selected.
        assertTrue(grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(pa), pa, pa));
        TestSupport.idle();
        // while selecting, a tap toggles b's selection instead of opening it
        grid.performItemClick(grid.getChildAt(pb), pb, pb);
        // The first tap selects b and the second deselects it, so only a is deleted; neither tap
        // may start an activity.
        grid.performItemClick(grid.getChildAt(pb), pb, pb);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(deleteShown());
        activity.findViewById(R.id.actionmode_delete).performClick();
        TestSupport.idle();
        assertFalse(deleteShown());
        assertFalse(table.get().contains(a));
        // The page, the table and the grid count must all agree once a is gone.
        assertEquals(table.get(), shown);
        assertEquals(shown.size(), grid.getCount());

        // the action mode has ended: no cell stays dimmed, a tap opens b and a long press selects again
        int p = shown.indexOf(b);
        // 255 is full opacity, so this fails if selection dimming outlived the action mode.
        assertEquals(255, ((ImageView) grid.getChildAt(p).findViewById(R.id.image)).getImageAlpha());
        grid.performItemClick(grid.getChildAt(p), p, p);
        assertEquals(p, shadowOf(activity).getNextStartedActivity().getIntExtra("position", -1));
        assertTrue(grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(p), p, p));
        TestSupport.idle();
        assertTrue(deleteShown());
    }

    /**
     * The delete button can be absent outside the action mode, so null counts as not shown.
     */
    private boolean deleteShown() {
        View delete = activity.findViewById(R.id.actionmode_delete);
        return delete != null && delete.isShown();
    }

    /**
     * A thumbnail counts as loaded once its ImageView holds a drawable.
     */
    private static boolean thumb(GridView grid, int position) {
        return ((ImageView) grid.getChildAt(position).findViewById(R.id.image)).getDrawable() != null;
    }
}
