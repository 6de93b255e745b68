// Stand-in data for the seven wallpaper sites' servers, which can't be had here: the catalogue that
// SiteServer computes every answer from. It is read from catalogue.txt beside this class.
package stubserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class Catalogue {

    /** English names of the categories, index = the app's catalog number - 2 (BitmapResourceLoader order). */
    public static final String[] CATEGORIES = {"hi-tech", "abstract", "aviation", "anime", "city", "girls", "food",
            "art", "animals", "games", "interior", "space", "cats", "macro", "cars", "minimalism", "men", "music",
            "mood", "new-year", "weapons", "landscapes", "holidays", "nature", "misc", "rendering", "situations",
            "dogs", "sport", "style", "textures", "fantasy", "films", "flowers", "erotic"};

    public static final class Comment {
        public final String user, date, text;
        public final int vote;

        Comment(String user, String date, int vote, String text) {
            this.user = user;
            this.date = date;
            this.vote = vote;
            this.text = text;
        }
    }

    public static final class Item {
        public final int id;
        public final String title;
        /** the app's catalog number, 2..36 */
        public final int catalog;
        public final List<String> tags;
        /** RRGGBB */
        public final String color;
        public final int width, height;
        public final String user, date;
        public final int votes, downloads;
        public final boolean nsfw;
        public final List<Comment> comments = new ArrayList<>();

        Item(int id, String title, int catalog, List<String> tags, String color, int width, int height,
             String user, String date, int votes, int downloads, boolean nsfw) {
            this.id = id;
            this.title = title;
            this.catalog = catalog;
            this.tags = tags;
            this.color = color;
            this.width = width;
            this.height = height;
            this.user = user;
            this.date = date;
            this.votes = votes;
            this.downloads = downloads;
            this.nsfw = nsfw;
        }

        public String category() {
            return CATEGORIES[catalog - 2];
        }

        public int rgb() {
            return Integer.parseInt(color, 16);
        }

        public boolean matches(String query) {
            String q = query.toLowerCase(Locale.ROOT).trim();
            if (title.toLowerCase(Locale.ROOT).contains(q) || category().equals(q)) {
                return true;
            }
            for (String tag : tags) {
                if (tag.equalsIgnoreCase(q)) {
                    return true;
                }
            }
            return false;
        }

        /** Colour distance on each channel is under 64. */
        public boolean hasColor(String rrggbb) {
            int a = rgb(), b = Integer.parseInt(rrggbb, 16);
            for (int shift = 0; shift <= 16; shift += 8) {
                if (Math.abs(((a >> shift) & 0xff) - ((b >> shift) & 0xff)) >= 64) {
                    return false;
                }
            }
            return true;
        }
    }

    public enum Sort { DATE, VOTES, DOWNLOADS, COMMENTS, RANDOM }

    public final List<Item> items = new ArrayList<>();
    /** site -> user -> password */
    private final Map<String, Map<String, String>> accounts = new HashMap<>();
    /** site + "/" + user -> favourite item ids */
    private final Map<String, Set<Integer>> favourites = new HashMap<>();

    public static Catalogue load() throws IOException {
        Catalogue c = new Catalogue();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                Catalogue.class.getResourceAsStream("catalogue.txt"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split("\\|");
                switch (f[0]) {
                    case "i":
                        c.items.add(new Item(Integer.parseInt(f[1]), f[2], Integer.parseInt(f[3]),
                                Arrays.asList(f[4].split(",")), f[5], Integer.parseInt(f[6]), Integer.parseInt(f[7]),
                                f[8], f[9], Integer.parseInt(f[10]), Integer.parseInt(f[11]), "1".equals(f[12])));
                        break;
                    case "c":
                        c.get(Integer.parseInt(f[1])).comments.add(new Comment(f[2], f[3], Integer.parseInt(f[4]), f[5]));
                        break;
                    case "a":
                        c.accounts.computeIfAbsent(f[1], k -> new HashMap<>()).put(f[2], f[3]);
                        break;
                    case "f":
                        c.favourites(f[1], f[2]).add(Integer.parseInt(f[3]));
                        break;
                    default:
                        throw new IOException("bad catalogue line: " + line);
                }
            }
        }
        return c;
    }

    public synchronized Item get(int id) {
        for (Item item : items) {
            if (item.id == id) {
                return item;
            }
        }
        return null;
    }

    public Item get(String id) {
        try {
            return get(Integer.parseInt(id.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The items a listing asks for: category (catalog number, 0 = any), text query and colour (null = any),
     * NSFW items only when allowed, in the given order (newest first for DATE, most first otherwise).
     */
    public synchronized List<Item> select(int catalog, String query, String color, boolean nsfw, Sort sort) {
        List<Item> out = new ArrayList<>();
        for (Item item : items) {
            if ((catalog > 1 && item.catalog != catalog) || (!nsfw && item.nsfw)
                    || (query != null && !query.isEmpty() && !item.matches(query))
                    || (color != null && !item.hasColor(color))) {
                continue;
            }
            out.add(item);
        }
        Comparator<Item> order;
        switch (sort) {
            case VOTES: order = Comparator.comparingInt(i -> -i.votes); break;
            case DOWNLOADS: order = Comparator.comparingInt(i -> -i.downloads); break;
            case COMMENTS: order = Comparator.comparingInt(i -> -i.comments.size()); break;
            case RANDOM: Collections.shuffle(out); return out;
            default: order = Comparator.comparing((Item i) -> i.date).thenComparingInt(i -> i.id).reversed();
        }
        out.sort(order);
        return out;
    }

    /** Items from..to (exclusive), clipped to the list. */
    public static <T> List<T> slice(List<T> list, int from, int to) {
        from = Math.max(0, Math.min(from, list.size()));
        return list.subList(from, Math.max(from, Math.min(to, list.size())));
    }

    public synchronized boolean checkLogin(String site, String user, String password) {
        Map<String, String> users = accounts.get(site);
        return users != null && password != null && password.equals(users.get(user));
    }

    public synchronized Set<Integer> favourites(String site, String user) {
        return favourites.computeIfAbsent(site + "/" + user, k -> new LinkedHashSet<>());
    }

    /** An upload becomes the newest item of the catalogue. */
    public synchronized Item add(String title, String user, int catalog, List<String> tags, int width, int height) {
        int id = 1;
        for (Item item : items) {
            id = Math.max(id, item.id + 1);
        }
        Item item = new Item(id, title, catalog, tags, "808080", width, height, user, java.time.LocalDate.now().toString(), 0, 0, false);
        items.add(item);
        return item;
    }
}
