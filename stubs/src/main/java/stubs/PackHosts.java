/*
 * Stand-in for the pack file hosts (github.com, objects.githubusercontent.com and cdn.modrinth.com;
 * the real file hosts are not rebuilt). At start it builds three small mod jars and, from them, the
 * archives a release offers: blockyard.mrpack (a Modrinth index listing the jars on cdn.modrinth.com
 * with their SHA-512 and sizes, one marked unsupported on the client, plus overrides/ and
 * client-overrides/ entries), blockyard-plain.zip (a plain pack without an index) and
 * blockyard-broken.mrpack (its index declares a hash the served jar does not have). A release
 * link on github.com redirects to objects.githubusercontent.com, which serves the archive; the
 * repository page on github.com answers HTML (a link that is no archive).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class PackHosts {
    private static final String RELEASE = "/blockyard/pack/releases/download/v1/";
    private static final String ASSETS = "/github-production-release-asset/blockyard/pack/";
    /** cdn.modrinth.com paths and their bytes. */
    private static final Map<String, byte[]> CDN = new LinkedHashMap<>();
    /** Release asset names and their bytes. */
    private static final Map<String, byte[]> RELEASES = new LinkedHashMap<>();

    private PackHosts() {
    }

    static void register() throws Exception {
        // path, mod id, client support
        String[][] mods = {
                { "mods/blockyard-performance-1.0.jar", "blockyard-performance", "required" },
                { "mods/blockyard-minimap-1.0.jar", "blockyard-minimap", "required" },
                { "mods/blockyard-server-tools-1.0.jar", "blockyard-server-tools", "unsupported" } };
        List<String> files = new ArrayList<>();
        List<String> broken = new ArrayList<>();
        for (int i = 0; i < mods.length; i++) {
            byte[] jar = zip(Map.of("fabric.mod.json", "{\"schemaVersion\":1,\"id\":\"" + mods[i][1]
                    + "\",\"version\":\"1.0.0\",\"environment\":\"" + (i == 2 ? "server" : "*") + "\"}"));
            String url = "/data/BY00000" + i + "/versions/v1.0.0/" + mods[i][0].substring(5);
            CDN.put(url, jar);
            String entry = "{\"path\":\"%s\",\"hashes\":{\"sha1\":\"%s\",\"sha512\":\"%s\"},"
                    + "\"env\":{\"client\":\"%s\",\"server\":\"required\"},"
                    + "\"downloads\":[\"https://cdn.modrinth.com%s\"],\"fileSize\":%d}";
            files.add(entry.formatted(mods[i][0], hex("SHA-1", jar), hex("SHA-512", jar), mods[i][2], url, jar.length));
            // The broken pack declares the hash of the jar with its last byte changed.
            byte[] other = jar.clone();
            other[other.length - 1] ^= 1;
            broken.add(entry.formatted(mods[i][0], hex("SHA-1", jar), i == 0 ? hex("SHA-512", other) : hex("SHA-512", jar),
                    mods[i][2], url, jar.length));
        }
        Map<String, String> overrides = Map.of(
                "overrides/config/blockyard.properties", "server=play.blockyard.example\n",
                "overrides/options.txt", "lang:uk_ua\nrenderDistance:12\n",
                "client-overrides/config/blockyard-minimap.json", "{\"zoom\":2}\n");
        RELEASES.put("blockyard.mrpack", pack(files, overrides));
        RELEASES.put("blockyard-broken.mrpack", pack(broken, overrides));
        Map<String, String> plain = new LinkedHashMap<>();
        plain.put("config/blockyard.properties", "server=play.blockyard.example\n");
        plain.put("options.txt", "lang:uk_ua\n");
        RELEASES.put("blockyard-plain.zip", zip(plain));

        Https.route("github.com", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith(RELEASE) && RELEASES.containsKey(path.substring(RELEASE.length()))) {
                exchange.getResponseHeaders().set("Location", "https://objects.githubusercontent.com" + ASSETS
                        + path.substring(RELEASE.length()));
                Https.send(exchange, 302, "text/html", new byte[0]);
            } else if (path.equals("/blockyard/pack") || path.equals("/blockyard/pack/releases")) {
                Https.send(exchange, 200, "text/html; charset=utf-8",
                        "<!DOCTYPE html><html><head><title>blockyard/pack</title></head>"
                                + "<body><h1>Blockyard Pack</h1><p>Releases: v1</p></body></html>");
            } else {
                Https.send(exchange, 404, "text/plain", "Not Found");
            }
        });
        Https.route("objects.githubusercontent.com", exchange -> serve(exchange, ASSETS, RELEASES));
        Https.route("cdn.modrinth.com", exchange -> serve(exchange, "", CDN));
    }

    private static void serve(HttpExchange exchange, String prefix, Map<String, byte[]> files) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = path.startsWith(prefix) ? files.get(path.substring(prefix.length())) : null;
        if (body == null) {
            Https.send(exchange, 404, "text/plain", "Not Found");
        } else {
            Https.send(exchange, 200, "application/octet-stream", body);
        }
    }

    private static byte[] pack(List<String> files, Map<String, String> overrides) throws IOException {
        Map<String, String> entries = new LinkedHashMap<>();
        entries.put("modrinth.index.json", "{\"formatVersion\":1,\"game\":\"minecraft\",\"versionId\":\"1.0.0\","
                + "\"name\":\"Blockyard Pack\",\"summary\":\"The server's own Fabric build.\",\"files\":["
                + String.join(",", files) + "],\"dependencies\":{\"minecraft\":\"1.21.4\",\"fabric-loader\":\"0.16.9\"}}");
        entries.putAll(overrides);
        return zip(entries);
    }

    private static byte[] zip(Map<String, String> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, String> entry : entries.entrySet()) {
                out.putNextEntry(new ZipEntry(entry.getKey()));
                out.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static String hex(String algorithm, byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(bytes));
    }
}
