/*
 * Fetches one page of goodfon wallpaper listings from the site's JSON API and turns each record
 * into an ItemInfo, falling back to the HTML-scraping downloader when the API cannot be used.
 * downloadLinks builds the query (sort, category, paging, and search or colour filter) and hands a
 * ConnectionContext to a small state machine. In it, CHECK_ANSWER opens the request, RE_AUTH
 * retries authorization once, PROCESS_LINKS streams the body through parseApiResponse, and
 * PARSE_HTML substitutes the HTML result. The states share the context's connection, retry count
 * and output list, and the loop ends when a state sets END_PROCESS. Sort choice 3 skips the API
 * entirely.
 */
package com.braneno.goodfonandroid.sites.goodfon;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.braneno.goodfonandroid.sites.AuthManager;
import com.braneno.goodfonandroid.sites.LinksDownloader;
import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.sites.SitesManager.Site;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.ItemInfo.ImageType;
import com.braneno.goodfonandroid.utils.StreamUtils;
import com.braneno.goodfonandroid.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public final class LinksDownloaderGoodfonApi extends LinksDownloader {
	
	/**
	 * Catalog names compared case-insensitively against each record's catalog field; matching
	 * records are dropped when NSFW is off.
	 */
	private static final String DISABLED_NSFW_GOODFON[] = { "Эротика" };
	
	private String urlMain;
	private final String page;
	private final String limit;
	
	//titles goodfon categories
	private static final String GOODFON_TITLES[] = {"",
    	    	"Search",
    			"Hi-Tech",
    			"Абстракции",
    			"Авиация",
    			"Аниме",
    			"Город",
    			"Девушки",
    			"Еда",
    			"Живопись",
    			"Животные",
    			"Игры",
    			"Интерьер",
    			"Космос",
    			"Кошки",
    			"Макро",
    			"Машины",
    			"Минимализм",
    			"Мужчины",
    			"Музыка",
    			"Настроения",
    			"Новый год",
    			"Оружие",
    			"Пейзажи",
    			"Праздники",
    			"Природа",
    			"Разное",
    			"Рендеринг",
    			"Ситуации",
    			"Собаки",
    			"Спорт",
    			"Стиль",
    			"Текстуры",
    			"Фантастика",
    			"Фильмы",
    			"Цветы",
    			"Эротика"
    			};
	
	/**
	 * Indexed directly by mIsort to give the API sort value, so mIsort 1 sends sort=vote.
	 */
	private static final String GOODFON_SORT[] = { "dat", "vote", "down", "coment"};
	private static final int SITE_ID = Site.goodfon.ordinal();
	
	/**
	 * parseApiResponse emits one item each time this many field names (fourteen) have been
	 * matched, so each API record is expected to carry every one of them.
	 */
	private static final String API_FIELDS[] = { "id", "catalog", "x", "y", "url", "img", "original_img", "tag", "user", "create_date", "vote", "best_count", "down_count", "comment_count"};
	/**
	 * Scratch map holding the latest value seen for each API field; parseApiResponse fills it and
	 * reads it back when a record completes, and being static it lives across calls.
	 */
	private static final Map<String, String> FIELD_VALUES;
	
	private static final JsonFactory JSON_FACTORY = new JsonFactory();
	
	/**
	 * Per-request state passed between the ConnectionState steps: the fixed request inputs, which
	 * PARSE_HTML reuses to build the HTML downloader, plus the mutable current state, open
	 * connection and re-authorization count.
	 */
	private static final class ConnectionContext {
		public final URL url;
		public final boolean isFiltered;
		public final List<ItemInfo> imgLinks;
		public final int ipage;
		public final int icatalog;
		public final String filter;
		public final int isort;
		public final boolean isNsfwEnabled;
		
		public ConnectionState state = ConnectionState.CHECK_ANSWER;
		public HttpURLConnection connection;
		/**
		 * Counts entries into RE_AUTH; the second entry abandons the API.
		 */
		public int authCount;

		public ConnectionContext(final URL url, final List<ItemInfo> imgLinks, final int ipage, final int icatalog, final boolean isFiltered,
				final boolean isNsfwEnabled, final String filter, final int isort) {
			this.imgLinks = imgLinks;
			this.ipage = ipage;
			this.icatalog = icatalog;
			this.isFiltered = isFiltered;
			this.url = url;
			this.isNsfwEnabled = isNsfwEnabled;
			this.filter = filter;
			this.isort = isort;
		}
		
		/**
		 * Runs the current state's step repeatedly; each step picks the next state, and the loop
		 * exits as soon as END_PROCESS is assigned.
		 */
		public final void doWork() {
			while (ConnectionState.END_PROCESS != state) { 
				state.run(this);
			}
		}
	}
	
	private interface StateRunner {
		void run(ConnectionContext context);
	}
	
	private enum ConnectionState implements StateRunner {
		/**
		 * Checks authorization first, then opens a fresh connection with the auth headers: HTTP
		 * 200 moves on to reading links, any other status asks for re-authorization, and an I/O
		 * failure goes straight to the HTML fallback.
		 */
		CHECK_ANSWER {
			@Override
			public final void run(final ConnectionContext context) {
				try {
					if (AuthManager.getInstance(Site.goodfon).isNotAuthorized()) {
						context.state = RE_AUTH;
					} else {
						// A connection left from an earlier attempt is dropped before a new one is
						// opened.
						if (null != context.connection) {
							context.connection.disconnect();
							context.connection = null;
						}
						context.connection = (HttpURLConnection)context.url.openConnection();
						AuthManager.getInstance(Site.goodfon).appendHeadersToConnection(context.connection);
						context.connection.connect();
						final int serverAnswer = context.connection.getResponseCode();
						if (HttpURLConnection.HTTP_OK == serverAnswer) {
							context.state = PROCESS_LINKS;
						} else {
							context.state = RE_AUTH;
						}
					}
				} catch (IOException ex) {
					Utils.logEx(ex);
					context.state = PARSE_HTML; //quit on error
				}
			}
		},
		
		/**
		 * Allows one re-authorization per request: the first visit sets authCount to 1,
		 * invalidates and redoes auth and returns to CHECK_ANSWER; if a second failure brings it
		 * back, authCount becomes 2 and the HTML fallback runs. When doAuth fails the state stays
		 * RE_AUTH, so the next loop turn takes that second branch.
		 */
		RE_AUTH {
			@Override
			public final void run(final ConnectionContext context) {
				if (++context.authCount > 1) {
					context.state = PARSE_HTML;
				} else {
					if (null != context.connection) {
						context.connection.disconnect();
						context.connection = null;
					}
					AuthManager.getInstance(Site.goodfon).invalidateAuth();
					if (AuthManager.getInstance(Site.goodfon).doAuth()) {
						context.state = CHECK_ANSWER;
					} else {
						Utils.log("could not authorize api"); 
					}
				}
			}
		},
		
		/**
		 * Parses the body into the context's list. On a parse error the partly filled list is
		 * cleared first, so the HTML fallback doesn't add duplicates; an error opening the stream
		 * just ends with whatever was collected.
		 */
		PROCESS_LINKS {
			@Override
			public final void run(final ConnectionContext context) {
				InputStream in = null;
				try {
					in = context.connection.getInputStream();
					BufferedReader reader = null;
					try {
						reader = new BufferedReader(new InputStreamReader(in));
						parseApiResponse(context.imgLinks, reader, context.isNsfwEnabled);
					} catch (IOException ex) {
						Utils.logEx(ex);
						// a broken answer: the site's pages give the whole list instead
						context.imgLinks.clear();
						context.state = PARSE_HTML;
						// Returning here keeps the state at PARSE_HTML instead of reaching
						// END_PROCESS; the finally blocks still close the reader and stream.
						return;
					} finally {
						StreamUtils.silentlyClose(reader);
					}
				} catch (IOException ex) {
					Utils.logEx(ex);
				} finally {
					StreamUtils.silentlyClose(in);
				}
				context.state = END_PROCESS;
			}
		},
		
		END_PROCESS {
			@Override
			public final void run(final ConnectionContext context) {
				if (null != context.connection) {
					context.connection.disconnect();
					context.connection = null;
				}
			}
		},
		
		/**
		 * Appends the HTML downloader's result for the same page, category, filter, sort and NSFW
		 * setting, then ends the loop.
		 */
		PARSE_HTML {
			@Override
			public final void run(final ConnectionContext context) {
				if (null != context.connection) {
					context.connection.disconnect();
					context.connection = null;
				}
				Utils.log("failed parse api, parsing HTML manually");
				context.imgLinks.addAll(new LinksDownloaderGoodfon(context.ipage, context.icatalog, context.filter, context.isort, context.isNsfwEnabled).downloadLinks());
				context.state = END_PROCESS;
			}
		};
	}

	public LinksDownloaderGoodfonApi(final int ipage, final int icatalog, final String filter,
			final int isort, final boolean nsfwEnabled) {
		super(ipage, icatalog, filter, isort, nsfwEnabled);
		
		if (mIsSearch) {
        	urlMain = "http://api.goodfon.ru/Base/Search/?";
        } else {
        	urlMain = "http://api.goodfon.ru/Base/GetList/?";
        }
		
		// Both come from the 1-based page at 20 items per page: page 3 gives start 40 and limit
		// 60.
		this.page = Integer.toString((ipage - 1) * 20);
		this.limit = Integer.toString(ipage * 20);
	}
	
	@Override
	public final List<ItemInfo> downloadLinks() {
		// Sort index 3 is served by the HTML downloader alone.
		return mIsort == 3 ? new LinksDownloaderGoodfon(mPage, mCategory, mFilter, mIsort, mIsNsfwEnabled).downloadLinks() : downloadFromApi();
	}
	
	private List<ItemInfo> downloadFromApi() {
		List<ItemInfo> imgLinks = new ArrayList<ItemInfo>();
		List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
		
		// add required query values
		httpParams.add(new BasicNameValuePair("sort", GOODFON_SORT[mIsort]));
		httpParams.add(new BasicNameValuePair("time", "all"));
		// catal is sent only for a category listing, as the title found at mCategory in
		// GOODFON_TITLES.
		if (mIsCategory) {
			httpParams.add(new BasicNameValuePair("catal", GOODFON_TITLES[mCategory]));
		}
		
		httpParams.add(new BasicNameValuePair("start", page));
		httpParams.add(new BasicNameValuePair("limit", limit));
		
		// A colour search replaces the endpoint and sends the characters of mFilter from index 6
		// up to 12 as the colour; it is checked before the text search, so it wins when both flags
		// are set.
		if (mIsColorSearch) {
			
			urlMain = "http://api.goodfon.ru/Base/GetWallByColor/?";
			String colorCode = mFilter.substring(6, 12);
	        httpParams.add(new BasicNameValuePair("color", colorCode));	        
	    } else if (mIsSearch) {
	    	
	        httpParams.add(new BasicNameValuePair("q", mFilter));
	        // family - 1: results is safe 0: any
	        httpParams.add(new BasicNameValuePair("family", mIsNsfwEnabled ? "0" : "1"));
	        httpParams.add(new BasicNameValuePair("match", "1"));
	    }
		
		// encode params into query
		final String surl = urlMain + URLEncodedUtils.format(httpParams, "UTF-8");
		
		try {
			// isFiltered receives mIsSearch.
			ConnectionContext context = new ConnectionContext(new URL(surl), imgLinks, mPage, mCategory, mIsSearch, mIsNsfwEnabled, mFilter, mIsort);
			
			//do work
			context.doWork();
		} catch (MalformedURLException ex) {
			Utils.logEx("could not create url from string: " + surl, ex);
		}
		
		// Errors are logged, not thrown, so callers may get an empty list.
		return imgLinks;
	}
	
	/**
	 * Streams tokens until the first END_ARRAY or the end of input. On each token whose current
	 * name is in API_FIELDS it advances to the value and stores its text; after fourteen such
	 * matches it builds an ItemInfo from the map and resets the count. The count does not track
	 * which names were seen, so records are split purely by the number of matches.
	 */
	static void parseApiResponse(final List<ItemInfo> imgLinks, final BufferedReader reader, final boolean isNsfwEnabled) throws IOException {
		final JsonParser parser = JSON_FACTORY.createParser(reader);
		int i = 0;
		while(true) {
			final JsonToken tok = parser.nextToken();
			if (JsonToken.END_ARRAY == tok || null == tok) {
				break;
			}
			String fieldName = parser.getCurrentName();
			for (String field : API_FIELDS){
				if(field.equals(fieldName)) {
					parser.nextToken();
					FIELD_VALUES.put(field, parser.getText());
					++i;
					if(i == API_FIELDS.length) {
						//reset counters
						i = 0;
						
						String catalog = FIELD_VALUES.get("catalog");
						
						// skip disabled catalogs when nsfw is off
						boolean isDisabled = false;
						// With NSFW off, a record whose catalog is in DISABLED_NSFW_GOODFON is
						// still consumed but not added.
						if (!isNsfwEnabled) {
							for (String disabled : DISABLED_NSFW_GOODFON) {
								if (disabled.equalsIgnoreCase(catalog)) {
									isDisabled = true;
									break;
								}
							}
						}
						
						if (!isDisabled) {
							ItemInfo info = new ItemInfo();

							info.readTags(FIELD_VALUES.get("tag"));
							
							info.sid = FIELD_VALUES.get("id");
						
							String x_res = FIELD_VALUES.get("x");
							String y_res = FIELD_VALUES.get("y");
							info.site_id = SITE_ID;
							info.imageType = ImageType.jpg;
							info.sizes = x_res + "x" + y_res;
							info.showAdds = true;
						
							info.url_site = "http://m.goodfon.ru/wallpaper.php?id=" + info.sid;
							info.url_small = FIELD_VALUES.get("img");
						
							info.url_original = FIELD_VALUES.get("original_img");
						
							info.url_thumb_big = "http://" + info.url_original.substring(7, 9) + ".goodfon.ru/wallpaper/previews-middle/" + info.sid + ".jpg";
							info.url_big = info.url_original;
							// filename_wall reuses the name computed for the reported size.
							info.filename_original = SitesManager.getFileNameForSize(info, info.sizes);
							info.filename_wall = info.filename_original;

							//extra fields
							info.votes = FIELD_VALUES.get("vote");
							info.user = FIELD_VALUES.get("user");
							info.downloads = FIELD_VALUES.get("down_count");
							info.favs = FIELD_VALUES.get("best_count");
							info.date = FIELD_VALUES.get("create_date");
							imgLinks.add(info);
						}
					}
					break;
				}
			}
		}
	}

	static {
		FIELD_VALUES = new HashMap<String, String>();
	}
}
