// Part of the stand-in for wallbase's server (wallbase.cc, wallpapers.wallbase.cc): search/random listings, wallpaper
// pages, full images, login (credentials over https only), favourites, the four-step upload and tags/id2info.
package stubserver;

import com.sun.net.httpserver.HttpsExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

final class Wallbase extends SiteHandler {

    /** The q a category listing sends (LinksDownloaderWallbase); the index is the app's catalog number. */
    private static final String[] TITLES = {"", "", "Computer", "Abstract", "Aviation", "Anime", "City", "woman", "Food",
            "Painting", "Animals", "Games", "Interior", "Space", "Cats", "Macro", "Cars", "Minimalism", "Men", "Music",
            "Mood", "New Year", "Weapons", "Landscapes", "Holidays", "Nature", "Miscellaneous", "Rendering",
            "Situations", "Dogs", "Sports", "Style", "Textures", "Fiction", "Movies", "Flowers", "erotic"};
    private static final String HOST = "http://wallbase.cc";
    private static final String COOKIE = "wb_user";
    private static final Pattern SEARCH = Pattern.compile("/search/index/(\\d*)");
    private static final Pattern WALLPAPER = Pattern.compile("/wallpaper/(\\d+)");
    private static final Pattern ORIGINAL = Pattern.compile("/high-resolution/wallpaper-(\\d+)\\.(jpg|png)");
    private static final Pattern FAV = Pattern.compile("/user/fav/(\\d+)");

    /** user -> the file upload2.php took, waiting for do_upload: name and image */
    private final Map<String, Object[]> uploads = new ConcurrentHashMap<>();

    Wallbase(Catalogue c) {
        super(c, "wallbase.cc", "walbase.cc", "wallpapers.wallbase.cc");
    }

    @Override
    protected boolean handle(Request r) throws IOException {
        Matcher m;
        String user = Goodfon.user("wallbase", r.cookies.get(COOKIE));
        if ((m = ORIGINAL.matcher(r.path)).matches()) {
            Catalogue.Item i = catalogue.get(m.group(1));
            ImageHandler.sendImage(r, i, i == null ? 1 : i.width, i == null ? 1 : i.height, m.group(2).equals("png"));
        } else if ((m = SEARCH.matcher(r.path)).matches()) {
            search(r, m.group(1).isEmpty() ? 0 : Integer.parseInt(m.group(1)));
        } else if (r.path.equals("/random")) {
            list(r, catalogue.select(0, null, null, false, Catalogue.Sort.RANDOM));
        } else if ((m = WALLPAPER.matcher(r.path)).matches()) {
            wallpaperPage(r, catalogue.get(m.group(1)));
        } else if (r.path.equals("/user/login")) {
            loginPage(r);
        } else if (r.path.equals("/user/do_login")) {
            String name = r.param("username", "");
            if (r.exchange instanceof HttpsExchange && r.param("csrf", "").equals(r.cookies.get("wb_csrf"))
                    && catalogue.checkLogin("wallbase", name, r.param("password", null))) {
                r.setCookie(COOKIE, Goodfon.sign("wallbase", name));
                r.redirect(r.param("ref", "").isEmpty() ? HOST + "/" : r.param("ref", ""));
            } else {
                loginPage(r);
            }
        } else if (!r.path.matches("/user/fav/\\d+|/upload2\\.php|/index\\.php/upload/.*|/tags/id2info/?")) {
            return false;
        } else if (user == null) {
            r.send(403, "text/plain", "login required");
        } else if ((m = FAV.matcher(r.path)).matches()) {
            Catalogue.Item i = catalogue.get(m.group(1));
            if (i == null) {
                r.send(404, "text/plain", "no such wallpaper");
                return true;
            }
            synchronized (catalogue) {
                catalogue.favourites("wallbase", user).add(i.id);
            }
            r.json("{\"status\":\"ok\",\"id\":" + i.id + "}");
        } else {
            upload(r, user);
        }
        return true;
    }

    /** search/index/OFFSET?q=&order=&purity=&thpp=32: q is a text, a tag ("=(tag)") or a category title. */
    private void search(Request r, int offset) throws IOException {
        String q = r.param("q", "").trim();
        int catalog = Goodfon.catalogOf(TITLES, q);
        if (q.startsWith("=(") && q.endsWith(")")) {
            q = q.substring(2, q.length() - 1);
        }
        String purity = r.param("purity", "100");
        List<Catalogue.Item> items = catalogue.select(catalog, catalog > 0 ? null : q, null,
                purity.length() > 2 && purity.charAt(2) == '1', Goodfon.sort(r.param("order", "date")));
        list(r, Catalogue.slice(items, offset, offset + Math.max(1, r.intParam("thpp", 32))));
    }

    /** Up to 32 thumbnails, each field on its own line: data-tags, reso, the wallpaper link, the data-original thumbnail. */
    private void list(Request r, List<Catalogue.Item> items) throws IOException {
        StringBuilder html = new StringBuilder("<html><body>\n<div id=\"thumbs\">\n");
        for (Catalogue.Item i : Catalogue.slice(items, 0, 32)) {
            List<String> tags = new ArrayList<>();
            for (String t : i.tags) {
                tags.add(t + "|" + tagId(t));
            }
            int h = 250 * i.height / i.width;
            html.append("<div id=\"thumb").append(i.id).append("\" class=\"thumbnail purity-").append(i.nsfw ? 2 : 0)
                    .append("\" data-tags=\"").append(Goodfon.esc(String.join("||", tags))).append("\" style=\"width:250px;height:")
                    .append(h).append("px\">\n<span class=\"reso\">").append(i.width).append('x').append(i.height)
                    .append("</span>\n<a href=\"").append(HOST).append("/wallpaper/").append(i.id).append("\" target=\"_blank\">\n")
                    .append("<img src=\"\" data-original=\"").append(ImageHandler.url("wallbase.cc", i, 250, h))
                    .append("\" class=\"file\">\n</a>\n</div>\n");
        }
        r.html(html.append("</div>\n</body></html>\n").toString());
    }

    /** wallpaper/ID: the full image is the first img after the content div. */
    private void wallpaperPage(Request r, Catalogue.Item i) throws IOException {
        if (i == null) {
            r.send(404, "text/html", "<html><body>no such wallpaper</body></html>");
            return;
        }
        r.html("<html><head><title>" + Goodfon.esc(i.title) + "</title></head><body>\n<div class=\"content clr\">\n"
                + "<img src=\"http://wallpapers.wallbase.cc/high-resolution/wallpaper-" + i.id + ".jpg\" class=\"wall\">\n"
                + "<div class=\"size\">" + i.width + "x" + i.height + "</div>\n</div>\n</body></html>\n");
    }

    /** user/login: the form with a fresh csrf token (also set as a cookie, checked by do_login) and ref. */
    private void loginPage(Request r) throws IOException {
        String csrf = UUID.randomUUID().toString().replace("-", "");
        r.setCookie("wb_csrf", csrf);
        r.html("<html><body>\n<form action=\"" + HOST + "/user/do_login\" method=\"post\">\n"
                + "<input type=\"hidden\" name=\"csrf\" value=\"" + csrf + "\">\n"
                + "<input type=\"hidden\" name=\"ref\" value=\"" + HOST + "/\">\n"
                + "<input type=\"text\" name=\"username\">\n<input type=\"password\" name=\"password\">\n</form>\n</body></html>\n");
    }

    /**
     * UploaderWallbase's steps, each for the logged-in user: upload2.php (multipart Filedata) keeps the image,
     * upload_oncomplete confirms its name, tags/id2info describes a tag, do_upload adds the kept image, named by its
     * filename, to the catalogue.
     */
    private void upload(Request r, String user) throws IOException {
        if (r.path.equals("/upload2.php")) {
            Map<String, String> parts = Goodfon.multipart(r);
            BufferedImage image = parts.containsKey("Filedata") ? ImageIO.read(new ByteArrayInputStream(
                    parts.get("Filedata").getBytes(StandardCharsets.ISO_8859_1))) : null;
            if (image == null) {
                r.send(400, "text/plain", "no image");
                return;
            }
            uploads.put(user, new Object[]{Goodfon.title(parts.get("Filedata.filename")), image});
            r.send(200, "text/plain", "1");
        } else if (r.path.startsWith("/tags/id2info")) {
            String tag = r.param("tags", "").trim();
            int count = catalogue.select(0, tag, null, true, Catalogue.Sort.DATE).size();
            r.json("{\"tagid\":" + tagId(tag) + ",\"tag\":\"" + tag.replace("\"", "") + "\",\"count\":" + count + "}");
        } else if (!uploads.containsKey(user)) {
            r.send(400, "text/plain", "nothing uploaded");
        } else if (r.path.startsWith("/index.php/upload/upload_oncomplete")) {
            r.send(200, "text/plain", String.valueOf(uploads.get(user)[0]));
        } else if (r.path.startsWith("/index.php/upload/do_upload")) {
            Object[] upload = uploads.remove(user);
            BufferedImage image = (BufferedImage) upload[1];
            // tags: the global ones ("name|id" pairs) and each image's own; some image's filename must name the upload
            List<String> tags = new ArrayList<>();
            boolean named = false;
            for (Map.Entry<String, String> e : r.form.entrySet()) {
                named |= e.getKey().endsWith("[filename]") && Goodfon.title(e.getValue()).equals(upload[0]);
                if (e.getKey().equals("inp_global_tags") || e.getKey().endsWith("[tags]")) {
                    for (String t : e.getValue().split("\\|\\|")) {
                        tags.addAll(Goodfon.tags(t.split("\\|")[0]));
                    }
                }
            }
            if (!named) {
                r.send(400, "text/plain", "no such file");
                return;
            }
            Catalogue.Item i = catalogue.add((String) upload[0], user, 26, tags,
                    image.getWidth(), image.getHeight());
            r.json("{\"status\":\"ok\",\"id\":" + i.id + "}");
        } else {
            r.send(404, "text/plain", "no such page");
        }
    }

    /** A tag's id: its place among the catalogue's tags, from 1 (0 = unknown). */
    private int tagId(String tag) {
        Set<String> all = new LinkedHashSet<>();
        synchronized (catalogue) {
            for (Catalogue.Item i : catalogue.items) {
                all.addAll(i.tags);
            }
        }
        return new ArrayList<>(all).indexOf(tag) + 1;
    }
}
