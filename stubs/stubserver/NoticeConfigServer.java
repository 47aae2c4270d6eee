// Stand-in for the notice library's config server (the tmnoti URL base), serving files from a local folder.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the notice config server, on 127.0.0.1. A GET whose query has pk_name=&lt;pkg&gt;
 * gets &lt;folder&gt;/&lt;pkg&gt;.json (200, application/json) or 404 when there is no such file.
 * Any other request gets the folder's file named by the path's last segment (so
 * http://127.0.0.1:8765/img/dialog.png gives folder/dialog.png), or 404. Each request is
 * printed as one line to System.out.
 */
public class NoticeConfigServer {

    /** Starts the server on 127.0.0.1:port (0 = any free port) and returns it. */
    public static HttpServer start(int port, final File folder) throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            final URI uri = exchange.getRequestURI();
            final String pkg = queryValue(uri.getRawQuery(), "pk_name");
            final String path = uri.getPath();
            final File file = pkg != null
                    ? new File(folder, pkg + ".json")
                    : new File(folder, path.substring(path.lastIndexOf('/') + 1));
            final int code = file.isFile() ? 200 : 404;
            System.out.println("[config server] " + exchange.getRequestMethod() + " " + uri + " -> " + code);
            if (code == 200) {
                String type = pkg != null ? "application/json" : URLConnection.guessContentTypeFromName(file.getName());
                send(exchange, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(file.toPath()));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        return server;
    }

    /** The decoded value of name in a raw query string, or null. */
    private static String queryValue(String rawQuery, String name) {
        if (rawQuery == null) {
            return null;
        }
        for (String pair : rawQuery.split("&")) {
            final int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
