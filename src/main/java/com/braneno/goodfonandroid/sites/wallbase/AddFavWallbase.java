package com.braneno.goodfonandroid.sites.wallbase;

import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.utils.LinksHolder;
import com.braneno.goodfonandroid.utils.Utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Adds a wallpaper to the logged-in user's favourites on the site. Nothing is sent when not
 * logged in.
 */
public final class AddFavWallbase extends Thread {
	private final String sid;

	public AddFavWallbase(final String sid) {
		this.sid = sid;
	}

	@Override
	public void run() {
		if (LinksHolder.getInstance().isNotLogined(SitesManager.Site.wallbase)) {
			return;
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL("http://wallbase.cc/user/fav/" + sid).openConnection();
			SitesManager.setCookies(SitesManager.Site.wallbase, connection);
			Utils.log("add to favourites " + sid + ": " + connection.getResponseCode());
		} catch (IOException e) {
			Utils.logEx(e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
