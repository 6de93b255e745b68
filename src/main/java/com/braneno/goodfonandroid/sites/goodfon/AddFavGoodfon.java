package com.braneno.goodfonandroid.sites.goodfon;

import com.braneno.goodfonandroid.sites.AddFavTask;
import com.braneno.goodfonandroid.sites.SitesManager;

/**
 * Adds a wallpaper to the site favourites, the list GetFavTaskGoodfon reads back.
 */
public final class AddFavGoodfon extends AddFavTask {

	public AddFavGoodfon(final String sid) {
		super(SitesManager.Site.goodfon, sid);
	}

	@Override
	protected String getUrl(final String sid) {
		return "http://www.goodfon.ru/user/best.php?id=" + sid;
	}
}
