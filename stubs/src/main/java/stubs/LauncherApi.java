/*
 * Stand-in for the launcher API on launcher.example (the launcher maker's server is not rebuilt):
 * the managed-build catalogue, manifests and files, each answer a java.util.Properties XML document
 * as ManagedBuild reads it. Two Fabric builds for 1.21.4 are built at start: a servers.dat naming the
 * build's default server, mod jars and a config file, with SHA-256 and sizes computed from those
 * bytes. releaseUpdate() publishes a new release of the first build (a new version of one mod, one
 * mod dropped), so that Update build has something to do; in a run by hand a POST to
 * https://launcher.example/stand-in/release-update does the same.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The managed-build catalogue on launcher.example. */
public final class LauncherApi {
    private static final String API = "https://launcher.example/api/launcher/";
    /** The catalogue order; each build's fields, then its files by path. */
    private static final List<String> IDS = List.of("blockyard-plus", "skyblock-lite");
    private static final Map<String, Map<String, String>> FIELDS = new LinkedHashMap<>();
    private static final Map<String, Map<String, byte[]>> FILES = new LinkedHashMap<>();

    private LauncherApi() {
    }

    /** Builds the first release of every build and routes launcher.example to this stand-in. */
    public static synchronized void register() throws Exception {
        // The first build names a server of project.xml in other letter case, the second one a
        // server that is not in project.xml.
        FIELDS.put("blockyard-plus", fields("Blockyard Plus", "Рекомендовано",
                "The server build with its own tweaks, a minimap and faster chunk loading.",
                "PLAY.Blockyard.Example", "4096"));
        FIELDS.put("skyblock-lite", fields("SkyBlock Lite", "Lite",
                "A light build for the SkyBlock islands.", "sky.blockyard.example", "3072"));
        FILES.put("blockyard-plus", files("Blockyard Survival", "PLAY.Blockyard.Example",
                mod("blockyard-tweaks", "1.0.0"), mod("minimap", "2.3.1"), mod("fastchunks", "0.9.4")));
        FILES.put("skyblock-lite", files("SkyBlock", "sky.blockyard.example", mod("island-hud", "1.2.0")));
        Https.route("launcher.example", LauncherApi::handle);
    }

    /** Publishes blockyard-plus's next release: blockyard-tweaks 1.1.0, without fastchunks. */
    public static synchronized void releaseUpdate() throws IOException {
        Map<String, byte[]> files = new LinkedHashMap<>(FILES.get("blockyard-plus"));
        files.put("mods/blockyard-tweaks.jar", jar("blockyard-tweaks", "1.1.0"));
        files.remove("mods/fastchunks.jar");
        FILES.put("blockyard-plus", files);
    }

    private static Map<String, String> fields(String title, String badge, String description, String server,
            String ram) {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("title", title);
        fields.put("mc_version", "1.21.4");
        fields.put("loader", "Fabric");
        fields.put("loader_version", "0.16.9");
        fields.put("description", description);
        fields.put("badge", badge);
        fields.put("default_server_ip", server);
        fields.put("java_version", "21");
        fields.put("recommended_ram_mb", ram);
        return fields;
    }

    private static String[] mod(String id, String version) {
        return new String[] { id, version };
    }

    private static Map<String, byte[]> files(String serverName, String server, String[]... mods) throws IOException {
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("servers.dat", serversDat(serverName, server));
        for (String[] mod : mods) {
            files.put("mods/" + mod[0] + ".jar", jar(mod[0], mod[1]));
        }
        files.put("config/" + mods[0][0] + ".json",
                ("{\"hud\": true, \"server\": \"" + server + "\"}\n").getBytes(StandardCharsets.UTF_8));
        return files;
    }

    /** A Fabric mod jar holding only its fabric.mod.json. */
    private static byte[] jar(String id, String version) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("fabric.mod.json"));
            zip.write(("{\"schemaVersion\": 1, \"id\": \"" + id.replace('-', '_') + "\", \"version\": \""
                    + version + "\", \"environment\": \"client\"}\n").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    /** The game's uncompressed NBT server list with one entry. */
    private static byte[] serversDat(String name, String address) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream nbt = new DataOutputStream(bytes);
        nbt.writeByte(10);
        nbt.writeUTF("");
        nbt.writeByte(9);
        nbt.writeUTF("servers");
        nbt.writeByte(10);
        nbt.writeInt(1);
        nbt.writeByte(8);
        nbt.writeUTF("name");
        nbt.writeUTF(name);
        nbt.writeByte(8);
        nbt.writeUTF("ip");
        nbt.writeUTF(address);
        nbt.writeByte(0);
        nbt.writeByte(0);
        nbt.flush();
        return bytes.toByteArray();
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if ("POST".equals(exchange.getRequestMethod()) && path.equals("/stand-in/release-update")) {
            releaseUpdate();
            Https.send(exchange, 200, "text/plain", "blockyard-plus updated\n");
            return;
        }
        if (!"GET".equals(exchange.getRequestMethod()) || !path.startsWith("/api/launcher/builds")) {
            Https.send(exchange, 404, "text/plain", "Not found");
            return;
        }
        if (path.equals("/api/launcher/builds")) {
            Properties catalogue = new Properties();
            catalogue.setProperty("build.count", String.valueOf(IDS.size()));
            for (int index = 0; index < IDS.size(); index++) {
                String id = IDS.get(index);
                String prefix = "build." + index + ".";
                catalogue.setProperty(prefix + "build_id", id);
                FIELDS.get(id).forEach((key, value) -> catalogue.setProperty(prefix + key, value));
                catalogue.setProperty(prefix + "manifest_url", API + "builds/" + id + "/manifest");
            }
            send(exchange, catalogue);
            return;
        }
        String[] parts = path.substring("/api/launcher/builds/".length()).split("/", 3);
        Map<String, byte[]> files = FILES.get(parts[0]);
        if (files == null || parts.length < 2) {
            Https.send(exchange, 404, "text/plain", "No such build");
        } else if (parts.length == 2 && parts[1].equals("manifest")) {
            Properties manifest = new Properties();
            manifest.setProperty("build_id", parts[0]);
            for (String key : List.of("title", "mc_version", "loader", "loader_version", "java_version")) {
                manifest.setProperty(key, FIELDS.get(parts[0]).get(key));
            }
            manifest.setProperty("file.count", String.valueOf(files.size()));
            int index = 0;
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                String prefix = "file." + index++ + ".";
                manifest.setProperty(prefix + "path", file.getKey());
                manifest.setProperty(prefix + "url", API + "builds/" + parts[0] + "/files/" + file.getKey());
                manifest.setProperty(prefix + "sha256", sha256(file.getValue()));
                manifest.setProperty(prefix + "size", String.valueOf(file.getValue().length));
            }
            send(exchange, manifest);
        } else if (parts.length == 3 && parts[1].equals("files") && files.containsKey(parts[2])) {
            Https.send(exchange, 200, "application/octet-stream", files.get(parts[2]));
        } else {
            Https.send(exchange, 404, "text/plain", "No such file");
        }
    }

    private static void send(HttpExchange exchange, Properties values) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        values.storeToXML(bytes, "launcher.example stand-in", StandardCharsets.UTF_8);
        Https.send(exchange, 200, "application/xml", bytes.toByteArray());
    }

    private static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
