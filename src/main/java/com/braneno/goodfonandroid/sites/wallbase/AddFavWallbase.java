/*
 * Supplies the wallbase favourite address, with sid as its last path segment; AddFavTask makes the
 * request.
 */
package com.braneno.goodfonandroid.sites.wallbase;

import com.braneno.goodfonandroid.sites.AddFavTask;
import com.braneno.goodfonandroid.sites.SitesManager;

public final class AddFavWallbase extends AddFavTask {

	public AddFavWallbase(final String sid) {
		super(SitesManager.Site.wallbase, sid);
	}

	@Override
	protected String getUrl(final String sid) {
		return "http://wallbase.cc/user/fav/" + sid;
	}
}
