// Part of the stand-in for badfon's server (www.badfon.ru): listing pages, wallpaper pages, images.
// Its search, colour search, login and uploads go to goodfon's hosts in the app's code (see Goodfon).
package stubserver;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Badfon extends SiteHandler {

    /** badfon's category names in its URLs; the index is the app's catalog number. */
    private static final String[] TITLES = {"", "Search", "hi-tech", "abstraction", "aviation", "anime", "city", "girls",
            "food", "painting", "animals", "games", "interior", "space", "cats", "macro", "cars", "minimalism", "men",
            "music", "mood", "new-year", "weapon", "landscapes", "holidays", "nature", "miscellanea", "rendering",
            "situations", "dog", "sports", "style", "textures", "fantasy", "films", "flowers", "erotic"};
    private static final Pattern LIST = Pattern.compile("/(?:catalog/([^/]+)/)?(?:(vote|down|rand)/)?index-(\\d+)\\.html");
    private static final Pattern PAGE = Pattern.compile("/+wallpaper/(\\d+)\\.html");
    private static final String HOST = "http://www.badfon.ru";
    private static final int PER_PAGE = 20;

    Badfon(Catalogue c) {
        super(c, "www.badfon.ru");
    }

    @Override
    protected boolean handle(Request r) throws IOException {
        if (Goodfon.image(r, catalogue)) {
            return true;
        }
        Matcher m = LIST.matcher(r.path);
        if (m.matches()) {
            list(r, m.group(1) == null ? 0 : Goodfon.catalogOf(TITLES, m.group(1)), m.group(2) == null ? "" : m.group(2),
                    Integer.parseInt(m.group(3)));
            return true;
        }
        m = PAGE.matcher(r.path);
        if (!m.matches()) {
            return false;
        }
        Catalogue.Item i = catalogue.get(m.group(1));
        if (i == null) {
            r.send(404, "text/html", "<html><body>no such wallpaper</body></html>");
            return true;
        }
        // ImageParserBadfon reads the original's size from the script line
        r.html("<html><head><title>" + Goodfon.esc(i.title) + "</title>\n<script>\n  if (width>" + i.width
                + " || height>" + i.height + ") {\n  }\n</script></head><body>\n<img src=\"" + HOST
                + "/wallpaper/previews/" + i.id + "-w.jpg\" alt=\"" + Goodfon.esc(i.title) + "\">\n</body></html>\n");
        return true;
    }

    /** index-N.html: every item on one line, each in its own wallpaper div; NSFW items only in the erotic category. */
    private void list(Request r, int catalog, String sort, int page) throws IOException {
        StringBuilder html = new StringBuilder("<html><body>\n<div id=\"list\">");
        for (Catalogue.Item i : Catalogue.slice(catalogue.select(catalog, null, null, catalog == 36, Goodfon.sort(sort)),
                (page - 1) * PER_PAGE, page * PER_PAGE)) {
            // the title is the category and then the tags, ", " apart; the app drops its first word
            html.append("<div class=\"wallpaper\"><div class=\"w\"> <a href=\"wallpaper/").append(i.id)
                    .append(".html\" title=\"").append(i.category()).append(' ').append(String.join(", ", i.tags))
                    .append("\"> <img src=\"").append(HOST).append("/wallpaper/previews/").append(i.id)
                    .append("-n.jpg\" width=\"200\" height=\"").append(200 * i.height / i.width).append("\" alt=\"")
                    .append(Goodfon.esc(i.title)).append("\" border=\"0\"> </a></div></div>");
        }
        r.html(html.append("</div>\n</body></html>\n").toString());
    }
}
