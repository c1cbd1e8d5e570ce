/*
 * Managed builds: the launcher API's builds in the window, selecting one with its default
 * server, Install and Update build by manifest sync; then the rules of the catalogue, the manifest,
 * the file bodies and the install lock, with launcher.example answering what each test serves.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.prefs.Preferences;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ManagedBuildTest {
    /**
     * Prefix of every manifest and file URL the tests serve.
     */
    private static final String API = "https://launcher.example/api/launcher/builds/";
    /**
     * Fixed timestamp set on installed files so modified() can tell a rewritten file from one the
     * update left alone.
     */
    private static final FileTime OLD = FileTime.fromMillis(1_600_000_000_000L);
    /**
     * The unsigned hex of "Blockyard".hashCode() under play-game-builds: the node whose "selected"
     * key restore puts back.
     */
    private static final String NODE = "play-game-builds/" + Integer.toUnsignedString("Blockyard".hashCode(), 16);
    private final Preferences preferences = Preferences.userNodeForPackage(Launcher.class);
    /** The preferences node the window makes when it is new, else the selection it held. */
    private final String made;
    private final String selected;

    ManagedBuildTest() throws Exception {
        // The topmost node absent before the test: the parent when it is missing, else the child,
        // and null when both exist; removing it in restore takes all it holds.
        made = !preferences.nodeExists("play-game-builds") ? "play-game-builds" : !preferences.nodeExists(NODE) ? NODE : null;
        // Read only when both nodes already exist; null then means no selection was stored, which
        // restore answers by removing the key.
        selected = made == null ? preferences.node(NODE).get("selected", null) : null;
    }

    @AfterEach
    void restore() throws Exception {
        Ui.closeAll();
        stubs.LauncherApi.register();
        if (made != null) {
            preferences.node(made).removeNode();
        } else if (selected == null) {
            preferences.node(NODE).remove("selected");
        } else {
            preferences.node(NODE).put("selected", selected);
        }
        preferences.flush();
        // Runs even after a failed test, so a half-made install does not carry into the next run.
        for (String id : List.of("blockyard-plus", "rules")) delete(ManagedBuild.ROOT.resolve(id));
    }

    @Test
    void managedBuildSelectsItsServerInstallsAndUpdates() throws Exception {
        JFrame frame = Ui.open();
        JComboBox<?> versions = combo(frame, "Версія Minecraft");
        JComboBox<?> servers = combo(frame, "Вибрати сервер");
        // The list fills only after the catalogue arrives, so it is polled rather than read once.
        Ui.waitFor(() -> items(versions).containsAll(List.of("Blockyard Plus · 1.21.4 · Фабрік",
                "SkyBlock Lite · 1.21.4 · Фабрік")), "the managed builds in the version list");
        JToggleButton page = Ui.find(frame, JToggleButton.class, "Збірки");
        Ui.edt(() -> { page.doClick(); return null; });
        Ui.find(frame, JLabel.class, "Рекомендовано");
        Ui.find(frame, JLabel.class, "Версія · 1.21.4     Завантажувач · Фабрік     Java 21  ·  4096 МБ ОЗП");
        // Taken before any build is selected, so each check below is against the list the window
        // started with.
        int count = Ui.edt(servers::getItemCount);
        // sky.blockyard.example is not in project.xml: it is added; PLAY.Blockyard.Example is.
        press(frame, "SkyBlock Lite", "Вибрати збірку");
        assertEquals(List.of(count + 1, "sky.blockyard.example"),
                Ui.edt(() -> List.of(servers.getItemCount(), servers.getSelectedItem().toString())));
        press(frame, "Blockyard Plus", "Вибрати збірку");
        // The count stays count + 1: the server added for SkyBlock Lite stays in the list and no
        // entry is added for this build.
        assertEquals(List.of(count + 1, "Blockyard Survival"),
                Ui.edt(() -> List.of(servers.getItemCount(), servers.getSelectedItem().toString())));
        assertEquals("Blockyard Plus · 1.21.4 · Фабрік", Ui.edt(() -> versions.getSelectedItem().toString()));

        press(frame, "Blockyard Plus", "Встановити збірку");
        // Update build showing means the install finished; Play must then be on the same card.
        Ui.waitFor(() -> button(frame, "Blockyard Plus", "Оновити збірку") != null, "Update build");
        assertTrue(Ui.edt(() -> button(frame, "Blockyard Plus", "Грати") != null));
        Path root = ManagedBuild.ROOT.resolve("blockyard-plus");
        assertTrue(Files.isRegularFile(root.resolve(".pg-installed")));
        // Every installed file is given the OLD time, so after the update each one shows whether
        // it was rewritten.
        try (var files = Files.walk(root)) {
            for (Path file : files.filter(Files::isRegularFile).toList()) Files.setLastModifiedTime(file, OLD);
        }
        // Kept to show that the update brings different bytes, not just a new timestamp.
        byte[] tweaks = Files.readAllBytes(root.resolve("mods/blockyard-tweaks.jar"));

        stubs.LauncherApi.releaseUpdate();
        press(frame, "Blockyard Plus", "Оновити збірку");
        // The marker is rewritten when the update completes; the card is then waited for again
        // before any file is checked.
        Ui.waitFor(() -> modified(root.resolve(".pg-installed")), "the marker rewritten");
        Ui.waitFor(() -> button(frame, "Blockyard Plus", "Оновити збірку") != null, "the page back");
        // Only the new blockyard-tweaks is fetched; the dropped fastchunks goes to the backup.
        assertEquals(List.of(false, false, false, true), Stream.of("servers.dat", "config/blockyard-tweaks.json",
                "mods/minimap.jar", "mods/blockyard-tweaks.jar").map(f -> modified(root.resolve(f))).toList());
        assertFalse(Arrays.equals(tweaks, Files.readAllBytes(root.resolve("mods/blockyard-tweaks.jar"))));
        assertFalse(Files.exists(root.resolve("mods/fastchunks.jar")));
        try (var backups = Files.list(root.resolve(".mods-backup"))) {
            // The backup folder holds one subfolder per backup here, and the first holds the jar
            // the update dropped from mods.
            assertTrue(Files.isRegularFile(backups.toList().get(0).resolve("fastchunks.jar")));
        }
    }

    @Test
    void catalogueWithOneBadBuildIsRefusedWhole() throws Exception {
        Ui.standIns();
        // A single good build is accepted and its manifest URL comes back unchanged as a URI.
        serve(Map.of("/api/launcher/builds", catalogue("good", API + "good/manifest", "21")));
        assertEquals(URI.create(API + "good/manifest"), ManagedBuild.catalog().get(0).manifest());
        // Each bad row is served as a second build after the good one; an upper-case id, a
        // manifest URL under another id, the same URL written with :443 and Java 22 each fail the
        // whole catalogue.
        for (String[] bad : new String[][] { { "Bad", API + "Bad/manifest", "21", "Invalid build ID" },
                { "bad", API + "other/manifest", "21", "Invalid manifest URL" },
                { "bad", "https://launcher.example:443/api/launcher/builds/bad/manifest", "21", "Invalid manifest URL" },
                { "bad", API + "bad/manifest", "22", "Invalid number in build API" } }) {
            serve(Map.of("/api/launcher/builds", catalogue("good", API + "good/manifest", "21", bad[0], bad[1], bad[2])));
            assertEquals(bad[3], assertThrows(IOException.class, ManagedBuild::catalog).getMessage());
        }
    }

    @Test
    void badManifestOrBodyStopsTheSyncAndAHeldLockSaysTheBuildIsInUse() throws Exception {
        Ui.standIns();
        byte[] jar = "the rules mod".getBytes(StandardCharsets.UTF_8);
        ManagedBuild build = new ManagedBuild("rules", "Rules", "1.21.4", "Fabric", "0.16.9", "", "", "", 21, 4096,
                URI.create(API + "rules/manifest"));
        // Flat keys with file.N entries; the hash and size come from the jar served, so the
        // unchanged manifest syncs.
        Map<String, String> manifest = Map.of("build_id", "rules", "mc_version", "1.21.4", "loader", "Fabric",
                "loader_version", "0.16.9", "java_version", "21", "file.count", "1", "file.0.path", "mods/a.jar",
                "file.0.url", API + "rules/files/mods/a.jar", "file.0.sha256", sha256(jar),
                "file.0.size", String.valueOf(jar.length));
        Path root = ManagedBuild.ROOT.resolve("rules");
        // The first six are refused before anything is written; the last two while downloading.
        String[][] cases = { { "mc_version", "1.21.5", "Manifest changed; refresh the catalog" },
                { "file.0.url", "https://forum.example/api/launcher/builds/rules/files/mods/a.jar", "Invalid build file URL" },
                { "file.0.url", API + "other/files/mods/a.jar", "Invalid build file URL" },
                { "file.0.path", "mods/../a.jar", "Invalid file in manifest" },
                { "file.0.path", "config/nul.txt", "Invalid file in manifest" },
                { "file.0.path", "saves/a.jar", "Invalid file in manifest" },
                { "file.0.sha256", sha256(new byte[1]), "The downloaded file failed its SHA-256 verification" },
                { "file.0.size", String.valueOf(jar.length - 1), "Unexpected download size" } };
        for (int index = 0; index < cases.length; index++) {
            Map<String, String> changed = new HashMap<>(manifest);
            changed.put(cases[index][0], cases[index][1]);
            serve(Map.of("/api/launcher/builds/rules/manifest", xml(changed), "/api/launcher/builds/rules/files/mods/a.jar", jar));
            // The progress callback is ignored; the first six cases must fail with no build folder
            // made, the last two after it exists.
            assertEquals(cases[index][2], assertThrows(IOException.class, () -> build.sync(_ -> {})).getMessage());
            assertEquals(index < 6, !Files.exists(root), cases[index][2]);
        }
        // After the two failed downloads, nothing is left in mods.
        try (var left = Files.list(root.resolve("mods"))) {
            assertEquals(List.of(), left.toList());
        }
        serve(Map.of("/api/launcher/builds/rules/manifest", xml(manifest), "/api/launcher/builds/rules/files/mods/a.jar", jar));
        // With the unchanged manifest, sync returns the build folder and the jar lands in it byte
        // for byte.
        assertArrayEquals(jar, Files.readAllBytes(build.sync(_ -> {}).resolve("mods/a.jar")));
        // The lock is held for the whole try block, so the sync inside meets a held install lock.
        try (FileChannel channel = FileChannel.open(root.resolve(".install.lock"), StandardOpenOption.WRITE);
             FileLock held = channel.lock()) {
            assertEquals("Build is in use", assertThrows(IOException.class, () -> build.sync(_ -> {})).getMessage());
        }
    }

    /** Answers launcher.example with these bodies by path until restore() registers the stand-in again. */
    private static void serve(Map<String, byte[]> bodies) {
        stubs.Https.route("launcher.example", exchange -> {
            byte[] body = bodies.get(exchange.getRequestURI().getPath());
            // A path not in the map gets 404 with an empty body.
            stubs.Https.send(exchange, body == null ? 404 : 200, "application/xml", body == null ? new byte[0] : body);
        });
    }

    /** A catalogue of one good build (id, manifest_url, java_version) and maybe a second one. */
    private static byte[] catalogue(String... builds) throws IOException {
        // The count is the number of whole triples, so six arguments give 2 builds, build.0 and
        // build.1, and any leftover argument is ignored; every build gets 4096 as its RAM.
        Map<String, String> values = new HashMap<>(Map.of("build.count", String.valueOf(builds.length / 3)));
        for (int index = 0; index < builds.length / 3; index++) {
            values.putAll(Map.of("build." + index + ".build_id", builds[3 * index],
                    "build." + index + ".manifest_url", builds[3 * index + 1],
                    "build." + index + ".java_version", builds[3 * index + 2],
                    "build." + index + ".recommended_ram_mb", "4096"));
        }
        return xml(values);
    }

    private static byte[] xml(Map<String, String> values) throws IOException {
        Properties properties = new Properties();
        properties.putAll(values);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Stored as Properties XML in UTF-8 with no comment line.
        properties.storeToXML(bytes, null, StandardCharsets.UTF_8);
        return bytes.toByteArray();
    }

    private static String sha256(byte[] bytes) throws Exception {
        // HexFormat.of() writes lower-case hex, the form the manifest's sha256 values are given in
        // here.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    private static boolean modified(Path file) {
        try {
            // A missing file throws and counts as not modified, so a wait on it keeps polling.
            return !Files.getLastModifiedTime(file).equals(OLD);
        } catch (IOException e) {
            return false;
        }
    }

    private static JComboBox<?> combo(JFrame frame, String name) throws Exception {
        // get(0) fails when no combo has the name.
        return Ui.edt(() -> Ui.all(frame, JComboBox.class,
                box -> name.equals(box.getAccessibleContext().getAccessibleName())).get(0));
    }

    private static List<String> items(JComboBox<?> box) {
        // String.valueOf also covers a null item, which becomes "null".
        return IntStream.range(0, box.getItemCount()).mapToObj(i -> String.valueOf(box.getItemAt(i))).toList();
    }

    /** The button with the words on the builds page card whose title starts with the build's title. */
    private static AbstractButton button(JFrame frame, String title, String words) {
        // A heading is a showing text area starting with the title and " · "; from it the parents
        // are climbed until one holds a "Вибрати збірку" button, which marks the build's card.
        for (JTextArea heading : Ui.all(frame, JTextArea.class, t -> t.isShowing() && t.getText().startsWith(title + " · "))) {
            for (Container card = heading.getParent(); card != null; card = card.getParent()) {
                List<AbstractButton> found = Ui.all(card, AbstractButton.class, b -> b.getText().equals(words));
                if (!Ui.all(card, AbstractButton.class, b -> b.getText().equals("Вибрати збірку")).isEmpty()) {
                    // A missing or disabled button gives null, so press keeps waiting until the
                    // card enables it.
                    return found.isEmpty() || !found.get(0).isEnabled() ? null : found.get(0);
                }
            }
        }
        return null;
    }

    private static void press(JFrame frame, String title, String words) throws Exception {
        Ui.waitFor(() -> button(frame, title, words) != null, words + " on " + title);
        // Looked up again on the event thread instead of reusing the button found while polling.
        Ui.edt(() -> { button(frame, title, words).doClick(); return null; });
    }

    private static void delete(Path folder) throws IOException {
        if (!Files.exists(folder)) return;
        try (var paths = Files.walk(folder)) {
            // Reverse order puts children before their folders, so each folder is empty when it is
            // deleted.
            for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) Files.delete(path);
        }
    }
}
