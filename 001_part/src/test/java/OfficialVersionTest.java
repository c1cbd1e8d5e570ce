/*
 * Official versions: the official versions from the Mojang stand-in are listed, installed with
 * progress, Cancel and Mute through the window, refused when their files break the download rules,
 * and, behind the entitlement check, launched with the chosen skin and cape.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;
import java.util.stream.Stream;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JToggleButton;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Tests official Minecraft versions: listing and installing them through the window, refusing
 * metadata and downloads that break the rules, and launching installed versions. Each test ends by
 * deleting the whole MinecraftVersions root.
 */
class OfficialVersionTest {
    private static final Path ROOT = MinecraftVersions.ROOT;
    /**
     * Set only by the window test; it stays null in the others, so clean() skips the import.
     */
    private byte[] savedBuilds;

    @AfterEach
    void clean() throws Exception {
        Ui.closeAll();
        // Picking an official version by hand clears the saved build choice: put it back.
        if (savedBuilds != null) Preferences.importPreferences(new ByteArrayInputStream(savedBuilds));
        // Same reverse-order walk as in MinecraftSignInTest.cleanUp: files and subdirectories are
        // deleted before the directories that hold them.
        delete(ROOT);
    }

    private static void delete(Path root) throws IOException {
        if (!Files.exists(root)) return;
        try (Stream<Path> paths = Files.walk(root)) {
            for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) Files.delete(path);
        }
    }

    @Test
    void windowInstallsAnOfficialVersion() throws Exception {
        JFrame frame = Ui.open();
        // The snapshot is taken after the window opens but before any version is picked, so it
        // holds the choice the hand-picking will clear.
        ByteArrayOutputStream prefs = new ByteArrayOutputStream();
        Preferences.userNodeForPackage(Launcher.class).node("play-game-builds").exportSubtree(prefs);
        savedBuilds = prefs.toByteArray();
        @SuppressWarnings("unchecked")
        JComboBox<Object> versions = Ui.find(frame, JComboBox.class, "Версія Minecraft");
        Ui.waitFor(() -> items(versions).contains("Minecraft 1.21.4"), "the official versions");
        List<String> items = Ui.edt(() -> items(versions));
        // The legacy release must be listed as well, while no entry may contain the id 25w02a.
        assertTrue(items.contains("Minecraft 1.6.4"), items.toString());
        assertFalse(items.stream().anyMatch(item -> item.contains("25w02a")), items.toString());
        JButton install = Ui.edt(() -> {
            versions.setSelectedIndex(items.indexOf("Minecraft 1.21.4"));
            // The install button is looked up only after the selection, taking the first showing
            // button with the install label.
            return Ui.all(frame, JButton.class, b -> b.isShowing() && b.getText().equals("Встановити")).get(0);
        });

        // Cancel at once (doClick(0) has no press delay): the install stops before its first file.
        Ui.edt(() -> { install.doClick(0); assertEquals("Скасувати", install.getText()); install.doClick(0); return null; });
        // Because the second click comes right after the first, the label must say the install was
        // cancelled, and no version jar may be on disk.
        Ui.find(frame, JLabel.class, "Встановлення скасовано.");
        Ui.waitFor(() -> install.getText().equals("Встановити"), "Install again");
        assertFalse(Files.exists(ROOT.resolve("versions/1.21.4/1.21.4.jar")));

        // Collects every value the progress bar takes, read in its change listener, for the
        // final-value check below.
        List<Integer> values = new ArrayList<>();
        List<String> sound = Ui.edt(() -> {
            install.doClick(0);
            // The bar is indeterminate right after Install is pressed, which is how the install's
            // bar is found before any progress arrives.
            JProgressBar progress = Ui.all(frame, JProgressBar.class, p -> p.isShowing() && p.isIndeterminate()).get(0);
            progress.addChangeListener(e -> values.add(progress.getValue()));
            // Mute is pressed twice: the first press must select it and switch the label, the
            // second must put both back. Only this switching is checked.
            JToggleButton mute = Ui.all(frame, JToggleButton.class, b -> b.isShowing() && b.getText().equals("Вимкнути звук")).get(0);
            mute.doClick(0);
            String muted = mute.getText() + mute.isSelected();
            mute.doClick(0);
            return List.of(muted, mute.getText() + mute.isSelected());
        });
        assertEquals(List.of("Увімкнути звукtrue", "Вимкнути звукfalse"), sound);
        Ui.find(frame, JLabel.class, "Файли версії встановлено · 1.21.4");
        Ui.waitFor(() -> install.getText().equals("Грати"), "Play");
        // Published steps may be merged into one update, but the bar always ends full.
        assertEquals(100, values.get(values.size() - 1), values.toString());
        // Version jar, version descriptor, asset index, a library and the log config must all be
        // on disk after the install.
        for (String file : new String[] { "versions/1.21.4/1.21.4.jar", "versions/1.21.4/1.21.4.json", "assets/indexes/19.json",
                "libraries/com/mojang/standin-core/1.0/standin-core-1.0.jar", "assets/log_configs/client-1.12.xml" }) {
            assertTrue(Files.isRegularFile(ROOT.resolve(file)), file);
        }
        // Library rules that do not match this platform keep that library out of the install.
        assertFalse(Files.exists(ROOT.resolve("libraries/com/mojang/standin-windows")), "the Windows-only library");
        try (Stream<Path> objects = Files.walk(ROOT.resolve("assets/objects"))) {
            // Exactly two asset objects must be on disk after the install.
            assertEquals(2, objects.filter(Files::isRegularFile).count());
        }
    }

    @Test
    void downloadsOutsideTheRulesAreRefused() throws Exception {
        Ui.standIns();
        MinecraftVersions.Version release = version("1.21.4"), legacy = version("1.6.4");
        // A descriptor that does not match the catalogue's SHA-1, or that names another version.
        assertEquals("Invalid Minecraft version metadata", refusal(new MinecraftVersions.Version("1.21.4", release.metadata(), legacy.hash())));
        // The legacy descriptor with its own matching hash passes the hash check but names another
        // version; neither refusal may leave a versions directory behind.
        assertEquals("Unexpected Minecraft version", refusal(new MinecraftVersions.Version("1.21.4", legacy.metadata(), legacy.hash())));
        assertFalse(Files.exists(ROOT.resolve("versions")));

        // read is capped at 1 << 20 = 1,048,576 bytes; the client download entry gives url, sha1
        // and size for the direct calls below.
        JsonObject client = JsonParser.parseString(new String(MinecraftVersions.read(release.metadata(), 1 << 20)))
                .getAsJsonObject().getAsJsonObject("downloads").getAsJsonObject("client");
        JsonObject wrong = client.deepCopy();
        wrong.addProperty("sha1", legacy.hash());
        IOException refused = assertThrows(IOException.class, () -> MinecraftVersions.downloadVerified(wrong, "versions/x/x.jar"));
        assertEquals("Minecraft file failed checksum verification", refused.getMessage());
        // A file that fails its checksum must not be left at the target path.
        assertFalse(Files.exists(ROOT.resolve("versions/x/x.jar")));
        // Both a different host and the right host with an explicit :443 count as another origin
        // and are refused.
        for (String url : new String[] { "https://cdn.modrinth.com/client.jar", "https://piston-data.mojang.com:443/client.jar" }) {
            JsonObject elsewhere = client.deepCopy();
            elsewhere.addProperty("url", url);
            refused = assertThrows(IOException.class, () -> MinecraftVersions.downloadVerified(elsewhere, "versions/x/x.jar"));
            assertEquals("Unexpected Minecraft download origin", refused.getMessage(), url);
        }
        // The unchanged entry downloads, and the file size must equal the descriptor's size field.
        MinecraftVersions.downloadVerified(client, "versions/x/x.jar");
        assertEquals(client.get("size").getAsLong(), Files.size(ROOT.resolve("versions/x/x.jar")));
    }

    @Test
    void launchStartsTheInstalledGameWithSkinAndCape() throws Exception {
        Ui.standIns();
        MinecraftVersions.Version release = version("1.21.4"), legacy = version("1.6.4");
        // Installs the release with progress ignored and no cancel.
        MinecraftVersions.install(release, p -> { }, () -> false);
        // Tests stand behind the entitlement check: the session is the one a paid sign-in gives.
        MinecraftAccount.Session session = new MinecraftAccount.Session("Steve", "0f1e2d3c4b5a69788796a5b4c3d2e1f0", "token-1",
                "client-1", "xuid-1", Instant.now().plusSeconds(3600));
        String log = launch(release, session, new MinecraftLaunch.Appearance("azure", "crimson"));
        // Natives are unpacked under a directory in the system temp folder whose name starts with
        // this prefix; the launch log must show it in java.library.path.
        String natives = Path.of(System.getProperty("java.io.tmpdir"), "play-game-minecraft-").toString();
        // No ${...} placeholder from the argument templates may be left unreplaced.
        assertFalse(log.contains("${"), log);
        assertTrue(log.contains("JVM argument: -Djava.library.path=" + natives), log);
        // The class path lists the library before the version jar, joined by the platform path
        // separator.
        assertTrue(log.contains("Class path: " + ROOT.resolve("libraries/com/mojang/standin-core/1.0/standin-core-1.0.jar")
                + File.pathSeparator + ROOT.resolve("versions/1.21.4/1.21.4.jar") + "\n"), log);
        assertTrue(log.contains("JVM argument: -Dlog4j.configurationFile=" + ROOT.resolve("assets/log_configs/client-1.12.xml")), log);
        assertTrue(log.contains("Game argument: --accessToken\nGame argument: token-1\n"), log);
        assertTrue(log.contains("Skin: playgame:skin 64x64, model b\nCape: playgame:cape 64x32"), log);
        // A descriptor changed after the install is not launched.
        Files.writeString(ROOT.resolve("versions/1.21.4/1.21.4.json"), " ", StandardOpenOption.APPEND);
        // The installed descriptor now differs from the installed one by a trailing space, and
        // start refuses it.
        assertEquals("Version metadata changed; reinstall the version",
                assertThrows(IOException.class, () -> MinecraftLaunch.start(release, session)).getMessage());

        // The legacy release: its own argument string, virtual assets and the downloaded jre-legacy,
        // which exists for Linux on x64 and x86 only.
        if (!System.getProperty("os.arch").matches("amd64|x86_64|i[3-6]86|x86")) {
            assertEquals("Mojang has no bundled Java for this Linux architecture",
                    assertThrows(IOException.class, () -> MinecraftVersions.install(legacy, p -> { }, () -> false)).getMessage());
            return;
        }
        MinecraftVersions.install(legacy, p -> { }, () -> false);
        log = launch(legacy, session, null);
        assertFalse(log.contains("${"), log);
        // The legacy release takes a single --session argument of the form token:<access
        // token>:<uuid>.
        assertTrue(log.contains("Game argument: --session\nGame argument: token:token-1:0f1e2d3c4b5a69788796a5b4c3d2e1f0\n"), log);
        Path assets = ROOT.resolve("assets/virtual/legacy");
        assertTrue(log.contains("Game argument: --assetsDir\nGame argument: " + assets + "\n"), log);
        // Virtual assets are copied under named paths such as sounds/random/click.ogg, not stored
        // by hash.
        assertTrue(Files.isRegularFile(assets.resolve("sounds/random/click.ogg")));
        Path runtime;
        try (Stream<Path> runtimes = Files.list(ROOT.resolve("runtime/linux"))) {
            runtime = runtimes.filter(p -> p.getFileName().toString().startsWith("jre-legacy-")).findFirst().orElseThrow();
        }
        // A finished runtime carries a .pg-ready marker and an executable bin/java.
        assertTrue(Files.isRegularFile(runtime.resolve(".pg-ready")) && Files.isExecutable(runtime.resolve("bin/java")));
        // lib/java must be a relative symbolic link back to ../bin/java.
        assertEquals(Path.of("../bin/java"), Files.readSymbolicLink(runtime.resolve("lib/java")));
        // The natives jar is unpacked without its META-INF.
        Path unpacked = Files.createTempDirectory("natives");
        try {
            JsonObject manifest = JsonParser.parseString(Files.readString(ROOT.resolve("versions/1.6.4/1.6.4.json"))).getAsJsonObject();
            // command is called here for its effect of unpacking natives into the temporary
            // directory; the command it builds is not checked.
            MinecraftLaunch.command(runtime.resolve("bin/java"), manifest, "1.6.4", ROOT.resolve("game"), unpacked, session);
            try (Stream<Path> files = Files.list(unpacked)) {
                // Only the native library may be left; META-INF and anything else in the jar must
                // be absent.
                assertEquals(List.of(unpacked.resolve("liblwjgl.so")), files.toList());
            }
        } finally {
            delete(unpacked);
        }
    }

    /**
     * Deletes the previous log first, so the text returned comes only from this run; the game must
     * exit with 0 within sixty seconds.
     */
    private static String launch(MinecraftVersions.Version version, MinecraftAccount.Session session,
            MinecraftLaunch.Appearance appearance) throws Exception {
        Path log = ROOT.resolve("game/logs/latest.log");
        Files.deleteIfExists(log);
        Process game = MinecraftLaunch.start(version, session, appearance);
        assertTrue(game.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, game.exitValue());
        return Files.readString(log);
    }

    private static String refusal(MinecraftVersions.Version version) {
        // Installs with progress ignored and no cancel, and returns the message of the IOException
        // the install must throw.
        return assertThrows(IOException.class, () -> MinecraftVersions.install(version, p -> { }, () -> false)).getMessage();
    }

    private static MinecraftVersions.Version version(String id) throws Exception {
        // orElseThrow fails the test when the catalogue lacks the id.
        return MinecraftVersions.catalog().stream().filter(v -> v.id().equals(id)).findFirst().orElseThrow();
    }

    private static List<String> items(JComboBox<Object> box) {
        // The string form of each item in list order, which is what the window shows and what the
        // tests compare.
        List<String> items = new ArrayList<>();
        for (int i = 0; i < box.getItemCount(); i++) items.add(String.valueOf(box.getItemAt(i)));
        return items;
    }
}
