/*
 * Loads a remote key-value feed and sends ad-view beacons, accepting only https URLs that have a
 * host and no user info. fetch returns the feed as Properties read from the XML properties format.
 * impression posts a beacon without waiting for it, and impressionKey derives a key that tells
 * beacons apart. active checks an entry's optional expiry against the current time.
 */
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Properties;

/** Fetches the launcher feed and reports ad impressions. */
final class LauncherFeed {
    private static final HttpClient CLIENT = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(4)).build();
    private static final java.util.regex.Pattern VIEW_ID =
        java.util.regex.Pattern.compile("(?:^|&)adView=([1-9][0-9]{0,9}):");

    private LauncherFeed() {
    }

    static Properties fetch(String providerUrl, int maximumBytes)
        throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(https(providerUrl))
            .timeout(Duration.ofSeconds(6))
            .header("Accept", "application/xml")
            .build();
        HttpResponse<byte[]> response = CLIENT.send(request,
            HttpResponse.BodyHandlers.ofByteArray());
        // A non-200 status and an over-limit body give the same error, so callers cannot tell them
        // apart.
        if (response.statusCode() != 200 || response.body().length > maximumBytes) {
            throw new IOException("Feed unavailable");
        }
        Properties loaded = new Properties();
        loaded.loadFromXML(new java.io.ByteArrayInputStream(response.body()));
        return loaded;
    }

    static void impression(String beaconUrl) {
        try {
            HttpRequest beacon = HttpRequest.newBuilder(https(beaconUrl))
                .timeout(Duration.ofSeconds(5)).POST(HttpRequest.BodyPublishers.noBody()).build();
            CLIENT.sendAsync(beacon, HttpResponse.BodyHandlers.discarding());
        } catch (IllegalArgumentException ignored) {
            // Malformed beacon URLs are ignored.
        }
    }

    static String impressionKey(String beaconUrl) {
        try {
            String query = https(beaconUrl).getQuery();
            if (query == null) return beaconUrl;
            java.util.regex.Matcher match = VIEW_ID.matcher(query);
            // Takes the number after adView= when it starts the query or follows &, has 1 to 10
            // digits with no leading zero, and ends with a colon. For example, the query
            // x=1&adView=42:abc gives 42; anything else keys by the full URL.
            return match.find() ? match.group(1) : beaconUrl;
        } catch (IllegalArgumentException ignored) {
            return beaconUrl;
        }
    }

    static boolean active(Properties properties, String name) {
        // The expiry is in epoch seconds, stored under the name plus a fixed suffix. A value that
        // does not parse counts as expired.
        String expires = properties.getProperty(name + '6');
        if (expires == null) return true; // No expiry means always active.
        try {
            return Long.parseLong(expires) > java.time.Instant.now().getEpochSecond();
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    private static URI https(String value) {
        URI uri = URI.create(value);
        if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
            || uri.getUserInfo() != null) {
            throw new IllegalArgumentException("Invalid feed URL");
        }
        return uri;
    }
}
