/*
 * Builds one badfon catalog page URL from page, category and sort index, downloads it, and turns
 * each wallpaper block into an ItemInfo. Search requests go to LinksDownloaderGoodfonApi instead.
 * Only the first line holding a wallpaper div is used: its text is split into blocks, and each
 * block is matched against P_LINK. Each item keeps the server prefix in filename_wall and the
 * wallpaper id in url_big, so ImageParserBadfon can build the full-size URL later. Results collect
 * in the instance's own list, so a second downloadLinks call appends to the first call's items.
 */
package com.braneno.goodfonandroid.sites.badfon;

import com.braneno.goodfonandroid.sites.LinksDownloader;
import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.sites.goodfon.LinksDownloaderGoodfonApi;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.StreamUtils;
import com.braneno.goodfonandroid.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public final class LinksDownloaderBadfon extends LinksDownloader{
	/**
	 * Indexed by mCategory, and the chosen entry becomes the catalog path segment and each item's
	 * catalog_name.
	 */
	private static final String[] BADFON_TITLES = {"", "Search", "hi-tech", "abstraction", "aviation",
			"anime", "city", "girls", "food", "painting", "animals", "games",
			"interior", "space", "cats", "macro",  "cars", "minimalism",
			"men", "music", "mood", "new-year", "weapon", "landscapes","holidays",
			"nature", "miscellanea", "rendering", "situations",  "dog", "sports",
			"style", "textures", "fantasy", "films",  "flowers", "erotic"};
	/**
	 * Indexed by isort; index 0 adds no sort segment because the segment is appended only when
	 * isort is above 0.
	 */
	private static final String[] BADFON_SORT = {"", "vote", "down", "rand"};
	
	private static final int SITE_ID = SitesManager.Site.badfon.ordinal();
	private final String catalogString;
	/**
	 * Group 1 is everything after the first wallpaper div on a line, so all later blocks on that
	 * line are kept for parse().
	 */
	private static final Pattern patternDiv=Pattern.compile(".*?<div\\s+?class=\"wallpaper\".*?>(.*)");
	private static final Pattern P_ITEMS=Pattern.compile("<div\\s+?class=\"wallpaper\".*?>");
	/**
	 * Splits a thumbnail URL on '/', '.' and '-'; see parse() for a worked example.
	 */
	private static final Pattern URL_PARTS_SEP=Pattern.compile("(/|\\.|-)");
	/**
	 * Splits a title on whitespace with an optional comma before it, so "Foo, bar baz" gives
	 * "Foo", "bar", "baz".
	 */
	private static final Pattern COMA_SEP=Pattern.compile(",?\\s");
	private static final Pattern P_LINK=Pattern.compile(".*?<div class=\"w\">\\s+?<a href=\"(.*?)\" title=\"(.*?)\".*?>\\s+?<img src=\"(.*?)\" " +
			"width=\"\\d+?\" height=\"\\d+?\" alt=\".*?\" border=\"\\d+?\".*?>\\s+?</a>.*");
	private final ArrayList<ItemInfo> imglinks;
	private final String url;
	public LinksDownloaderBadfon(int page,int catalog,String filter,int isort,boolean isNsfwEnabled)
	{
		super(page,catalog,filter,isort,isNsfwEnabled);
		final StringBuilder sb = new StringBuilder("http://www.badfon.ru/");
		catalogString = BADFON_TITLES[mCategory];
		if (mIsCategory)
		{
			sb.append("catalog/");
			sb.append(catalogString);
			sb.append('/');
		}
		if (isort > 0) {
			sb.append(BADFON_SORT[isort]);
			sb.append('/');
		}
		sb.append("index-");
		sb.append(page);
		sb.append(".html");
		if (mIsSearch) {
			url = "http://m.goodfon.ru/json/search/findWall/";
		} else
			url = sb.toString();

		imglinks = new ArrayList<ItemInfo>();
	}

	@Override
	public List<ItemInfo> downloadLinks() {
		if (mIsSearch) {
			return (new LinksDownloaderGoodfonApi(mPage, mCategory, mFilter,
					mIsort, mIsNsfwEnabled)).downloadLinks();
		} else {
			return getItemInfosBadfon();
		}
	}

	private List<ItemInfo> getItemInfosBadfon() {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		// The request carries the cookies held for the goodfon site.
		SitesManager.setCookies(SitesManager.Site.goodfon, httpClient);

		HttpGet httpGet = new HttpGet(url);
		BufferedReader reader = null;
		HttpEntity entity = null;

		try {
			HttpResponse response = httpClient.execute(httpGet);
			entity = response.getEntity();
			reader = new BufferedReader(new InputStreamReader(
					entity.getContent()));
			String line;
			Matcher m;
			while ((line = reader.readLine()) != null) {
				m = patternDiv.matcher(line);
				// Only the first matching line is parsed; the break ends the read there.
				if (m.find()) {
					parse(m.group(1));
					break;
				}
			}
		} catch (IOException e) {
			Utils.log("request failed " + e.getMessage());
		} finally {
			StreamUtils.silentlyClose(reader, entity);
			httpClient.getConnectionManager().shutdown();
		}

		return imglinks;
	}
	
	private void parse(String text)
	{
		final String[] items=P_ITEMS.split(text);
		for (String item:items)
		{
			 // Blocks that do not match the whole pattern, such as the text before the first div,
			 // are skipped without notice.
			 final Matcher m=P_LINK.matcher(item);
			 if (m.matches())
			 {
				 Utils.log("item"+item);
				 final String title=m.group(2);
				 final String small_url=m.group(3);
				 final String[] url_parts=URL_PARTS_SEP.split(small_url);
				 final String prefix=url_parts[2];
				 final String wallpaperId=url_parts[url_parts.length - 3];
				 final String wallPath="http://www.badfon.ru/"+m.group(1);
				 final String[] tags= COMA_SEP.split(title);
				 // The first title piece is dropped and the rest become tags, so "Foo, bar, baz"
				 // yields tags "bar" and "baz", and a title with one piece yields none.
				 ItemInfo.TagItem[] tagItems=new ItemInfo.TagItem[tags.length-1];
				 for(int i=0;i<tagItems.length;i++)
				 tagItems[i]=new ItemInfo.TagItem(tags[i+1],tags[i+1]);
				 final ItemInfo ii=new ItemInfo();
				 ii.site_id=SITE_ID;
				 ii.imageType = ItemInfo.ImageType.jpg;
				 ii.url_small=small_url;
				 ii.tags=tagItems;
				 ii.sid=wallpaperId;
				 ii.url_site=wallPath;
				 ii.url_big=ii.url_original;
				 ii.url_thumb_big="http://"+prefix+".badfon.ru/wallpaper/previews/"+wallpaperId+"-w.jpg";
				 ii.catalog_name=catalogString;
				 ii.showAdds=true;
				 // server prefix and wallpaper id, read back by ImageParserBadfon
				 ii.filename_wall=prefix;
				 ii.url_big=wallpaperId;
				 imglinks.add(ii);
			 }
		}
	}
}
