/*
 * Main screen base class: onCreate sets the static singletons (links, preferences, database, file
 * cache), builds the layout, and attaches one FragmentNavigationManager as listener for the back
 * stack, the site spinner, the actions list and the search view, so navigation runs through that
 * object. The options menu adds the shared search view and shows the color item only for two
 * sites. onResume reads the saved site position and, only on the first resume after onCreate,
 * either starts a tag search from the launch intent or switches to the saved site and may show the
 * change log. onDestroy closes the database singleton that onCreate set up.
 */
package com.braneno.goodfonandroid.activities;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.cache.DataBaseSqlite;
import com.braneno.goodfonandroid.cache.FileCache;
import com.braneno.goodfonandroid.fragments.FragmentNavigationManager;
import com.braneno.goodfonandroid.receivers.AlarmScheduledReceiver;
import com.braneno.goodfonandroid.services.AutoChangeService;
import com.braneno.goodfonandroid.sites.PreferencesMan;
import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.sites.SitesManager.Site;
import com.braneno.goodfonandroid.utils.AppUtils;
import com.braneno.goodfonandroid.utils.ChangeLog;
import com.braneno.goodfonandroid.utils.LinksHolder;
import com.braneno.goodfonandroid.utils.Utils;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import shared.ui.actionscontentview.ActionsContentView;

@SuppressWarnings("deprecation")
public abstract class GoodFonActivityMain extends SherlockFragmentActivity {

    @Override
    protected void onDestroy() {
        // The database is closed before the superclass teardown; it was set up in onCreate of this
        // activity.
        DataBaseSqlite.getInstance().close();
        super.onDestroy();
    }

    public final boolean isActionsShown()
    {
        // Returns false before the content view has been found instead of throwing.
        return (viewActionsContentView!=null) && viewActionsContentView.isActionsShown();
    }
    public ActionsContentView viewActionsContentView;
    public FragmentNavigationManager fragmentNavigationManager;
    public  Spinner spinnerSiteSelect;
    public  ArrayAdapter<CharSequence> listSortOrder;
    /**
     * Static, so it is shared by every instance; it is created in onCreate and used by
     * onCreateOptionsMenu and onResume.
     */
    public static  SearchView searchView;
    private static final Executor loginTaskExecutor = Executors.newCachedThreadPool();
    public static String loadedActivityClass;
    public static int allMemory;

    @Override
    public void onCreate( Bundle savedInstState )
    {
        super.onCreate( savedInstState );
        Utils.log("onCreate");
        // Set on each onCreate and cleared by the first onResume, so intent handling and the
        // change log run once per created instance, not on every resume.
        isFirstStart=true;


        // First set up the UI.
        loadedActivityClass=getClass().getName();

        setContentView(R.layout.activity_main);


        ActivityManager am = ((ActivityManager) getSystemService( Context.ACTIVITY_SERVICE));
        // getMemoryClass gives megabytes; shifting left by 10 multiplies by 1024, so a class of 64
        // gives 65536, a figure in kilobytes.
        allMemory = am.getMemoryClass()<<10;

        Context context = getApplicationContext();
        // static data
        LinksHolder.getInstance().readResources(context);
        // These singletons are set up here, before the navigation manager is created and its
        // listeners are attached.
        PreferencesMan.init(context);
        DataBaseSqlite.init(context);
        FileCache.init(context);

        // The main content view.
        viewActionsContentView = (ActionsContentView) findViewById(
                R.id.actionsContentView1);


        ActionBar ab=getSupportActionBar();

        SitesManager.setActionBarIcon(ab,Site.goodfon);


        // The search view is built with the action bar's themed context so it matches the action
        // bar styling.
        Context ctx=ab.getThemedContext();


        // Setup the sort order list.
        listSortOrder =ArrayAdapter.createFromResource(this, R.array.sort, R.layout.sherlock_spinner_dropdown_item);
        listSortOrder .setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);

        // The fragment navigation manager.
        fragmentNavigationManager = new FragmentNavigationManager(this);
        // The navigation manager must exist before it is attached here and to the spinner, actions
        // list and search view below.
        getSupportFragmentManager().addOnBackStackChangedListener(fragmentNavigationManager);

        // Setup the spinners.


        spinnerSiteSelect=(Spinner)findViewById(R.id.spinner_site);
        spinnerSiteSelect.setAdapter(ArrayAdapter.createFromResource(
                this, R.array.servers, R.layout.sherlock_spinner_dropdown_item));
        spinnerSiteSelect.setOnItemSelectedListener(fragmentNavigationManager);
        // Setup the list of actions.
        ((ListView) this.findViewById(R.id.actions)).setOnItemClickListener(fragmentNavigationManager);

        // The search query view.
        searchView= new SearchView(ctx);
        searchView.setQueryHint("flowers…");
        searchView.setIconifiedByDefault(true);
        searchView.setSubmitButtonEnabled(true);
        searchView.setOnSearchClickListener(fragmentNavigationManager);

        // Schedules the next auto-change alarm from the saved auto-enabled preference.
        AlarmScheduledReceiver.checkScheduleNext(this, PreferencesMan.getIsAutoEnabled(this));

        AppUtils.setStyledActionBarTheme(this);

    }

    public abstract boolean isFull();

    public MenuItem colorSearchMenu;


    private boolean isFirstStart;

    @Override
    public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
        Utils.log("onCreateOptionsMenu");

        getSupportMenuInflater().inflate(R.menu.activity_good_fon, menu);
        menu.add("Search").setIcon(R.drawable.abs__ic_search).setActionView(searchView)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        // select color only for sites that support
        colorSearchMenu=menu.findItem(R.id.menu_color);
        Site site = LinksHolder.getInstance().getSite();
        // The item is looked up by id and may be absent from the inflated menu, hence the null
        // check.
        if(colorSearchMenu!=null){
            // Only goodfon and badfon show the color search; every other site hides it.
            if(site==Site.goodfon|| site== Site.badfon) {
                colorSearchMenu.setVisible(true);
            }
            else {
                colorSearchMenu.setVisible(false);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        Utils.log("onOptionsItemSelected");
        int itemId=item.getItemId();
        if (itemId == android.R.id.home) {
            viewActionsContentView.toggleActions();
        } else if (itemId == R.id.menu_settings) {
            Intent intent = new Intent(this, PreferencesActivity.class);
            intent.putExtra("isFull",false);
            startActivity(intent);

        } else if (itemId == R.id.menu_slideshow) {
            startActivity(new Intent(this,SlideShowActivity.class));
        } else if (itemId == R.id.menu_clearcache) {
            // Passing null clears the whole file cache with no callback.
            FileCache.getInstance().clear(null);
        } else if (itemId == R.id.menu_exit) {
            AppUtils.showCloseDialog(this);
        } else if (itemId == R.id.menu_color) {

            SitesManager.showColorSelectionDialog(this, LinksHolder.getInstance().getSite());

        }
        else if (itemId == R.id.set_auto_change) {
                    // The auto-change service is reinitialised, then the current navigation
                    // position and folder name are stored as its source.
                    AutoChangeService.reInit(this);
                    PreferencesMan.getInstance().setCurrentSourceToAuto(fragmentNavigationManager.getPosition(), fragmentNavigationManager.getFolderName());
                    Utils.alert(this, "Current source setted to auto wallpaper changer. See options to enable it");
                }


        // Every item, handled or not, is reported as consumed.
        return true;
    }



    @Override
    public boolean onSearchRequested()
    {
        return fragmentNavigationManager.onSearchRequested();

    }

    @Override
    protected void onPause() {
        Utils.log("onPause");
        fragmentNavigationManager.onActivityPause();
        super.onPause();
    }
    @Override
    public void onBackPressed() {
        // Because of short-circuiting, the navigation manager is asked only when the back stack is
        // empty; the default back action runs when entries remain or when the manager does not
        // handle it.
        if((getSupportFragmentManager().getBackStackEntryCount()>0) || (!fragmentNavigationManager.onBackPressed())) {
                super.onBackPressed();
        }
    }
    @Override
    protected void onResume() {
        Utils.log("onResume");

        Utils.log("init static");
        // Turns off HTTP keep-alive for the platform HTTP stack, so each request opens a new
        // connection.
        System.setProperty( "http.keepAlive", "false" );
        // Preferences are read on every resume, but the returned site position is used only on the
        // first one.
        int selectPosition=PreferencesMan.readPreferences(this);
            if(isFirstStart) {
                isFirstStart=false;
                Intent intent = getIntent();
                if (intent!=null) {
                    Utils.log("was intent");
                    String tag = intent.getStringExtra("tag");
                    // A non-empty "tag" extra starts a search: the tag becomes the filter and the
                    // query hint, and the "site" extra (default 0) selects the site.
                    if ((tag != null) && (!tag.isEmpty())) {
                        Utils.log("search by tag");

                        LinksHolder.getInstance().setFilter(tag);
                        int site= intent.getIntExtra("site", 0);
                        searchView.setQueryHint(tag);
                        fragmentNavigationManager.changeSite(site);
                        onSearchRequested();
                        // This branch returns early, so it calls super.onResume itself and skips
                        // the change log below.
                        super.onResume();
                        return;
                    }
                    else {
                        // Without a tag, the saved site position is used; when the intent is null,
                        // no site is changed here.
                        fragmentNavigationManager.changeSite(selectPosition);
                    }

                }
                ChangeLog cl = new ChangeLog(this);
                // The change log dialog is shown only when ChangeLog reports a first run.
                if (cl.firstRun())
                    cl.getLogDialog().show();
            }

        super.onResume();
    }
}
