/*
 * Builds the deviantart favourite address; AddFavTask sends it with the site's cookies.
 */
package com.braneno.goodfonandroid.sites.deviantart;

import com.braneno.goodfonandroid.sites.AddFavTask;
import com.braneno.goodfonandroid.sites.SitesManager;

import java.io.IOException;
import java.net.URLEncoder;

/**
 * One DiFi call, the same endpoint the listing uses.
 */
public final class AddFavDeviantart extends AddFavTask {

	public AddFavDeviantart(String sid) {
		super(SitesManager.Site.deviantart, sid);
	}

	@Override
	protected String getUrl(String sid) throws IOException {
		// Class, method and a one-item argument list holding sid, encoded whole as the single c[]
		// parameter, with %5B%5D being the encoded brackets.
		final String call = "\"Deviation\",\"Favourite\",[\"" + sid + "\"]";
		return "http://browse.deviantart.com/global/difi/?c%5B%5D=" + URLEncoder.encode(call, "UTF-8") + "&t=json";
	}
}
