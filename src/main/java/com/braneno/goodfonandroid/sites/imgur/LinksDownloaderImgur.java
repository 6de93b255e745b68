/*
 * Builds a gallery listing address from page, category, search text and sort index, then turns the
 * fetched page into a list of ItemInfo records. The last category takes the NSFW branch, which
 * scans the HTML line by line for a post div followed by its img tag. Every other category runs a
 * small state machine: it connects, finds the one script line that holds a JSON array, turns each
 * array element into an item, and closes the stream. The state machine keeps its connection
 * reader, JSON text, retry count and results in one ParserContext, and each state changes it
 * before naming the next state.
 */
package com.braneno.goodfonandroid.sites.imgur;

import com.braneno.goodfonandroid.sites.LinksDownloader;
import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.JsonUtils;
import com.braneno.goodfonandroid.utils.StreamUtils;
import com.braneno.goodfonandroid.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads links from Imgur
 * Procedure now: 
open page with links
find json line 
parse it contents as json array
parse each item as json object
create item info
 */
public final class LinksDownloaderImgur extends LinksDownloader{

	
	/**
	 * Indexed by mCategory, and index 0 is empty. The last entry selects the NSFW branch in the
	 * constructor, so its position must stay last. Other entries are sent as the q parameter when
	 * browsing by category.
	 */
	private final static String[] IMGUR_TITLES = {
		"",
		"Search",
		"tech",
		"abstract",
		"aviation",
		"anime",
		"city",
		"woman",
		"food",
		"painting",
		"animals",
		"games",
		"interior",
		"space",
		"cats",
		"macro",
		"cars",
		"minimalism",
		"men",
		"music",
		"mood",
		"new-year",
		"weapon",
		"landscapes",
		"holidays",
		"nature",
		"miscellanea",
		"rendering",
		"situations",
		"dog",
		"sports",
		"style",
		"textures",
		"fantasy",
		"films",
		"flowers",
		"erotic"
	};

	
	/**
	 * Indexed directly by the sort argument, so sort must be 0 to 3. Each prefix ends with page/
	 * so the page number can be appended.
	 */
	private final static String[] IMGUR_SORT = {
		"http://imgur.com/gallery/new/time/all/page/", 	// sorting by new
		"http://imgur.com/gallery/hot/time/all/page/",	// sorting by hot
		"http://imgur.com/gallery/top/viral/all/page/",	// sorting by top issue
		"http://imgur.com/g/memes/top/viral/all/page/"	// sorting by memes
	};
	
	/**
	 * In the NSFW branch these are indexed by sort instead of IMGUR_SORT. The constructor treats
	 * the first two (sort 0 or 1) as GIF-only, and item site links append the id to these
	 * prefixes.
	 */
	private final static String[] NSFW_GALLERIES = {
		"http://imgur.com/r/nsfw_gifs/",
		"http://imgur.com/r/nsfw_gif/",
		"http://imgur.com/r/nsfw2/",
		"http://imgur.com/r/nsfw/"
	};

	private final static int SITE_ID = SitesManager.Site.imgur.ordinal();

	
	/**
	 * patternDiv marks the start of a post, and patternImg then captures the src of the first img
	 * tag after it.
	 */
	private static final Pattern patternDiv = Pattern.compile(".*?<div id=\".*?\" class=\"post\">");
	private static final Pattern patternImg  = Pattern.compile(".*?<img alt=\".*?\" src=\"(.*?)\" />");
    /**
     * Set only in the constructor; downloadLinks uses it to choose between the HTML scan and the
     * JSON state machine.
     */
    private boolean isNsfw;
	private final boolean isOnlyGifs;
    private final String url;
    /**
     * Splits on every slash and every dot, so an image address breaks into scheme, host pieces,
     * file stem and extension.
     */
    private static final Pattern DOTS = Pattern.compile("(/|\\.)");
	
	public LinksDownloaderImgur(int page, int category, String search, int sort, boolean isNsfwEnabled) {
		super(page, category, search, sort, isNsfwEnabled);
		isNsfw = false;
		StringBuilder sb = new StringBuilder(100);
		boolean tmpGifs = false;
		// IMGUR_TITLES.length-1 is 36, the last category. Only that category switches to the NSFW
		// gallery list, and there the sort index picks a gallery rather than an ordering.
		if(mCategory==IMGUR_TITLES.length-1)
		{
			isNsfw = true;
			sb.append(NSFW_GALLERIES[sort]).append("new/all/page/");
			tmpGifs = (sort<2);
		}
		else
		{
			sb.append(IMGUR_SORT[sort]);
		}
		this.isOnlyGifs = tmpGifs;
		//take by page type

		String catalog_name = IMGUR_TITLES[mCategory];//now only for common search and category
		//http://imgur.com/r/nsfw/new/all/page/1/hit?scrolled&set=0&q=weapon
		//http://imgur.com/r/nsfw_gifs/top/all/page/1/hit?scrolled&set=0&q=weapon
		//http://imgur.com/gallery/top/viral/all/page/1/hit?scrolled&set=1
	
		sb.append(page).append(("/hit?scrolled&set=0"));
	
		// Search text takes priority over category. A null or blank query adds no q parameter at
		// all, and in the NSFW branch the category name is never added.
		if(mIsSearch)
		{
			String query = search;
			if(query!=null)
			{
				query = query.trim();
				if(!query.isEmpty()) {
					// Encoding keeps spaces and symbols in the query from breaking the address;
					// cute cats becomes cute+cats.
					query = URLEncoder.encode(query);
					sb.append("&q=").append(query);
				}
			}
		}
		else if(mIsCategory&& !isNsfw)
		{
			sb.append("&q=").append(catalog_name);
		}
		
		
		// For category tech (index 2), sort 1 and page 3 outside search, this is the hot prefix
		// followed by 3/hit?scrolled&set=0&q=tech.
		url = sb.toString();
		Utils.log(url);
	}

	
	@Override
	public final List<ItemInfo> downloadLinks() {
		Utils.log("isNsfw = "+isNsfw);
		return isNsfw?getItemInfosImgur():new ParserContext(url).doParse();
	}
	
	private List<ItemInfo> getItemInfosImgur()
	{
		List<ItemInfo> imglinks = new ArrayList<ItemInfo>();
		DefaultHttpClient httpClient = new DefaultHttpClient();
		SitesManager.setCookies(SitesManager.Site.imgur, httpClient);
		HttpGet get = new HttpGet(url);
		get.addHeader("X-Requested-With", "XMLHttpRequest");
	
		BufferedReader bf = null;
		HttpEntity entity = null;
		try
		{
			entity = httpClient.execute(get).getEntity();
			bf = new BufferedReader(new InputStreamReader(entity.getContent()));
			// false while looking for the next post div, true while looking for that post's img
			// line. A match in the second phase resets it, so each post yields at most one item.
			boolean divFinded=false;
			for(;;)
			{
				String line = bf.readLine();
				if(line==null)
					break;
				if(!divFinded)
				{
					Matcher m = patternDiv.matcher(line);
					if(m.find())
					{
						divFinded=true;
					}
				}
				else
				{
					Matcher m = patternImg.matcher(line);
					if(m.find())
					{
						divFinded=false;
						// The captured src is joined directly after http:, so it is expected to
						// begin with //.
						String urlSmall = "http:"+m.group(1);
						String[] urlParts = DOTS.split(urlSmall);
						// Takes the piece before the extension and drops its last character. For
						// src //i.imgur.com/abcdeb.jpg the split gives http:, an empty piece, i,
						// imgur, com, abcdeb, jpg, so sid is abcde.
						String sid = urlParts[urlParts.length-2].substring(0,urlParts[urlParts.length-2].length()-1);
						final ItemInfo ii = new ItemInfo();

						ii.site_id 	= SITE_ID;
						ii.sizes 	= "";
						ii.url_small = urlSmall;
						ii.tags 	= null;
						ii.url_original = "http://i.imgur.com/"+sid+".jpg";
						ii.sid 		= sid;
						if(isNsfw)
							ii.url_site = NSFW_GALLERIES[mIsort]+sid;
						else
							ii.url_site = "http://imgur.com/gallery/"+sid;
						ii.url_big	= ii.url_original;
						ii.url_thumb_big = ii.url_original;
						ii.filename_wall = SitesManager.getFileNameForSize(ii, ii.sizes);
						ii.filename_original=ii.filename_wall; 
						ii.catalog_name = null;
						ii.showAdds = true;
						// catalog_name was set to null just above, so the type is gif exactly when
						// the gallery was flagged GIF-only.
						if(isOnlyGifs||(ii.catalog_name!=null&&ii.catalog_name.contains("gif")))
							ii.imageType = ItemInfo.ImageType.gif;
						else
							ii.imageType = ItemInfo.ImageType.jpg;

						imglinks.add(ii);
					}
				}
			}

		} catch (IOException e) {
			// A connection or read failure is only logged; items collected before it are still
			// returned.
			Utils.logEx(e);
		}
		finally
		{
			// Runs on success and on failure, releasing the reader, the entity and the client's
			// connections.
			StreamUtils.silentlyClose(bf,entity);
			httpClient.getConnectionManager().shutdown();
		}
		return imglinks;
	}
	
	
	
	/**
	 * Mutable holder shared by all ParserState steps: each doWork reads and rewrites its fields
	 * and sets state. After a parse, state stays END, so a second doParse call returns the same
	 * list without doing any work.
	 */
	private final static class ParserContext
	{
		/**
		 * User url
		 */
		public final String url;
		/**
		 * Here result is constructed
		 */
		private final List<ItemInfo> imglinks = new ArrayList<ItemInfo>();
		/**
		 * Max count attempts which will be executed before failure.
		 */
		public int attempts = 3;
		/**
		 * that used now by parser internally
		 */
		private ParserState state = ParserState.CONNECT;
		/**
		 * That reader that used to download site
		 */
		private BufferedReader reader = null;
		/**
		 * Text of json line that contains full 
		 * description of the page content 
		 */
		public String jsonLine;
		
		public ParserContext(String url) {
			this.url = url;
		}
		/**
		 * Each pass runs one step. Steps that need more passes, such as retrying the connection or
		 * reading the next line, leave state unchanged. Every path ends at CLOSE_STREAM and then
		 * END.
		 */
		public final List<ItemInfo> doParse() {
			while (state!=ParserState.END) {
				Utils.log(state.name());
				state.doWork(this);
			}
			return imglinks;
		}
	}
	
	private enum ParserState {
		CONNECT {
			@Override
			public final void doWork(final ParserContext pc) {
				HttpGet get = new HttpGet(pc.url);
				DefaultHttpClient httpClient = new DefaultHttpClient();
				SitesManager.setCookies(SitesManager.Site.imgur, httpClient);
				
				get.addHeader("X-Requested-With", "XMLHttpRequest");
				HttpEntity entity = null;
				try {
					HttpResponse response = httpClient.execute(get);
					entity = response.getEntity();
					InputStream inputStream = entity.getContent();
					// The reader stays open for the next step. FIND_JSON_LINE closes it on a
					// match, and CLOSE_STREAM closes it on every other path.
					pc.reader = new BufferedReader(new InputStreamReader(inputStream));
					//it cant be closed here
				} catch (IOException e) {
					Utils.logEx(e);
				}
				
				if(pc.reader==null) {
					Utils.log("could not connect to imgur");
					// A failure keeps state at CONNECT, so doParse tries again. With attempts
					// starting at 3 the counter goes 2, 1, 0, -1, so the fourth failed try gives
					// up with an empty result.
					if(--pc.attempts<0) {
						pc.state = CLOSE_STREAM;
					}
				}
				else {
					pc.state = FIND_JSON_LINE;
				}
			}
		},
		FIND_JSON_LINE {
			// matches() requires the whole line to be a > followed by a bracketed array and a
			// closing script tag. The greedy group spans from the first [ to the last ] before
			// that tag.
			final Pattern PATTERN_JSON_LINE = Pattern.compile("^>(\\[.*\\])</script>");
			@Override
			public final void doWork(final ParserContext pc) {
				if(pc.reader==null)
					throw new RuntimeException("Reader is somehow null");
				
				try {
					// Only one line is read per call. When it does not match, state stays
					// FIND_JSON_LINE and doParse calls again for the next line.
					String line = pc.reader.readLine();
					if(line==null) {
						Utils.log("could not find json line in imgur answer, reached end of stream"+pc.url);
						pc.state = CLOSE_STREAM;
					}
					else
					{
						Matcher matcher = PATTERN_JSON_LINE.matcher(line);
						if(matcher.matches()){
							pc.state = PARSE_JSON_STRING;
							pc.jsonLine = matcher.group(1);
							// The rest of the page is not needed once the array is found, so the
							// stream is closed before parsing.
							StreamUtils.silentlyClose(pc.reader);
							pc.reader = null;
						}
					}
				} catch (IOException e) {
					Utils.log("failed read line while finding imgur json answer with links");
					pc.state = CLOSE_STREAM;
				}
			}
		},
		PARSE_JSON_STRING {
			@Override
			public final void doWork(ParserContext pc) {
				if(pc.jsonLine==null)
					throw new RuntimeException("JsonLine is somehow null");

				Utils.log(pc.jsonLine);
				// A malformed array is logged and yields no items. Either way the next step is
				// CLOSE_STREAM.
				try {
					parseJsonObjectImgur(new JSONArray(pc.jsonLine), pc.imglinks);
					pc.jsonLine=null;
				} catch (JSONException e) {
					Utils.logEx(e);
				}
				pc.state = CLOSE_STREAM;
			}

			/** 
			 * Parsing json string with data
			 * After parsing adds parsed data to context result
			 * @param jsonItems - json with data parts to parse
			 */
			private void parseJsonObjectImgur(final JSONArray jsonItems, final List<ItemInfo> imglinks) {
				// Each element is handled on its own. An element that is not an object is logged
				// and skipped, and the rest still produce items.
				final int len=jsonItems.length();
				for (int i=0; i<len; i++) 
				{
					JSONObject jsonObject;
					try {
						jsonObject = jsonItems.getJSONObject(i);
						
						// Missing dimensions show as ?, so width 1920 with no height gives 1920x?.
						String sizes = 
								JsonUtils.getStringSilently(jsonObject, "width", "?")+"x"+
								JsonUtils.getStringSilently(jsonObject, "height", "?");
						//way how to get image hash - very empirical 
						String id = JsonUtils.getStringSilently(jsonObject, "album_cover", "null"); 
						// album_cover is preferred. When it is missing (default text null) or
						// holds the string null, hash is used instead, and 0 if hash is also
						// missing.
						if("null".equalsIgnoreCase(id)) {
							id = JsonUtils.getStringSilently(jsonObject, "hash", "0");
						}
						//some images of imgur has only b string appended
						String urlSmall = "http://i.imgur.com/"+id+"b.jpg";
						// This full-size address also serves as the original and the big thumbnail
						// in the builder below.
						String urlBig = "http://i.imgur.com/"+id+".jpg";
						String urlSite = "http://imgur.com/gallery/"+id;
						String description = JsonUtils.getStringSilently(jsonObject, "description", "");
						// A literal null description becomes empty, so the catalog text is then
						// just the title and a newline.
						if("null".equals(description)) {
							description = "";
						}
						String catalogName = 
								JsonUtils.getStringSilently(jsonObject, "title", "")+'\n'+
								description;

						String fileName = SitesManager.getFileNameForSize(sizes, ItemInfo.ImageType.jpg, SITE_ID,id);
						// score fills both votes and favs in the builder.
						String votes = JsonUtils.getStringSilently(jsonObject, "score", "0");
						String downloads = JsonUtils.getStringSilently(jsonObject, "bandwidth", "");
						String uploadDate = JsonUtils.getStringSilently(jsonObject, "timestamp", "");
						String user = JsonUtils.getStringSilently(jsonObject, "account_url", "");


						imglinks.add(
						new ItemInfo.ItemInfoBuilder()
						.setSid(id)
						.setSizes(sizes)
						.setUrlSmall(urlSmall)
						.setUrlBig(urlBig)
						.setUrlSite(urlSite)
						.setCatalogName(catalogName)
						.setUrlOriginal(urlBig)
						.setUrlThumbBig(urlBig)
						.setFilenameWall(fileName)
						.setFilenameOriginal(fileName)
						.setVotes(votes)
						.setDownloads(downloads)
						.setDate(uploadDate)
						.setUser(user)
						.setFavs(votes)
						.setSiteId(LinksDownloaderImgur.SITE_ID)
						.setIndex()
						.setShowAdds()
						.setTagItems()
						.setComments()
						.setImageType(ItemInfo.ImageType.jpg)
						);
					} catch (JSONException e) {
						Utils.logEx(e);
					}

				}
			}
		},
		/**
		 * Reached from every exit path, including those where reader or jsonLine is already null.
		 * It clears both and ends the loop.
		 */
		CLOSE_STREAM {
			@Override
			public final void doWork(final ParserContext pc) {
				StreamUtils.silentlyClose(pc.reader);
				pc.reader=null;
				pc.jsonLine=null;
				pc.state=END;
			}
		},
		END{
		};
		/**
		 * Default used by END, which doParse never runs because its loop stops there; every other
		 * state overrides it.
		 */
		public void doWork(final ParserContext pc) {
			throw new RuntimeException("uups somehow I'm there");
		}
	}
	
}
