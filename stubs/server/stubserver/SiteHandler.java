// Part of the stand-in for the wallpaper sites' servers (see SiteServer): one site's answers.
package stubserver;

import java.io.IOException;

public abstract class SiteHandler {

    /** The site handlers SiteServer starts, each a class of this package with a (Catalogue) constructor. */
    static final String[] SITES = {"Goodfon", "Badfon", "Wallbase", "Deviantart", "Flickr", "Imgur", "S500px"};

    protected final Catalogue catalogue;
    private final String[] hosts;

    protected SiteHandler(Catalogue catalogue, String... hosts) {
        this.catalogue = catalogue;
        this.hosts = hosts;
    }

    boolean answers(String host) {
        for (String h : hosts) {
            if (h.equalsIgnoreCase(host)) {
                return true;
            }
        }
        return false;
    }

    /** Answers the request and returns true, or returns false when the path is not this site's. */
    protected abstract boolean handle(Request r) throws IOException;
}
