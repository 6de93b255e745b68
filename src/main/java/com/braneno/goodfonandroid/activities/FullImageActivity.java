/*
 * Shows one wallpaper item full screen and offers actions on it. onCreate reads the "page" and
 * "position" extras, looks the ItemInfo up in the LinksHolder singleton, records it in
 * DataBaseSqlite and prepares a BigSurfaceView sized for the wallpaper. If comments are off, a
 * UrlParser starts loading the full image at once. If they are on, a DashboardMediator first shows
 * a preview, tags and comments, and the full image is only loaded when the preview is tapped. The
 * action-bar items stay hidden until that tap, so onCreateOptionsMenu must have filled the menu
 * fields before the mediator's click handler calls setMenusVisible.
 */
package com.braneno.goodfonandroid.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.braneno.bigimageview.BigSurfaceView;
import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.cache.DataBaseSqlite;
import com.braneno.goodfonandroid.cache.FileCache;
import com.braneno.goodfonandroid.cache.MemoryCache;
import com.braneno.goodfonandroid.interfaces.ImageDisplayer;
import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.threads.DownloadInNotification;
import com.braneno.goodfonandroid.threads.SetBackgroundAsync;
import com.braneno.goodfonandroid.threads.UrlParser;
import com.braneno.goodfonandroid.utils.AppUtils;
import com.braneno.goodfonandroid.utils.Comments;
import com.braneno.goodfonandroid.utils.FileUtils;
import com.braneno.goodfonandroid.utils.ImageLoader;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.ItemLoadState;
import com.braneno.goodfonandroid.utils.LinksHolder;
import com.braneno.goodfonandroid.utils.MyMediaConnectorClient;
import com.braneno.goodfonandroid.utils.NetworkUtils;
import com.braneno.goodfonandroid.utils.SurfaceLoader;
import com.braneno.goodfonandroid.utils.Utils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Random;

/**
 * Every menu action works on the single itemInfo chosen in onCreate. Actions that need the image
 * file read it from the surface, which returns null until the image has been loaded.
 */
@SuppressWarnings({"deprecation", "UnusedDeclaration"})
public class FullImageActivity extends SherlockActivity {
    // Only used as the source of the random colour that Utils.setProgressBarColor gives the
    // progress bar.
    private final Random rColor = new Random();
    private BigSurfaceView surface;
    private ItemInfo itemInfo;
    // The four entries in menus and this item are always shown in opposite states by
    // setMenusVisible.
    private MenuItem menusOriginal;
    private final MenuItem[] menus = new MenuItem[4];
    // Sizes text of the item when the activity opens, used as the first title; onInfoLoaded may
    // later replace the title with parsed sizes.
    private String sizesOriginal;
    // Desired minimum wallpaper size read in onCreate. The same pair is given to the surface's
    // selection and later to SetBackgroundAsync when the wallpaper is applied.
    int requestedWallHeight;
    int requestedWallWidth;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        // Missing extras make getExtras() null, and a failed lookup leaves itemInfo null. Either
        // way the resulting exception is caught, logged and the activity finishes before any view
        // is set up.
        try {
            final int page = intent.getExtras().getInt("page");
            final int position = intent.getExtras().getInt("position");
            itemInfo = LinksHolder.getInstance().getItemInfo(page, position);
            sizesOriginal = itemInfo.sizes;
        }
        catch(Exception e) {
            Utils.log("Error while get intent params: " + e.getMessage());
            finish();
            return;
        }


        // Window features must be requested before setContentView, so these two calls have to stay
        // above it; the overlay modes let the bars float over the image.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        requestWindowFeature(Window.FEATURE_ACTION_MODE_OVERLAY);

        setContentView(R.layout.full_image);

        final ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        supportActionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.ab_bg_black));
        AppUtils.setStyledActionBarTheme(this);
        SitesManager.setActionBarIcon(supportActionBar, LinksHolder.getInstance().getSite());
        supportActionBar.setTitle(sizesOriginal);

        final ProgressBar pgb = (ProgressBar)findViewById(R.id.pg);
        Utils.setProgressBarColor(pgb, rColor);
        // The progress bar carries the small-image URL as its tag before it is handed to UrlParser
        // or the mediator.
        pgb.setTag(itemInfo.url_small);

        // The opened item is written to the database under its index before any loading starts.
        DataBaseSqlite.getInstance().addItem(itemInfo, itemInfo.index);

        surface = (BigSurfaceView)findViewById(R.id.bigSurfaceView);

        // WallpaperManager reports the desired minimum size. Width and height are read separately
        // and passed in width-then-height order to setSelectionRequestedSizes.
        requestedWallHeight = WallpaperManager.getInstance(this).getDesiredMinimumHeight();
        requestedWallWidth = WallpaperManager.getInstance(this).getDesiredMinimumWidth();
        surface.setSelectionRequestedSizes(requestedWallWidth, requestedWallHeight);

        // One loader instance serves both branches below, so the full image always ends up on the
        // same surface.
        final ImageDisplayer surfaceLoader = new SurfaceLoader(this, surface);

        // With comments on, setOnDownloadButtonListener decides when the full image is parsed and
        // displayed; with comments off, parsing starts immediately with the loader and progress
        // bar.
        if(LinksHolder.getInstance().isShowComments()) {
            final DashboardMediator dashBoardMediator = new DashboardMediator(this);
            dashBoardMediator.loadSmallImage(itemInfo);
            dashBoardMediator.setOnDownloadButtonListener(itemInfo, surfaceLoader, pgb);
        }
        else {
            new UrlParser(itemInfo, surfaceLoader, pgb).execute();
        }
    }

    // Keeps references to the menu items so setMenusVisible can toggle them later. With comments
    // on, the four action items start hidden and only Original is shown, until the dashboard
    // preview is tapped.
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getSupportMenuInflater().inflate(R.menu.menu_full_image, menu);
        menus[0] = menu.findItem(R.id.menu_apply);
        menus[1] = menu.findItem(R.id.menu_save);
        menus[2] = menu.findItem(R.id.menu_share);
        menus[3] = menu.findItem(R.id.menu_tags);
        menusOriginal = menu.findItem(R.id.menu_original);

        if(LinksHolder.getInstance().isShowComments()) {
            setMenusVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    // true shows apply, save, share and tags and hides Original; false does the reverse. The
    // fields are null until onCreateOptionsMenu has run.
    private void setMenusVisible(boolean b) {
        for(final MenuItem item : menus) {
            item.setVisible(b);
        }
        menusOriginal.setVisible(!b);
    }

    // Every branch ends by returning true, so every item is reported as handled, including unknown
    // ids.
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        if(itemId == android.R.id.home) {
            finish();
        } else if(itemId == R.id.menu_apply) {

            // The anonymous callback below captures this local copy of the surface field.
            final BigSurfaceView surface = this.surface;
            // While the action mode is open, the surface accepts a selection. Apply sets the
            // wallpaper from it, the 1:1 item scales the image to the selection, and closing the
            // mode switches selection off again.
            startActionMode(new ActionMode.Callback() {

                @Override
                public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
                    getSupportMenuInflater().inflate(R.menu.full_image_select, menu);
                    surface.setSelectEnabled(true);
                    getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.ab_bg_black));
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
                    // Returning false tells the action mode that its menu did not change.
                    return false;
                }

                @Override
                public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {

                    final int itemId = item.getItemId();
                    if(itemId == R.id.menu_wall_apply) {
                        // The apply is recorded in the database first, then SetBackgroundAsync
                        // gets the surface and the requested wallpaper size.
                        DataBaseSqlite.getInstance().addApplyLast();
                        new SetBackgroundAsync(FullImageActivity.this, surface, requestedWallWidth, requestedWallHeight).execute();
                    } else if(itemId == R.id.menu_wall_11) {
                        surface.scaleToSelection();
                    }
                    return true;
                }

                @Override
                public void onDestroyActionMode(final ActionMode mode) {
                    surface.setSelectEnabled(false);
                }

            });

        } else if(itemId == R.id.menu_save) {
            // Without external storage there is nowhere to save, so the user is told and nothing
            // else runs.
            if(FileCache.getInstance().haveNoSDCard()) {
                Utils.alert(FullImageActivity.this, R.string.insert_sdcard);
                return true;
            }

            // A null file means the image is not yet available on the surface, so the user is
            // asked to wait.
            final File file = surface.getFile();
            if(file == null) {
                Utils.alert(FullImageActivity.this, getString(R.string.wait_for_download));
                return true;
            }

            try {
                // The save target comes from FileCache for the save_original state of this item.
                final File cachedFile = FileCache.getInstance().get(itemInfo, ItemLoadState.save_original);
                final String targetPath = cachedFile.getAbsolutePath();
                // If the shown file already is the target, or the target already exists, the item
                // is reported as saved and marked in the database without copying again.
                if(file.getAbsolutePath().equals(targetPath) || cachedFile.exists()) {
                    Utils.log("same file");
                    Utils.alert(FullImageActivity.this, getString(R.string.fia_saved) + " " + targetPath);
                    DataBaseSqlite.getInstance().changeItem(itemInfo, 666);
                    return true;
                }

                // Nothing is reported to the user when the copy fails; only an exception gets
                // logged. The partial file is deleted, so the next save copies again.
                if(cachedFile.exists() || cachedFile.createNewFile()) {
                    // After a successful copy the item is marked, the user sees the path, and a
                    // MyMediaConnectorClient is constructed for that path; the object itself is
                    // not kept.
                    if(FileUtils.copyFile(file, cachedFile)) {
                        DataBaseSqlite.getInstance().changeItem(itemInfo, 666);
                        Utils.alert(FullImageActivity.this, getString(R.string.fia_saved) + " " + targetPath);
                        new MyMediaConnectorClient(FullImageActivity.this, targetPath);
                    } else {
                        cachedFile.delete();
                    }
                }
                else {
                    Utils.log("couldnt create file");
                }
            }
            catch (Exception e) {
                Utils.logEx(e);
            }
        } else if(itemId == R.id.menu_original) {
            // Without an original URL this item does nothing.
            if(itemInfo.url_original != null) {
                new DownloadInNotification(itemInfo, FullImageActivity.this).downloadWithDialog();
            }
        } else if(itemId == R.id.menu_site) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(itemInfo.url_site)));
        } else if(itemId == R.id.menu_fav) {
            // The favourite is counted in the database before SitesManager starts the task that
            // adds it.
            DataBaseSqlite.getInstance().addFavLast();
            SitesManager.addFavStartTask(itemInfo);
        } 
        else if(itemId == R.id.menu_share) {
            final File file = surface.getFile();
            if(file == null) {
                Utils.alert(this, getString(R.string.wait_for_download));
                return true;
            }

            // Share puts the item's site URL on the clipboard as plain text, then offers the local
            // image file as a JPEG stream through a chooser.
            final ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
            final ClipData clip = ClipData.newPlainText("GoodFon", itemInfo.url_site);
            clipboard.setPrimaryClip(clip);
            Uri uri = Uri.fromFile(file);
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/jpeg");
            intent.putExtra(Intent.EXTRA_SUBJECT, "GoodFon Android");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(Intent.createChooser(intent, getString(R.string.full_image_share_via)));
        }
        else if(itemId == R.id.menu_tags) {
            // Without tags only a log line is written and no dialog opens.
            if(itemInfo.tags == null || itemInfo.tags.length == 0) {
                Utils.log("no tags in itemInfo");
                return true;
            }

            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Ids and names are parallel arrays: the name clicked at index which selects the id at
            // the same index.
            final String[] tagIds = itemInfo.getTagsIds();
            builder.setItems(itemInfo.getTagsNames(), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    final String tag = tagIds[which];
                    try {
                        // The list activity is loaded by class name from
                        // GoodFonActivityMain.loadedActivityClass. It gets the tag and the site
                        // ordinal, CLEAR_TOP returns to an existing instance, and this activity
                        // finishes. If the class is not found, the dialog closes and nothing
                        // starts.
                        Intent intent = new Intent(FullImageActivity.this, Class.forName(GoodFonActivityMain.loadedActivityClass));
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("tag", tag);
                        intent.putExtra("site", LinksHolder.getInstance().getSite().ordinal());
                        startActivity(intent);
                        finish();
                    }
                    catch (ClassNotFoundException ignored) {}
                }
            }).setPositiveButton(R.string.changelog_ok_button, null).setTitle(R.string.find_by_tags);

            builder.create().show();
        }

        return true;
    }

    // Runs the comment dashboard shown over the full-image screen. The activity calls
    // loadSmallImage, then setOnDownloadButtonListener; parser results come back through
    // onInfoLoaded. A tap on the preview hides everything and loads the full image. Once
    // isDashboardDisappeared is set, every later call leaves the views alone.
    static final class DashboardMediator {

        private ImageView imageView;
        private WebView webView;
        private ItemInfo itemInfo;
        /**
         * True once an original URL is known or the parser callback has run. ImageClickListener
         * reads it to choose between displaying at once and parsing first.
         */
        boolean isParsed;
        private Gallery gallery;
        private TextView textView;
        private ProgressBar progressBar;
        private ListView listDashboard;
        private LinearLayout dashboard;
        private FullImageActivity activity;

        private TextView textMisc;

        /**
         * isShowed becomes true once real comments have been shown, so the dashboard is not built
         * again. isDashboardDisappeared becomes true on the preview tap and blocks all further
         * dashboard work.
         */
        private boolean isShowed, isDashboardDisappeared;

        public DashboardMediator(final FullImageActivity activity) {
            // The dashboard is inflated without a parent. It is not added to the layout here; it
            // becomes row 0 of listDashboard through DashboardListAdapter. listDashboard comes
            // from the activity's layout, the other views from inside the dashboard.
            dashboard = (LinearLayout)activity.getLayoutInflater().inflate(R.layout.dashboard, null);
            gallery = (Gallery)dashboard.findViewById(R.id.gallery);
            textView = (TextView)dashboard.findViewById(R.id.fullTextView);
            progressBar = (ProgressBar)dashboard.findViewById(R.id.smallProgressBar);
            listDashboard = (ListView)activity.findViewById(R.id.listDashboard);
            textMisc = (TextView)dashboard.findViewById(R.id.dashboardMisc);
            webView = (WebView)dashboard.findViewById(R.id.webView);
            imageView = (ImageView)dashboard.findViewById(R.id.imageView);
            this.activity = activity;
        }

        public final void loadSmallImage(final ItemInfo ii) {
            // Does nothing when ads are off or the dashboard is already gone. GIF items get a
            // WebView page; other items get the ImageView, filled in the background. onInfoLoaded
            // then fills the text with whatever the item already holds.
            if(ii.showAdds && !isDashboardDisappeared) {
                listDashboard.setVisibility(View.VISIBLE);
                if(ItemInfo.ImageType.gif == ii.imageType) {
                    try {
                        webView.setVisibility(android.view.View.VISIBLE);
                        webView.getSettings().setAllowFileAccess(true);
                        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
                        webView.getSettings().setLoadWithOverviewMode(true);
                        webView.getSettings().setUseWideViewPort(true);
                        // Alpha 1 out of 255 makes the background white but almost fully
                        // transparent.
                        webView.setBackgroundColor(Color.argb(1, 255, 255, 255));
                        webView.setFocusable(false);
                        webView.setClickable(false);
                        // The big thumbnail URL is HTML-encoded into the img tag, which is
                        // stretched to the page height; String.valueOf turns a null URL into the
                        // text "null".
                        final String html = "<html><head></head><body style=\"text-align:center; margin: 0px;\n" +
                                "   padding: 0px;\"><img src=\"" + TextUtils.htmlEncode(String.valueOf(ii.url_thumb_big)) + "\" " +
                                "align=\"middle\" height = \"100%\" ></body></html>";
                        Utils.log(html);
                        webView.loadData(html, "text/html", "utf-8");
                    }
                    catch (Exception e) {
                        Utils.logEx(e);
                    }
                }
                else {
                    imageView.setVisibility(View.VISIBLE);
                    // Weak references let the background task finish without keeping the activity
                    // or the view reachable after they are gone.
                    imageView.setTag(ii.url_small);
                    ImageLoader.downloaderExecutor.execute(new FullImagePreviewLoaderRunnable(ii, new WeakReference<Activity>(activity), new WeakReference<ImageView>(imageView)));
                }
                onInfoLoaded(ii);
            }
        }

        /**
         * Called with the starting item from loadSmallImage and with the parsed item from the
         * UrlParser callback. After the preview tap activity is null, so the call does nothing.
         */
        final void onInfoLoaded(final ItemInfo ii) {
            if(activity != null) {
                if(ii.url_original != null) {
                    isParsed = true;
                }

                itemInfo = ii;

                // Parsed sizes, when present, replace the title set from sizesOriginal.
                if(ii.sizes != null) {
                    activity.getSupportActionBar().setTitle(ii.sizes);
                }

                // While ii.comments is null, an empty Comments object is shown and isShowed stays
                // false, so a later call with parsed comments builds the dashboard again. Once
                // real comments arrive, isShowed is set and later calls skip this block.
                if(ii.showAdds && !isShowed && !isDashboardDisappeared) {
                    if(itemInfo.tags != null && itemInfo.tags.length != 0) {
                        final String[] tagIds = itemInfo.getTagsIds();
                        final String[] tagNames = itemInfo.getTagsNames();
                        gallery.setAdapter(new TagsAdapter(activity, tagNames));
                        gallery.setOnItemClickListener(new TagOnItemClickListener(activity, tagIds));
                    }

                    Comments c = ii.comments;
                    if(c == null) {
                        c = new Comments();
                    }
                    else {
                        isShowed = true;
                    }

                    // The comments adapter is wrapped so that the dashboard view sits above the
                    // comments as the first list row.
                    listDashboard.setAdapter(new DashboardListAdapter(c.newCommentsAdapter(activity), dashboard));
                    textView.setText(ii.catalog_name);

                    // Fields are joined with " / " in the order user, date, favs, votes. For
                    // example user "u1", no date, favs "12" and votes "5" give "u1 / 12 / 5"; if
                    // votes is null, the text ends in " / ".
                    final StringBuilder misc = new StringBuilder();
                    if(ii.user != null) {
                        misc.append(ii.user).append(" / ");
                    }
                    if(ii.date != null) {
                        misc.append(ii.date).append(" / ");
                    }
                    if(ii.favs != null) {
                        misc.append(ii.favs).append(" / ");
                    }
                    if(ii.votes != null) {
                        misc.append(ii.votes);
                    }
                    textMisc.setText(misc.toString());
                }
            }
        }

        /**
         * With ads off, the dashboard list is hidden and the full image is parsed and displayed at
         * once. With ads on, the parser only fills the dashboard through onInfoLoaded, and the
         * full image waits for a tap on the preview. GIF items get no tap listener, so for them
         * the dashboard stays.
         */
        public final void setOnDownloadButtonListener(final ItemInfo itemInfo, final ImageDisplayer surfaceLoader, final ProgressBar pgb) {
            if(!isDashboardDisappeared) {
                if(!itemInfo.showAdds) {
                    listDashboard.setVisibility(View.GONE);
                    new UrlParser(itemInfo, surfaceLoader, pgb).execute();
                }
                else {
                    new UrlParser(itemInfo, new UrlParser.OnTaskEndListener() {
                        @Override
                        public final void onTaskEnd(ItemInfo ii) {
                            onInfoLoaded(ii);
                            // Set here even when the parsed item has no original URL; onInfoLoaded
                            // sets it only when one is present.
                            isParsed = true;
                        }
                    }).execute();

                    if(itemInfo.imageType != ItemInfo.ImageType.gif) {
                        imageView.setOnClickListener(new ImageClickListener(surfaceLoader, itemInfo, pgb));
                    }

                    Utils.log("set on click listener");
                }
            }
        }

        /**
         * Inner class, so it changes the mediator's own fields. The flag is set first so any later
         * onInfoLoaded or loadSmallImage call skips the dashboard. Then the views are hidden and
         * detached, the action menus are shown, and all view and activity references are dropped.
         */
        private final class ImageClickListener implements android.view.View.OnClickListener {
            private final ImageDisplayer surfaceLoader;
            private final ItemInfo itemInfo;
            private final ProgressBar pgb;

            public ImageClickListener(final ImageDisplayer surfaceLoader, final ItemInfo itemInfo, final ProgressBar pgb) {
                this.surfaceLoader = surfaceLoader;
                this.itemInfo = itemInfo;
                this.pgb = pgb;
            }

            @Override
            public final void onClick(final View v) {
                isDashboardDisappeared = true;
                imageView.setOnClickListener(null);
                gallery.setAdapter(null);
                gallery.setOnItemClickListener(null);
                gallery.setVisibility(View.GONE);
                imageView.setVisibility(View.GONE);
                webView.clearCache(true);
                webView.clearView();
                webView.setVisibility(View.GONE);
                textView.setVisibility(android.view.View.GONE);
                progressBar.setVisibility(View.GONE);
                dashboard.setVisibility(android.view.View.GONE);
                listDashboard.setAdapter(null);
                listDashboard.setVisibility(android.view.View.GONE);
                // Must run before activity is set to null below, because it is reached through
                // that reference.
                activity.setMenusVisible(true);
                activity = null;
                textMisc = null;
                webView = null;
                imageView = null;
                gallery = null;
                textView = null;
                progressBar = null;
                dashboard = null;
                listDashboard = null;

                // If parsing already finished, the captured item is displayed directly; otherwise
                // a new UrlParser parses it and then displays it.
                if(isParsed) {
                    surfaceLoader.displayImage(itemInfo, pgb);
                }
                else {
                    new UrlParser(itemInfo, surfaceLoader, pgb).execute();
                }
            }
        }

        /**
         * Opens the same tag search as the tag dialog in the options menu, for a gallery tap.
         * Gallery positions match tagIds because TagsAdapter lists the names in the same order.
         * Any exception is swallowed.
         */
        private static final class TagOnItemClickListener implements AdapterView.OnItemClickListener {
            private final String[] tagIds;
            private final Activity activity;

            public TagOnItemClickListener(final Activity activity, final String[] tagIds) {
                // Works on its own copy of the ids array.
                this.tagIds = new String[tagIds.length];
                System.arraycopy(tagIds, 0, this.tagIds, 0, tagIds.length);
                this.activity = activity;
            }

            @Override
            public final void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
                final String tag = tagIds[position];
                try {
                    Intent intent = new Intent(activity, Class.forName(GoodFonActivityMain.loadedActivityClass));
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("tag", tag);
                    intent.putExtra("site", LinksHolder.getInstance().getSite().ordinal());
                    activity.startActivity(intent);
                    activity.finish();
                }
                catch (Exception ignored) {
                }
            }

        }

        /**
         * Puts the dashboard in row 0 and shifts the comments down by one. With 3 comments,
         * getCount is 4, and position 2 shows comment index 1. The two view types keep the list
         * from handing the dashboard view to the comments adapter as a reused view.
         */
        private static final class DashboardListAdapter extends BaseAdapter {
            private final BaseAdapter commentsAdapter;
            private final LinearLayout dashboard;

            public DashboardListAdapter(final BaseAdapter commentsAdapter, final LinearLayout dashboard) {
                this.commentsAdapter = commentsAdapter;
                this.dashboard = dashboard;
            }

            public final int getItemViewType(final int position) {
                return position == 0 ? 0 : 1;
            }

            public final int getViewTypeCount() {
                return 2;
            }

            public final int getCount() {
                return commentsAdapter.getCount() + 1;
            }

            public final Object getItem(final int position) {
                return position;
            }

            public final long getItemId(final int position) {
                return position;
            }

            public final View getView(final int position, final View convertView, final ViewGroup parent) {

                View view = convertView;

                switch(getItemViewType(position)) {
                    case 0:
                        // The same dashboard instance is returned for row 0 every time;
                        // convertView is ignored.
                        view = dashboard;
                        break;
                    case 1:
                        view = commentsAdapter.getView(position - 1, view, parent);
                        break;
                }

                return view;

            }

        }

        /**
         * Runs on ImageLoader.downloaderExecutor and fills the preview ImageView. A cached big
         * thumbnail is applied and nothing else happens. Otherwise any cached small thumbnail is
         * shown first, then the big one is downloaded and applied. If that download fails or there
         * is no big URL, the small one is downloaded and applied instead.
         */
        public static final class FullImagePreviewLoaderRunnable implements Runnable {
            private final ItemInfo ii;
            private final WeakReference<Activity> activityRef;
            private final WeakReference<ImageView> imageViewRef;

            public FullImagePreviewLoaderRunnable(final ItemInfo ii, final WeakReference<Activity> activityRef, final WeakReference<ImageView> imageViewRef) {
                this.ii = ii;
                this.activityRef = activityRef;
                this.imageViewRef = imageViewRef;
            }

            @Override
            public final void run() {
                try {

                    //if have cached big thumb get it
                    Bitmap bmpThumbBig = getCachedBitmapBig();
                    if(bmpThumbBig == null) {

                        //if have cached small thumb - apply it
                        Bitmap bmp = getCachedBitmapSmall();
                        if(bmp != null) {
                            applyBitmap(bmp);
                        }

                        //download big thumb to file, put file to cache
                        boolean ok = false;
                        if(ii.url_thumb_big != null) {
                            File f = FileCache.getInstance().get(ii, ItemLoadState.big_thumb);
                            if(NetworkUtils.downloadToFile(f, ii.url_thumb_big, ii)) {
                                // Size is passed in KiB, truncated: a 150000-byte file gives 146.
                                FileCache.getInstance().put(f, (int)f.length() >> 10);
                                ok = true;
                            }
                        }

                        if(ok) {
                            //if downloaded - get big thumb
                            bmpThumbBig = getCachedBitmapBig();
                            //if got big thumb - apply it
                            if(bmpThumbBig != null) {
                                applyBitmap(bmpThumbBig);
                            }
                        }
                        else {
                            //if no big thumb - download small thumb to file, put file to cache
                            ok = false;
                            File file = FileCache.getInstance().get(ii, ItemLoadState.small_thumb);
                            if(NetworkUtils.downloadToFile(file, ii.url_small, ii)) {
                                FileCache.getInstance().put(file, (int)file.length() >> 10);
                                ok = true;
                            }

                            if(ok) {
                                //if downloaded get small thumb and apply it
                                bmp = getCachedBitmapSmall();
                                if(bmp != null) {
                                    applyBitmap(bmp);
                                }
                            }
                        }

                    }
                    else {
                        //if have big thumb - apply it
                        applyBitmap(bmpThumbBig);
                    }
                }
                catch (Exception e) {
                    // Any exception ends the task after a Utils.gc call and a log entry; the
                    // preview keeps whatever it already shows.
                    Utils.gc();
                    Utils.logEx(e);
                }
            }

            /**
             * The bitmap is set on the UI thread through Utils.runOnUI, and only if both the
             * activity and the view still exist; otherwise it is dropped.
             */
            private void applyBitmap(final Bitmap bitmap) {
                Activity activity;
                final ImageView imageView;
                if((activity = activityRef.get()) != null && (imageView = imageViewRef.get()) != null) {
                    Utils.runOnUI(activity, new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageBitmap(bitmap);
                        }
                    });
                }
            }

            /**
             * Checks the memory cache under url_small, then decodes the small_thumb file from
             * FileCache and stores the result in memory. Returns null when neither exists or the
             * decode fails.
             */
            private Bitmap getCachedBitmapSmall() {
                Bitmap bmp = null;
                bmp = (Bitmap)MemoryCache.getInstance().get(ii.url_small);
                if(bmp == null) {
                    File fileSmall = FileCache.getInstance().get(ii, ItemLoadState.small_thumb);
                    if(fileSmall.exists()) {
                        bmp = BitmapFactory.decodeFile(fileSmall.getAbsolutePath());
                        if(bmp != null) {
                            MemoryCache.getInstance().put(ii.url_small, bmp);
                        }
                    }
                }
                return bmp;
            }

            /**
             * Same lookup as the small one, keyed by url_thumb_big and the big_thumb file; always
             * null when there is no big URL.
             */
            private Bitmap getCachedBitmapBig() {
                Bitmap bmp = null;
                if(ii.url_thumb_big != null) {
                    bmp = (Bitmap)MemoryCache.getInstance().get(ii.url_thumb_big);
                    if(bmp == null) {
                        File fileBig = FileCache.getInstance().get(ii, ItemLoadState.big_thumb);
                        if(fileBig.exists()) {
                            bmp = BitmapFactory.decodeFile(fileBig.getAbsolutePath());
                            if(bmp != null) {
                                MemoryCache.getInstance().put(ii.url_thumb_big, bmp);
                            }
                        }
                    }
                }
                return bmp;
            }

        }

        /**
         * Shows tag names in the dashboard gallery from a private copy of the array, reusing rows
         * through a Holder kept in each view's tag.
         */
        private static final class TagsAdapter extends BaseAdapter {
            private final String[] items;
            private final LayoutInflater inflater;
            private static final class Holder {
                TextView text;
            }

            public TagsAdapter(final Activity activity, final String[] strings) {
                this.items = new String[strings.length];
                System.arraycopy(strings, 0, items, 0, strings.length);
                inflater = activity.getLayoutInflater();
            }

            @Override
            public final int getCount() {
                return items.length;
            }

            @Override
            public final Object getItem(final int position) {
                return position;
            }

            @Override
            public final long getItemId(final int position) {
                return position;
            }

            @Override
            public final View getView(final int position, final View view, final ViewGroup parent) {
                Holder holder = null;
                View convertView = view;

                // A new row is inflated without a parent, and its TextView is stored in a Holder
                // set as the row's tag.
                if(convertView == null) {
                    convertView = inflater.inflate(R.layout.tag_gallery_item, null);
                    holder = new Holder();
                    holder.text = (TextView)convertView.findViewById(R.id.tag_item_textView);
                    convertView.setTag(holder);
                }

                // A reused row brings back the holder from its tag.
                final Object tag = convertView.getTag();
                if(tag != null) {
                    holder = (Holder)tag;
                }

                // Text is only set when it differs; a null name leaves the row showing its
                // previous text.
                if(holder != null && items[position] != null) {
                    if(!items[position].equals(holder.text.getText())) {
                        holder.text.setText(items[position]);
                    }
                }

                return convertView;
            }
        }
    }



}
