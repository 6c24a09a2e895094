// Stand-in for the app's own photo server, which is not in the repository: the PHP upload script
// (…/saveImage.php, form fields name and image, the image a Base64 PNG) and the picture folder
// /tracker/pic/<name>.png. HTTPS on port 443 stands for photos.example, imagehost.example and
// photohost.example; it listens on the loopback address only, and the JVM's hosts
// file (-Djdk.net.hosts.file=stubs/hosts) points the names there. Pictures are kept in memory.
// The HTTPS key is read from the keystore named by -Dphotoserver.keystore, which build/android-resources.sh
// makes at build time; its password is the fixed, non-secret build password "changeit". The HTTPS listener also
// serves the Google stand-ins in stubs/googleapis (Static Maps, the OAuth token endpoint, Cloud Messaging's send).
package photoserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import googleapis.FcmSend;
import googleapis.StaticMaps;
import googleapis.TokenEndpoint;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class PhotoServer {
    static final String PASSWORD = "changeit"; // build password of target/photo-server.jks, not a secret

    private static final Map<String, byte[]> pictures = new ConcurrentHashMap<>();
    private static HttpsServer https;

    private PhotoServer() {
    }

    /** Starts the listener; does nothing when it already runs. */
    public static synchronized void start() throws Exception {
        if (https != null) return;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpsServer secure = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        secure.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        secure.createContext("/", PhotoServer::handle);
        secure.createContext("/maps/api/staticmap", StaticMaps::handle);
        secure.createContext("/token", TokenEndpoint::handle);
        secure.createContext("/v1/projects/", FcmSend::handle);
        secure.start();
        https = secure;
    }

    /** Stops the listener and forgets the stored pictures. */
    public static synchronized void stop() {
        if (https == null) return;
        https.stop(0);
        https = null;
        pictures.clear();
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("photoserver.keystore"))) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        // Robolectric puts Conscrypt first among the providers before each test. Started before that, the JDK's TLS
        // is chosen here; making one engine now sets up its tables while the JDK's own EC parameters still serve.
        context.createSSLEngine();
        return context;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int code = 404;
        String type = "text/plain";
        byte[] body = "not found".getBytes("UTF-8");
        if ("POST".equals(exchange.getRequestMethod()) && path.endsWith("saveImage.php")) {
            Map<String, String> form = parseForm(readAll(exchange.getRequestBody()));
            String name = form.get("name");
            String image = form.get("image");
            if (name == null || image == null) {
                code = 400;
                body = "name and image are required".getBytes("UTF-8");
            } else {
                byte[] bytes = Base64.getMimeDecoder().decode(image);
                pictures.put(name, bytes);
                code = 200;
                body = ("saved " + name + ".png, " + bytes.length + " bytes").getBytes("UTF-8");
            }
        } else if ("GET".equals(exchange.getRequestMethod()) && path.startsWith("/tracker/pic/") && path.endsWith(".png")) {
            byte[] picture = pictures.get(path.substring("/tracker/pic/".length(), path.length() - ".png".length()));
            if (picture != null) {
                code = 200;
                type = "image/png";
                body = picture;
            }
        }
        reply(exchange, code, type, body);
    }

    public static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    public static Map<String, String> parseForm(String form) throws IOException {
        Map<String, String> fields = new HashMap<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return fields;
    }

    public static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
