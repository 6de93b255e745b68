/*
 * Drives GoodFonActivity under Robolectric across the non-goodfon sites. Each test launches the
 * app with the goodfon_nsfw preference set, switches site in the site spinner, and compares the
 * listing with Catalogue.select called with the same category, query, colour, NSFW flag and sort.
 * The catalogue and activity fields are set by launch and read by every other helper, so launch
 * must come before pick, category or assertListed. Item tests open one listed entry into a
 * FullImageActivity and read its dashboard ListView, where row 0 holds the preview, tag gallery
 * and texts, and each later row holds one comment. item() reads the ItemInfo that LinksHolder
 * keeps for the open catalog, which is used to check the original image URLs.
 */
package com.braneno.goodfonandroid.sites;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.braneno.bigimageview.BigSurfaceView;
import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.TestSupport;
import com.braneno.goodfonandroid.activities.FullImageActivity;
import com.braneno.goodfonandroid.activities.GoodFonActivity;
import com.braneno.goodfonandroid.cache.FileCache;
import com.braneno.goodfonandroid.sites.SitesManager.Site;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.LinksHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import stubserver.Catalogue;
import stubserver.Catalogue.Sort;

/**
 * Browsing badfon, wallbase, deviantart, imgur, flickr and 500px, picked in the launcher's site spinner: each listing
 * must hold, page after page, what the stand-in's catalogue holds for that request; an opened item gets its details.
 * Saving on flickr and 500px: a saved item's file is named by its size.
 */
@RunWith(RobolectricTestRunner.class)
public class SitesBrowseTest {

    /**
     * Catalog 6 is Catalogue.CATEGORIES[6 - 2], "city", and the category grid's cell 4.
     */
    private static final int CITY = 6;
    private Catalogue catalogue;
    private GoodFonActivity activity;

    @Test
    public void badfonOpensTheOriginalItsPageNames() {
        // browse has checked the listing against the newest-first, non-NSFW selection, so element
        // 0 is the item at listing position 0, the one openItem opens.
        Catalogue.Item first = browse(Site.badfon).get(0);
        FullImageActivity full = TestSupport.openItem(activity, 0);
        // Polled rather than asserted once: the title must come to read the original's size, e.g.
        // "1920x1080" for a 1920x1080 item.
        TestSupport.waitUntil("the original's size", () -> (first.width + "x" + first.height)
                .equals(full.getSupportActionBar().getTitle()));
        assertEquals("http://www.badfon.ru/image/" + first.id + "-" + first.width + "x" + first.height + ".jpg",
                item(0).url_original);
    }

    @Test
    public void wallbaseOpensWithItsTags() {
        Catalogue.Item first = browse(Site.wallbase).get(0);
        FullImageActivity full = TestSupport.openItem(activity, 0);
        // The gallery must show the item's tags in catalogue order.
        assertEquals(first.tags, tags(full));
        // Each tag's id wraps the tag, so "cat" gives "=(cat)".
        assertEquals("=(" + first.tags.get(0) + ")", item(0).tags[0].tagId);
        ItemInfo page = new ItemInfo(); // the original as the wallpaper's page names it
        // Only the page URL is copied, so parse() must find the original on the wallpaper's page
        // itself; it runs on the test thread here.
        page.url_site = item(0).url_site;
        assertEquals("http://wallpapers.wallbase.cc/high-resolution/wallpaper-" + first.id + ".jpg",
                ImageParser.createImageParser(Site.wallbase, page).parse().url_original);
    }

    @Test
    public void deviantartOpensTheFullImageAtOnce() {
        Catalogue.Item first = browse(Site.deviantart).get(0);
        FullImageActivity full = TestSupport.openItem(activity, 0);
        assertEquals(first.width + "x" + first.height, full.getSupportActionBar().getTitle());
        // The dashboard list is hidden because this site shows the full image straight away.
        assertEquals(View.GONE, full.findViewById(R.id.listDashboard).getVisibility());
        assertEquals("http://www.deviantart.com/img/" + first.id + "/" + first.width + "x" + first.height + ".jpg",
                item(0).url_original);
    }

    @Test
    public void imgurOpensWithTitleAndDescription() {
        Catalogue.Item first = browse(Site.imgur).get(0);
        FullImageActivity full = TestSupport.openItem(activity, 0);
        // The title, a line break, then the tags ", " apart: "Sunset\ncat, kitten" for title
        // Sunset with tags cat and kitten.
        assertEquals(first.title + "\n" + String.join(", ", first.tags), dashboardText(full, R.id.fullTextView));
        // The "im" before the id is the same prefix that assertListed passes for imgur listings.
        assertEquals("http://i.imgur.com/im" + first.id + ".jpg", item(0).url_original);
    }

    @Test
    public void flickrOpensWithSizesTagsAndComments() {
        List<Catalogue.Item> items = browse(Site.flickr);
        // Picks the first item with at least two comments, so the loop in openWithComments checks
        // more than one row.
        Catalogue.Item i = commented(items);
        // The item's index in the expected list serves as its listing position, since assertListed
        // has just compared the two.
        FullImageActivity full = openWithComments(items.indexOf(i), i);
        assertEquals(i.width + "x" + i.height, full.getSupportActionBar().getTitle());
        assertEquals(i.title + " " + i.category(), dashboardText(full, R.id.fullTextView));
        // The user, then the date with a fixed 00:00:00 time, then a trailing " / ".
        assertEquals(i.user + " / " + i.date + " 00:00:00 / ", dashboardText(full, R.id.dashboardMisc));
        // The saved file must be named flickr_<id>-<width>x<height>.jpg.
        assertSaved(full, "flickr_", i);
    }

    @Test
    public void s00pxOpensWithTagsCommentsAndTheLargeImage() {
        List<Catalogue.Item> items = browse(Site.S00px);
        Catalogue.Item i = commented(items);
        FullImageActivity full = openWithComments(items.indexOf(i), i);
        // The original is requested at the 2048 size, whatever the item's own width.
        assertEquals("http://500px.com/photo/" + i.id + "/2048.jpg", item(items.indexOf(i)).url_original);
        assertSaved(full, "S00px_", i);
    }

    @Test
    public void sortOrderOnEachSite() {
        launch(false);
        // Navigation item 1 is selected once; every pick below is expected to list by the Sort
        // paired with that site in the table.
        activity.getSupportActionBar().setSelectedNavigationItem(1);
        Object[][] sites = {{Site.badfon, Sort.VOTES}, {Site.wallbase, Sort.VOTES}, {Site.deviantart, Sort.VOTES},
                {Site.imgur, Sort.DOWNLOADS}, {Site.S00px, Sort.VOTES}};
        for (Object[] s : sites) {
            pick((Site) s[0]);
            // Catalog 0 means any category, since select filters on category only when catalog >
            // 1.
            assertListed((Site) s[0], catalogue.select(0, null, null, false, (Sort) s[1]));
        }
    }

    @Test
    public void searchOnEachSiteAndColourOnBadfon() {
        launch(false);
        for (Site site : new Site[] {Site.badfon, Site.wallbase, Site.deviantart, Site.imgur, Site.flickr, Site.S00px}) {
            pick(site);
            TestSupport.search("cat");
            // select matches "cat" against a title substring, the category name, or a whole tag
            // ignoring case, so an item tagged "Cat" counts but one tagged only "cats" does not.
            assertListed(site, catalogue.select(0, "cat", null, false, Sort.DATE));
        }
        pick(Site.badfon);
        TestSupport.pickColour(activity, 26); // FF3300
        // hasColor keeps items within 64 on every channel: FF0000 matches FF3300 (green 0 vs 51),
        // while 808080 does not (red 128 vs 255).
        assertListed(Site.badfon, catalogue.select(0, null, "FF3300", false, Sort.DATE));
    }

    @Test
    public void categoryOnEachSite() {
        launch(false);
        for (Site site : new Site[] {Site.badfon, Site.wallbase, Site.deviantart, Site.imgur, Site.flickr, Site.S00px}) {
            pick(site);
            category(CITY);
            // The same category on every site: the listing must hold only catalog-6 items, newest
            // first.
            assertListed(site, catalogue.select(CITY, null, null, false, Sort.DATE));
        }
    }

    @Test
    public void nsfwSettingOnEachSiteAndImgursNsfwListing() {
        // With the NSFW preference on, each listing below is expected to keep NSFW items.
        launch(true);
        for (Site site : new Site[] {Site.wallbase, Site.deviantart, Site.S00px}) {
            pick(site);
            assertListed(site, catalogue.select(0, null, null, true, Sort.DATE));
        }
        // flickr's NSFW results are checked through a search rather than the plain listing.
        pick(Site.flickr);
        TestSupport.search("girl");
        assertListed(Site.flickr, catalogue.select(0, "girl", null, true, Sort.DATE));
        pick(Site.imgur);
        // 36 is the last catalog, "erotic" at CATEGORIES[34], and grid cell 34.
        category(36);
        assertListed(Site.imgur, catalogue.select(36, null, null, true, Sort.DATE));
        // The first item of imgur's NSFW listing must be typed as a GIF.
        assertEquals(ItemInfo.ImageType.gif, item(0).imageType);
    }

    private void launch(boolean nsfw) {
        catalogue = TestSupport.server().catalogue;
        // Committed synchronously before launching, so the value is stored when the activity
        // starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("goodfon_nsfw", nsfw).commit();
        activity = TestSupport.launch();
    }

    private void pick(Site site) {
        ((Spinner) activity.findViewById(R.id.spinner_site)).setSelection(site.ordinal());
        // Waits for LinksHolder to report the new site before anything reads the listing.
        TestSupport.waitUntil("site " + site, () -> LinksHolder.getInstance().getSite() == site);
    }

    private void category(int catalog) {
        // navigate(activity, 1) shows the category grid; the clicked cell is catalog - 2, e.g. 14
        // gives 12, the same offset Catalogue.CATEGORIES uses.
        TestSupport.navigate(activity, 1);
        ((AdapterView<?>) activity.findViewById(R.id.category_grid)).performItemClick(null, catalog - 2, catalog - 2);
    }

    /**
     * Launches with NSFW off, switches to the site, checks the default newest-first listing, and
     * returns it as the expected order for position lookups.
     */
    private List<Catalogue.Item> browse(Site site) {
        launch(false);
        pick(site);
        List<Catalogue.Item> expected = catalogue.select(0, null, null, false, Sort.DATE);
        assertListed(site, expected);
        return expected;
    }

    private static ItemInfo item(int position) {
        // Returns the ItemInfo that LinksHolder holds at that position of its current catalog; it
        // needs no activity, only a listing already loaded.
        return LinksHolder.getInstance().getItemInfo(LinksHolder.getInstance().getCatalog(), position);
    }

    private static Catalogue.Item commented(List<Catalogue.Item> items) {
        for (Catalogue.Item i : items) {
            if (i.comments.size() > 1) {
                return i;
            }
        }
        // Fails with a message rather than returning null when the catalogue has no item with two
        // or more comments.
        throw new AssertionError("no commented item");
    }

    /** Opens the item and checks its dashboard: tags, then each comment's author and text. */
    private FullImageActivity openWithComments(int position, Catalogue.Item i) {
        FullImageActivity full = TestSupport.openItem(activity, position);
        ListView list = (ListView) full.findViewById(R.id.listDashboard);
        // Row 0 is the header with tags and texts, so a fully loaded dashboard has one row per
        // comment plus one.
        TestSupport.waitUntil("comments", () -> list.getAdapter().getCount() == i.comments.size() + 1);
        assertEquals(i.tags, tags(full));
        for (int n = 0; n < i.comments.size(); n++) {
            // n + 1 skips the header row.
            View row = list.getAdapter().getView(n + 1, null, list);
            assertEquals(i.comments.get(n).user, ((TextView) row.findViewById(R.id.comment_user)).getText().toString());
            assertEquals(i.comments.get(n).text, ((TextView) row.findViewById(R.id.comment_text)).getText().toString());
        }
        return full;
    }

    /** Shows the full image from the dashboard's preview and saves it: the file is named by the item's size. */
    private static void assertSaved(FullImageActivity full, String prefix, Catalogue.Item i) {
        ListView list = (ListView) full.findViewById(R.id.listDashboard);
        // Clicking the preview in row 0 loads the full image into the BigSurfaceView.
        list.getAdapter().getView(0, null, list).findViewById(R.id.imageView).performClick();
        BigSurfaceView surface = (BigSurfaceView) full.findViewById(R.id.bigSurfaceView);
        // Save is clicked only once the view holds its file, whose length the saved copy is
        // compared with.
        TestSupport.waitUntil("the full image", () -> surface.getFile() != null);
        shadowOf(full).clickMenuItem(R.id.menu_save);
        String name = prefix + i.id + "-" + i.width + "x" + i.height + ".jpg";
        // Equal byte lengths show that the saved file is the image that was displayed.
        assertEquals(surface.getFile().length(), new File(FileCache.getInstance().getSaveDir(), name).length());
    }

    private static List<String> tags(FullImageActivity full) {
        ListView list = (ListView) full.findViewById(R.id.listDashboard);
        // The gallery gets its adapter later, so this waits for it before the cells are counted.
        TestSupport.waitUntil("tags", () -> ((AdapterView<?>) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.gallery)).getAdapter() != null);
        // A header view is fetched again after the wait, since the one built inside the lambda was
        // not kept.
        AdapterView<?> gallery = (AdapterView<?>) list.getAdapter().getView(0, null, list).findViewById(R.id.gallery);
        List<String> tags = new ArrayList<>();
        for (int n = 0; n < gallery.getCount(); n++) {
            // Reads each cell's text in gallery order, giving the tags as shown.
            tags.add(((TextView) gallery.getAdapter().getView(n, null, gallery).findViewById(R.id.tag_item_textView))
                    .getText().toString());
        }
        return tags;
    }

    private static String dashboardText(FullImageActivity full, int id) {
        ListView list = (ListView) full.findViewById(R.id.listDashboard);
        // Reads a TextView from header row 0 of the dashboard.
        return ((TextView) list.getAdapter().getView(0, null, list).findViewById(id)).getText().toString();
    }

    private void assertListed(Site site, List<Catalogue.Item> expected) {
        // imgur listings show ids prefixed "im"; other sites show them bare.
        TestSupport.assertListed(activity, site == Site.imgur ? "im" : "", expected);
    }
}
