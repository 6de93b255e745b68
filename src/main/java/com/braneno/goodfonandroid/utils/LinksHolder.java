/*
 * Keeps app-wide state in one process-wide instance. It holds loaded item lists keyed by an int
 * page or catalog, per-key checked selections and loaded-page counts, login cookies per site, and
 * browsing settings such as filter, site, sort, catalog and the NSFW flag. Fields are guarded by
 * different monitors: pages, loadedPages, checkedItems, each cookie list, or a dedicated lock
 * object. Plain int and boolean settings are read and written without locks. Methods that hold
 * both pages and loadedPages lock pages first.
 */
package com.braneno.goodfonandroid.utils;

import android.app.WallpaperManager;
import android.content.Context;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import com.braneno.goodfonandroid.sites.SitesManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.http.cookie.Cookie;

public final class LinksHolder {

	/**
	 * The instance is built when InstanceHolder is first initialised, which the JVM does once and
	 * thread-safely, on the first call here.
	 */
	public static final LinksHolder getInstance() {
		return InstanceHolder.INSTANCE;
	}
	
	private LinksHolder() { }

	static final class InstanceHolder {
		public static final LinksHolder INSTANCE = new LinksHolder();
	}

	private int wallpaperMinWidth;
	private int wallpaperMinHeight;
	private int thumbSize;
	private String wallpaperSizes;
	/**
	 * The key is the int that callers pass as page or catalog; each value is the list as handed
	 * in, not a copy.
	 */
	private final SparseArray<ArrayList<ItemInfo>> pages = new SparseArray<ArrayList<ItemInfo>>();
	private final SparseArray<SparseBooleanArray> checkedItems = new SparseArray<SparseBooleanArray>();
	private final List<Cookie> goodfonCookies = new ArrayList<Cookie>();
	private final List<Cookie> wallbaseCookies = new ArrayList<Cookie>();
	/**
	 * Last loaded page per catalog; a missing key reads as 0.
	 */
	private final SparseIntArray loadedPages = new SparseIntArray();
	private final List<Cookie> deviantArtCookies = new ArrayList<Cookie>();
	private final Object filterLock = new Object();
	private final Object isNsfwEnabledLock = new Object();

	private String filter = "flowers";
	private SitesManager.Site site = SitesManager.Site.goodfon;
	private Boolean isNsfwEnabled = false;
	private int icatalog;
	private int isort;
	private boolean showComments;

	/**
	 * Call this with a Context before using the sizes: e.g. 1440 by 1280 gives the string
	 * 1440x1280. setWallpaperSizes can later replace the string without touching the two ints.
	 */
	public final void readResources(Context context) {
		int width = WallpaperManager.getInstance(context).getDesiredMinimumWidth();
		int height = WallpaperManager.getInstance(context).getDesiredMinimumHeight();
		wallpaperMinWidth = width;
		wallpaperMinHeight = height;
		wallpaperSizes = Integer.toString(width) + "x" + Integer.toString(height);
	}

	/**
	 * items must be an ArrayList, since a new key stores it as-is through a cast. For an existing
	 * key, entries equal to ones already stored are first removed from items itself: a page A,B
	 * plus items A,C leaves items as C and the page as A,B,C.
	 */
	public final void appendItems(List<ItemInfo> items, int ipage) {
		if (items != null) {
			synchronized (pages) {
				ArrayList<ItemInfo> page = pages.get(ipage);
				if (page == null)
					pages.put(ipage, (ArrayList<ItemInfo>)items);
				else {
					for (ItemInfo i : page) {
						Iterator<ItemInfo> iterator = items.iterator();
						while (iterator.hasNext()) 
							if (iterator.next().equals(i))
								iterator.remove();
					}
					page.addAll(items);
				}
			}
		}
	}

	/**
	 * A list must already exist under iCatalog, since it is iterated without a null check. Each
	 * selected item removes only its first equal entry.
	 */
	public final void deleteItems(Collection<ItemInfo> selectedItems, int iCatalog) {
		if (selectedItems != null && !selectedItems.isEmpty()) {
			synchronized (pages) {
				ArrayList<ItemInfo> page = pages.get(iCatalog);
				for (ItemInfo selectedItem : selectedItems) {
					Iterator<ItemInfo> iter = page.iterator();
					while (iter.hasNext()) {
						if (iter.next().equals(selectedItem)) {
							iter.remove(); 
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Resets the counter to 0 instead of removing it; either way, getLastPageLoadedCatalog then
	 * returns 0.
	 */
	public final void deletePage(int ipage) {
		synchronized (pages) {
			synchronized (loadedPages) {
				pages.delete(ipage);
				loadedPages.put(ipage, 0);
			}
		}
	}

	public final void deletePages() {
		synchronized (pages) {
			synchronized (loadedPages) {
				loadedPages.clear();
				pages.clear();
			}
		}
	}

	public final int getCatalog() {
		return icatalog;
	}

	public final void setCatalog(int icatalog) {
		this.icatalog = icatalog;
	}

	/**
	 * Returns the live list itself and reads it without taking its lock.
	 */
	public final List<Cookie> getDeviantArtCookies() {
		return deviantArtCookies;
	}

	public final void setDeviantArtCookies(List<Cookie> cookies) {
		synchronized (deviantArtCookies) {
			deviantArtCookies.clear();
			deviantArtCookies.addAll(cookies);
		}
	}

	public final String getFilter() {
		synchronized (filterLock) {
			return filter;
		}
	}

	public final void setFilter(String filter) {
		synchronized (filterLock) {
			this.filter = filter;
		}
	}

	/**
	 * The lock covers only the return. Callers get the live list, not a copy, and later
	 * setGoodfonCookies calls change it in place.
	 */
	public final List<Cookie> getGoodfonCookies() {
		synchronized (goodfonCookies) {
			return goodfonCookies;
		}
	}

	public final void setGoodfonCookies(List<Cookie> cookie) {
		synchronized (goodfonCookies) {
			goodfonCookies.clear();
			goodfonCookies.addAll(cookie);
		}
	}

	public final int getIsort() {
		return isort;
	}

	public final void setIsort(int isort) {
		this.isort = isort;
	}

	/**
	 * Tries without the lock first and only locks to retry when no list exists for currPage. A
	 * position past the end of the list throws IndexOutOfBoundsException from ArrayList.get rather
	 * than returning null.
	 */
	public final ItemInfo getItemInfo(int currPage, int iposition) {
		ItemInfo result = getItemInfoUnlocked(currPage, iposition);
		if (result == null) {
			synchronized (pages) {
				result = getItemInfoUnlocked(currPage, iposition);
			}
		}
		return result;
	}


	private ItemInfo getItemInfoUnlocked(int currPage, int iposition) {
		ArrayList<ItemInfo> page = pages.get(currPage);
		return page == null ? null : page.get(iposition);	
	}

	public final int getLastPageLoadedCatalog(int catalog) {
		synchronized (loadedPages) {
			return loadedPages.get(catalog);
		}
	}

	/**
	 * Returns the shared SparseArray itself; the lock is released on return.
	 */
	public final SparseArray<ArrayList<ItemInfo>> getPages() {
		synchronized (pages) {
			return pages;
		}
	}

	public final int getWallpaperMinHeight() {
		return wallpaperMinHeight;
	}

	public final String getWallpaperSizes() {
		return wallpaperSizes;
	}

	public final void setWallpaperSizes(String wallpaperSizes) {
		this.wallpaperSizes = wallpaperSizes;
	}

	public final int getWallpaperMinWidth() {
		return wallpaperMinWidth;
	}

	public final SitesManager.Site getSite() {
		return site;
	}

	public final void setSite(SitesManager.Site site) {
		this.site = site;
	}

	public final int getSize(int currPage) {
		synchronized (pages) {
			ArrayList<ItemInfo> page = pages.get(currPage);
			return page == null ? 0 : page.size();
		}
	}

	public final int getThumbSize() {
		return thumbSize;
	}

	public final void setThumbSize(int thumbSize) {
		this.thumbSize = thumbSize;
	}

	public final List<Cookie> getWallbaseCookies() {
		synchronized (wallbaseCookies) {
			return wallbaseCookies;
		}
	}

	public final void setWallbaseCookies(List<Cookie> cookies) {
		synchronized (wallbaseCookies) {
			wallbaseCookies.clear();
			wallbaseCookies.addAll(cookies);
		}
	}

	/**
	 * False for an unknown page or position.
	 */
	public final boolean isGalleryItemChecked(int position, int page) {
		SparseBooleanArray pArr = checkedItems.get(page);
		return pArr != null && pArr.get(position);
	}

	public final boolean isNotLoginedGoodfon() {
		return goodfonCookies.isEmpty();
	}

	public final boolean isNsfwEnabled() {
		synchronized (isNsfwEnabledLock) {
			return isNsfwEnabled;
		}
	}

	public final void setIsNsfwEnabled(boolean isNSFWEnabled) {
		synchronized (isNsfwEnabledLock) {
			isNsfwEnabled = isNSFWEnabled;
		}
	}

	/**
	 * Stores the given array itself, replacing any earlier selection for that page.
	 */
	public final void setGalleryItemsChecked(SparseBooleanArray checked, int page) {
		synchronized (checkedItems) {
			checkedItems.put(page, checked);
		}
	}

	/**
	 * As in appendItems, items must be an ArrayList. The list replaces any earlier one under
	 * ipage.
	 */
	public final void setItems(List<ItemInfo> items, int ipage) {
		if (items != null) {
			synchronized (pages) {
				pages.delete(ipage);
				pages.put(ipage, (ArrayList<ItemInfo>)items);
			} 
		}
	}

	public final void setLastPageLoadedCatalog(int icatalog, int value) {
		synchronized (loadedPages) {
			loadedPages.put(icatalog, value);
		}
	}

	public final boolean isShowComments() {
		return showComments;
	}

	public final void setShowComments(boolean showComments) {
		this.showComments = showComments;
	}

	/**
	 * A site counts as logged in when its cookie list is non-empty. Any site without a case here
	 * is logged and treated as not logged in.
	 */
	public final boolean isNotLogined(SitesManager.Site site) {
		switch (site) {
		case goodfon: return isNotLoginedGoodfon();
		case deviantart: return deviantArtCookies.isEmpty();
		case wallbase: return wallbaseCookies.isEmpty();
		default: Utils.log("isNotLogined not realized for " + site); return true;
		}
	}

}
