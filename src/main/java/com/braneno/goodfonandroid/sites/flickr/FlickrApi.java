/*
 * Wraps the Flickr REST API for listing, searching and looking up details of photos. loadRecent
 * and search build a parameter list, send it through get, and turn the JSON reply into ItemInfo
 * records with parseJsonItems. Those records hold only listing data. getTags, getSizes and
 * getComments each make one more request for a single photo, keyed by its sid, and fill further
 * fields of the same ItemInfo. Sort order and safe search are set once in the constructor and used
 * only by search.
 */
package com.braneno.goodfonandroid.sites.flickr;

import com.braneno.goodfonandroid.sites.Api;
import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.utils.Comments;
import com.braneno.goodfonandroid.utils.ItemInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FlickrApi extends Api {

	/**
	 * Sort codes matched against the sort field in search; 0 (DATE_POSTED_DESC) sends no sort
	 * parameter at all.
	 */
	public static int DATE_POSTED_DESC = 0;
	public static int DATE_POSTED_ASC = 7;
	public static int DATE_TAKEN_DESC = 3;
	public static int DATE_TAKEN_ASC = 6;
	public static int INTERESTINGNESS_DESC = 1;
	public static int INTERESTINGNESS_ASC = 5;
	public static int RELEVANCE = 2;
	private static final Object METHOD_GET_COMMENTS = "flickr.photos.comments.getList";

	private final String apiKey;
	private boolean safeSearch;
	private int sort;

	public FlickrApi() {
		// The no-argument constructor leaves sort at 0 and safeSearch false, which is enough for
		// the per-photo lookups.
		apiKey = "YOUR_FLICKR_API_KEY";
	}

	public FlickrApi(int sort, boolean isNsfwEnabled) {
		this();
		this.sort = sort;
		// Safe search is requested exactly when NSFW content is not enabled.
		this.safeSearch = !isNsfwEnabled;
	}

	/**
	 * Returns an empty list when the reply has no photos or photo key; each photo needs farm, id,
	 * title, secret, server and owner, or getString throws JSONException.
	 */
	private static List<ItemInfo> parseJsonItems(JSONObject json)
			throws JSONException {
		List<ItemInfo> list = new ArrayList<ItemInfo>();
		if (json.has("photos")) {
			JSONObject photosJson = json.getJSONObject("photos");
			if (photosJson.has("photo")) {
				JSONArray photosArr = photosJson.getJSONArray("photo");
				for (int i = 0, len = photosArr.length(); i < len; i++) {
					JSONObject photoJson = photosArr.getJSONObject(i);
					String farm = photoJson.getString("farm");
					String sid = photoJson.getString("id");
					String title = photoJson.getString("title");
					String secret = photoJson.getString("secret");
					String server = photoJson.getString("server");
					String owner = photoJson.getString("owner");
					ItemInfo ii = new ItemInfo();
					ii.sid = sid;
					ii.imageType = ItemInfo.ImageType.jpg;
					ii.site_id = SitesManager.Site.flickr.ordinal();
					// Sizes stay null until getSizes fills them in and builds the file names again.
					ii.sizes = null;
					String urlPrefix = "http://farm" + farm + ".staticflickr.com/"
							+ server + "/" + sid + "_" + secret + "_";
					ii.url_small = urlPrefix + "m.jpg";
					ii.url_site = "http://www.flickr.com/photos/" + owner + "/"
							+ sid;
					ii.url_original = urlPrefix + "o.jpg";
					ii.url_thumb_big = ii.url_small;
					ii.url_big = ii.url_original;
					// The file name is built while sizes is still null and is shared by both
					// file-name fields.
					ii.filename_wall = SitesManager.getFileNameForSize(ii,
							ii.sizes);
					ii.filename_original = ii.filename_wall;
					ii.catalog_name = title;
					ii.favs = null;
					ii.user = null;
					ii.votes = null;
					ii.showAdds = true;
					list.add(ii);
				}
			}
		}
		return list;
	}

	private static String get(String url, List<Parameter> params)
			throws IOException {
		// Adds these to the caller's list, so the reply comes back as plain JSON without a
		// callback wrapper.
		params.add(new Parameter("nojsoncallback", "1"));
		params.add(new Parameter("format", "json"));
		return getLineHttps(url, params);
	}

	/**
	 * Fetches photo details and overwrites the title text, the date taken, the user name and the
	 * tags of the given item, each only if its key is present.
	 */
	public void getTags(ItemInfo ii) throws IOException, JSONException {
		List<Parameter> params = new ArrayList<Parameter>();
		params.add(new Parameter("method", "flickr.photos.getInfo"));
		params.add(new Parameter("api_key", apiKey));
		params.add(new Parameter("photo_id", ii.sid));
		String url = "www.flickr.com/services/rest";
		String answer = get(url, params);
		JSONObject json = new JSONObject(answer);
		if (json.has("photo")) {
			JSONObject photo = json.getJSONObject("photo");
			if (photo.has("description") && photo.has("title")) {
				// Replaces the listing title that parseJsonItems set (appending repeated it).
				ii.catalog_name = photo.getJSONObject("title").getString(
						"_content")
						+ " "
						+ photo.getJSONObject("description").getString(
								"_content");
			}
			if (photo.has("dates")) {
				ii.date = photo.getJSONObject("dates").getString("taken");
			}
			if (photo.has("owner")) {
				ii.user = photo.getJSONObject("owner").getString("username");
			}
			if (photo.has("tags")) {
				JSONArray tags = photo.getJSONObject("tags").getJSONArray(
						"tag");
				int tagsLen = tags.length();
				List<ItemInfo.TagItem> listTags = new ArrayList<ItemInfo.TagItem>();
				for (int i = 0; i < tagsLen; i++) {
					JSONObject tagJson = tags.getJSONObject(i);
					int machineTag = tagJson.getInt("machine_tag");
					// Machine tags (machine_tag 1) are skipped, and each remaining tag's raw text
					// is used for both parts of its TagItem.
					if (machineTag != 1) {
						String stag = tagJson.getString("raw");
						listTags.add(new ItemInfo.TagItem(stag, stag));
					}
				}
				ii.tags = listTags.toArray(new ItemInfo.TagItem[0]);
			}
		}
	}

	/**
	 * Replaces ii.comments only when the reply has a comment array, so a photo without one keeps
	 * its previous comments.
	 */
	public void getComments(ItemInfo ii) throws IOException, JSONException {
		List<Parameter> params = new ArrayList<Parameter>();
		params.add(new Parameter("method", METHOD_GET_COMMENTS));
		params.add(new Parameter("api_key", apiKey));
		params.add(new Parameter("photo_id", ii.sid));
		String url = "www.flickr.com/services/rest";
		String answer = get(url, params);
		JSONObject json = new JSONObject(answer);
		if (json.has("comments")) {
			json = json.getJSONObject("comments");
			if (json.has("comment")) {
				JSONArray comments = json.getJSONArray("comment");
				int commentsLen = comments.length();
				Comments listComment = new Comments();
				for (int i = 0; i < commentsLen; i++) {
					JSONObject comment = comments.getJSONObject(i);
					Comments.Comment itemComment = new Comments.Comment();
					itemComment.user = comment.getString("authorname");
					itemComment.text = comment.getString("_content");
					listComment.add(itemComment);
				}
				ii.comments = listComment;
			}
		}
	}

	public void getSizes(ItemInfo ii) throws IOException, JSONException {
		List<Parameter> params = new ArrayList<Parameter>();
		params.add(new Parameter("method", "flickr.photos.getSizes"));
		params.add(new Parameter("api_key", apiKey));
		params.add(new Parameter("photo_id", ii.sid));
		String url = "www.flickr.com/services/rest";
		String answer = get(url, params);
		JSONObject json = new JSONObject(answer);
		if (json.has("sizes")) {
			JSONArray sizes = json.getJSONObject("sizes")
					.getJSONArray("size");
			int sizesLen = sizes.length();
			// Uses the last entry of the size list for dimensions, file names and the original
			// URL; an empty list makes the index -1 lookup throw JSONException.
			JSONObject maxSize = sizes.getJSONObject(sizesLen - 1);
			String width = maxSize.getString("width");
			String height = maxSize.getString("height");
			ii.sizes = width + "x" + height;
			// The file name is rebuilt now that the real sizes are known, replacing the one built
			// from null sizes in parseJsonItems.
			ii.filename_wall = SitesManager.getFileNameForSize(ii, ii.sizes);
			ii.filename_original = ii.filename_wall;
			ii.url_original = maxSize.getString("source");
		}
	}

	/**
	 * Lists recent photos 50 per page; sort and safe search are not applied here, and the page
	 * parameter is sent only for pages above 0.
	 */
	public List<ItemInfo> loadRecent(int page) throws IOException,
			JSONException {
		List<Parameter> list = new ArrayList<Parameter>();
		list.add(new Parameter("method", "flickr.photos.getRecent"));
		list.add(new Parameter("api_key", apiKey));
		list.add(new Parameter("per_page", 50));
		if (page > 0)
			list.add(new Parameter("page", page));
		String url = "www.flickr.com/services/rest";
		String answer = get(url, list);
		JSONObject json = new JSONObject(answer);
		return parseJsonItems(json);
	}

	public List<ItemInfo> search(int page, String text) throws JSONException,
			IOException {

		List<Parameter> list = new ArrayList<Parameter>();

		list.add(new Parameter("method", "flickr.photos.search"));

		List<Parameter> params = new ArrayList<Parameter>();

		// A null text sends no text parameter, leaving only the other filters.
		if (text != null) {
			params.add(new Parameter("text", text));
		}

		if (safeSearch) {
			params.add(new Parameter("safe_search", 1));
		}
		// Each sort code is compared in turn; a non-zero value that matches none of them sends no
		// sort parameter.
		if (sort != 0) {
			String sortName = null;

			if (sort == DATE_POSTED_ASC) {
				sortName = "date-posted-asc";
			}

			if (sort == DATE_TAKEN_DESC) {
				sortName = "date-taken-desc";
			}

			if (sort == DATE_TAKEN_ASC) {
				sortName = "date-taken-asc";
			}

			if (sort == INTERESTINGNESS_DESC) {
				sortName = "interestingness-desc";
			}

			if (sort == INTERESTINGNESS_ASC) {
				sortName = "interestingness-asc";
			}

			if (sort == RELEVANCE) {
				sortName = "relevance";
			}

			if (sortName != null) {
				params.add(new Parameter("sort", sortName));
			}
		}
		list.addAll(params);

		list.add(new Parameter("api_key", apiKey));
		list.add(new Parameter("per_page", Integer.toString(50)));

		// Page 0 or lower sends no page parameter.
		if (page > 0) {
			list.add(new Parameter("page", "" + page));
		}

		String url = "www.flickr.com/services/rest";
		String answer = get(url, list);
		JSONObject json = new JSONObject(answer);
		return parseJsonItems(json);
	}

}
