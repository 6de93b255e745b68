/*
 * Maps each supported wallpaper Site to its own login dialog, icon, add-to-favourites task, file
 * naming, download URL, cookies and colour dialog. Items carry their site as an integer site_id,
 * which is an index into Site.values(), so the constant order is part of the stored data. badfon
 * is handled exactly like goodfon everywhere, including sharing its cookies. Sites without support
 * either throw or only log, depending on the method.
 */
package com.braneno.goodfonandroid.sites;

import android.app.Activity;

import com.actionbarsherlock.app.ActionBar;
import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.activities.GoodFonActivityMain;
import com.braneno.goodfonandroid.dialogs.LoginDialog;
import com.braneno.goodfonandroid.sites.deviantart.AddFavDeviantart;
import com.braneno.goodfonandroid.sites.deviantart.LoginDialogDeviantart;
import com.braneno.goodfonandroid.sites.goodfon.AddFavGoodfon;
import com.braneno.goodfonandroid.sites.goodfon.GoodfonColorSelectionDialog;
import com.braneno.goodfonandroid.sites.goodfon.LoginDialogGoodfon;
import com.braneno.goodfonandroid.sites.wallbase.AddFavWallbase;
import com.braneno.goodfonandroid.sites.wallbase.LoginDialogWallbase;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.LinksHolder;
import com.braneno.goodfonandroid.utils.NetworkUtils;
import com.braneno.goodfonandroid.utils.Utils;

import java.net.URLConnection;
import java.util.regex.Pattern;

import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.AbstractHttpClient;

public final class SitesManager {
	/**
	 * Ordinals are used as site ids in ItemInfo and in saved preferences; reordering or inserting
	 * constants changes which site an old id means.
	 */
	public static enum Site{
		goodfon, wallbase, deviantart, flickr, badfon, imgur, S00px
	}
	/**
	 * Splits size strings such as "1920x1080" into width and height.
	 */
	private static final Pattern X = Pattern.compile("x");

	/**
	 * Cached copy of the values, so site lookups by id do not rebuild the array each time.
	 */
	private static final Site[] SITES_ARRAY = Site.values();

	public static LoginDialog
	createLoginDialog(final SitesManager.Site site, final Activity activity){
		switch(site){

		case badfon:
		case goodfon: return new LoginDialogGoodfon(activity);
		case wallbase: return new LoginDialogWallbase(activity);
		case deviantart: return new LoginDialogDeviantart(activity);
		}
		// Reached for flickr, imgur and S00px, which have no login dialog.
		throw new IllegalArgumentException("LoginDialog not implemented "+site.toString());
	}

	public static int getIconForSite(final Site site){
		switch(site){
		case goodfon: return R.drawable.goodfon;
		case badfon : return R.drawable.badfon;
		case deviantart: return R.drawable.deviantart;
		case flickr : return R.drawable.flickr;
		case imgur : return R.drawable.imgur;
		case S00px : return R.drawable.s00px;
		case wallbase : return R.drawable.wallbase;
		}
		// Every current constant has a case, so this fallback only applies to constants added
		// later.
		return R.drawable.goodfon;
	}

	/**
	 * Starts the matching site's add-to-favourites task for the item's sid; unsupported sites only
	 * log.
	 */
	public static void
	addFavStartTask(final ItemInfo item){
		final Site site = getSite(item);
		switch (site){
		case badfon:
		case goodfon:
			new AddFavGoodfon(item.sid).start();
			break;
		case wallbase:
			new AddFavWallbase(item.sid).start();
			break;
		case deviantart:
			new AddFavDeviantart(item.sid).start();
			break;
		default:
			Utils.log("SitesManager addFavStartTask for this item is not realized yet: "+site.toString());
		}
	}

	public static String
	getFileNameForSize(final ItemInfo item, final String size){
		return getFileNameForSize(size, item.imageType, item.site_id, item.sid)		;
	}
	/**
	 * Builds "site_sid-size.ext", using .gif only when the image type is named gif. Example:
	 * goodfon, sid 123, size 1920x1080, jpg type gives "goodfon_123-1920x1080.jpg". Both branches
	 * produce the same format; the default throws only for a constant without a case.
	 */
	public static String
	getFileNameForSize(final String size, final ItemInfo.ImageType imageType, final int site_id, final String sid){
		final Site site = SITES_ARRAY[site_id];
		final String ext = "gif".equals(imageType.name()) ? ".gif" : ".jpg";
		switch (site){
		case badfon:
		case goodfon:
			return site.toString()+"_"+sid+"-"+size+ext;
		case wallbase:
		case deviantart:
		case flickr:
		case imgur:
		case S00px:
			return site.toString()+"_"+sid+"-"+size+ext;
		default:
			throw new IllegalArgumentException("SitesManager getFileNameForSize for this item is not realized yet: "+site.toString());
		}		
	}

	/**
	 * GoodFon-style sites return the thumbnail size string passed in; the others return the sizes
	 * stored on the item.
	 */
	public static String
	getPossibleSizes(final ItemInfo item, final String sizethumb){
		final Site site = getSite(item);
		switch (site){
		case badfon:
		case goodfon:
			return sizethumb;
		case wallbase:
		case deviantart:
		case flickr:
		case imgur:
		case S00px:
			return item.sizes;
		}
		throw new UnsupportedOperationException("SitesManager getPossibleSizes for site "+site+ " does not exist");
	}

	public static Site
	getSite(final ItemInfo item) {
		return SITES_ARRAY[item.site_id];
	}

	/**
	 * 
	 * @param item
	 * @param size1x from ItemInfo class, e.g. 1024x768
	 * @return url of file in this resolution
	 */
	public static String 
	getUrlForSizes(final ItemInfo item ,final String size1x){
		final Site site = Site.values()[item.site_id];
		switch (site){
		case badfon:
		case goodfon:
			// An exact match skips parsing and returns the original URL unchanged.
			if (item.sizes.equals(size1x)) return item.url_original;
			final String[] itemSizes = X.split(item.sizes);
			final int itemWidth = Integer.parseInt(itemSizes[0]);
			final int itemHeight = Integer.parseInt(itemSizes[1]);
			final String[] reqSizes = X.split(size1x);
			final int reqWidth = Integer.parseInt(reqSizes[0]);
			final int reqHeight = Integer.parseInt(reqSizes[1]);
			// Each side is clamped separately. Example: item 1920x1200 and request 2560x1440 give
			// 1920x1200; request 1280x1440 gives 1280x1200.
			final int wd = Math.min(reqWidth, itemWidth);
			final int ht = Math.min(reqHeight, itemHeight);
			final String clampedSize = String.valueOf(wd)+"x"+ht;
			// String.split treats sid as a regular expression; part 0 is the URL text before the
			// first match, which is then rejoined with the sid, the clamped size and .jpg.
			final String[] urlParts = item.url_original.split(item.sid);
			return urlParts[0]+item.sid+"-"+clampedSize+".jpg";
		case deviantart:
		case imgur:
		case S00px:
		case flickr:
		case wallbase:
			return item.url_original;

		}
		throw new IllegalArgumentException("SitesManager getUrlForSizes for this item is not realized yet: "+site.toString());
	}
	public static void setActionBarIcon(final ActionBar ab, final Site site) {
		ab.setIcon(SitesManager.getIconForSite(site));
	}
	
	public static void setCookies(final int site_id, final URLConnection con){
		final Site site = Site.values()[site_id];
		setCookies(site, con);
	}
	/**
	 * Sets the same User-Agent and Accept headers for every site, then adds the logged-in cookies
	 * held in LinksHolder for sites that have them; must be called before the connection is
	 * opened.
	 */
	public static void setCookies(final Site site, final URLConnection con) {	
		con.setRequestProperty(
				"User-Agent",
				"Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.9.2.3) Gecko/20100401"
		);
		con.setRequestProperty(
				"Accept",
				"*/*"
		);
		
		switch(site){
		case badfon:
		case goodfon:
			NetworkUtils.addCookiesToConnection(con, LinksHolder.getInstance().getGoodfonCookies());
			break;
		case wallbase:
			NetworkUtils.addCookiesToConnection(con, LinksHolder.getInstance().getWallbaseCookies());
			break;
		case deviantart:
			NetworkUtils.addCookiesToConnection(con, LinksHolder.getInstance().getDeviantArtCookies());
			break;
		default:
			Utils.log("set cookies not realized for "+site);
		}
	}
	
	/**
	 * Adds the site's cookies to the client's cookie store; the client must be an
	 * AbstractHttpClient or the cast throws ClassCastException. Unlike the URLConnection version
	 * it sets no headers.
	 */
	public static void setCookies(final Site site, final HttpClient httpClient) {
		final CookieStore cs = ((AbstractHttpClient)httpClient).getCookieStore();
		switch(site){
		case badfon:
		case goodfon:
			NetworkUtils.addCookiesToCookieStore(cs, LinksHolder.getInstance().getGoodfonCookies());
			break;
		case wallbase:
			NetworkUtils.addCookiesToCookieStore(cs, LinksHolder.getInstance().getWallbaseCookies());
			break;
		case deviantart:
			NetworkUtils.addCookiesToCookieStore(cs, LinksHolder.getInstance().getDeviantArtCookies());
			break;
		default:
			Utils.log("Notice: Set cookies is not realized for "+site);
		}
	}
	/**
	 * Only GoodFon-style sites have a colour dialog; every other site only logs.
	 */
	public static void showColorSelectionDialog(final GoodFonActivityMain mainActivity, final Site site) {
		switch(site){
		case badfon:
		case goodfon:
			new GoodfonColorSelectionDialog(mainActivity).show();
			break;
		case wallbase:
		case flickr:
		case imgur:
		case S00px:
		default: Utils.log("Notice: not realized for "+site); 
		}
	}
}
