// Part of the stand-in for imgur's server: gallery pages (a JSON line), the r/nsfw* pages (HTML posts) and i.imgur.com.
package stubserver;

import static stubserver.Deviantart.js;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers imgur hosts from the Catalogue, as one comment covers the whole class. On i.imgur.com,
 * /im<id>.jpg draws a placeholder at the item's own size, and the "b" suffix draws it at 160x160;
 * real imgur serves the uploaded pictures instead. The /r/ pages list the newest catalog-36 items
 * as HTML posts. Gallery pages turn q into a catalog number, or into a text search when it names
 * none, and embed twenty items per page as JSON inside a script tag; a page below 1 counts as 1.
 */
final class Imgur extends SiteHandler {

    /** The q each category sends (LinksDownloaderImgur, index = catalog number; "erotic" goes to the r/ pages). */
    private static final String[] TITLES = {"", "Search", "tech", "abstract", "aviation", "anime", "city", "woman",
            "food", "painting", "animals", "games", "interior", "space", "cats", "macro", "cars", "minimalism", "men",
            "music", "mood", "new-year", "weapon", "landscapes", "holidays", "nature", "miscellanea", "rendering",
            "situations", "dog", "sports", "style", "textures", "fantasy", "films", "flowers", "erotic"};
    private static final Map<String, Catalogue.Sort> SORTS = Map.of("new", Catalogue.Sort.DATE,
            "hot", Catalogue.Sort.DOWNLOADS, "top", Catalogue.Sort.VOTES, "memes", Catalogue.Sort.COMMENTS);
    private static final Pattern PAGE = Pattern.compile("^/(gallery|g|r)/(\\w+)/.*/page/(\\d+)/hit$");
    private static final Pattern IMAGE = Pattern.compile("^/im(\\d+)(b?)\\.jpg$");
    private static final int PER_PAGE = 20;

    Imgur(Catalogue c) {
        super(c, "imgur.com", "i.imgur.com");
    }

    @Override
    protected boolean handle(Request r) throws IOException {
        if (r.host.equals("i.imgur.com")) {
            Matcher m = IMAGE.matcher(r.path);
            if (!m.matches()) {
                return false;
            }
            Catalogue.Item i = catalogue.get(m.group(1));
            // "b" is the 160x160 square thumbnail
            ImageHandler.sendImage(r, i, m.group(2).isEmpty() && i != null ? i.width : 160,
                    m.group(2).isEmpty() && i != null ? i.height : 160, false);
            return true;
        }
        Matcher m = PAGE.matcher(r.path);
        if (!m.matches()) {
            return false;
        }
        int page = Math.max(1, Integer.parseInt(m.group(3)));
        if (m.group(1).equals("r")) {
            // the NSFW sub-galleries: newest erotic items, one post per item
            StringBuilder html = new StringBuilder("<!doctype html>\n<html><body>\n");
            for (Catalogue.Item i : Catalogue.slice(catalogue.select(36, null, null, true, Catalogue.Sort.DATE),
                    (page - 1) * PER_PAGE, page * PER_PAGE)) {
                html.append("<div id=\"im").append(i.id).append("\" class=\"post\">\n<a href=\"/r/").append(m.group(2))
                        .append("/im").append(i.id).append("\"><img alt=\"").append(i.title)
                        .append("\" src=\"//i.imgur.com/im").append(i.id).append("b.jpg\" />\n</a>\n</div>\n");
            }
            r.html(html.append("</body></html>\n").toString());
            return true;
        }
        String q = r.param("q", "");
        int catalog = Deviantart.catalogOf(TITLES, q);
        List<Catalogue.Item> items = catalogue.select(catalog, catalog > 0 ? null : q, null, false,
                SORTS.getOrDefault(m.group(2), Catalogue.Sort.DATE));
        StringBuilder json = new StringBuilder();
        for (Catalogue.Item i : Catalogue.slice(items, (page - 1) * PER_PAGE, page * PER_PAGE)) {
            json.append(json.length() == 0 ? "" : ",").append("{\"hash\":\"im").append(i.id).append("\",\"title\":")
                    .append(js(i.title)).append(",\"description\":")
                    .append(js(String.join(", ", i.tags))).append(",\"width\":").append(i.width)
                    .append(",\"height\":").append(i.height).append(",\"score\":").append(i.votes)
                    .append(",\"bandwidth\":").append(i.downloads).append(",\"timestamp\":\"").append(i.date)
                    .append(" 00:00:00\",\"account_url\":").append(js(i.user)).append('}');
        }
        r.html("<!doctype html>\n<html><head><title>imgur gallery</title></head><body>\n"
                + "<script type=\"text/javascript\" id=\"gallery-data\"\n>[" + json + "]</script>\n</body></html>\n");
        return true;
    }
}
