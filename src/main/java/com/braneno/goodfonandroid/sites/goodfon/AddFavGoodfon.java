package com.braneno.goodfonandroid.sites.goodfon;

import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.utils.LinksHolder;
import com.braneno.goodfonandroid.utils.Utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Adds a wallpaper to the logged-in user's favourites on the site, the list GetFavTaskGoodfon
 * reads back. Nothing is sent when not logged in.
 */
public final class AddFavGoodfon extends Thread {
	private final String sid;

	public AddFavGoodfon(final String sid) {
		this.sid = sid;
	}

	@Override
	public void run() {
		if (LinksHolder.getInstance().isNotLogined(SitesManager.Site.goodfon)) {
			return;
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL("http://www.goodfon.ru/user/best.php?id=" + sid).openConnection();
			SitesManager.setCookies(SitesManager.Site.goodfon, connection);
			Utils.log("add to favourites " + sid + ": " + connection.getResponseCode());
		} catch (IOException ex) {
			Utils.logEx(ex);
		} finally {
			if (null != connection) {
				connection.disconnect();
			}
		}
	}
}
