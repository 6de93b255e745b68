// Part of the stand-in for the wallpaper sites' servers (see SiteServer): every image the sites serve is a plain
// placeholder drawn here in the item's colour, at the size the URL asks: any host, path /img/<id>/<w>x<h>.jpg.
package stubserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

final class ImageHandler extends SiteHandler {

    private static final Pattern PATH = Pattern.compile(".*/img/(\\d+)/(\\d+)x(\\d+)\\.(jpg|png)$");

    ImageHandler(Catalogue catalogue) {
        super(catalogue);
    }

    @Override
    boolean answers(String host) {
        return true;
    }

    /** The URL of an item's image at a size; SiteHandlers put these in their listings. */
    static String url(String host, Catalogue.Item item, int width, int height) {
        return "http://" + host + "/img/" + item.id + "/" + width + "x" + height + ".jpg";
    }

    static String url(String host, Catalogue.Item item) {
        return url(host, item, item.width, item.height);
    }

    /** Draws the item's placeholder (its colour, an oval in the opposite colour) at w x h, or answers 404. */
    static void sendImage(Request r, Catalogue.Item item, int w, int h, boolean png) throws IOException {
        if (item == null) {
            r.send(404, "text/plain", "no such image");
            return;
        }
        w = Math.max(1, Math.min(w, 4096));
        h = Math.max(1, Math.min(h, 4096));
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(item.rgb()));
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(item.rgb() ^ 0xffffff));
        g.fillOval(w / 4, h / 4, w / 2, h / 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, png ? "png" : "jpg", out);
        r.send(200, png ? "image/png" : "image/jpeg", out.toByteArray());
    }

    @Override
    protected boolean handle(Request r) throws IOException {
        Matcher m = PATH.matcher(r.path);
        if (!m.matches()) {
            return false;
        }
        sendImage(r, catalogue.get(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)),
                m.group(4).equals("png"));
        return true;
    }
}
