/*
 * Stand-in for the feeds: the news feed on forum.example and the sponsored feed and impression
 * beacon on vendor.example (an ad service is not rebuilt). Both feeds are Properties XML built once
 * at start. The sponsored feed names a price, a server also in project.xml, a server only in the
 * feed and an expired entry, each with an about link and a beacon URL adView=<n>:<token>; the
 * beacon endpoint counts each view number whose token matches the one issued, and logs it.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** The news feed, the sponsored feed and the beacon counts. */
public final class Feeds {
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();
    private static final Map<String, AtomicInteger> VIEWS = new ConcurrentHashMap<>();
    private static final AtomicInteger SPONSORED_READS = new AtomicInteger();
    private static final AtomicInteger NEWS_READS = new AtomicInteger();
    private static volatile boolean newsOnline = true;
    private static byte[] news;
    private static byte[] sponsored;

    private Feeds() {
    }

    public static void register() throws Exception {
        long now = Instant.now().getEpochSecond();
        Properties items = new Properties();
        item(items, 0, "Summer event on Survival", "https://forum.example/news/summer-event", now - 3600,
                "Mira", "Build contest, drop parties and a new spawn all week.");
        item(items, 1, "SkyBlock season one: first results", "https://forum.example/news/skyblock-season-one",
                now - 2 * 86400, "Oleh", "The top islands of the first week and the new quests.");
        item(items, 2, "Server maintenance on Friday", "https://forum.example/news/maintenance",
                now - 5 * 86400, "Blockyard team", "");
        news = xml(items, "News feed of forum.example");

        Properties feed = new Properties();
        feed.setProperty("promotion.amount", "250");
        feed.setProperty("promotion.currency", "UAH");
        feed.setProperty("promotion.days", "30");
        sponsor(feed, 0, "CraftPromo Realms", "play.craftpromo.example", "craftpromo", now + 30 * 86400);
        sponsor(feed, 1, "Old Promo Network", "old.craftpromo.example", "oldpromo", now - 86400);
        sponsor(feed, 2, "Blockyard SkyBlock Boost", "sky.blockyard.example:25566", "skyblock", null);
        feed.setProperty("sponsored.count", "3");
        sponsored = xml(feed, "Sponsored servers of vendor.example");

        Https.route("vendor.example", Feeds::vendor);
        // The news page's promotion plans link opens the same pages on serverhub.example.
        Https.route("serverhub.example", Feeds::vendor);
    }

    private static void item(Properties items, int n, String title, String link, long date, String author,
            String summary) {
        String prefix = "news." + n + '.';
        items.setProperty(prefix + '0', title);
        items.setProperty(prefix + '1', link);
        items.setProperty(prefix + '2', Long.toString(date));
        items.setProperty(prefix + '3', author);
        if (!summary.isEmpty()) items.setProperty(prefix + '4', summary);
    }

    private static void sponsor(Properties feed, int n, String name, String address, String page, Long expires) {
        String view = Integer.toString(n + 1);
        byte[] token = new byte[8];
        new SecureRandom().nextBytes(token);
        TOKENS.put(view, HexFormat.of().formatHex(token));
        VIEWS.put(view, new AtomicInteger());
        String prefix = "sponsored." + n + '.';
        feed.setProperty(prefix + '0', name);
        feed.setProperty(prefix + '1', address);
        feed.setProperty(prefix + '2', "https://vendor.example/servers/" + page);
        feed.setProperty(prefix + '3', "https://vendor.example/launcher-builder/?adView=" + view + ':' + TOKENS.get(view));
        if (expires != null) feed.setProperty(prefix + '6', Long.toString(expires));
    }

    private static byte[] xml(Properties properties, String comment) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        properties.storeToXML(out, comment);
        return out.toByteArray();
    }

    /** Answers the news feed; the forum stand-in hands it the launcherNews requests. */
    public static void news(HttpExchange exchange) throws IOException {
        NEWS_READS.incrementAndGet();
        if (newsOnline) {
            Https.send(exchange, 200, "application/xml", news);
        } else {
            Https.send(exchange, 503, "text/plain", "News feed unavailable");
        }
    }

    private static void vendor(HttpExchange exchange) throws IOException {
        Map<String, String> query = Https.form(exchange.getRequestURI().getRawQuery());
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/launcher-builder/") && query.containsKey("launcherFeed")) {
            SPONSORED_READS.incrementAndGet();
            Https.send(exchange, 200, "application/xml", sponsored);
        } else if (path.equals("/launcher-builder/") && query.containsKey("adView")) {
            String[] view = query.get("adView").split(":", 2);
            if (view.length == 2 && view[1].equals(TOKENS.get(view[0]))) {
                int count = VIEWS.get(view[0]).incrementAndGet();
                System.out.println("vendor.example: adView " + view[0] + " counted, " + count + " in all");
                Https.send(exchange, 204, "text/plain", "");
            } else {
                Https.send(exchange, 400, "text/plain", "Unknown ad view");
            }
        } else if (path.startsWith("/servers/") || path.equals("/launcher-builder/") && query.containsKey("services")) {
            Https.send(exchange, 200, "text/html; charset=utf-8",
                    "<!doctype html><title>vendor.example</title><p>Server promotion: " + path + "</p>");
        } else {
            Https.send(exchange, 404, "text/plain", "Not found");
        }
    }

    /** How many beacons with view number n arrived with the right token. */
    public static int views(String n) {
        AtomicInteger count = VIEWS.get(n);
        return count == null ? 0 : count.get();
    }

    /** How many times the sponsored feed was read. */
    public static int sponsoredReads() {
        return SPONSORED_READS.get();
    }

    /** How many times the news feed was asked for. */
    public static int newsReads() {
        return NEWS_READS.get();
    }

    /** Test switch: while off, the news feed answers 503. */
    public static void newsOnline(boolean online) {
        newsOnline = online;
    }
}
