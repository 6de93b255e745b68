// Part of the stand-in for deviantart's server: the DiFi browse call (thumb markup), favourites and the login form.
package stubserver;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Deviantart extends SiteHandler {

    /** The search text LinksDownloaderDeviantArt sends per catalog number (Flickr and 500px send the same). */
    static final String[] TITLES = {"", "", "Computer", "Abstract", "Aviation", "Anime", "City", "woman", "Food",
            "Painting", "Animals", "Games", "Interior", "Space", "Cats", "Macro", "Cars", "Minimalism", "Men", "Music",
            "Mood", "New Year", "Weapons", "Landscapes", "Holidays", "Nature", "Miscellaneous", "Rendering",
            "Situations", "Dogs", "Sports", "Style", "Textures", "Fiction", "Movies", "Flowers", "erotic"};
    /** DiFi order codes in the app's sort order: date, votes, downloads, random */
    private static final Map<String, Catalogue.Sort> ORDERS = Map.of("5", Catalogue.Sort.DATE,
            "11", Catalogue.Sort.VOTES, "9", Catalogue.Sort.DOWNLOADS, "15", Catalogue.Sort.RANDOM);
    private static final Pattern CALL = Pattern.compile("^\"(\\w+)\",\"(\\w+)\",\\[(.*)\\]$");
    private static final Pattern FIELD = Pattern.compile("\"(\\w+)\":\"([^\"]*)\"");
    private static final String HOST = "www.deviantart.com";

    /** session token -> user */
    private final Map<String, String> sessions = new HashMap<>();

    Deviantart(Catalogue c) {
        super(c, HOST, "browse.deviantart.com");
    }

    /** The catalog number whose site name is q (ignoring case), or 0. */
    static int catalogOf(String[] names, String q) {
        for (int i = 2; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(q.trim())) {
                return i;
            }
        }
        return 0;
    }

    /** s as a quoted JSON string. */
    static String js(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') {
                b.append('\\').append(ch);
            } else if (ch < ' ') {
                b.append(String.format("\\u%04x", (int) ch));
            } else {
                b.append(ch);
            }
        }
        return b.append('"').toString();
    }

    @Override
    protected boolean handle(Request r) throws IOException {
        if (r.path.equals("/users/login")) {
            String user = r.param("username", "");
            if (!catalogue.checkLogin("deviantart", user, r.param("password", null))) {
                r.html("<html><body><p>The password you entered was incorrect.</p><form method=\"post\" "
                        + "action=\"/users/login\"><input name=\"username\"><input type=\"password\" name=\"password\">"
                        + "</form></body></html>");
                return true;
            }
            String token = UUID.randomUUID().toString();
            synchronized (sessions) {
                sessions.put(token, user);
            }
            r.setHeader("Set-Cookie", "auth=" + token + "; Path=/; Domain=.deviantart.com");
            r.setHeader("Set-Cookie", "userinfo=" + user + "; Path=/; Domain=.deviantart.com");
            r.redirect(r.param("ref", "http://" + HOST + "/"));
            return true;
        }
        if (!r.path.startsWith("/global/difi")) {
            return false;
        }
        Matcher call = CALL.matcher(r.param("c[]", ""));
        String response;
        if (call.matches() && call.group(2).equals("get_result_thumbs")) {
            response = thumbs(call.group(3));
        } else if (call.matches() && call.group(2).equals("Favourite")) {
            String user;
            synchronized (sessions) {
                user = sessions.get(r.cookies.getOrDefault("auth", ""));
            }
            Catalogue.Item item = catalogue.get(call.group(3).replace("\"", ""));
            if (user == null || item == null) {
                response = "{\"status\":\"FAIL\",\"content\":{\"error\":"
                        + js(user == null ? "not logged in" : "no such deviation") + "}}";
            } else {
                synchronized (catalogue) {
                    catalogue.favourites("deviantart", user).add(item.id);
                }
                response = "{\"status\":\"SUCCESS\",\"content\":{\"deviationid\":" + item.id + ",\"faved\":true}}";
            }
        } else {
            response = "{\"status\":\"FAIL\",\"content\":{\"error\":\"unknown call\"}}";
        }
        r.json("{\"DiFi\":{\"status\":\"SUCCESS\",\"response\":{\"calls\":[{\"response\":" + response + "}]}}}");
        return true;
    }

    /** A page of thumbs: freeform_user_input (category title or search), offset, length, mature_filter, order. */
    private String thumbs(String args) {
        Map<String, String> a = new HashMap<>();
        for (Matcher m = FIELD.matcher(args); m.find(); ) {
            a.put(m.group(1), m.group(2));
        }
        String text = a.getOrDefault("freeform_user_input", "");
        int catalog = catalogOf(TITLES, text), offset = Integer.parseInt(a.getOrDefault("offset", "0"));
        List<Catalogue.Item> items = catalogue.select(catalog, catalog > 0 ? null : text, null,
                "0".equals(a.get("mature_filter")), ORDERS.getOrDefault(a.get("order"), Catalogue.Sort.DATE));
        StringBuilder res = new StringBuilder();
        int end = offset + Integer.parseInt(a.getOrDefault("length", "24"));
        for (Catalogue.Item i : Catalogue.slice(items, offset, end)) {
            int th = 150 * i.height / i.width;
            String html = "<span class=\"tt-fh\"><a href=\"http://" + HOST + "/art/" + i.title.replace(' ', '-') + "-"
                    + i.id + "\" class=\"thumb\" title=\"" + i.title + " by " + i.user + "\" data-super-full-img=\""
                    + ImageHandler.url(HOST, i) + "\" data-super-full-width=\"" + i.width
                    + "\" data-super-full-height=\"" + i.height + "\"><img src=\"" + ImageHandler.url(HOST, i, 150, th)
                    + "\" alt=\"" + i.title + "\" width=\"150\" height=\"" + th + "\"></a></span>";
            res.append(res.length() == 0 ? "" : ",").append("[\"thumb\",").append(i.id).append(',').append(js(html))
                    .append(']');
        }
        return "{\"status\":\"SUCCESS\",\"content\":{\"total\":" + items.size() + ",\"resources\":[" + res + "]}}";
    }
}
