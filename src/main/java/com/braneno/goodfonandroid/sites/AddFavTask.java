package com.braneno.goodfonandroid.sites;

import com.braneno.goodfonandroid.utils.LinksHolder;
import com.braneno.goodfonandroid.utils.Utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Adds an item to the logged-in user's favourites on its site with one request to getUrl(sid),
 * carrying the site's cookies. Nothing is sent when not logged in.
 */
public abstract class AddFavTask extends Thread {
	private final SitesManager.Site site;
	private final String sid;

	protected AddFavTask(final SitesManager.Site site, final String sid) {
		this.site = site;
		this.sid = sid;
	}

	protected abstract String getUrl(String sid) throws IOException;

	@Override
	public final void run() {
		if (LinksHolder.getInstance().isNotLogined(site)) {
			return;
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(getUrl(sid)).openConnection();
			SitesManager.setCookies(site, connection);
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
