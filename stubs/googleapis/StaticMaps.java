// Stand-in for Google's Static Maps API (a renderer, not rebuilt here): GET /maps/api/staticmap on
// https://maps.googleapis.com answers a PNG of the size that the query's size=<width>x<height> asks for, in one plain
// land colour, with no streets or markers drawn. A request without a usable size gets 400 and no picture.
// PhotoServer's HTTPS listener serves it, and stubs/hosts points the name at this machine. The requested URLs are
// kept in memory, newest last, as a server's access log keeps them.
package googleapis;

import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import photoserver.PhotoServer;

public final class StaticMaps {
    static final int LAND = 0xE8E4D8; // light beige: plain against the History screen's dark blue
    private static final Pattern SIZE = Pattern.compile("(?:^|&)size=(\\d{1,4})x(\\d{1,4})(?:&|$)");
    private static final List<String> requests = new CopyOnWriteArrayList<>();

    private StaticMaps() {
    }

    /** The URLs asked for so far, newest last. */
    public static List<String> requests() {
        return requests;
    }

    public static void handle(HttpExchange exchange) throws IOException {
        requests.add("https://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI());
        Matcher size = SIZE.matcher(String.valueOf(exchange.getRequestURI().getRawQuery()));
        boolean sized = size.find();
        int width = sized ? Integer.parseInt(size.group(1)) : 0;
        int height = sized ? Integer.parseInt(size.group(2)) : 0;
        if (!"GET".equals(exchange.getRequestMethod()) || width == 0 || height == 0) {
            PhotoServer.reply(exchange, 400, "text/plain", "size=<width>x<height> is required".getBytes("UTF-8"));
            return;
        }
        BufferedImage map = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                map.setRGB(x, y, LAND);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(map, "png", png);
        PhotoServer.reply(exchange, 200, "image/png", png.toByteArray());
    }
}
