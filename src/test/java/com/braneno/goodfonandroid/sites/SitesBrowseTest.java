package com.braneno.goodfonandroid.sites;

import static org.junit.Assert.*;

import android.widget.AdapterView;
import android.widget.Spinner;

import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.TestSupport;
import com.braneno.goodfonandroid.activities.GoodFonActivity;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.LinksHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SitesBrowseTest {

    private AdapterView<?> browse(SitesManager.Site site) {
        TestSupport.server();
        org.robolectric.shadows.ShadowLog.stream = System.out;
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        GoodFonActivity main = Robolectric.buildActivity(GoodFonActivity.class).setup().get();
        ((Spinner) main.findViewById(R.id.spinner_site)).setSelection(site.ordinal());
        TestSupport.waitUntil("site " + site, () -> LinksHolder.getInstance().getSite() == site);
        for (int k = 0; k < 20; k++) { org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500)); try { Thread.sleep(300);} catch (Exception e) {}
            AdapterView<?> g = (AdapterView<?>) main.findViewById(R.id.grid_view);
            android.support.v4.app.Fragment f = main.getSupportFragmentManager().findFragmentByTag("ALL");
            try { System.out.println("DBG frag " + f + " added " + (f == null ? null : f.isAdded() + " view " + f.getView() + " parent " + (f.getView() == null ? null : f.getView().getParent()) + " state " + field(f, "mState") + " anim " + field(f, "mAnimatingAway") + " after " + field(f, "mStateAfterAnimating"))); } catch (Exception e) { e.printStackTrace(); }
            System.out.println("DBG holder " + LinksHolder.getInstance().getSize(0) + " grid " + (g == null ? null : g.getCount() + " " + System.identityHashCode(g) + " " + g.isShown()));
        }
        TestSupport.waitUntil("the grid", () -> main.findViewById(R.id.grid_view) != null
                && ((AdapterView<?>) main.findViewById(R.id.grid_view)).getCount() > 0);
        AdapterView<?> grid = (AdapterView<?>) main.findViewById(R.id.grid_view);
        System.out.println(site + " count " + grid.getCount());
        for (int i = 0; i < grid.getCount(); i++) {
            ItemInfo ii = LinksHolder.getInstance().getItemInfo(0, i);
            System.out.println(" " + ii.sid + " " + ii.sizes + " " + ii.url_small + " " + ii.url_original + " " + ii.url_site);
        }
        return grid;
    }

    static Object field(Object o, String n) throws Exception { java.lang.reflect.Field f = android.support.v4.app.Fragment.class.getDeclaredField(n); f.setAccessible(true); return f.get(o); }
    @Test
    public void direct() {
        TestSupport.server();
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Robolectric.buildActivity(GoodFonActivity.class).setup();
        Object[][] cases = {{1,0,"",0,false},{2,0,"",0,false},{3,0,"",0,false},{1,0,"",1,false},{1,0,"",2,false},{1,0,"",3,false},{1,1,"cat",0,false},{1,1,"color:ff3300",0,false},{1,6,"",0,false},{1,14,"",0,false},{1,0,"",0,true},{1,36,"",0,false},{1,36,"",2,false},{1,1,"cat",1,true}};
        for (SitesManager.Site site : SitesManager.Site.values()) {
            if (site == SitesManager.Site.goodfon) continue;
            for (Object[] c : cases) {
                java.util.List<ItemInfo> l = LinksDownloader.createLinksDownloader(site, (Integer) c[0], (Integer) c[1], (String) c[2], (Integer) c[3], (Boolean) c[4]).downloadLinks();
                StringBuilder b = new StringBuilder();
                for (ItemInfo ii : l) b.append(ii.sid).append(' ');
                System.out.println("DIRECT " + site + " " + java.util.Arrays.toString(c) + " " + l.size() + ": " + b);
            }
        }
    }
    @Test
    public void badfon() {
        browse(SitesManager.Site.badfon);
    }
    @Test
    public void wallbase() {
        browse(SitesManager.Site.wallbase);
    }
    @Test
    public void deviantart() {
        browse(SitesManager.Site.deviantart);
    }
    @Test
    public void imgur() {
        browse(SitesManager.Site.imgur);
    }
    @Test
    public void flickr() {
        browse(SitesManager.Site.flickr);
    }
    @Test
    public void s00px() {
        browse(SitesManager.Site.S00px);
    }
}
