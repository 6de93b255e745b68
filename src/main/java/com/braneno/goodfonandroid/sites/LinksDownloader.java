/*
 * Base of the per-site listing downloaders. The constructor turns catalog and filter into the
 * search, category and colour-search flags that subclasses read. createLinksDownloader maps each
 * site to its downloader class, passing the same five arguments through unchanged.
 */
package com.braneno.goodfonandroid.sites;

import com.braneno.goodfonandroid.sites.badfon.LinksDownloaderBadfon;
import com.braneno.goodfonandroid.sites.deviantart.LinksDownloaderDeviantArt;
import com.braneno.goodfonandroid.sites.flickr.LinksDownloaderFlickr;
import com.braneno.goodfonandroid.sites.goodfon.LinksDownloaderGoodfonApi;
import com.braneno.goodfonandroid.sites.imgur.LinksDownloaderImgur;
import com.braneno.goodfonandroid.sites.s00px.LinksDownloaderS00px;
import com.braneno.goodfonandroid.sites.wallbase.LinksDownloaderWallbase;
import com.braneno.goodfonandroid.utils.ItemInfo;

import java.util.List;

/**
 * Downloads one page (1-based) of a site's listing. catalog 0 is the whole listing, 1 a search
 * for filter ("color:RRGGBB" searches by colour) and above 1 a category (titles array index).
 */
public abstract class LinksDownloader {
	protected int mPage;
	/**
	 * Holds catalog as given, so 0 and 1 land here too, and a category's value is 2 or more.
	 */
	protected int mCategory;
	protected int mIsort;
	protected String mFilter;
	protected boolean mIsNsfwEnabled;
	protected boolean mIsSearch;
	protected boolean mIsCategory;
	protected boolean mIsColorSearch;

	protected LinksDownloader(final int page, final int catalog, final String filter, final int isort, final boolean isNsfwEnabled){
		mPage = page;
		mCategory = catalog;
		mFilter = filter;
		mIsort = isort;
		mIsNsfwEnabled = isNsfwEnabled;
		// Search and category exclude each other; a catalog of 0 or below sets neither.
		mIsSearch = catalog == 1;
		mIsCategory = catalog > 1;
		// filter is only read when catalog is 1; a search with a null filter throws
		// NullPointerException here, while other catalogs accept null. For example, "color:ff0000"
		// with catalog 1 sets both search and colour search.
		mIsColorSearch = mIsSearch && filter.startsWith("color:");
	}

	public abstract List<ItemInfo> downloadLinks();

	public static LinksDownloader
	createLinksDownloader(final SitesManager.Site site, final int page, final int catalog, final String filter, final int isort, final boolean isNsfwEnabled){
		// deviantart and imgur get a downloader here even though ImageParser has no parser for
		// them.
		switch(site){
		case goodfon: return new LinksDownloaderGoodfonApi(page, catalog, filter, isort, isNsfwEnabled);
		case badfon: return new LinksDownloaderBadfon(page, catalog, filter, isort, isNsfwEnabled);
		case wallbase: return new LinksDownloaderWallbase(page, catalog, filter, isort, isNsfwEnabled);
		case deviantart: return new LinksDownloaderDeviantArt(page, catalog, filter, isort, isNsfwEnabled);
		case flickr: return new LinksDownloaderFlickr(page, catalog, filter, isort, isNsfwEnabled);
		case imgur: return new LinksDownloaderImgur(page, catalog, filter, isort, isNsfwEnabled);
		case S00px: return new LinksDownloaderS00px(page, catalog, filter, isort, isNsfwEnabled);
		}
		// A site with no case above reaches this throw rather than returning null.
		throw new IllegalArgumentException("LinksDownloader not implemented "+site);
	}
}
