// Part of the stand-in for 500px's server: the v1 photos API (one-line JSON) and its photo images.
package stubserver;

import static stubserver.Deviantart.js;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers 500px from the Catalogue, as one comment covers the whole class. Image paths are
 * answered on either host this handler accepts, with a drawn placeholder rather than the photo:
 * the longer side is capped at 900 (size 4) or 2048, so a 3000x2000 item at size 4 becomes
 * 900x600. On api.500px.com, /v1/photos/<id> adds comments and tags. /v1/photos and
 * /v1/photos/search filter by "only", else by "term", and page by rpp and page.
 */
final class S500px extends SiteHandler {

    /** What LinksDownloaderS00px sends per catalog number: its 500px category ("only"), else its title ("term"). */
    private static final String[] NAMES = new String[Deviantart.TITLES.length];
    private static final String[] ONLY = {"", "", "", "Abstract", "", "", "City & Architecture", "People", "Food",
            "Fine Art", "Animals", "", "Urban Exploration", "", "", "Macro", "", "", "", "", "", "", "", "Landscapes",
            "Celebrities", "Nature", "Uncategorized", "", "Street", "", "Sport", "Fashion", "Black and White",
            "Performing Arts", "Film", "Wedding", "Nude"};
    private static final Map<String, Catalogue.Sort> SORTS = Map.of("created_at", Catalogue.Sort.DATE,
            "taken_at", Catalogue.Sort.DATE, "rating", Catalogue.Sort.VOTES, "votes_count", Catalogue.Sort.VOTES,
            "favorites_count", Catalogue.Sort.VOTES, "times_viewed", Catalogue.Sort.DOWNLOADS,
            "comments_count", Catalogue.Sort.COMMENTS);
    private static final Pattern PHOTO = Pattern.compile("^/v1/photos/(\\d+)$");
    /** image_size 4 (900 px) and the 2048 px file the app switches to */
    private static final Pattern IMAGE = Pattern.compile("^/photo/(\\d+)/(4|2048)\\.jpg$");
    private static final String IMAGES = "500px.com";

    static {
        for (int i = 0; i < NAMES.length; i++) {
            NAMES[i] = ONLY[i].isEmpty() ? Deviantart.TITLES[i] : ONLY[i];
        }
    }

    S500px(Catalogue c) {
        super(c, "api.500px.com", IMAGES);
    }

    @Override
    protected boolean handle(Request r) throws IOException {
        Matcher m = IMAGE.matcher(r.path);
        if (m.matches()) {
            Catalogue.Item i = catalogue.get(m.group(1));
            int max = i == null ? 1 : Math.max(i.width, i.height);
            int side = Math.min(max, m.group(2).equals("4") ? 900 : 2048);
            ImageHandler.sendImage(r, i, i == null ? 0 : i.width * side / max, i == null ? 0 : i.height * side / max,
                    false);
            return true;
        }
        if (!r.host.equals("api.500px.com")) {
            return false;
        }
        m = PHOTO.matcher(r.path);
        if (m.matches()) {
            Catalogue.Item i = catalogue.get(m.group(1));
            if (i == null) {
                r.send(404, "application/json", "{\"status\":404,\"error\":\"Not Found\"}");
                return true;
            }
            StringBuilder comments = new StringBuilder(), tags = new StringBuilder();
            int n = 0;
            for (Catalogue.Comment c : i.comments) {
                comments.append(n == 0 ? "" : ",").append("{\"id\":").append(i.id * 100 + ++n).append(",\"user_id\":")
                        .append(js(c.user)).append(",\"body\":").append(js(c.text)).append(",\"created_at\":\"")
                        .append(c.date).append("T12:00:00+00:00\",\"parent_id\":null}");
            }
            for (String t : i.tags) {
                tags.append(tags.length() == 0 ? "" : ",").append(js(t));
            }
            r.json("{\"photo\":" + photo(i, ",\"images\":[{\"size\":4,\"url\":\"http://" + IMAGES + "/photo/" + i.id
                    + "/4.jpg\"}]") + ",\"comments\":[" + comments + "],\"tags\":[" + tags + "]}");
            return true;
        }
        String only = r.param("only", "").trim(), term = r.param("term", "").trim();
        if (!r.path.equals("/v1/photos/search") && !r.path.equals("/v1/photos")) {
            return false;
        }
        int catalog = Deviantart.catalogOf(NAMES, only.isEmpty() ? term : only);
        List<Catalogue.Item> items = catalogue.select(catalog, catalog > 0 ? null : term, null, true,
                SORTS.getOrDefault(r.param("sort", ""), Catalogue.Sort.DATE));
        int rpp = r.intParam("rpp", 20), page = Math.max(1, r.intParam("page", 1));
        StringBuilder photos = new StringBuilder();
        for (Catalogue.Item i : Catalogue.slice(items, (page - 1) * rpp, page * rpp)) {
            photos.append(photos.length() == 0 ? "" : ",").append(photo(i, ""));
        }
        r.json("{\"current_page\":" + page + ",\"total_pages\":" + ((items.size() + rpp - 1) / rpp)
                + ",\"total_items\":" + items.size() + ",\"photos\":[" + photos + "]}");
        return true;
    }

    /** One photo object with the fields the app reads, its thumbnail (280 px) and any extra fields. */
    private static String photo(Catalogue.Item i, String extra) {
        int max = Math.max(i.width, i.height);
        return "{\"id\":" + i.id + ",\"name\":" + js(i.title) + ",\"description\":" + js(String.join(", ", i.tags))
                + ",\"width\":" + i.width + ",\"height\":" + i.height + ",\"rating\":" + i.votes + ",\"created_at\":\""
                + i.date + "T12:00:00+00:00\",\"nsfw\":" + i.nsfw
                + ",\"image_url\":\"" + ImageHandler.url(IMAGES, i, i.width * 280 / max, i.height * 280 / max)
                + "\",\"user\":{\"username\":" + js(i.user) + "}" + extra + "}";
    }
}
