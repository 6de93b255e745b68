/*
 * Finds the full-size image address for one wallpaper item by fetching its page and reading the
 * largest width and height from a size check in the page script. If url_original is already set,
 * parse() returns at once and makes no request. Otherwise it reads the server prefix from
 * filename_wall and the wallpaper id from url_big, both stored by LinksDownloaderBadfon. After a
 * match it overwrites those fields with the final URL and file name. When no line matches, the
 * item comes back unchanged, and IO errors are only logged.
 */
package com.braneno.goodfonandroid.sites.badfon;

import com.braneno.goodfonandroid.sites.ImageParser;
import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.StreamUtils;
import com.braneno.goodfonandroid.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public final class ImageParserBadfon extends ImageParser {
	
	/**
	 * Captures two integers from a line such as "if (width>1920 || height>1080)", so group 1 is
	 * 1920, group 2 is 1080, and sizes becomes "1920x1080".
	 */
	private static final Pattern P_SIZES = Pattern.compile(".*?if\\s+?\\(width>(\\d+?)\\s+?\\|\\|\\s+?height>(\\d+?)\\).*");

	public ImageParserBadfon(ItemInfo ii) {
		super(ii);
	}

	@Override
	public final ItemInfo parse() {
		if (ii.url_original != null) {
			return ii;
		}
		
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(ii.url_site);

		BufferedReader reader = null;
		HttpEntity entity = null;

		try {
			HttpResponse response = httpClient.execute(httpGet);
			entity = response.getEntity();
			Header contentEncoding = response.getFirstHeader("Content-Encoding");
			InputStream is;
			// The body is unzipped only when the Content-Encoding header contains "gzip";
			// otherwise the raw stream is read as UTF-8.
			if (contentEncoding != null
					&& contentEncoding.getValue().contains("gzip")) {
				is = new GZIPInputStream(entity.getContent());
			} else {
				is = entity.getContent();
			}
			reader = new BufferedReader(new InputStreamReader(is, "utf-8"));
			Matcher m;
			String line;

			// Lines are scanned until the first one that matches, and the break stops any later
			// size check from overriding it.
			while ((line = reader.readLine()) != null)  {
				m = P_SIZES.matcher(line);
				if (m.matches()) {
					ii.sizes = m.group(1) + "x" + m.group(2);

					// filename_wall holds the server prefix and url_big the wallpaper id, set by the links downloader
					String prefix = ii.filename_wall;
					String wallpaperId = ii.url_big;
					ii.url_original = "http://" + prefix + ".badfon.ru/image/" + wallpaperId + "-" + ii.sizes + ".jpg";
					ii.url_big = ii.url_original;
					ii.filename_original = SitesManager.getFileNameForSize(ii,
							ii.sizes);
					ii.filename_wall = ii.filename_original;

					break;
				}
			}
			
		} catch (IOException e) {
			Utils.log("Cant parse goodfon: " + e.toString() + "\n" + e.getMessage());
		} finally {
			// Runs on success and failure alike, closing the reader and entity and shutting down
			// the client that this call created.
			StreamUtils.silentlyClose(reader, entity);
			httpClient.getConnectionManager().shutdown();
		}
		
		return ii;
	}
}
