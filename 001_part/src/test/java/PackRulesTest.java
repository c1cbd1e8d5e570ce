/*
 * The rules a build install rests on: PackDownload's progress, size cap, https-only redirects and
 * its refusal of a page that is no archive; PackInstall's entry path checks, the byte budget its
 * downloads share, the index's Minecraft version and the allowed file hosts.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Tests PackDownload and PackInstall against a normal pack, hand-built archives and odd answers
 * from gitlab.com. Each test gets its own temporary directory, and the rules install directory is
 * deleted after every test.
 */
class PackRulesTest {
    private static final String PACK = BuildInstallTest.RELEASE + "blockyard.mrpack";
    /**
     * A small archive holding one options.txt, served by the chunked answer.
     */
    private static final byte[] TINY = zip(Map.of("options.txt", "lang:uk_ua\n"));
    private Path dir;

    /** gitlab.com is an allowed pack host no stand-in uses; here it answers the odd cases. */
    @BeforeAll
    static void oddAnswers() throws Exception {
        Ui.standIns();
        // One route answers three cases by path: an oversized declared length, a response with no
        // length, and, on any other path, a redirect to an http URL.
        stubs.Https.route("gitlab.com", exchange -> {
            switch (exchange.getRequestURI().getPath()) {
                case "/huge.zip" -> {
                    // The connection stays open a moment, so the client sees the declared length, not a cut body.
                    exchange.sendResponseHeaders(200, 3L << 30);
                    exchange.getResponseBody().flush();
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                case "/chunked.zip" -> {
                    // A length of 0 in sendResponseHeaders makes the server use chunked encoding,
                    // so the client gets no total size.
                    exchange.sendResponseHeaders(200, 0);
                    exchange.getResponseBody().write(TINY);
                }
                default -> {
                    // Redirects to the same pack but with the scheme changed to http, which the
                    // https-only redirect rule must refuse.
                    exchange.getResponseHeaders().set("Location", PACK.replace("https:", "http:"));
                    exchange.sendResponseHeaders(302, -1);
                }
            }
            // Closing ends the exchange in every case, including after the sleep in the oversized
            // case.
            exchange.close();
        });
    }

    @BeforeEach
    void workspace() throws Exception {
        dir = Files.createTempDirectory("packs");
    }

    @AfterEach
    void clean() throws Exception {
        BuildInstallTest.delete(dir);
        BuildInstallTest.delete(PackInstall.ROOT.resolve("rules"));
    }

    @Test
    void downloadReportsProgressAndRefusesWhatIsNoSafeArchive() throws Exception {
        List<Integer> known = new ArrayList<>();
        // With a known length, every progress value must be no smaller than the one before, and
        // the last must be 100.
        Path pack = PackDownload.fetch(PACK, dir, "known", known::add);
        try (ZipFile zip = new ZipFile(pack.toFile())) {
            assertTrue(zip.getEntry("modrinth.index.json") != null);
        }
        assertEquals(100, known.getLast());
        for (int i = 1; i < known.size(); i++) assertTrue(known.get(i - 1) <= known.get(i), known.toString());
        List<Integer> unknown = new ArrayList<>();
        PackDownload.fetch("https://gitlab.com/chunked.zip", dir, "unknown", unknown::add);
        assertFalse(unknown.isEmpty());
        // Without a total size, each value reported is -1.
        assertTrue(unknown.stream().allMatch(value -> value == -1), unknown.toString());

        assertEquals("Pack archive too large", assertThrows(IOException.class,
                () -> PackDownload.fetch("https://gitlab.com/huge.zip", dir, "huge", _ -> {})).getMessage());
        assertEquals("Invalid pack URL", assertThrows(IOException.class,
                () -> PackDownload.fetch("https://gitlab.com/to-http", dir, "http", _ -> {})).getMessage());
        // The github.com address answers with something that is not an archive, which fetch must
        // refuse with NotArchive rather than a plain IOException.
        assertThrows(PackDownload.NotArchive.class,
                () -> PackDownload.fetch("https://github.com/blockyard/pack", dir, "page", _ -> {}));
    }

    @Test
    void installRefusesUnsafeEntryPaths() throws Exception {
        // Three archives: a path that climbs out with .., a path with the reserved name aux, and
        // two names that differ only in case. The first two give the unsafe-path message, the case
        // clash the duplicate message.
        for (List<String> names : List.of(List.of("options.txt", "../escape.txt"), List.of("options.txt", "config/aux.json"),
                List.of("Options.txt", "options.txt"))) {
            Map<String, String> entries = new LinkedHashMap<>();
            for (String name : names) entries.put(name, "x");
            Path archive = Files.write(dir.resolve("pack.zip"), zip(entries));
            assertEquals(names.get(0).equals("Options.txt") ? "Invalid or duplicate pack path" : "Unsafe pack path",
                    assertThrows(IOException.class, () -> install(archive, "1.21.4")).getMessage(), names.toString());
            // A refused archive must leave nothing installed under the rules id.
            assertFalse(PackInstall.installed("rules", null));
        }
    }

    @Test
    void indexIsCheckedForVersionBudgetAndHosts() throws Exception {
        Path pack = PackDownload.fetch(PACK, dir, "pack", _ -> {});
        // Installing the real pack for 1.20.1 fails because its index names another Minecraft
        // version.
        assertEquals("Pack Minecraft version does not match",
                assertThrows(IOException.class, () -> install(pack, "1.20.1")).getMessage());
        JsonObject index;
        try (ZipFile zip = new ZipFile(pack.toFile())) {
            index = JsonParser.parseString(new String(zip.getInputStream(zip.getEntry("modrinth.index.json")).readAllBytes(),
                    StandardCharsets.UTF_8)).getAsJsonObject();
        }
        JsonObject real = index.getAsJsonArray("files").get(0).getAsJsonObject();
        // What the first file takes leaves one byte too few for the second.
        JsonObject second = real.deepCopy();
        second.addProperty("path", "mods/second.jar");
        // The shared budget is 2L << 30 = 2,147,483,648 bytes; the second size is the budget minus
        // the first file's size plus 1, so both together exceed the budget by one byte.
        second.addProperty("fileSize", (2L << 30) - real.get("fileSize").getAsLong() + 1);
        assertEquals("Invalid pack file size or hash", assertThrows(IOException.class,
                () -> install(withFiles(index, real, second), "1.21.4")).getMessage());

        // A file served with its right size and hash, but from a host outside the allowed set.
        URI outside = URI.create("https://piston-meta.mojang.com/mc/game/version_manifest_v2.json");
        HttpResponse<byte[]> answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(outside).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        // If the catalogue is not served, the test is skipped instead of failed.
        assumeTrue(answer.statusCode() == 200, "the Mojang stand-in serves the version catalogue");
        JsonObject foreign = real.deepCopy();
        foreign.addProperty("fileSize", answer.body().length);
        foreign.getAsJsonObject("hashes").addProperty("sha512",
                HexFormat.of().formatHex(MessageDigest.getInstance("SHA-512").digest(answer.body())));
        JsonArray downloads = new JsonArray();
        downloads.add(outside.toString());
        foreign.add("downloads", downloads);
        assertEquals("Could not verify a required pack file", assertThrows(IOException.class,
                () -> install(withFiles(index, foreign), "1.21.4")).getMessage());
        assertFalse(PackInstall.installed("rules", null));
    }

    private Path withFiles(JsonObject index, JsonObject... files) throws IOException {
        // Works on a copy, so the index read from the real pack keeps its original files list for
        // the next crafted archive.
        JsonObject copy = index.deepCopy();
        JsonArray list = new JsonArray();
        for (JsonObject file : files) list.add(file);
        copy.add("files", list);
        return Files.write(dir.resolve("crafted.mrpack"), zip(Map.of("modrinth.index.json", copy.toString())));
    }

    private static Path install(Path archive, String minecraft) throws Exception {
        // Passes the archive as a file URI, with null and a progress consumer that ignores its
        // value.
        return PackInstall.install("rules", archive.toUri().toString(), minecraft, null, _ -> {});
    }

    private static byte[] zip(Map<String, String> entries) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Entries are written in the map's iteration order; the LinkedHashMap in
        // installRefusesUnsafeEntryPaths relies on this so that Options.txt is written before
        // options.txt.
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, String> entry : entries.entrySet()) {
                out.putNextEntry(new ZipEntry(entry.getKey()));
                out.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }
}
