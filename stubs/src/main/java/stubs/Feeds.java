/*
 * Stand-in for the feeds: the news feed on forum.example and the sponsored feed and impression
 * beacon on vendor.example (an ad service is not rebuilt).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;

final class Feeds {
    private Feeds() {
    }

    static void register() throws Exception {
    }

    /** Answers the news feed; the forum stand-in hands it the launcherNews requests. */
    static void news(HttpExchange exchange) throws IOException {
        Https.send(exchange, 404, "text/plain", "");
    }
}
