package com.braneno.goodfonandroid.sites.deviantart;

import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.utils.LinksHolder;
import com.braneno.goodfonandroid.utils.Utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Adds a deviation to the logged-in user's favourites with one DiFi call, the same endpoint the
 * listing uses. Nothing is sent when not logged in.
 */
public final class AddFavDeviantart extends Thread {
	private final String sid;

	public AddFavDeviantart(String sid) {
		this.sid = sid;
	}

	@Override
	public void run() {
		if (LinksHolder.getInstance().isNotLogined(SitesManager.Site.deviantart)) {
			return;
		}
		HttpURLConnection connection = null;
		try {
			final String call = "\"Deviation\",\"Favourite\",[\"" + sid + "\"]";
			connection = (HttpURLConnection) new URL("http://browse.deviantart.com/global/difi/?c%5B%5D="
					+ URLEncoder.encode(call, "UTF-8") + "&t=json").openConnection();
			SitesManager.setCookies(SitesManager.Site.deviantart, connection);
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
