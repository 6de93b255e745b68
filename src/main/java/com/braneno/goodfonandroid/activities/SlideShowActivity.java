/*
 * Runs a slideshow over the items of the catalog page that LinksHolder reports when the activity
 * is created. step() moves the position round that page, tells the handler a load has started, and
 * gives the fetch to one worker thread. loadBitmap runs the site's parser, takes the original
 * image from the file cache or downloads it, and scales it to the screen, then passes the result
 * to SlideShowHandler. The runnable given to the handler calls step(1) for the next slide. Menu
 * items pause or resume the handler, step either way, or enter full screen. onDestroy empties the
 * handler's queue and stops the worker.
 */
package com.braneno.goodfonandroid.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.cache.FileCache;
import com.braneno.goodfonandroid.handler.SlideShowHandler;
import com.braneno.goodfonandroid.sites.ImageParser;
import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.utils.BitmapUtils;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.ItemLoadState;
import com.braneno.goodfonandroid.utils.LinksHolder;
import com.braneno.goodfonandroid.utils.NetworkUtils;
import com.braneno.goodfonandroid.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows the items of the LinksHolder page the main screen shows, one after another, with the
 * effect chosen in the settings (pref_slideshow_effect).
 */
public class SlideShowActivity extends SherlockActivity {
    /**
     * A single thread, so loads run one at a time in the order they were asked for.
     */
    private final ExecutorService loader = Executors.newSingleThreadExecutor();
    private SlideShowHandler handler;
    private MenuItem menuPause;
    private MenuItem menuResume;
    private int page;
    /**
     * Starting at -1 makes the first step(1) land on item 0: (-1 + 1 + size) % size = 0.
     */
    private int position = -1;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slideshow);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Read once, so the slideshow stays on this page even if the catalog changes later.
        page = LinksHolder.getInstance().getCatalog();

        final ImageView imageView = (ImageView) findViewById(R.id.slideshowImageView);
        // A tap leaves full screen.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                setFullScreen(false);
            }
        });
        // "alpha" is the effect used while the preference is unset.
        final String effect = PreferenceManager.getDefaultSharedPreferences(this).getString("pref_slideshow_effect", "alpha");
        handler = new SlideShowHandler(imageView, effect, new Runnable() {
            @Override
            public void run() {
                step(1);
            }
        });
        step(1);
    }

    @Override
    protected void onDestroy() {
        // Drops every pending message and callback of the handler, so nothing queued runs after
        // the activity is gone.
        handler.removeCallbacksAndMessages(null);
        // shutdownNow interrupts a running load and makes isShutdown() true, which step() checks
        // when a late callback arrives.
        loader.shutdownNow();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getSupportMenuInflater().inflate(R.menu.activity_slideshow, menu);
        menuPause = menu.findItem(R.id.menu_slideshow_pause);
        menuResume = menu.findItem(R.id.menu_slideshow_resume);
        // Only Pause shows at first; the two items swap on each choice.
        menuResume.setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
        } else if (itemId == R.id.menu_slideshow_pause || itemId == R.id.menu_slideshow_resume) {
            // Both items share this branch; paused is true only for the Pause item.
            final boolean paused = itemId == R.id.menu_slideshow_pause;
            handler.setPaused(paused);
            menuPause.setVisible(!paused);
            menuResume.setVisible(paused);
        } else if (itemId == R.id.menu_slideshow_next) {
            step(1);
        } else if (itemId == R.id.menu_slideshow_prev) {
            step(-1);
        } else if (itemId == R.id.menu_slideshow_fullscreen) {
            setFullScreen(true);
        }
        // Returns true for every item, including ones not matched above.
        return true;
    }

    private void setFullScreen(final boolean on) {
        // With FLAG_FULLSCREEN as the mask, only that flag is set or cleared; other window flags
        // stay.
        getWindow().setFlags(on ? WindowManager.LayoutParams.FLAG_FULLSCREEN : 0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (on) {
            getSupportActionBar().hide();
        } else {
            getSupportActionBar().show();
        }
    }

    /**
     * Moves d items on, round the page, and loads that item on the worker thread.
     */
    private void step(final int d) {
        final int size = LinksHolder.getInstance().getSize(page);
        // Nothing to show, or a load ended after onDestroy.
        if (size == 0 || loader.isShutdown()) {
            return;
        }
        // Adding size keeps the sum non-negative when stepping back. Example with size 5 and
        // position 0: (0 - 1 + 5) % 5 = 4, the last item.
        position = (position + d + size) % size;
        final ItemInfo ii = LinksHolder.getInstance().getItemInfo(page, position);
        final DisplayMetrics dm = getResources().getDisplayMetrics();
        // Called on the UI thread before the load is queued.
        handler.startLoading();
        loader.execute(new Runnable() {
            @Override
            public void run() {
                // The screen size is read from the display metrics taken on the UI thread.
                // showBitmap is reached from the worker and may get null.
                handler.showBitmap(loadBitmap(ii, dm.widthPixels, dm.heightPixels));
            }
        });
    }

    /**
     * The original image through the file cache, scaled to about the screen; null on failure.
     */
    private static Bitmap loadBitmap(final ItemInfo ii, final int width, final int height) {
        try {
            // The site is picked by using site_id as an index into Site.values(), and its parser
            // runs before the cache lookup.
            ImageParser.createImageParser(SitesManager.Site.values()[ii.site_id], ii).parse();
            final File file = FileCache.getInstance().get(ii, ItemLoadState.original_size);
            // A cached file is used as it is. Otherwise the file is downloaded, and a failed
            // download deletes whatever it left behind.
            if (!file.exists() && !NetworkUtils.downloadToFile(file, ii.url_original, ii)) {
                file.delete();
                return null;
            }
            return BitmapUtils.loadScaledBitmap(file, width, height);
        } catch (IOException e) {
            Utils.logEx();
            return null;
        }
    }
}
