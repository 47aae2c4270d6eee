// Stand-in for the IP country lookup http://ip-api.com/json, reached as an HTTP proxy on 127.0.0.1.
package stubserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the IP country lookup, on 127.0.0.1. Clients reach it by pointing the JVM's
 * http.proxyHost/http.proxyPort at it, so a request for http://ip-api.com/json arrives here.
 * Every GET is answered with {"status":"success","countryCode":"&lt;code&gt;"}, the code it was
 * started with. Each request is printed as one line to System.out.
 */
public class CountryLookupServer {

    /** Starts the server on 127.0.0.1:port (0 = any free port) and returns it. */
    public static HttpServer start(int port, String countryCode) throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        final byte[] body = ("{\"status\":\"success\",\"countryCode\":\"" + countryCode + "\"}")
                .getBytes(StandardCharsets.UTF_8);
        server.createContext("/", exchange -> {
            System.out.println("[country server] " + exchange.getRequestMethod() + " "
                    + exchange.getRequestURI() + " -> " + countryCode);
            NoticeConfigServer.send(exchange, 200, "application/json", body);
        });
        server.start();
        return server;
    }
}
