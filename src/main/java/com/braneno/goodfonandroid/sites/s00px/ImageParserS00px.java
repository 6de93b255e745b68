/*
 * Completes an item's full-size image URL, comments and tags by asking S500Api for that photo's
 * details; failures are only logged and the item is still returned.
 */
package com.braneno.goodfonandroid.sites.s00px;

import com.braneno.goodfonandroid.sites.ImageParser;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.Utils;

public final class ImageParserS00px extends ImageParser {
	
	
	public ImageParserS00px(ItemInfo ii) {
		super(ii);
	}

	
	@Override
	public final ItemInfo parse() {
		
		S500Api api = new S500Api();
		try {
			api.getImageInfo(ii);
		}
		catch (Exception e) {
			Utils.logEx();
		}
		return ii;
	}
	
}
