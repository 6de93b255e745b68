/*
 * Builds one page of goodfon wallpaper entries as ItemInfo objects, using the paging, category,
 * sort, filter and flag fields set by the LinksDownloader constructor. Browsing and text search
 * POST a form to a JSON endpoint and map each array element to an item. Color search instead GETs
 * an HTML page and scrapes it line by line through WorkerContext. WorkerContext drives the
 * ParserState machine, which carries the current line and state between steps. Each download call
 * creates and shuts down its own HTTP client and returns whatever items were collected, even when
 * the request fails partway.
 */
package com.braneno.goodfonandroid.sites.goodfon;

import com.braneno.goodfonandroid.sites.LinksDownloader;
import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.LinksHolder;
import com.braneno.goodfonandroid.utils.StreamUtils;
import com.braneno.goodfonandroid.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONObject;

public final class LinksDownloaderGoodfon extends LinksDownloader {
    /**
     * Ordinal of the goodfon entry in SitesManager.Site, stamped on every item so later code can
     * tell which site produced it.
     */
    private static final int SITE_ID = SitesManager.Site.goodfon.ordinal();
    /**
     * Indexed directly by mCategory, so the category number must stay within 0 to 36 and keep the
     * order of this array.
     */
    private final static String[] GOODFON_TITLES = new String[]{"", "Search", "Hi-Tech", "Абстракции",
            "Авиация", "Аниме", "Город", "Девушки", "Еда", "Живопись", "Животные",
            "Игры", "Интерьер", "Космос", "Кошки", "Макро", "Машины", "Минимализм",
            "Мужчины", "Музыка", "Настроения", "Новый год", "Оружие", "Пейзажи",
            "Праздники", "Природа", "Разное", "Рендеринг", "Ситуации", "Собаки",
            "Спорт", "Стиль", "Текстуры", "Фантастика", "Фильмы", "Цветы", "Эротика"};

    /**
     * Indexed by mIsort, so valid sort values are 0 to 3 in this order.
     */
    private final static String[] GOODFON_SORT = new String[]{"dat", "vote", "down", "rand"};

    private final String url;
    private final String page;


    /**
     * The endpoint is fixed here from mIsSearch, which the super constructor has already set, so
     * search and browse requests differ only in URL and the extra "q" field.
     */
    public LinksDownloaderGoodfon(int page, int catalog, String filter, int isort, boolean isNsfwEnabled) {
        super(page, catalog, filter, isort, isNsfwEnabled);
        if (mIsSearch) {
            url = "http://m.goodfon.ru/json/search/findWall/";
        } else {
            url = "http://m.goodfon.ru/json/wal/getWall/";
        }
        this.page = Integer.toString(page);


    }


    private final static String[] DISABLED_NSFW_GOODFON = {"Эротика"};

    /**
     * Case-insensitive lookup of a category name against DISABLED_NSFW_GOODFON; it is consulted
     * only when NSFW content is turned off.
     */
    private static boolean isNsfwGoodfon(String catal) {
        for (String s : DISABLED_NSFW_GOODFON) {
            if (s.equalsIgnoreCase(catal)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Throws ArrayIndexOutOfBoundsException if mCategory falls outside GOODFON_TITLES.
     */
    private String getCategoryString() {
        return GOODFON_TITLES[mCategory];
    }

    @Override
    public List<ItemInfo> downloadLinks() {

        // Color search uses a separate HTML endpoint and parser, so it returns before any JSON
        // request is built.
        if (mIsColorSearch) {
            return downloadColorSearch();
        }

        // Reads the live setting from LinksHolder rather than the isNsfwEnabled value passed to
        // the constructor.
        boolean nsfwDisabled = !LinksHolder.getInstance().isNsfwEnabled();

        List<ItemInfo> imglinks = new ArrayList<ItemInfo>();
        DefaultHttpClient http_client = new DefaultHttpClient();
        HttpPost request = new HttpPost(url);
        request.setHeader("X-Requested-With", "XMLHttpRequest");
        List<NameValuePair> post_values = new ArrayList<NameValuePair>(3);
        post_values.add(new BasicNameValuePair("p", page));
        post_values.add(new BasicNameValuePair("catal", getCategoryString()));
        post_values.add(new BasicNameValuePair("sort", GOODFON_SORT[mIsort]));
        if (mIsSearch) {
            // The query text comes from LinksHolder at request time, not from the filter given to
            // the constructor.
            post_values.add(new BasicNameValuePair("q", LinksHolder.getInstance().getFilter()));
        }
        SitesManager.setCookies(SitesManager.Site.goodfon, http_client);

        BufferedReader inputBuffer = null;
        HttpEntity entity = null;

        try {
            request.setEntity(new UrlEncodedFormEntity(post_values, HTTP.UTF_8));
            HttpResponse response = http_client.execute(request);
            entity = response.getEntity();
            // Any exception from here on, including a malformed item, is caught below. The list is then returned with only the items added before it.
            if (String.valueOf(response.getFirstHeader(HTTP.CONTENT_ENCODING)).contains("gzip")) {
                inputBuffer = new BufferedReader(new InputStreamReader(new GZIPInputStream(entity.getContent())));
            } else {
                inputBuffer = new BufferedReader(new InputStreamReader(entity.getContent(), HTTP.UTF_8));
            }
            // Only the first line of the body is parsed, so the whole JSON array must arrive on a
            // single line.
            JSONArray jsonArray = new JSONArray(inputBuffer.readLine());
            int countjs = jsonArray.length();

            for (int i = 0; i < countjs; i++) {

                // A non-object element throws ClassCastException, which ends the loop through the
                // catch below.
                JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                String catal = jsonObject.getString("catal");
                // Skipped items make the returned list shorter than countjs.
                if (nsfwDisabled && isNsfwGoodfon(catal)) {
                    continue;
                }

                String sid = jsonObject.getString("id");
                // image server prefix taken from the "img" url
                String serv = jsonObject.getString("img").substring(7, 9);
                Integer or_width = jsonObject.getInt("x");
                Integer or_height = jsonObject.getInt("y");
                // For example, x=1920 and y=1080 give "1920x1080", which is used in both the
                // original URL and the file name.
                String sizes = or_width.toString() + "x" + or_height.toString();


                ItemInfo ii = new ItemInfo();
                ii.site_id = SITE_ID;
                ii.imageType = ItemInfo.ImageType.jpg;
                ii.sid = sid;
                ii.sizes = sizes;
                ii.url_small = "http://" + serv + ".goodfon.ru/wallpaper/previews/" + sid + "-n.jpg";
                ii.url_site = "http://m.goodfon.ru/wallpaper.php?id=" + sid;
                ii.url_original = "http://" + serv + ".goodfon.ru/image/" + sid + '-' + sizes + ".jpg";
                ii.url_thumb_big = "http://" + serv + ".goodfon.ru/wallpaper/previews-middle/" + sid + ".jpg";
                ii.url_big = ii.url_original;
                ii.filename_original = SitesManager.getFileNameForSize(ii, sizes);
                ii.filename_wall = ii.filename_original;
                // Records the requested category, not the item's own "catal" value.
                ii.catalog_name = getCategoryString();
                ii.showAdds = true;
                imglinks.add(ii);


            }
        } catch (Exception e) {
            Utils.log("LinksDownloaderAsync There are no links from server: " + e.getMessage());
        } finally {
            // Both reader and entity are released even on failure. The client is shut down because
            // each call creates its own.
            StreamUtils.silentlyClose(inputBuffer, entity);
            http_client.getConnectionManager().shutdown();
        }


        return imglinks;
    }

    /**
     * Shared state for the HTML scraper. A null line means the current line has been consumed and
     * the next one must be read. A state that leaves line set hands the same line to the next
     * state.
     */
    private static final class WorkerContext {
        public String line;
        public ParserState state = ParserState.FIND_LINKS_BEGIN;

        private final BufferedReader reader;
        public final List<ItemInfo> links;

        public WorkerContext(List<ItemInfo> links, BufferedReader reader) {
            this.reader = reader;
            this.links = links;
        }

        /**
         * Stops at end of stream or when the state becomes END. States move forward only by
         * setting context.state.
         */
        public final void run() throws IOException {
            while (true) {
                if (state == ParserState.END) {
                    break;
                }
                if (line == null) {
                    line = reader.readLine();
                }
                if (line == null) {
                    break;
                }
                state.run(this);
            }
        }
    }

    private interface StateRunner {

        public abstract void run(WorkerContext context);

    }

    private enum ParserState implements StateRunner {
        FIND_LINKS_BEGIN {
            // Used with matches(), so the leading and trailing lazy wildcards accept any line that
            // contains this opening div.
            private final Pattern P_LINKS_BEGIN = Pattern.compile(".*?<div class=\"tabl_td.*?");

            @Override
            public final void run(WorkerContext context) {
                if (P_LINKS_BEGIN.matcher(context.line).matches()) {
                    // The line is not cleared, so the same line is scanned again by PARSE_LINKS on
                    // the next loop pass.
                    context.state = PARSE_LINKS;
                } else {
                    context.line = null;
                }
            }
        },
        PARSE_LINKS {
            // The attributes must appear in exactly this order, or the thumbnail is not matched
            // and no item is produced.
            private final Pattern P_LINK = Pattern.compile(
                    // server
                    "<img src=\"http://(.*?)\\.goodfon\\.ru/wallpaper/previews/" +
                            // sid
                            "(.*?)-n\\.jpg\" width=\".*?\" height=\".*?\" alt=\"(.*?)\" border=\".*?\" itemprop=\"thumbnail\">");

            @Override
            public final void run(WorkerContext context) {
                Matcher matcher = P_LINK.matcher(context.line);
                // find() collects every thumbnail on the line, since several can share one line of
                // HTML.
                while (matcher.find()) {
                    // server
                    String server = matcher.group(1);
                    // sid
                    String sid = matcher.group(2);
                    // tags
                    String tags = matcher.group(3);

                    ItemInfo ii = new ItemInfo();
                    ii.site_id = SITE_ID;
                    ii.imageType = ItemInfo.ImageType.jpg;
                    ii.sid = sid;
                    ii.sizes = "";
                    ii.url_small = "http://" + server + ".goodfon.ru/wallpaper/previews/" + sid
                            + "-n.jpg";
                    ii.url_site = "http://m.goodfon.ru/wallpaper.php?id=" + sid;
                    // Only the server prefix is stored here, and sizes stays empty, because the
                    // scraped page carries no dimensions.
                    ii.url_original = server;
                    ii.url_thumb_big = "http://" + server + ".goodfon.ru/wallpaper/previews-middle/" + sid
                            + ".jpg";
                    ii.url_big = ii.url_original;
                    ii.filename_original = SitesManager.getFileNameForSize(ii, ii.sizes);
                    ii.filename_wall = ii.filename_original;
                    ii.showAdds = true;
                    // The alt text of the thumbnail is passed to readTags as the item's tags.
                    ii.readTags(tags);
                    context.links.add(ii);
                }
                // The state stays PARSE_LINKS, so every remaining line of the page is scanned for
                // thumbnails.
                context.line = null;
            }
        },
        END {
            @Override
            public final void run(WorkerContext context) {
            }
        },
    }

    private List<ItemInfo> downloadColorSearch() {
        String colorCode;

        List<ItemInfo> imglinks = new ArrayList<ItemInfo>();
        DefaultHttpClient http_client = new DefaultHttpClient();

        // color code part of the filter
        colorCode = mFilter.substring(6, 12);
        // Paging here uses mPage directly in the file name, for example index-2.html for page 2.
        final HttpGet request = new HttpGet("http://www.goodfon.ru/color/" + colorCode + "/index-" + mPage + ".html");
        SitesManager.setCookies(SitesManager.Site.goodfon, http_client);

        BufferedReader inputBuffer = null;
        try {

            HttpResponse response = http_client.execute(request);
            // A missing header becomes the string "null" via String.valueOf, which does not
            // contain "gzip", so the plain UTF-8 branch is taken.
            if (String.valueOf(response.getFirstHeader(HTTP.CONTENT_ENCODING)).contains("gzip")) {
                inputBuffer = new BufferedReader(new InputStreamReader(new GZIPInputStream(response.getEntity().getContent())));
            } else {
                inputBuffer = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), HTTP.UTF_8));
            }
            // Items are added to imglinks as they are parsed, so the ones found before an
            // exception are still returned.
            new WorkerContext(imglinks, inputBuffer).run();
        } catch (Exception e) {
            Utils.log("LinksDownloaderAsync There are no links from server: " + e.getMessage());
        } finally {
            StreamUtils.silentlyClose(inputBuffer);
            http_client.getConnectionManager().shutdown();
        }
        return imglinks;
    }
}
