// Part of the stand-in for flickr's server: the REST API (one-line JSON) and the farmN.staticflickr.com images.
package stubserver;

import static stubserver.Deviantart.js;

import java.io.IOException;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Flickr extends SiteHandler {

    /**
     * Flickr's sort names are folded onto the catalogue's orders here: date-taken sorts the same
     * as date-posted, and relevance sorts by downloads, whereas Flickr orders these by the date
     * taken and by how well each photo matches the search.
     */
    private static final Map<String, Catalogue.Sort> SORTS = Map.of("date-posted", Catalogue.Sort.DATE, "date-taken",
            Catalogue.Sort.DATE, "interestingness", Catalogue.Sort.VOTES, "relevance", Catalogue.Sort.DOWNLOADS);
    /** size label, URL suffix, longest side (0 = the original) */
    private static final String[][] SIZES = {{"Square", "_s", "75"}, {"Thumbnail", "_t", "100"}, {"Small", "_m", "240"},
            {"Medium", "", "500"}, {"Large", "_b", "1024"}, {"Original", "_o", "0"}};
    private static final Pattern IMAGE = Pattern.compile("^/(\\d+)/(\\d+)_([0-9a-f]+)(_[stmbo])?\\.jpg$");

    Flickr(Catalogue c) {
        super(c, "www.flickr.com", "farm1.staticflickr.com", "farm2.staticflickr.com", "farm3.staticflickr.com");
    }

    private static String secret(Catalogue.Item i) {
        return String.format("%08x", i.id * 0x9e3779b1);
    }

    private static String server(Catalogue.Item i) {
        return String.valueOf(7000 + i.id);
    }

    /** An image's URL at a size suffix, on the farm its id gives (1..3). */
    private static String image(Catalogue.Item i, String suffix) {
        return "http://farm" + (1 + i.id % 3) + ".staticflickr.com/" + server(i) + "/" + i.id + "_" + secret(i) + suffix
                + ".jpg";
    }

    /** {width, height} of the item at a size suffix. */
    private static int[] size(Catalogue.Item i, String suffix) {
        for (String[] s : SIZES) {
            int side = Integer.parseInt(s[2]), max = Math.max(i.width, i.height);
            if (s[1].equals(suffix)) {
                return side == 75 ? new int[] {75, 75} : side == 0 || side >= max ? new int[] {i.width, i.height}
                        : new int[] {i.width * side / max, i.height * side / max};
            }
        }
        return null;
    }

    @Override
    protected boolean handle(Request r) throws IOException {
        if (r.host.endsWith("staticflickr.com")) {
            Matcher m = IMAGE.matcher(r.path);
            Catalogue.Item i = m.matches() ? catalogue.get(m.group(2)) : null;
            if (i == null || !secret(i).equals(m.group(3))) {
                return false;
            }
            int[] wh = size(i, m.group(4) == null ? "" : m.group(4));
            ImageHandler.sendImage(r, i, wh[0], wh[1], false);
            return true;
        }
        if (!r.path.equals("/services/rest") && !r.path.equals("/services/rest/")) {
            return false;
        }
        String method = r.param("method", "");
        Catalogue.Item i = catalogue.get(r.param("photo_id", ""));
        String answer;
        if (method.equals("flickr.photos.search") || method.equals("flickr.photos.getRecent")) {
            answer = photos(r, method.endsWith("search"));
        } else if (i == null && method.matches("flickr\\.photos\\.(getInfo|getSizes|comments\\.getList)")) {
            answer = "\"stat\":\"fail\",\"code\":1,\"message\":\"Photo not found\"";
        } else if (method.equals("flickr.photos.getInfo")) {
            StringBuilder tags = new StringBuilder();
            for (String t : i.tags) {
                tags.append(tags.length() == 0 ? "" : ",").append("{\"id\":").append(js(i.id + "-" + t))
                        .append(",\"raw\":").append(js(t)).append(",\"_content\":").append(js(t))
                        .append(",\"machine_tag\":0}");
            }
            answer = "\"photo\":{\"id\":\"" + i.id + "\",\"secret\":\"" + secret(i) + "\",\"server\":\"" + server(i)
                    + "\",\"farm\":" + (1 + i.id % 3) + ",\"owner\":{\"nsid\":" + js(i.user) + ",\"username\":"
                    + js(i.user) + "},\"title\":{\"_content\":" + js(i.title)
                    + "},\"description\":{\"_content\":" + js(i.category()) + "},\"dates\":{\"taken\":\""
                    + i.date + " 00:00:00\"},\"tags\":{\"tag\":[" + tags + "]}},\"stat\":\"ok\"";
        } else if (method.equals("flickr.photos.getSizes")) {
            StringBuilder sizes = new StringBuilder();
            for (String[] s : SIZES) {
                int[] wh = size(i, s[1]);
                if (s[1].equals("_o") || Integer.parseInt(s[2]) < Math.max(i.width, i.height)) {
                    sizes.append(sizes.length() == 0 ? "" : ",").append("{\"label\":\"").append(s[0])
                            .append("\",\"width\":").append(wh[0]).append(",\"height\":").append(wh[1])
                            .append(",\"source\":\"").append(image(i, s[1])).append("\"}");
                }
            }
            answer = "\"sizes\":{\"size\":[" + sizes + "]},\"stat\":\"ok\"";
        } else if (method.equals("flickr.photos.comments.getList")) {
            StringBuilder list = new StringBuilder();
            int n = 0;
            for (Catalogue.Comment c : i.comments) {
                list.append(n == 0 ? "" : ",").append("{\"id\":\"").append(i.id).append('-').append(++n)
                        .append("\",\"author\":").append(js(c.user)).append(",\"authorname\":")
                        .append(js(c.user)).append(",\"datecreate\":\"")
                        .append(LocalDate.parse(c.date).toEpochDay() * 86400).append("\",\"_content\":")
                        .append(js(c.text)).append('}');
            }
            answer = "\"comments\":{\"photo_id\":\"" + i.id + "\"" + (n == 0 ? "" : ",\"comment\":[" + list + "]")
                    + "},\"stat\":\"ok\"";
        } else {
            answer = "\"stat\":\"fail\",\"code\":112,\"message\":" + js("Method \"" + method + "\" not found");
        }
        // The answer is bare JSON whatever the format, nojsoncallback and api_key parameters say,
        // unlike Flickr's REST API, which answers XML unless format=json is asked for, wraps JSON
        // in jsonFlickrApi(...) unless nojsoncallback=1 is given, and fails with code 100 when the
        // API key is missing or invalid.
        r.json("{" + answer + "}");
        return true;
    }

    /** A page of search results (text = a category title or words; safe_search=1 hides NSFW) or of recent photos. */
    private String photos(Request r, boolean search) {
        String text = search ? r.param("text", "").replace("*", "") : "";
        String sort = r.param("sort", "date-posted-desc");
        int catalog = Deviantart.catalogOf(Deviantart.TITLES, text);
        List<Catalogue.Item> items = catalogue.select(catalog, catalog > 0 ? null : text, null,
                search && !"1".equals(r.param("safe_search", "")),
                SORTS.getOrDefault(sort.replaceFirst("-(asc|desc)$", ""), Catalogue.Sort.DATE));
        if (sort.endsWith("-asc")) {
            java.util.Collections.reverse(items);
        }
        // per_page is used as sent, unlike flickr.photos.search, which allows at most 500.
        int perPage = r.intParam("per_page", 100), page = Math.max(1, r.intParam("page", 1));
        StringBuilder photo = new StringBuilder();
        for (Catalogue.Item i : Catalogue.slice(items, (page - 1) * perPage, page * perPage)) {
            photo.append(photo.length() == 0 ? "" : ",").append("{\"id\":\"").append(i.id).append("\",\"owner\":")
                    .append(js(i.user)).append(",\"secret\":\"").append(secret(i)).append("\",\"server\":\"")
                    .append(server(i)).append("\",\"farm\":").append(1 + i.id % 3).append(",\"title\":")
                    .append(js(i.title)).append("}");
        }
        return "\"photos\":{\"page\":" + page + ",\"pages\":" + ((items.size() + perPage - 1) / perPage)
                + ",\"perpage\":" + perPage + ",\"total\":\"" + items.size() + "\",\"photo\":[" + photo
                + "]},\"stat\":\"ok\"";
    }
}
