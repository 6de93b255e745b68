/*
 * Builds one DeviantArt browse request from the current search text, category, sort and mature
 * setting, and turns the thumbnails it returns into ItemInfo records. The constructor turns the
 * page number into an item offset. downloadLinks encodes the query, sends it with the stored site
 * cookies, and reads the JSON reply. It then pulls image URLs and sizes out of each result's HTML
 * snippet with regexes. Only results where every needed attribute was found are kept.
 */
package com.braneno.goodfonandroid.sites.deviantart;

import com.braneno.goodfonandroid.sites.LinksDownloader;
import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.StreamUtils;
import com.braneno.goodfonandroid.utils.Utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public final class LinksDownloaderDeviantArt extends LinksDownloader {

	/**
	 * Category titles indexed by mCategory; the first two slots are empty strings, so those
	 * categories send an empty search text.
	 */
	private static final String[] DEVIANTART_TITLES = { "", "", "Computer",
			"Abstract", "Aviation", "Anime", "City", "woman", "Food",
			"Painting", "Animals", "Games", "Interior", "Space", "Cats",
			"Macro", "Cars", "Minimalism", "Men", "Music", "Mood", "New Year",
			"Weapons", "Landscapes", "Holidays", "Nature", "Miscellaneous",
			"Rendering", "Situations", "Dogs", "Sports", "Style", "Textures",
			"Fiction", "Movies", "Flowers", "erotic" };

	private static final String siteName = SitesManager.Site.deviantart
			.toString();
	private static final int siteId = SitesManager.Site.deviantart.ordinal();

	public LinksDownloaderDeviantArt(int page, int catalog, String filter,
			int isort, boolean isNsfwEnabled) {
		super(page, catalog, filter, isort, isNsfwEnabled);
		// Converts the 1-based page into an item offset at 24 items per page, e.g. page 3 gives
		// (3-1)*24 = "48"; page 1 or lower gives "0".
		this.page = page > 1 ? Integer.toString((page - 1) * 24) : "0";
	}

	private String getCategoryString() {
		// Throws ArrayIndexOutOfBoundsException if mCategory falls outside the 37-entry table.
		return DEVIANTART_TITLES[mCategory];
	}

	/**
	 * Sort codes sent as the request's "order" value, indexed by mIsort, so mIsort must be 0 to 3.
	 */
	private static final String[] DEVIANTART_SORT = { "5", "11", "9", "15" };

	private final String page;

	private static final Pattern fullImageUrlDeviantArt = Pattern
			.compile("data-super-full-img=\"(.*?)\"");
	private static final Pattern fullHeightDeviantArt = Pattern
			.compile("data-super-full-height=\"(.*?)\"");
	private static final Pattern fullWidthDeviantArt = Pattern
			.compile("data-super-full-width=\"(.*?)\"");
	/**
	 * Lazy groups plus the find loops below mean each pattern ends up holding the last match in
	 * the snippet, e.g. the src of the last img tag.
	 */
	private static final Pattern thumbDeviantArt = Pattern
			.compile("<img.*?src=\"(.*?)\"");
	private final static Pattern siteUrlDeviantArt = Pattern
			.compile("<a href=\"(.*?)\"");

	private final static Pattern DOT = Pattern.compile("\\.");

	@Override
	public final List<ItemInfo> downloadLinks() {

		List<ItemInfo> imgLinks = new ArrayList<ItemInfo>();
		final HttpClient client = new DefaultHttpClient();
		String searchText = "";
		if (mIsSearch) {
			// Escapes backslashes before quotes so the text can sit inside the quoted JSON string
			// below; e.g. a"b becomes a\"b. Escaping quotes first would double the backslashes
			// just added. When neither flag is set, the text stays empty.
			searchText = mFilter.replace("\\", "\\\\").replace("\"", "\\\"");
		} else if (mIsCategory) {
			searchText = getCategoryString();
		}
		// "1" asks the server to filter mature content, so it is sent only when NSFW is disabled.
		final String matureFilter = mIsNsfwEnabled ? "0" : "1";
		final String sortOrder = DEVIANTART_SORT[mIsort];
		// Assembles the call as a JSON-style argument list: offset comes from the constructor and
		// length is fixed at 24, matching the page size used there.
		final String difiCall = "\"PortalCore\",\"" + "get_result_thumbs"
				+ "\",[\"" + "browse" + "\",{\"freeform_user_input\":\""
				+ searchText + "\",\"offset\":\"" + page + "\",\"length\":\""
				+ Integer.toString(24) + "\",\"mature_filter\":\""
				+ matureFilter
				+ "\",\"view_mode\":\"thumb\",\"thumb_mode\":\"wall\","
				+ "\"is_mobile\":\"0\",\"is_frontpage\":\"0\",\"order\":\""
				+ sortOrder + "\"}]";

		List<NameValuePair> params = new LinkedList<NameValuePair>();
		params.add(new BasicNameValuePair("c[]", difiCall));
		params.add(new BasicNameValuePair("t", "json"));
		// The call goes in the c[] parameter and t=json asks for a JSON reply; URLEncodedUtils
		// escapes quotes, braces and spaces for the query string.
		final String url = "http://browse.deviantart.com/global/difi/?"
				+ URLEncodedUtils.format(params, "UTF-8");

		final HttpGet httpGet = new HttpGet(url);

		BufferedReader reader = null;
		HttpEntity entity = null;
		try {
			// Cookies are attached to the client before the request is executed, so they go out
			// with this request.
			SitesManager.setCookies(SitesManager.Site.deviantart, client);
			HttpResponse response = client.execute(httpGet);
			entity = response.getEntity();
			Header[] headers = response.getHeaders("Content-Type");
			if (headers != null) {
				// Only the first Content-Type header is checked; if it mentions gzip, the body is
				// unwrapped with GZIPInputStream before it is read as text.
				String contentTypes = headers[0].toString();
				// check if gzip
				if (contentTypes.contains("gzip")) {
					InputStream is = null;
					GZIPInputStream gis = null;
					InputStreamReader isr = null;
					is = entity.getContent();
					gis = new GZIPInputStream(is);
					isr = new InputStreamReader(gis);
					reader = new BufferedReader(isr);
				} else {
					InputStream is = null;
					InputStreamReader isr = null;
					is = entity.getContent();
					isr = new InputStreamReader(is);
					reader = new BufferedReader(isr);
				}

				// The whole JSON reply is expected on the first line; only that line is parsed.
				String json = reader.readLine();

				// Drills down to the first call's resources array; any missing key throws
				// JSONException, which the outer catch logs, leaving the list empty.
				JSONArray list = new JSONObject(json).getJSONObject("DiFi")
						.getJSONObject("response").getJSONArray("calls")
						.getJSONObject(0).getJSONObject("response")
						.getJSONObject("content").getJSONArray("resources");

				for (int j = 0, len = list.length(); j < len; j++) {
					// Each resource is an array whose index 1 holds the numeric id and index 2
					// holds the HTML snippet for that thumbnail.
					JSONArray resource = (JSONArray) list.get(j);
					String line = (String) resource.get(2);
					String sid = Integer.toString(Integer.valueOf((Integer) resource.get(1)));
					Matcher mfullHeight = fullHeightDeviantArt.matcher(line);
					String fullHeight = null;
					while (mfullHeight.find()) {
						fullHeight = mfullHeight.group(1);
					}

					Matcher mfullWidth = fullWidthDeviantArt.matcher(line);
					String fullWidth = null;
					while (mfullWidth.find()) {
						fullWidth = mfullWidth.group(1);
					}

					Matcher msiteUrl = siteUrlDeviantArt.matcher(line);
					String siteUrl = null;
					while (msiteUrl.find()) {
						siteUrl = msiteUrl.group(1);
					}

					Matcher mfullImageUrl = fullImageUrlDeviantArt
							.matcher(line);
					String fullImageUrl = null;
					while (mfullImageUrl.find()) {
						fullImageUrl = mfullImageUrl.group(1);
					}

					String thumbUrl = null;
					Matcher mthumb = thumbDeviantArt.matcher(line);
					while (mthumb.find()) {
						thumbUrl = mthumb.group(1);
					}

					// A result missing any of the five values is skipped rather than added
					// half-filled.
					if (null != fullImageUrl && null != fullHeight
							&& null != fullWidth && null != thumbUrl
							&& null != siteUrl) {

						// The extension is the text after the last dot, e.g. ".../pic.png" gives
						// "png".
						String[] dots = DOT.split(fullImageUrl);
						String imageExt = dots[dots.length - 1];
						ItemInfo item = new ItemInfo();
						try {
							// An extension with no matching ImageType constant throws
							// IllegalArgumentException, which is swallowed, so imageType keeps
							// whatever ItemInfo starts with.
							item.imageType = ItemInfo.ImageType
									.valueOf(imageExt);
						} catch (IllegalArgumentException e) {
						}
						item.site_id = siteId;
						item.url_big = fullImageUrl;
						item.url_small = thumbUrl;
						// Formats the size as width x height, e.g. "1920x1080", and feeds it to
						// both file-name calls below.
						item.sizes = fullWidth + "x" + fullHeight;
						item.sid = sid;
						item.url_site = siteUrl;
						item.url_original = fullImageUrl;
						item.url_thumb_big = thumbUrl;
						item.filename_wall = SitesManager.getFileNameForSize(
								item, item.sizes);
						item.filename_original = SitesManager
								.getFileNameForSize(item, item.sizes);
						// catalog_name is looked up from mCategory whatever the mode, so mCategory
						// must be a valid index even for searches.
						item.catalog_name = getCategoryString();
						imgLinks.add(item);
					}
				}
			}
		} catch (Exception e) {
			Utils.logEx();
		} finally {
			// Runs on success and failure alike, closing the reader and entity and shutting down
			// this request's client.
			StreamUtils.silentlyClose(reader, entity);
			client.getConnectionManager().shutdown();
		}
		return imgLinks;
	}

}
