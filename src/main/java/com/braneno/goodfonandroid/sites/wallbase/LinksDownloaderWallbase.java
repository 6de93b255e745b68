/*
 * Builds a wallbase search or random-page URL and scrapes the returned HTML into a list of
 * ItemInfo thumbnails. The constructor fixes the page part of the URL from the page number and the
 * sort. downloadLinks then adds the query for a search, a category or a plain listing, sends a
 * browser-like GET with the site's cookies, and walks the HTML line by line, collecting tags,
 * resolution, link and thumbnail before it emits each item. Errors are logged, and whatever items
 * were gathered up to that point are returned.
 */
package com.braneno.goodfonandroid.sites.wallbase;

import com.braneno.goodfonandroid.sites.LinksDownloader;
import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.StreamUtils;
import com.braneno.goodfonandroid.utils.Utils;

import java.io.BufferedReader;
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
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public final class LinksDownloaderWallbase extends LinksDownloader {


	private static final int SITE_ID = SitesManager.Site.wallbase.ordinal();
	
	/**
	 * Indexed by mCategory; the entry becomes both the q search term and each item's catalog_name,
	 * and is empty for indexes 0 and 1.
	 */
	private static final String[] WALLBASE_TITLES = {
		"",
		"", 
		"Computer",
		"Abstract",
		"Aviation",
		"Anime",
		"City",
		"woman",
		"Food",
		"Painting",
		"Animals",
		"Games",
		"Interior",
		"Space",
		"Cats",
		"Macro",
		"Cars",
		"Minimalism",
		"Men",
		"Music",
		"Mood",
		"New Year",
		"Weapons",
		"Landscapes",
		"Holidays",
		"Nature",
		"Miscellaneous",
		"Rendering",
		"Situations",
		"Dogs",
		"Sports",
		"Style",
		"Textures",
		"Fiction",
		"Movies",
		"Flowers",
		"erotic"	
	};


	/**
	 * Indexed by mIsort for the order key; sort 3 is instead served by the random URL.
	 */
	private static final String[] WALLBASE_SORT = {"date", "favs", "views", "random"};


	
	
	private static final Pattern patternReso = Pattern.compile("<span class=\"reso\">(.*?)</span>");
	private static final Pattern patternLink = Pattern.compile("<a href=\"(.*?)\" target=\"_blank\">");
	private static final Pattern patternThumb = Pattern.compile("<img src=\".*?\" data-original=\"(.*?)\" class=\".*?\"");
	private static final Pattern patternTags = Pattern.compile("<div id=\".*?\" class=\".*?\" data-tags=\"(.*?)\" style=\".*?\">");
	
	private static final Pattern WALLPAPER_URL_PREFIX = Pattern.compile("http://wallbase.cc/wallpaper/");
	
	private static final Pattern TAGS_SEPARATOR = Pattern.compile("\\|\\|");
	private static final Pattern TAG_VALUE_SEPARATOR = Pattern.compile("\\|");
	
	private String url;

	
	
    public LinksDownloaderWallbase(int page, int catalog, String filter, int isort, boolean isNsfwEnabled) {
		
		super(page, catalog, filter, isort, isNsfwEnabled);
		
		// The offset counts wallpapers at 32 per page, matching thpp=32, so page 3 gives (3-1)<<5
		// = 64; page 1 or lower adds no offset.
		String offset = (page > 1) ? Integer.toString((page - 1) << 5) : ""; 
		
	    if(mIsSearch) url = "http://wallbase.cc/search/index/" + offset + "?";
	    else url = "http://wallbase.cc/search/index/" + offset + "?";

	    // Random sorting replaces the whole URL, dropping the offset, and downloadLinks then sends
	    // it without any query.
	    if(isort == 3) url = "http://wallbase.cc/random";
    } 
    
    
    
    private String getCategoryString() {
        return WALLBASE_TITLES[mCategory];
    } 
	
	
	// возвращает список ссылок на картинки
	@Override
	public final List<ItemInfo> downloadLinks() 
    {
		final List<ItemInfo> imglinks = new ArrayList<ItemInfo>();	
		
		DefaultHttpClient http_client = new DefaultHttpClient();
		HttpGet request;
    	HttpEntity entity = null;
        BufferedReader inputBuffer = null;
		        
        String requestUrl;
        
		if(mIsort == 3) { //if random
			requestUrl = url;
		} 
		else {
			final List<NameValuePair> list = new LinkedList<NameValuePair>();
			if(mIsSearch) list.add(new BasicNameValuePair("q", mFilter));
			else if(mIsCategory) list.add(new BasicNameValuePair("q", getCategoryString()));
			else url += "q=&";
			list.add(new BasicNameValuePair("aspect", "0.00"));
			list.add(new BasicNameValuePair("board", "213"));
			list.add(new BasicNameValuePair("color", ""));
			list.add(new BasicNameValuePair("order", WALLBASE_SORT[mIsort]));
			// The NSFW setting chooses between the two purity values.
			list.add(new BasicNameValuePair("purity", mIsNsfwEnabled ? "111" : "100"));
			list.add(new BasicNameValuePair("res", "0x0"));
			list.add(new BasicNameValuePair("res_opt", "eqeq"));
			list.add(new BasicNameValuePair("section", "wallpapers"));
			list.add(new BasicNameValuePair("thpp", "32"));
			
			// format joins the pairs as form-encoded key=value text with '&', so "New Year" is
			// sent as q=New+Year.
			requestUrl = url + URLEncodedUtils.format(list, "utf-8");
		}
		

		
		request = new HttpGet(requestUrl);
		request.setHeader("Host", "wallbase.cc");
		request.setHeader("User-Agent", "Mozilla/5.0 (X11; Ubuntu; Linux i686; rv:16.0) Gecko/20100101 Firefox/16.0");
		request.setHeader("Accept", "text/html,application/xhtml+xml,application/xml;");
		request.setHeader("Accept-Encoding", "gzip, deflate");
		request.setHeader("Referer", "http://wallbase.cc/home");
		

		try {
			SitesManager.setCookies(SitesManager.Site.wallbase, http_client);
			HttpResponse response = http_client.execute(request);
			Header contentEncoding = response.getFirstHeader("Content-Encoding");
			String encoding = (contentEncoding == null) ? "" : contentEncoding.toString();
			entity = response.getEntity();

			if (encoding != null && encoding.contains("gzip")) {
				inputBuffer = new BufferedReader(new InputStreamReader(new GZIPInputStream(entity.getContent())));
			} else {
				inputBuffer = new BufferedReader(new InputStreamReader(entity.getContent(), "UTF-8"));
			}

			String line;
			
			String reso = null;
			String link = null;
			String tags = null;

			final String catalogString = getCategoryString();
			
			// each item is matched in order: tags, resolution, link, thumbnail
			while((line = inputBuffer.readLine()) != null) {
				
				// Each line advances at most one stage because of the continue statements, so
				// tags, resolution, link and thumbnail must each come on a later line than the one
				// before.
				if (tags == null) {
					Matcher m = patternTags.matcher(line);
					if (m.find()) {
						tags = m.group(1);
					}
					continue;
				}
				
				if (reso == null) {
					Matcher m = patternReso.matcher(line);
					if (m.find()) {
						reso = m.group(1);
					}
					continue;
				}
				
				if (link == null) {					
					Matcher m = patternLink.matcher(line);					
					if (m.find()) {
						link = m.group(1);
					}
					continue;
				}
				
				Matcher m = patternThumb.matcher(line);					
				if (m.find()) {
					ItemInfo ii = new ItemInfo();
					
					ii.site_id = SITE_ID;

					ii.sid = WALLPAPER_URL_PREFIX.split(link)[1];
					ii.imageType = ItemInfo.ImageType.jpg;
					ii.sizes = reso;
					ii.url_small = m.group(1);

					ii.url_site = link;
					// The full-size address is built from the sid rather than scraped, and it is
					// reused as the big URL.
					ii.url_original = "http://wallpapers.wallbase.cc/high-resolution/wallpaper-" + ii.sid + ".jpg";
					ii.url_big = ii.url_original;
					ii.url_thumb_big = ii.url_small;

					ii.filename_wall = SitesManager.getFileNameForSize(ii, ii.sizes);
					ii.filename_original = ii.filename_wall;
					ii.catalog_name = catalogString;
					ii.showAdds = true;

					// An empty data-tags value leaves ii.tags untouched.
					if(!tags.isEmpty()){
						
						// For "sky|12||sea|7", the entries are "sky|12" and "sea|7", and each
						// keeps only its first part: TagItem("sky", "=(sky)").
						String[] tagsArr = TAGS_SEPARATOR.split(tags);
						int tagsCount = tagsArr.length;
						ii.tags = new ItemInfo.TagItem[tagsCount];

						for (int i=0; i< tagsCount; i++) {
							String tag = tagsArr[i];

							// An entry without "|" still yields its whole text as parts[0].
							String[] parts = TAG_VALUE_SEPARATOR.split(tag);

							ii.tags[i] = new ItemInfo.TagItem(
								parts[0], 
								"=(" + parts[0] + ")");
						}
					}

					imglinks.add(ii);


					// Clearing all three fields restarts matching at the tags stage for the next
					// wallpaper.
					reso = link = tags = null;

				}
			}
		} 
		catch (Exception e) {
			// Items parsed before the failure stay in imglinks and are still returned.
			Utils.logEx();
		}
		finally {
			StreamUtils.silentlyClose(inputBuffer, entity);
			http_client.getConnectionManager().shutdown();
		}
		return imglinks;
    }
	

}
