package com.braneno.goodfonandroid.sites;

import com.braneno.goodfonandroid.sites.badfon.ImageParserBadfon;
import com.braneno.goodfonandroid.sites.flickr.ImageParserFlickr;
import com.braneno.goodfonandroid.sites.goodfon.ImageParserGoodfonApi;
import com.braneno.goodfonandroid.sites.s00px.ImageParserS00px;
import com.braneno.goodfonandroid.sites.wallbase.ImageParserWallbase;
import com.braneno.goodfonandroid.utils.ItemInfo;

/**
 * Fills in an item's details from its site. parse() returns the same ii it was given.
 */
public abstract class ImageParser {
	protected final ItemInfo ii;

	protected ImageParser(final ItemInfo ii){
		this.ii = ii;
	}

	public abstract ItemInfo parse();

	public static ImageParser createImageParser(final SitesManager.Site site, final ItemInfo ii){
		switch(site){
		case goodfon: return new ImageParserGoodfonApi(ii);
		case badfon: return new ImageParserBadfon(ii);
		case wallbase: return new ImageParserWallbase(ii);
		case flickr: return new ImageParserFlickr(ii);
		case S00px: return new ImageParserS00px(ii);
		}
		// deviantart and imgur items come complete from the listing
		return new ImageParser(ii){
			@Override
			public ItemInfo parse() {
				return ii;
			}
		};
	}
}
