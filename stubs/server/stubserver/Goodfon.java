// Part of the stand-in for goodfon's server: the API (api.goodfon.ru), its HTML/json pages, login (over https only), favourites, uploads, images.
package stubserver;

import com.sun.net.httpserver.HttpsExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class Goodfon extends SiteHandler {

    /** goodfon's category names (the API's catal / catalog); the index is the app's catalog number. */
    static final String[] TITLES = {"", "Search", "Hi-Tech", "Абстракции", "Авиация", "Аниме", "Город", "Девушки",
            "Еда", "Живопись", "Животные", "Игры", "Интерьер", "Космос", "Кошки", "Макро", "Машины", "Минимализм",
            "Мужчины", "Музыка", "Настроения", "Новый год", "Оружие", "Пейзажи", "Праздники", "Природа", "Разное",
            "Рендеринг", "Ситуации", "Собаки", "Спорт", "Стиль", "Текстуры", "Фантастика", "Фильмы", "Цветы", "Эротика"};
    /** The image server; the app takes its 2-letter name from the URLs (substring(7, 9)). */
    static final String IMG = "http://im.goodfon.ru";
    /** AuthManagerGoodfon's salt: Session-Id = md5(SALT + the fourth quoted token of Base/Get's answer). */
    private static final String SALT = "SESSION_SALT_PLACEHOLDER";
    private static final String SECRET = UUID.randomUUID().toString();
    private static final String COOKIE = "gf_user";
    private static final int PER_PAGE = 20;
    private static final Pattern IMAGE = Pattern.compile(
            "/(?:wallpaper/previews(-middle)?/(\\d+)(-n|-w)?|image/(\\d+)-(\\d+)x(\\d+))\\.(\\w+)");
    private static final Pattern FAVS = Pattern.compile("/user/([^/]+)/best/?");
    private static final Pattern COLOR = Pattern.compile("/color/([0-9A-Fa-f]{6})/index-(\\d+)\\.html");
    private static final Pattern PART_NAME = Pattern.compile("name=\"(.*?)\"(?:; filename=\"(.*?)\")?");

    /** Set by a test to take the API down (every call answers 503), as when the app falls back to the site's pages. */
    public static volatile boolean apiDown;

    private final Set<String> sessions = ConcurrentHashMap.newKeySet();

    Goodfon(Catalogue c) {
        super(c, "www.goodfon.ru", "m.goodfon.ru", "api.goodfon.ru", "wallpaper.goodfon.ru", "esp6.goodfon.ru",
                "im.goodfon.ru");
    }

    @Override
    protected boolean handle(Request r) throws IOException {
        if (image(r, catalogue)) {
            return true;
        }
        if (r.host.equals("api.goodfon.ru")) {
            return api(r);
        }
        Matcher m;
        switch (r.path) {
            case "/json/wal/getWall/":
            case "/json/search/findWall/":
                jsonList(r);
                return true;
            case "/wallpaper.php":
                wallpaperPage(r);
                return true;
            case "/user/enter.php":
                if (!(r.exchange instanceof HttpsExchange)) { // logins are taken over https only
                    r.setHeader("Location", "https://www.goodfon.ru/user/enter.php");
                    r.exchange.sendResponseHeaders(301, -1);
                } else if (catalogue.checkLogin("goodfon", r.param("login", ""), r.param("pas", null))) {
                    r.setCookie(COOKIE, sign("goodfon", r.param("login", "")));
                    r.redirect("http://www.goodfon.ru/user/" + r.param("login", "") + "/");
                } else {
                    r.html("<html><body><p class=\"error\">Wrong login or password</p></body></html>\n");
                }
                return true;
            case "/user/best.php":
                addFavourite(r);
                return true;
            case "/add.php":
                upload(r);
                return true;
            default:
                break;
        }
        if ((m = FAVS.matcher(r.path)).matches()) {
            favourites(r, m.group(1));
        } else if ((m = COLOR.matcher(r.path)).matches()) {
            colorPage(r, m.group(1), Integer.parseInt(m.group(2)));
        } else {
            return false;
        }
        return true;
    }

    // ---- API: Base/Get opens a session; every other call needs its Session-Id ----

    private boolean api(Request r) throws IOException {
        if (apiDown) {
            r.send(503, "text/plain", "service unavailable");
            return true;
        }
        String session = r.header("Session-Id");
        if (r.path.equals("/Base/Get/") && "-1".equals(session)) {
            String token = UUID.randomUUID().toString().replace("-", "");
            sessions.add(md5(SALT + token));
            r.json("{\"session\":\"" + token + "\",\"id\":\"" + r.param("id", "") + "\"}");
            return true;
        }
        if (!r.path.matches("/(Base/(Get|GetList|Search|GetWallByColor)|Comments/Tree)/?")) {
            return false;
        }
        if (session == null || !sessions.contains(session)) {
            r.send(403, "text/plain", "session required");
            return true;
        }
        List<Catalogue.Item> items;
        switch (r.path.replace("/", "")) {
            case "CommentsTree":
                comments(r, catalogue.get(r.param("id", "")));
                return true;
            case "BaseGet":
                Catalogue.Item item = catalogue.get(r.param("id", ""));
                items = item == null ? List.of() : List.of(item);
                break;
            default:
                boolean search = r.path.contains("Search");
                items = Catalogue.slice(catalogue.select(catalogOf(TITLES, r.param("catal", "")),
                        search ? r.param("q", "") : null, r.path.contains("Color") ? r.param("color", null) : null,
                        !(search && "1".equals(r.param("family", "0"))), sort(r.param("sort", ""))),
                        r.intParam("start", 0), r.intParam("limit", PER_PAGE));
        }
        StringBuilder json = new StringBuilder("[");
        for (Catalogue.Item i : items) {
            json.append(json.length() > 1 ? "," : "").append('{');
            field(json, "id", i.id).append(',');
            field(json, "catalog", TITLES[i.catalog]).append(',');
            field(json, "x", i.width).append(',');
            field(json, "y", i.height).append(',');
            field(json, "url", "http://m.goodfon.ru/wallpaper.php?id=" + i.id).append(',');
            field(json, "img", preview(i)).append(',');
            field(json, "original_img", IMG + "/image/" + i.id + "-" + i.width + "x" + i.height + ".jpg").append(',');
            field(json, "tag", String.join(",", i.tags)).append(',');
            field(json, "user", i.user).append(',');
            field(json, "create_date", i.date).append(',');
            field(json, "vote", i.votes).append(',');
            field(json, "best_count", bestCount(i)).append(',');
            field(json, "down_count", i.downloads).append(',');
            field(json, "comment_count", i.comments.size()).append('}');
        }
        r.json(json.append("]\n").toString());
        return true;
    }

    /** ImageParserGoodfonApi: the comment tree as one JSON line (the catalogue's comments have no replies). */
    private void comments(Request r, Catalogue.Item item) throws IOException {
        StringBuilder json = new StringBuilder("[");
        for (int n = 0; item != null && n < item.comments.size(); n++) {
            Catalogue.Comment c = item.comments.get(n);
            json.append(n > 0 ? ",{" : "{");
            field(json, "id", item.id * 100 + n + 1).append(',');
            field(json, "user", c.user).append(',');
            field(json, "create_date", c.date).append(',');
            field(json, "body", c.text).append(',');
            field(json, "mark", c.vote).append('}');
        }
        r.json(json.append("]\n").toString());
    }

    // ---- HTML / json pages (LinksDownloaderGoodfon, ImageParserGoodfon, GetFavTaskGoodfon) ----

    /** json/wal/getWall and json/search/findWall: POST p (from 1), catal, sort, q; one JSON line. */
    private void jsonList(Request r) throws IOException {
        int page = Math.max(1, r.intParam("p", 1));
        List<Catalogue.Item> items = catalogue.select(catalogOf(TITLES, r.param("catal", "")),
                r.path.contains("search") ? r.param("q", "") : null, null, true, sort(r.param("sort", "")));
        StringBuilder json = new StringBuilder("[");
        for (Catalogue.Item i : Catalogue.slice(items, (page - 1) * PER_PAGE, page * PER_PAGE)) {
            json.append(json.length() > 1 ? ",{" : "{");
            field(json, "id", i.id).append(',');
            field(json, "catal", TITLES[i.catalog]).append(',');
            field(json, "img", preview(i)).append(",\"x\":").append(i.width).append(",\"y\":").append(i.height).append('}');
        }
        r.json(json.append("]\n").toString());
    }

    /** www.goodfon.ru/color/RRGGBB/index-N.html: thumbnails after the tabl_td marker. */
    private void colorPage(Request r, String color, int page) throws IOException {
        StringBuilder html = new StringBuilder("<html><body>\n<div class=\"tabl_td\">\n");
        for (Catalogue.Item i : Catalogue.slice(catalogue.select(0, null, color, false, Catalogue.Sort.DATE),
                (page - 1) * PER_PAGE, page * PER_PAGE)) {
            html.append("<img src=\"").append(preview(i)).append("\" width=\"200\" height=\"").append(200 * i.height / i.width)
                    .append("\" alt=\"").append(esc(String.join(",", i.tags))).append("\" border=\"0\" itemprop=\"thumbnail\">\n");
        }
        r.html(html.append("</div>\n</body></html>\n").toString());
    }

    /** wallpaper.php?id=N: the size script line, the tag links, then the comments, each on the lines the parser walks. */
    private void wallpaperPage(Request r) throws IOException {
        Catalogue.Item i = catalogue.get(r.param("id", ""));
        if (i == null) {
            r.send(404, "text/html", "<html><body>no such wallpaper</body></html>");
            return;
        }
        StringBuilder html = new StringBuilder("<html><head><title>").append(esc(i.title)).append("</title>\n<script>\n")
                .append("  if (width>").append(i.width).append(" || height>").append(i.height).append(") {\n  }\n")
                .append("</script></head><body>\n<div class=\"tags\"><i class=\"icon i-tag\"></i>\n");
        for (String tag : i.tags) {
            html.append(" <a href=\"/search.php?q=").append(URLEncoder.encode(tag, StandardCharsets.UTF_8)).append("\">")
                    .append(esc(tag)).append("</a>");
        }
        html.append("</div>\n<div class=\"comments\">\n");
        int n = 0;
        for (Catalogue.Comment c : i.comments) {
            n++;
            html.append("<div style=\"padding:5px\" class=\"onecomment\" id=\"c").append(n).append("\">\n")
                    .append("    <span style=\"font-size: 11px;\">\n<a href=\"/user/").append(c.user).append("/\">")
                    .append(esc(c.user)).append("</a>, ").append(c.date).append("\n    </span>\n")
                    .append("<span class=\"vote\" style=\"color:").append(c.vote < 0 ? "red" : "green").append("\" id=\"v")
                    .append(n).append("\">").append(c.vote > 0 ? "+" : "").append(c.vote).append("</span>\n<br>\n")
                    .append(esc(c.text)).append("\n</div>\n"); // no replies: no margin-left:25px reply block
        }
        r.html(html.append("</div>\n</body></html>\n").toString());
    }

    /** user/NAME/best/?p=N: the logged-in user's favourites, 20 a page; a page past the end has none. */
    private void favourites(Request r, String name) throws IOException {
        int page = Math.max(1, r.intParam("p", 1));
        List<Catalogue.Item> items = new ArrayList<>();
        synchronized (catalogue) {
            if (name.equals(user("goodfon", r.cookies.get(COOKIE)))) {
                for (int id : catalogue.favourites("goodfon", name)) {
                    items.add(catalogue.get(id));
                }
            }
        }
        StringBuilder html = new StringBuilder("<html><body>\n<div id='result'>\n");
        for (Catalogue.Item i : Catalogue.slice(items, (page - 1) * PER_PAGE, page * PER_PAGE)) {
            html.append("<a href=\"http://m.goodfon.ru/wallpaper.php?id=").append(i.id).append("\" title=\"")
                    .append(esc(String.join(",", i.tags))).append("\"><img src=\"").append(preview(i))
                    .append("\" width=\"200\"></a>\n<span>").append(i.width).append('x').append(i.height).append("</span>\n");
        }
        r.html(html.append("</div>\n</body></html>\n").toString());
    }

    /** user/best.php?id=N (AddFavGoodfon): adds to the logged-in user's favourites. */
    private void addFavourite(Request r) throws IOException {
        String user = user("goodfon", r.cookies.get(COOKIE));
        Catalogue.Item item = catalogue.get(r.param("id", ""));
        if (user == null || item == null) {
            r.send(user == null ? 403 : 404, "text/plain", user == null ? "login required" : "no such wallpaper");
            return;
        }
        synchronized (catalogue) {
            catalogue.favourites("goodfon", user).add(item.id);
        }
        r.html("ok");
    }

    /** add.php (UploaderGoodfon/Badfon): multipart u_file, catal, teg; a logged-in upload answers 302 to its page. */
    private void upload(Request r) throws IOException {
        String user = user("goodfon", r.cookies.get(COOKIE));
        Map<String, String> parts = multipart(r);
        BufferedImage image = user == null || !parts.containsKey("u_file") ? null
                : ImageIO.read(new ByteArrayInputStream(parts.get("u_file").getBytes(StandardCharsets.ISO_8859_1)));
        if (image == null) {
            r.send(user == null ? 403 : 400, "text/plain", user == null ? "login required" : "no image");
            return;
        }
        // catal: the catalog number, or goodfon's or the English category name; anything else is "Разное"
        String catal = text(parts.getOrDefault("catal", "")).trim();
        int english = Arrays.asList(Catalogue.CATEGORIES).indexOf(catal.toLowerCase()) + 2;
        int catalog = catal.matches("\\d+") ? Integer.parseInt(catal) : english > 1 ? english : catalogOf(TITLES, catal);
        if (catalog < 2 || catalog > 36) {
            catalog = 26;
        }
        Catalogue.Item item = catalogue.add(title(parts.get("u_file.filename")),
                user, catalog, tags(text(parts.getOrDefault("teg", ""))), image.getWidth(), image.getHeight());
        r.redirect("http://www.goodfon.ru/wallpaper.php?id=" + item.id);
    }

    /** How many of the catalogue's users have the item among their goodfon favourites. */
    private int bestCount(Catalogue.Item item) {
        synchronized (catalogue) {
            return (int) catalogue.items.stream().map(i -> i.user).distinct()
                    .filter(u -> catalogue.favourites("goodfon", u).contains(item.id)).count();
        }
    }

    // ---- shared with Badfon and Wallbase ----

    static String preview(Catalogue.Item i) {
        return IMG + "/wallpaper/previews/" + i.id + "-n.jpg";
    }

    /** goodfon's and badfon's image paths: previews (-n 200 wide), middle previews (-w, previews-middle: 480), /image/ID-WxH. */
    static boolean image(Request r, Catalogue c) throws IOException {
        Matcher m = IMAGE.matcher(r.path);
        if (!m.matches()) {
            return false;
        }
        boolean png = m.group(7).equals("png");
        if (m.group(4) != null) {
            ImageHandler.sendImage(r, c.get(m.group(4)), Integer.parseInt(m.group(5)), Integer.parseInt(m.group(6)), png);
        } else {
            Catalogue.Item i = c.get(m.group(2));
            int w = "-n".equals(m.group(3)) ? 200 : 480;
            ImageHandler.sendImage(r, i, w, i == null ? 1 : w * i.height / i.width, png);
        }
        return true;
    }

    static Catalogue.Sort sort(String name) {
        switch (name) {
            case "vote": case "favs": return Catalogue.Sort.VOTES;
            case "down": case "views": return Catalogue.Sort.DOWNLOADS;
            case "coment": return Catalogue.Sort.COMMENTS;
            case "rand": case "random": return Catalogue.Sort.RANDOM;
            default: return Catalogue.Sort.DATE;
        }
    }

    /** The index of name in titles (ignoring case), or 0 (any category). */
    static int catalogOf(String[] titles, String name) {
        for (int n = 2; n < titles.length; n++) {
            if (titles[n].equalsIgnoreCase(name.trim())) {
                return n;
            }
        }
        return 0;
    }

    static List<String> tags(String text) {
        List<String> tags = new ArrayList<>();
        for (String t : text.trim().split("[,|\\s]+")) {
            if (!t.isEmpty()) {
                tags.add(t);
            }
        }
        return tags;
    }

    static String md5(String s) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A login cookie value: the user and a signature only this server run can make. */
    static String sign(String site, String user) {
        return user + "." + md5(SECRET + site + user).substring(0, 16);
    }

    /** The user a login cookie names, or null when it is missing or forged. */
    static String user(String site, String cookie) {
        int dot = cookie == null ? -1 : cookie.lastIndexOf('.');
        return dot > 0 && sign(site, cookie.substring(0, dot)).equals(cookie) ? cookie.substring(0, dot) : null;
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static StringBuilder field(StringBuilder json, String name, Object value) {
        return json.append('"').append(name).append("\":\"")
                .append(String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
    }

    /** multipart/form-data parts: name -> content as ISO-8859-1 chars (bytes kept); "name.filename" for a file. */
    static Map<String, String> multipart(Request r) {
        Map<String, String> parts = new HashMap<>();
        String type = r.header("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) {
            return parts;
        }
        String body = new String(r.body, StandardCharsets.ISO_8859_1);
        for (String part : body.split(Pattern.quote("--" + type.substring(b + 9).replace("\"", "")))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher m = PART_NAME.matcher(head < 0 ? "" : part.substring(0, head));
            if (m.find() && part.endsWith("\r\n")) {
                parts.put(m.group(1), part.substring(head + 4, part.length() - 2));
                if (m.group(2) != null) {
                    parts.put(m.group(1) + ".filename", m.group(2));
                }
            }
        }
        return parts;
    }

    /** An upload's title: its file name (sent URL-encoded), without the extension. */
    static String title(String filename) {
        return filename == null ? "upload" : URLDecoder.decode(text(filename), StandardCharsets.UTF_8).replaceFirst("\\.\\w+$", "");
    }

    /** A multipart text part as UTF-8. */
    static String text(String raw) {
        return new String(raw.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }
}
