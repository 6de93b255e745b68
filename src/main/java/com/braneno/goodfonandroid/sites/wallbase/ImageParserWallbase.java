/*
 * Scrapes a wallbase wallpaper page, ii.url_site, for its full-size image link. It sends a
 * browser-like GET with the site's cookies, reads the possibly gzipped HTML line by line, and
 * takes the src of the first img tag that appears after the content div. The link is stored in
 * ii.url_original; on any failure the error is logged and the item comes back without a new
 * url_original.
 */
package com.braneno.goodfonandroid.sites.wallbase;

import com.braneno.goodfonandroid.sites.ImageParser;
import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.StreamUtils;
import com.braneno.goodfonandroid.utils.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public final class ImageParserWallbase extends ImageParser {


	private static final Pattern patternDiv = Pattern.compile("<div class=\"content clr\">");
	private static final Pattern patternImg = Pattern.compile("<img src=\"(.*?)\" class=\".*?\">");
	
	
	public ImageParserWallbase(ItemInfo ii) {
		super(ii);
	}

	
	@Override
	public final ItemInfo parse() {
		
		final DefaultHttpClient http_client = new DefaultHttpClient();

		HttpGet request = new HttpGet(ii.url_site);
		request.setHeader("Host", "wallbase.cc");
		request.setHeader("User-Agent", "Mozilla/5.0 (X11; Ubuntu; Linux i686; rv:16.0) Gecko/20100101 Firefox/16.0");
		request.setHeader("Accept", "text/html,application/xhtml+xml,application/xml;");
		request.setHeader("Accept-Encoding", "gzip, deflate");
		request.setHeader("Referer", "http://wallbase.cc/home");
		BufferedReader inputBuffer = null;
		HttpEntity entity = null;

		try {
			SitesManager.setCookies(SitesManager.Site.wallbase, http_client);
			HttpResponse response = http_client.execute(request);
			Header contentEncoding = response.getFirstHeader("Content-Encoding");
			// Header.toString gives the whole header line, e.g. "Content-Encoding: gzip", so the
			// contains check below still finds "gzip".
			String encoding = (contentEncoding == null) ? "" : contentEncoding.toString();
			entity = response.getEntity();

			if (encoding != null && encoding.contains("gzip")) {
				// The gzip branch decodes text with the platform default charset, while the plain
				// branch uses US-ASCII.
				inputBuffer = new BufferedReader(new InputStreamReader(new GZIPInputStream(entity.getContent())));
			} else {
				inputBuffer = new BufferedReader(new InputStreamReader(entity.getContent(), "US-ASCII"));
			}

			String line;
			boolean divFinded = false;
			
			while((line = inputBuffer.readLine()) != null) {
				Utils.log(line);

				// The img is searched only on lines after the one holding the content div, so a
				// tag on that same line is not seen.
				if (divFinded) {
					Matcher m = patternImg.matcher(line);
					if (m.find()) {
						ii.url_original = m.group(1);
						Utils.log(ii.url_original);
						break;
					}
				}
				else {
					if (patternDiv.matcher(line).find()) {
						divFinded = true;
					}
				}
			}
		}
		catch (Exception e) {
			Utils.logEx();
		}
		finally {
			// Runs even after an exception, closing the reader and entity and shutting down the
			// client's connections.
			StreamUtils.silentlyClose(inputBuffer, entity);
			http_client.getConnectionManager().shutdown();
		}

		return ii;
	}
	
}
