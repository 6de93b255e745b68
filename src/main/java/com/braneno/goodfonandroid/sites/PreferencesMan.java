/*
 * Stores and reads app settings in the default SharedPreferences: site logins, auto-change source
 * and progress, save path, cache size, close options, a device id and a session id. Most members
 * are static and take a Context or SharedPreferences. The instance methods use the preferences
 * object captured by init, so init must run before getInstance. Auto-change settings written by
 * setCurrentSourceToAuto are read back by readDownloadOptions under the same auto_* keys.
 */
package com.braneno.goodfonandroid.sites;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.Display;

import com.braneno.goodfonandroid.activities.GoodFonActivityMain;
import com.braneno.goodfonandroid.services.AutoChangeService;
import com.braneno.goodfonandroid.services.autobundle.StateBundle;
import com.braneno.goodfonandroid.utils.LinksHolder;
import com.braneno.goodfonandroid.utils.Utils;

import java.io.File;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Singleton holder; the only instance is created by init and returned by getInstance.
 */
public class PreferencesMan {
	private static PreferencesMan instance;

	/**
	 * Set once in init; every instance method reads or writes through it.
	 */
	private SharedPreferences preferences;

	/**
	 * Returns the login as a pair with the username as name and the password as value, or null
	 * when either is empty. Sites without a case here (flickr, imgur, S00px) keep both strings
	 * empty and so always get null.
	 */
	public static NameValuePair getUserPass(final SitesManager.Site site, Context context) {
		SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(context);
		String username = "";
		String password = "";
		switch(site){
		// badfon shares the GoodFon keys, so one login serves both.
		case badfon:
		case goodfon:
			username =pm.getString("prefs_username_GoodFon", "");
			password = pm.getString("prefs_password_GoodFon", "");
			break;
		case wallbase:
			username = pm.getString("prefs_username_wallbase", "");
			password = pm.getString("prefs_password_wallbase", "");
			break;
		case deviantart:
			username = pm.getString("prefs_username_deviantart", "");
			password = pm.getString("prefs_password_deviantart", "");
			break;
		}
		if (username.isEmpty() || password.isEmpty()) {
			return null;
		}
		return new BasicNameValuePair(username, password);
	}


	/**
	 * Rebuilds the auto-change source saved by setCurrentSourceToAuto; an empty store yields
	 * catalog 0, sort 0, the first Site constant and an empty filter and folder.
	 */
	public static AutoChangeService.DownloadOptions readDownloadOptions(Context context){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		int catalog = pref.getInt("auto_catalog", 0);
		int isort = pref.getInt("auto_isort", 0);
		// The site is stored as an enum ordinal, so the order of Site constants must stay fixed;
		// an ordinal outside the enum throws ArrayIndexOutOfBoundsException.
		SitesManager.Site site = SitesManager.Site.values()[pref.getInt("auto_site", 0)];
		String filter = pref.getString("auto_filter", "");
		boolean isNsfwEnabled = pref.getBoolean("auto_nsfw_enabled", false);
		int menuPosition = pref.getInt("auto_menu_position", 0);
		String fileName = pref.getString("auto_foldername", "");
		return new AutoChangeService.DownloadOptions(catalog, isort, site, filter, isNsfwEnabled, menuPosition, fileName);
	}

	/**
	 * Copies the current browsing state from LinksHolder into the auto_* keys, plus the menu
	 * position. Requires init.
	 */
	public final void setCurrentSourceToAuto(int position, String foldername){
		int catalog = LinksHolder.getInstance().getCatalog();
		int isort = LinksHolder.getInstance().getIsort();
		int site = LinksHolder.getInstance().getSite().ordinal();
		boolean isNsfwEnabled = LinksHolder.getInstance().isNsfwEnabled();
		String filter = LinksHolder.getInstance().getFilter();

		SharedPreferences.Editor ed = preferences.edit();
		ed.putInt("auto_catalog", catalog);
		ed.putInt("auto_isort", isort);
		ed.putInt("auto_site", site);
		ed.putString("auto_filter", filter);
		ed.putBoolean("auto_nsfw_enabled", isNsfwEnabled);
		ed.putInt("auto_menu_position", position);
		// A null folder name keeps whatever folder was saved before.
		if (foldername != null) { ed.putString("auto_foldername", foldername); }
		// apply writes to disk asynchronously; the in-memory values are visible to readers right
		// away.
		ed.apply();
	}

	/**
	 * Defaults to 60 when the interval was never stored.
	 */
	public static int getAutoInterval(Context context){
		SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(context);
		return pm.getInt("auto_changing_interval", 60);
	}

	public static String getSavePath(Context c){
		SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(c);
		return pm.getString("application_save_dir", "");
	}

	/**
	 * commit writes synchronously, so the path is on disk when this returns.
	 */
	public static void setSavePath(Context context, File file){
		PreferenceManager.getDefaultSharedPreferences(context)
				.edit().putString("application_save_dir", file.getAbsolutePath()).commit();
	}

	public static int getFileCacheSize(Context c){
		SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(c);
		return pm.getInt("pref_filecache_size", 50);
	}

	/**
	 * Stores the array as indexed keys onClose0, onClose1, ... plus the length under onCloseCount.
	 * Keys past a shorter new length are left in place but ignored by getOnCloseOpts.
	 */
	public static void setOnCloseOpts(SharedPreferences pm, boolean[] opts){
		SharedPreferences.Editor ed = pm.edit();
		for(int i=0;i<opts.length;i++){
			ed.putBoolean("onClose"+i, opts[i]);
		}
		ed.putInt("onCloseCount", opts.length);
		ed.commit();
	}

	/**
	 * Returns null, not an empty array, when nothing was stored or the stored count is 0.
	 */
	public static boolean[] getOnCloseOpts(SharedPreferences pm){
		int count = pm.getInt("onCloseCount", 0);
		boolean[] onCloseOpt = null;
		if (count>0){
			onCloseOpt = new boolean[count];
			for(int i=0;i<count;i++)
				onCloseOpt[i]=pm.getBoolean("onClose"+i, false);
		}
		return onCloseOpt;
	}

	/**
	 * Copies the saved page and position into the bundle; both default to 0.
	 */
	public static void readAutoOptions(StateBundle savedStateBundle, Context context){
		SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(context);
		savedStateBundle.setLastPage(pm.getInt("auto_last_page", 0));
		savedStateBundle.setLastPosition(pm.getInt("auto_last_position", 0));
	}

	public static void writeAutoOptions(StateBundle savedStateBundle, Context context){
		SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ed = pm.edit();
		ed.putInt("auto_last_page", savedStateBundle.getPage());
		ed.putInt("auto_last_position", savedStateBundle.getPosition());
		ed.apply();
	}

	public static Boolean getIsAutoEnabled(Context c){
		return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("auto_enabled", false);
	}

	public static void setAutoEnabled(Context c, Boolean checked){
		PreferenceManager.getDefaultSharedPreferences(c).edit().
				putBoolean("auto_enabled", checked)
				.apply();
	}

	/**
	 * Never creates the instance; it throws until init has been called.
	 */
	public static PreferencesMan getInstance() {
		if (instance == null) {
			synchronized (PreferencesMan.class) {
				if (instance == null) {
					throw new RuntimeException("call init first");
				}
			}
		}
		return instance;
	}
	/**
	 * Only the first call has effect; later calls keep the first preferences object.
	 */
	public static void init(Context c){
		synchronized (PreferencesMan.class) {
			if (instance == null) {
				instance = new PreferencesMan();
				instance.preferences = PreferenceManager.getDefaultSharedPreferences(c);
			}
		}
	}

	/**
	 * Creates a random UUID on first use and commits it, so later calls return the same id.
	 */
	public final String getUniqueId() {
		String uid = preferences.getString("uid", "");
		if (uid.isEmpty()) {
			uid = UUID.randomUUID().toString();
			preferences.edit().putString("uid", uid).commit();
		}
		return uid;
	}

	public final String getGoodFonSessionId() {
		return preferences.getString("uid_goodfon_session", "");
	}

	/**
	 * Pushes NSFW and comment flags into LinksHolder, records the display size as "WIDTHxHEIGHT"
	 * and sets the thumbnail edge from the shorter screen side. Example: 720x1280 gives 240 when
	 * "size" is true (a third) and 180 when false (a quarter).
	 */
	public static int readPreferences(final GoodFonActivityMain mainActivity){
		Utils.log("readPreferences");
		SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(mainActivity);
		boolean optionsNsfw = pm.getBoolean("goodfon_nsfw", false);
		LinksHolder.getInstance().setIsNsfwEnabled(optionsNsfw);
		boolean showComments = pm.getBoolean("show_comments", true);
		LinksHolder.getInstance().setShowComments(showComments);
		mainActivity.isFull();
		Display display = mainActivity.getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		int shorterSide = Math.min(width, height);
		LinksHolder.getInstance().setWallpaperSizes(Integer.toString(width) + "x" + Integer.toString(height));
		boolean sizeDown = pm.getBoolean("size", true);
		if (!sizeDown){
			LinksHolder.getInstance().setThumbSize(shorterSide>>2);
		}
		else	{
			LinksHolder.getInstance().setThumbSize(shorterSide / 3);
		}
		// The start source is kept as a string, so a non-numeric value throws
		// NumberFormatException here.
		return Integer.parseInt(pm.getString("application_source_on_start", "0"));
	}

	/**
	 * Only goodfon is handled; any other site throws.
	 */
	public final String getUsername(SitesManager.Site site){
		switch(site){
		case goodfon: return preferences.getString("prefs_username_GoodFon", "");
		}
		throw new RuntimeException("not realized "+site);
	}

	/**
	 * @param sess session string
	 */
	public final void setGoodfonSessionId(final String sess){
		// preferences is null until init, in which case the session id is not stored.
		if (preferences!=null){
			preferences.edit().putString("uid_goodfon_session", sess).commit();
		}
	}

	public static long getLastTimeChanged(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getLong("autoLastTimeChanged", 0);
	}
	/**
	 * Stamps the current time in milliseconds; getLastTimeChanged returns 0 until this is first
	 * called.
	 */
	public static void setLastTimeChanged(Context context){
		PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("autoLastTimeChanged", System.currentTimeMillis()).apply();
	}


}
