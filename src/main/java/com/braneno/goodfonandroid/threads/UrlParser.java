/*
 * Resolves an item's details in the background with the ImageParser for its site. On the UI thread
 * it then saves the result to the database and hands it to a listener or a displayer. One
 * constructor builds a displayer from an ImageDisplayer and a progress bar; the other sets a
 * listener and leaves the displayer null. The arguments passed to execute are ignored, because the
 * item comes from the constructor.
 */
package com.braneno.goodfonandroid.threads;

import android.os.AsyncTask;
import android.widget.ProgressBar;

import com.braneno.goodfonandroid.cache.DataBaseSqlite;
import com.braneno.goodfonandroid.interfaces.ImageDisplayer;
import com.braneno.goodfonandroid.sites.ImageParser;
import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.utils.ItemInfo;

import java.lang.ref.WeakReference;

public final class UrlParser extends AsyncTask<ItemInfo, Integer, ItemInfo> {

	private final ItemInfo ii;
	private final Displayer displayer;
	private final int siteId;
	private OnTaskEndListener onTaskEndListener;

	public UrlParser(ItemInfo ii, ImageDisplayer imageDisplayer, ProgressBar pgb){
		this.ii = ii;
		// siteId is used as an index into SitesManager.Site.values(), so it must be a valid
		// ordinal.
		siteId = ii.site_id;
		this.displayer = new Displayer(imageDisplayer,pgb);
	}
	
	private static final class Displayer{
		private final ImageDisplayer imageDisplayer;
		/**
		 * Null when no progress bar was given, in which case display does nothing.
		 */
		private final WeakReference<ProgressBar> pgbRef;
		
		public Displayer(ImageDisplayer imageDisplayer, ProgressBar pgb){
			this.imageDisplayer = imageDisplayer;
			if (pgb!=null) {
				pgbRef = new WeakReference<ProgressBar>(pgb);
			}else {
				pgbRef = null;
			}
		}
		
		/**
		 * Shows the image only when both an ImageDisplayer and a progress bar that has not been
		 * collected are present.
		 */
		public final void display(ItemInfo ii){
			if (imageDisplayer!=null && pgbRef!=null) {
				ProgressBar pgb = pgbRef.get();
				if (pgb!=null) {
					imageDisplayer.displayImage(ii,pgb);
				}
			}
		}
	}

	public static interface OnTaskEndListener{
		public void onTaskEnd(ItemInfo ii);
	}
	
	@Override
	protected final ItemInfo doInBackground(ItemInfo... params) {
		return parseItemInfo();
	}
	
	protected final ItemInfo parseItemInfo() {
		Thread.currentThread().setName(getClass().getSimpleName());
		if (ii==null) return null;
		// The site is chosen by ordinal; for example, site_id 0 selects the first Site constant.
		ImageParser parser = ImageParser.createImageParser(SitesManager.Site.values()[siteId],ii);
		// A null result makes onPostExecute skip the save, the listener and the display.
		return parser.parse();
	}
	
	@Override
	protected final void onPostExecute(ItemInfo result){
		if (result!=null) {
			// The item is saved under result.index before the listener and the displayer are called.
			DataBaseSqlite.getInstance().changeItem(result, result.index);
			if (onTaskEndListener!=null){
				onTaskEndListener.onTaskEnd(result);
			}
			if (displayer!=null) {
				displayer.display(result);
			}
		}
	}

	public UrlParser(ItemInfo itemInfo, OnTaskEndListener listener) {
		this.ii = itemInfo;
		siteId = itemInfo.site_id;
		this.displayer = null;
		this.onTaskEndListener = listener;
	}
}
