/*
 * Fills in one Flickr photo's details by calling the tags, sizes and comments lookups in turn on
 * the same ItemInfo. Each call has its own try, so one failed lookup is logged without skipping
 * the others.
 */
package com.braneno.goodfonandroid.sites.flickr;

import com.braneno.goodfonandroid.sites.ImageParser;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.Utils;

public final class ImageParserFlickr extends ImageParser {

	public ImageParserFlickr(ItemInfo ii) {
		super(ii);
	}

	@Override
	public ItemInfo parse() {
		FlickrApi api = new FlickrApi();

		try {
			api.getTags(ii);
		} catch (Exception e) {
			Utils.logEx();
		}

		try {
			api.getSizes(ii);
		} catch (Exception e) {
			Utils.logEx();
		}

		try {
			api.getComments(ii);
		} catch (Exception e) {
			Utils.logEx();
		}

		return ii;
	}

}
