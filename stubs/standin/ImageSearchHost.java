package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the web image search of SearchImageActivity, on loopback. Over HTTP: the vendor's
 * search settings (GET /public/script/appsearch.json: apiKeyPaid, apiKey, searchEngineID; the
 * preference "pref_image_search_url" is the base) and the Custom Search JSON API (GET
 * /customsearch/v1?q=&key=&cx=&start=; "pref_custom_search_url" is the root): page 1 holds two
 * image results for the keyword, a later page none, a key or engine it did not give is refused
 * (400 with the API's error JSON); and each result's full image (GET /image/N.jpg). Over HTTPS,
 * with a certificate for 127.0.0.1 that {@link #trust()} trusts: each result's thumbnail (GET
 * /thumb/N.jpg, a smaller picture than the full image). Keeps the keywords searched.
 */
public class ImageSearchHost extends LoopbackHost {
    public final List<String> keywords = new ArrayList<>();
    public final byte[] image;
    private final String base;
    private final HttpsServer thumbs;
    private final KeyStore keys;

    public ImageSearchHost() throws Exception {
        image = jpg(4);
        byte[] thumb = jpg(2);
        base = listen("/");
        File store = File.createTempFile("imagesearch", ".p12");
        keys = selfSigned(store, "thumbs", "CN=127.0.0.1", "ip:127.0.0.1");
        store.delete();
        thumbs = https(keys, "thumbs");
        thumbs.createContext("/thumb/", exchange -> send(exchange, thumb));
        thumbs.start();
    }

    /** The base URL (http://127.0.0.1:port, no trailing '/') of the settings and the search API. */
    public String url() {
        return base.substring(0, base.length() - 1);
    }

    /** A socket factory that trusts the thumbnail host's certificate, as a device trusts a public one. */
    public SSLSocketFactory trust() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, tmf.getTrustManagers(), null);
        return tls.getSocketFactory();
    }

    @Override
    public void stop() {
        super.stop();
        thumbs.stop(0);
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = params(exchange.getRequestURI().getRawQuery());
        try {
            if (path.equals("/public/script/appsearch.json")) {
                reply(exchange, 200, "application/json", new JSONObject().put("apiKeyPaid", "paid-key")
                        .put("apiKey", "free-key").put("searchEngineID", "cafe-engine").toString());
            } else if (path.equals("/customsearch/v1")) {
                if (!query.get("key").endsWith("-key") || !"cafe-engine".equals(query.get("cx"))) {
                    reply(exchange, 400, "application/json", new JSONObject().put("error", new JSONObject()
                            .put("code", 400).put("message", "API key not valid.")).toString());
                    return;
                }
                keywords.add(query.get("q"));
                JSONArray items = new JSONArray();
                for (int n = 1; n <= 2 && "1".equals(query.get("start")); n++) {
                    items.put(new JSONObject().put("title", query.get("q") + " " + n)
                            .put("link", url() + "/image/" + n + ".jpg").put("displayLink", "127.0.0.1")
                            .put("image", new JSONObject().put("width", 4).put("height", 4)
                                    .put("thumbnailLink", "https://127.0.0.1:" + thumbs.getAddress().getPort() + "/thumb/" + n + ".jpg")
                                    .put("thumbnailWidth", 4).put("thumbnailHeight", 4)));
                }
                reply(exchange, 200, "application/json", new JSONObject().put("items", items).toString());
            } else if (path.startsWith("/image/")) {
                send(exchange, image);
            } else {
                reply(exchange, 404, "text/plain", "not found");
            }
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
    }

    private static byte[] jpg(int size) throws IOException {
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
        return jpg.toByteArray();
    }

    private static void send(HttpExchange exchange, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", "image/jpeg");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
