/*
 * Stand-in for the game's download servers (a game's servers are not rebuilt): piston-meta, piston-data,
 * libraries.minecraft.net and resources.download.minecraft.net, plus the download page on www.minecraft.net.
 * At start it builds every file from bytes it holds and lists it with the SHA-1 and size of those bytes:
 * version_manifest_v2.json with 1.21.4, the legacy release 1.6.4 and a snapshot; each version's JSON; the
 * client jar (the stand-in game client); libraries (one only for Windows, natives for the legacy release);
 * a log config; asset indexes (the legacy one virtual) and their objects; and the Java runtime catalogue
 * whose jre-legacy manifest holds a directory, an executable bin/java that runs this machine's own java,
 * and a link. 1.21.4 asks for the major Java version of the JVM running this stand-in.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class Mojang {
    private static final String META = "piston-meta.mojang.com", DATA = "piston-data.mojang.com",
            LIBRARIES = "libraries.minecraft.net", RESOURCES = "resources.download.minecraft.net";
    /** Every served file by host and path. */
    private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();

    private Mojang() {
    }

    static void register() throws Exception {
        String mainClass = GameClient.MAIN, clientDownload = object(DATA, "client.jar", GameClient.jar());
        String logging = "{\"client\": {\"argument\": \"-Dlog4j.configurationFile=${path}\", \"type\": \"log4j2-xml\", \"file\": "
                + object(DATA, "client-1.12.xml", """
                        <?xml version="1.0" encoding="UTF-8"?>
                        <Configuration status="WARN"><Appenders><Console name="Console"/></Appenders>
                        <Loggers><Root level="info"><AppenderRef ref="Console"/></Root></Loggers></Configuration>
                        """.getBytes(StandardCharsets.UTF_8)).replaceFirst("\\{", "{\"id\": \"client-1.12.xml\", ") + "}}";
        String libraries = "[" + library("com.mojang:standin-core:1.0", null, "")
                + ", " + library("com.mojang:standin-windows:1.0", null, ", \"rules\": [{\"action\": \"allow\", \"os\": {\"name\": \"windows\"}}]")
                + "]";

        // Unlike the real 1.21.4 JSON, this one has no time, releaseTime, minimumLauncherVersion
        // or complianceLevel fields, and its downloads name only the client, with no server or
        // mappings jars.
        String modern = """
                {"id": "%s", "type": "%s", "mainClass": "%s",
                 "arguments": {
                  "game": ["--username", "${auth_player_name}", "--version", "${version_name}", "--gameDir", "${game_directory}",
                   "--assetsDir", "${assets_root}", "--assetIndex", "${assets_index_name}", "--uuid", "${auth_uuid}",
                   "--accessToken", "${auth_access_token}", "--clientId", "${clientid}", "--xuid", "${auth_xuid}",
                   "--userType", "${user_type}", "--versionType", "${version_type}",
                   {"rules": [{"action": "allow", "features": {"is_demo_user": true}}], "value": "--demo"},
                   {"rules": [{"action": "allow", "features": {"has_custom_resolution": true}}],
                    "value": ["--width", "${resolution_width}", "--height", "${resolution_height}"]}],
                  "jvm": [{"rules": [{"action": "allow", "os": {"name": "osx"}}], "value": ["-XstartOnFirstThread"]},
                   "-Djava.library.path=${natives_directory}", "-Dminecraft.launcher.brand=${launcher_name}",
                   "-Dminecraft.launcher.version=${launcher_version}", "-cp", "${classpath}"]},
                 "assetIndex": %s, "assets": "19",
                 "downloads": {"client": %s},
                 "javaVersion": {"component": "java-runtime-delta", "majorVersion": %d},
                 "libraries": %s,
                 "logging": %s}
                """;
        // The real index for 19 lists thousands of objects, while this one lists two.
        String index = assetIndex("19", false, "minecraft/lang/en_us.json", "icons/icon_16x16.png");
        String release = modern.formatted("1.21.4", "release", mainClass, index, clientDownload,
                Runtime.version().feature(), libraries, logging);
        String snapshot = modern.formatted("25w02a", "snapshot", mainClass, index, clientDownload,
                Runtime.version().feature(), libraries, logging);

        Map<String, byte[]> natives = new LinkedHashMap<>();
        natives.put("natives-linux", jar("liblwjgl.so", "stand-in native library for linux"));
        natives.put("natives-windows-64", jar("lwjgl64.dll", "stand-in native library for windows 64"));
        natives.put("natives-windows-32", jar("lwjgl.dll", "stand-in native library for windows 32"));
        natives.put("natives-osx", jar("liblwjgl.dylib", "stand-in native library for osx"));
        String legacy = """
                {"id": "1.6.4", "type": "release", "mainClass": "%s",
                 "minecraftArguments": "--username ${auth_player_name} --session ${auth_session} --version ${version_name} --gameDir ${game_directory} --assetsDir ${game_assets} --uuid ${auth_uuid} --accessToken ${auth_access_token} --userProperties ${user_properties} --userType ${user_type}",
                 "assetIndex": %s, "assets": "legacy",
                 "downloads": {"client": %s},
                 "libraries": [%s, %s]}
                """.formatted(mainClass, assetIndex("legacy", true, "sounds/random/click.ogg", "lang/en_US.lang"),
                clientDownload, library("net.sf.jopt-simple:jopt-simple:4.5", null, ""),
                library("org.lwjgl.lwjgl:lwjgl-platform:2.9.0", natives,
                        ", \"natives\": {\"linux\": \"natives-linux\", \"windows\": \"natives-windows-${arch}\", \"osx\": \"natives-osx\"},"
                                + " \"extract\": {\"exclude\": [\"META-INF/\"]}"));

        // The real manifest lists every published version, while this one lists only three.
        FILES.put(META + "/mc/game/version_manifest_v2.json", utf8("""
                {"latest": {"release": "1.21.4", "snapshot": "25w02a"},
                 "versions": [%s, %s, %s]}
                """.formatted(listed("25w02a", "snapshot", snapshot), listed("1.21.4", "release", release),
                listed("1.6.4", "release", legacy))));
        runtimes();

        FILES.put("www.minecraft.net/download", utf8("""
                <!DOCTYPE html>
                <html><head><title>Download Minecraft</title></head>
                <body><h1>Minecraft: Java Edition</h1><p>Get the Minecraft Launcher to install and play Minecraft.</p></body></html>
                """));
        for (String host : new String[] { META, DATA, LIBRARIES, RESOURCES, "www.minecraft.net" }) {
            Https.route(host, exchange -> {
                byte[] body = FILES.get(host + exchange.getRequestURI().getPath());
                // Any method but GET gets 404 here, HEAD included, whereas the real hosts answer
                // HEAD with the file's headers.
                if (body == null || !"GET".equals(exchange.getRequestMethod())) {
                    Https.send(exchange, 404, "text/plain", "Not found");
                } else {
                    String path = exchange.getRequestURI().getPath();
                    Https.send(exchange, 200, path.endsWith(".json") ? "application/json"
                            : host.startsWith("www.") ? "text/html; charset=utf-8" : "application/octet-stream", body);
                }
            });
        }
    }

    /** The Java runtime catalogue: jre-legacy (and the component 1.21.4 names) on Linux x64 and x86 only. */
    private static void runtimes() throws Exception {
        String java = System.getProperty("java.home").replace("'", "'\\''") + "/bin/java";
        // The real runtime manifests list a whole JRE, and many of its files also offer an lzma
        // download beside raw. This one holds four entries, each with a raw download only.
        String manifest = """
                {"files": {"bin": {"type": "directory"},
                 "bin/java": {"type": "file", "executable": true, "downloads": {"raw": %s}},
                 "lib": {"type": "directory"},
                 "lib/java": {"type": "link", "target": "../bin/java"}}}
                """.formatted(object(DATA, "java", utf8("#!/bin/sh\nexec '" + java + "' \"$@\"\n")));
        String entry = "[{\"availability\": {\"group\": 1, \"progress\": 100}, \"manifest\": "
                + packages("manifest.json", utf8(manifest)) + ", \"version\": {\"name\": \"" + Runtime.version().feature() + "\"}}]";
        // Both components share one entry, so jre-legacy here is the same runtime that 1.21.4 asks
        // for. In the real catalogue, jre-legacy is a Java 8 runtime.
        String linux = "{\"jre-legacy\": " + entry + ", \"java-runtime-delta\": " + entry + "}";
        // Only the two Linux keys list runtimes here. The real catalogue also lists them under the
        // Windows and macOS keys and offers more components than these two.
        FILES.put(META + "/v1/products/java-runtime/2ec0cc96c44e5a76b9c8b7c39df7210883d12871/all.json", utf8(
                "{\"linux\": " + linux + ", \"linux-i386\": " + linux + ", \"mac-os\": {}, \"mac-os-arm64\": {},"
                        + " \"windows-x64\": {}, \"windows-x86\": {}, \"windows-arm64\": {}}"));
    }

    /** An entry of the version manifest; its JSON is served under its own SHA-1. */
    private static String listed(String id, String type, String json) throws Exception {
        byte[] bytes = utf8(json);
        String sha1 = sha1(bytes);
        FILES.put(META + "/v1/packages/" + sha1 + "/" + id + ".json", bytes);
        // Every entry carries the same time and releaseTime, whereas the real manifest gives each
        // version its own.
        return "{\"id\": \"%s\", \"type\": \"%s\", \"url\": \"https://%s/v1/packages/%s/%s.json\", \"time\": \"2024-12-03T10:12:57+00:00\","
                .formatted(id, type, META, sha1, id) + " \"releaseTime\": \"2024-12-03T10:12:57+00:00\", \"sha1\": \"" + sha1 + "\", \"complianceLevel\": 1}";
    }

    /** An asset index listing one object per name, each built from its name; the index is served and described. */
    private static String assetIndex(String id, boolean virtual, String... names) throws Exception {
        StringBuilder objects = new StringBuilder();
        long total = 0;
        for (String name : names) {
            byte[] bytes = utf8("stand-in asset " + name + "\n");
            String sha1 = sha1(bytes);
            FILES.put(RESOURCES + "/" + sha1.substring(0, 2) + "/" + sha1, bytes);
            objects.append(objects.isEmpty() ? "" : ", ").append("\"%s\": {\"hash\": \"%s\", \"size\": %d}".formatted(name, sha1, bytes.length));
            total += bytes.length;
        }
        String index = packages(id + ".json", utf8("{" + (virtual ? "\"virtual\": true, " : "") + "\"objects\": {" + objects + "}}"));
        return index.replaceFirst("\\{", "{\"id\": \"" + id + "\", \"totalSize\": " + total + ", ");
    }

    /**
     * A library by its Maven name, with a jar holding one text file as its artifact unless natives
     * gives jars by classifier instead; extra is appended to the library's JSON.
     */
    private static String library(String name, Map<String, byte[]> natives, String extra) throws Exception {
        String[] parts = name.split(":");
        String base = parts[0].replace('.', '/') + "/" + parts[1] + "/" + parts[2] + "/" + parts[1] + "-" + parts[2];
        String downloads;
        if (natives == null) {
            downloads = "\"artifact\": " + artifact(base + ".jar", jar(parts[1] + ".txt", "stand-in library " + name));
        } else {
            StringBuilder classifiers = new StringBuilder();
            for (Map.Entry<String, byte[]> entry : natives.entrySet()) {
                classifiers.append(classifiers.isEmpty() ? "" : ", ").append('"').append(entry.getKey()).append("\": ")
                        .append(artifact(base + "-" + entry.getKey() + ".jar", entry.getValue()));
            }
            downloads = "\"classifiers\": {" + classifiers + "}";
        }
        return "{\"name\": \"" + name + "\", \"downloads\": {" + downloads + "}" + extra + "}";
    }

    private static String artifact(String path, byte[] bytes) throws Exception {
        FILES.put(LIBRARIES + "/" + path, bytes);
        return "{\"path\": \"%s\", \"sha1\": \"%s\", \"size\": %d, \"url\": \"https://%s/%s\"}"
                .formatted(path, sha1(bytes), bytes.length, LIBRARIES, path);
    }

    /** Serves bytes under host's /v1/objects/<sha1>/name and returns their download entry. */
    private static String object(String host, String name, byte[] bytes) throws Exception {
        return served(host, "/v1/objects/", name, bytes);
    }

    private static String packages(String name, byte[] bytes) throws Exception {
        return served(META, "/v1/packages/", name, bytes);
    }

    private static String served(String host, String folder, String name, byte[] bytes) throws Exception {
        String sha1 = sha1(bytes), path = folder + sha1 + "/" + name;
        FILES.put(host + path, bytes);
        return "{\"sha1\": \"%s\", \"size\": %d, \"url\": \"https://%s%s\"}".formatted(sha1, bytes.length, host, path);
    }

    /** A jar with a manifest and one text entry. */
    private static byte[] jar(String entry, String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
            zip.write(utf8("Manifest-Version: 1.0\r\n\r\n"));
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(utf8(text + "\n"));
        }
        return bytes.toByteArray();
    }

    private static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static String sha1(byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes));
    }
}
