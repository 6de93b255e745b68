/*
 * Chooses a Flickr listing for one page: a category search by title, a free-text search, or recent
 * photos. Any failure is logged and turned into an empty list, so callers never get null.
 */
package com.braneno.goodfonandroid.sites.flickr;

import com.braneno.goodfonandroid.sites.LinksDownloader;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public final class LinksDownloaderFlickr extends LinksDownloader {

	/**
	 * Category titles indexed by mCategory; the first two slots hold "*" instead of a real title.
	 */
	private static final String[] FLICKR_TITLES = { "*", "*", "Computer",
			"Abstract", "Aviation", "Anime", "City", "woman", "Food",
			"Painting", "Animals", "Games", "Interior", "Space", "Cats",
			"Macro", "Cars", "Minimalism", "Men", "Music", "Mood", "New Year",
			"Weapons", "Landscapes", "Holidays", "Nature", "Miscellaneous",
			"Rendering", "Situations", "Dogs", "Sports", "Style", "Textures",
			"Fiction", "Movies", "Flowers", "erotic" };

	public LinksDownloaderFlickr(int page, int catalog, String filter,
			int isort, boolean isNsfwEnabled) {
		super(page, catalog, filter, isort, isNsfwEnabled);
	}

	@Override
	public List<ItemInfo> downloadLinks() {
		FlickrApi api = new FlickrApi(mIsort, mIsNsfwEnabled);
		List<ItemInfo> items = null;
		try {
			// Category mode is checked before search mode, so when both flags are set the category
			// title is searched and the filter text is ignored.
			if (mIsCategory) {
				items = api.search(mPage, FLICKR_TITLES[mCategory]);
			} else {
				if (mIsSearch) {
					items = api.search(mPage, mFilter);
				} else {
					items = api.loadRecent(mPage);
				}
			}
		} catch (Exception e) {
			Utils.logEx();
			items = new ArrayList<ItemInfo>();
		}
		return items;
	}

}
