/*
 * Intent service that changes the wallpaper in the background. onCreate sets up the shared link,
 * preference, database and file-cache singletons that the intent handler relies on, and onDestroy
 * closes the database. For each intent with auto-change enabled, it reads the download options and
 * builds a StateBundle cursor from them. It logs in first if credentials are stored, then walks
 * the cursor until a file comes back. It sets that file as the wallpaper, scaled to the
 * wallpaper's desired size, and records the change time whether or not auto-change was enabled.
 */
package com.braneno.goodfonandroid.services;

import android.app.IntentService;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.braneno.goodfonandroid.cache.DataBaseSqlite;
import com.braneno.goodfonandroid.cache.FileCache;
import com.braneno.goodfonandroid.fragments.FragmentNavigationManager.NavigationItem;
import com.braneno.goodfonandroid.services.autobundle.StateBundle;
import com.braneno.goodfonandroid.sites.PreferencesMan;
import com.braneno.goodfonandroid.sites.SitesManager.Site;
import com.braneno.goodfonandroid.threads.LoginTask;
import com.braneno.goodfonandroid.utils.BitmapUtils;
import com.braneno.goodfonandroid.utils.LinksHolder;
import com.braneno.goodfonandroid.utils.NetworkUtils;
import com.braneno.goodfonandroid.utils.Utils;

import java.io.File;
import java.io.IOException;

import org.apache.http.NameValuePair;

public class AutoChangeService extends IntentService
{
	private final static String SERVICE_NAME = AutoChangeService.class.getSimpleName();
	
	/**
	 * Scales the file to the wallpaper manager's desired minimum size before setting it. It
	 * returns true once loading completes without an IOException or OutOfMemoryError, even when
	 * the loader returns null and nothing is set. The bitmap is recycled in finally after
	 * setBitmap.
	 */
	private static boolean applyRescaledBitmap(File file, WallpaperManager wm)
    {
    	Bitmap bmp = null;
    	boolean result = false;
    	try
    	{
    		final int height = wm.getDesiredMinimumHeight();
    		final int width = wm.getDesiredMinimumWidth();
    	
			bmp = BitmapUtils.loadScaledBitmap(file, width, height);
			if (bmp != null)
				wm.setBitmap(bmp);
			result = true;
    	}
    	catch (OutOfMemoryError oome)
    	{
    		Utils.log("could not load wallpaper, out of memory");
    		if (bmp != null)
    		{
    			bmp.recycle();
    			Utils.gc();
    		}
    	}
    	catch (IOException ioex)
    	{
    		Utils.logEx();
    	}
    	finally
    	{
			if (bmp != null)
			{
				bmp.recycle();
			}
    	}
    	
		return result;
	}
	
	/**
	 * Resets page and position to zero and persists them, so the next run starts from the first
	 * item of the current source.
	 */
	public static void reInit(Context context)
	{
		//read settings			
		DownloadOptions dopts = PreferencesMan.readDownloadOptions(context);
		
		//create StateBundle
		StateBundle bundle = StateBundle.create(context, dopts);
		
		//save new bundle
		bundle.reInit();
		bundle.save();
	}
	
	public AutoChangeService()
	{
		super(SERVICE_NAME);
	}

	@Override
	public void onDestroy()
	{
		Utils.log("on destroy");		
		DataBaseSqlite.getInstance().close();
		super.onDestroy();
	}
	
	@Override
	public void onCreate()
	{
		Utils.log("on create");
		final Context context = getApplicationContext();				
		LinksHolder.getInstance().readResources(context);
		// Initialised before super.onCreate so the singletons exist before any intent reaches
		// onHandleIntent.
		PreferencesMan.init(context);
		DataBaseSqlite.init(context);
		FileCache.init(context);
		super.onCreate();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		Utils.log("auto changer intent come");
        
		final Context context = getApplicationContext();
				
		if(PreferencesMan.getIsAutoEnabled(context))
		{
			//read settings			
			DownloadOptions dopts = PreferencesMan.readDownloadOptions(context);
			
			//create StateBundle
			StateBundle bundle = StateBundle.create(context, dopts);
			
			Site site = dopts.site;
			
			NameValuePair userPass = PreferencesMan.getUserPass(site, context);
			if (userPass != null)
			{
				// The login is run synchronously on the service's worker thread, so it finishes
				// before any item is fetched.
				LoginTask.newLoginRunnable(site, userPass.getName(), userPass.getValue()).run();
			}
		
			File file = null;
			boolean disconnected = false;
			// There are at most ten attempts. Each attempt advances and saves the position even
			// when it succeeds, so the next intent continues with the following item; a null item
			// at position 3 saves position 4 and tries again.
			for (int i = 0; i < 10; ++i)
			{
				file = bundle.getItem();
				bundle.nextPosition();
				bundle.save();
				
				if (file != null)
					break;
				
				Utils.log("could not get item  bundle: " + bundle.printFields());
				
				//if internet disconnected -- do not loop
				if (NetworkUtils.isInternetDisonnected(context))
				{
					disconnected = true;
					break;
				}
			}
			
			if (!disconnected)
				applyRescaledBitmap(file, WallpaperManager.getInstance(context));
		}
		
		// Written on every intent, including when auto-change is disabled.
		PreferencesMan.setLastTimeChanged(context);
	}
	
	/**
	 * Holds the download settings read from preferences. The constructor turns the stored menu
	 * index into a NavigationItem by ordinal, so an index outside the enum's range throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static final class DownloadOptions
	{
		public DownloadOptions(int catalog, int isort, Site site, String filter, boolean isNsfwEnabled, int menuPosition, String fileName)
		{
			this.catalog = catalog;
			this.isort = isort;
			this.site = site;
			this.filter = filter;		
			this.isNsfwEnabled = isNsfwEnabled;
			this.fileName = fileName;
			this.menuPosition = NavigationItem.values()[menuPosition];
		}	
		public final int catalog;
		public final int isort;
		public final Site site;
		public final String filter;		
		public final boolean isNsfwEnabled;
		public final String fileName;
		public final NavigationItem menuPosition;
	}
}
