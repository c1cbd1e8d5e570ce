/*
 * Builds through the window: the bundled build installs from its release link and then
 * plays, links that are no archive or whose files fail their hash end in their messages, Add my
 * build refuses bad input and keeps valid builds across a restart, and Builds folder opens the
 * installed build's folder or the shared packs folder.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.prefs.Preferences;
import java.util.stream.Stream;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * These tests drive the real window through the Ui helpers: the bundled build is installed from
 * its release link and then played, two saved links end in their own error messages without
 * leaving a folder behind, and the Add dialog rejects bad input, imports an .mrpack and keeps what
 * it saves after a restart. Each test records the folders it creates in created and the links it
 * saves in links. After each test, clean removes exactly those preference nodes and paths and puts
 * back the selection that was read when JUnit built the instance, so a developer's own builds and
 * choice survive the run.
 */
class BuildInstallTest {
    static final String RELEASE = "https://github.com/blockyard/pack/releases/download/v1/";
    static final Path HOME = Path.of(System.getProperty("user.home"));
    /**
     * The root preference node for this launcher's builds, named by the hex form of a fixed
     * string's hash; saved custom builds sit under its "custom" child, one node per link.
     */
    private static final Preferences BUILDS = Preferences.userNodeForPackage(Launcher.class)
            .node("play-game-builds").node(Integer.toUnsignedString("Blockyard".hashCode(), 16));
    private final List<Path> created = new ArrayList<>();
    private final List<String> links = new ArrayList<>();
    /**
     * Read in the field initializer, so its value comes from before the test body changes the
     * selection; null means no selection was stored.
     */
    private final String selected = BUILDS.get("selected", null);

    @AfterEach
    void clean() throws Exception {
        Ui.closeAll();
        // Removes only the nodes this test class added, found by the same link hash that save and
        // the dialog use.
        for (String link : links) BUILDS.node("custom").node(nodeName(link)).removeNode();
        // A selection that was absent before is removed rather than stored as a value, which
        // leaves the preferences as they were.
        if (selected == null) BUILDS.remove("selected");
        else BUILDS.put("selected", selected);
        // Flushes so that the next test's window reads the restored state and not a cached one.
        BUILDS.flush();
        for (Path path : created) delete(path);
    }

    @Test
    void bundledBuildInstallsFromItsLinkAndPlays() throws Exception {
        // The folder the window should install into, derived the same way the window derives it
        // from the bundled build's name, version, loader and link.
        Path instance = PackInstall.ROOT.resolve(key("Blockyard Pack", "1.21.4", "Fabric", RELEASE + "blockyard.mrpack"));
        Path packs = HOME.resolve("Play-Game/packs");
        // The whole app folder is queued for deletion only when this test is the one creating it,
        // so a folder that already existed is kept.
        boolean hadPacks = Files.exists(packs);
        created.add(instance);
        if (!hadPacks) created.add(HOME.resolve("Play-Game"));
        JFrame frame = Ui.open();
        // Nothing installed yet: Builds folder falls back to the shared packs folder.
        openBuildsFolder(frame, packs);
        showBuilds(frame);
        AbstractButton install = cardButton(frame, "Blockyard Pack", "Встановити збірку");
        // The click and the checks that follow run in one event-thread task, so the worker's
        // completion cannot reach the window in between.
        JLabel status = Ui.edt(() -> {
            install.doClick();
            // The worker cannot finish before this runs: the bar shows and the status says so.
            assertFalse(Ui.all(frame, JProgressBar.class, JProgressBar::isShowing).isEmpty());
            return working(frame);
        });
        Ui.waitFor(() -> status.getText().startsWith("Збірку встановлено"), "the install");
        // The status label's tooltip holds the game folder, which the assertions below then check.
        Path game = Path.of(status.getToolTipText());
        assertEquals(instance.resolve("game"), game);
        // The marker file's content must be the install folder's own name.
        assertEquals(instance.getFileName().toString(), Files.readString(instance.resolve(".pg-installed")));
        for (String file : List.of("mods/blockyard-performance-1.0.jar", "mods/blockyard-minimap-1.0.jar",
                "config/blockyard.properties", "config/blockyard-minimap.json")) {
            assertTrue(Files.isRegularFile(game.resolve(file)), file);
        }
        assertFalse(Files.exists(game.resolve("mods/blockyard-server-tools-1.0.jar")), "unsupported on the client");
        assertEquals("lang:uk_ua\nrenderDistance:12\n", Files.readString(game.resolve("options.txt")));
        // The card and the dock turn to Play.
        cardButton(frame, "Blockyard Pack", "Грати");
        JButton play = Ui.edt(() -> Ui.all(frame, JButton.class, b -> b.isShowing() && b.getText().equals("Грати")
                && "Відкрити збірку у Minecraft Launcher".equals(b.getToolTipText())).get(0));
        // Builds folder now opens the installed build's folder, not the packs folder.
        if (!hadPacks) delete(HOME.resolve("Play-Game"));
        openBuildsFolder(frame, game);
        assertEquals(hadPacks, Files.exists(packs));
        Ui.click(play);
        // Play opens a dialog that names the game folder, and that dialog's button leads on to the
        // second dialog.
        JDialog folder = Ui.dialog(game.toString());
        Ui.click(Ui.button(folder, "Відкрити Minecraft Launcher"));
        Ui.dialog("Відкрити встановлений Minecraft");
    }

    @Test
    void linksThatAreNoArchiveOrFailTheirHashAreNotInstalled() throws Exception {
        // Each row gives a card name, the saved link and the status message expected for it: a web
        // page instead of an archive, and a release file whose contents fail their hash.
        String[][] cases = { { "Сторінка", "https://github.com/blockyard/pack", "Потрібне пряме посилання на ZIP або MRPACK." },
                { "Зіпсована", RELEASE + "blockyard-broken.mrpack", "Не вдалося встановити збірку." } };
        // The builds are saved before the window opens, so the window lists them among the custom
        // builds.
        for (String[] build : cases) save(build[0], build[1]);
        JFrame frame = Ui.open();
        showBuilds(frame);
        for (String[] build : cases) {
            Path instance = PackInstall.ROOT.resolve(key(build[0], "1.21.4", "Fabric", build[1]));
            created.add(instance);
            AbstractButton install = cardButton(frame, build[0], "Встановити збірку");
            JLabel status = Ui.edt(() -> {
                install.doClick();
                return working(frame);
            });
            Ui.waitFor(() -> status.getText().equals(build[2]), build[2]);
            // A failed install leaves no instance folder behind, and the check below also requires
            // that no workspace folder starting with .install- is left in the install root.
            assertFalse(Files.exists(instance));
        }
        try (Stream<Path> left = Files.list(PackInstall.ROOT)) {
            assertTrue(left.noneMatch(p -> p.getFileName().toString().startsWith(".install-")), "no workspace left");
        }
    }

    @Test
    void addMyBuildRefusesBadInputAndKeepsValidBuilds() throws Exception {
        Ui.standIns();
        Path dir = Files.createTempDirectory("mrpack");
        created.add(dir);
        // PackDownload names its file from the profile as p.zip, so the file is moved to an
        // .mrpack name for the import chooser; the progress callback is ignored.
        Path mrpack = Files.move(PackDownload.fetch(RELEASE + "blockyard.mrpack", dir, "p", _ -> {}), dir.resolve("blockyard.mrpack"));
        String link = RELEASE + "blockyard-plain.zip";
        // Both the plain link and the file URL of the imported pack are registered, so clean
        // deletes the nodes that the dialog creates for them.
        links.addAll(List.of(link, mrpack.toUri().toString()));
        JFrame frame = Ui.open();

        JDialog dialog = openAddDialog(frame);
        JLabel message = Ui.find(dialog, JLabel.class, "Підтримуються архіви ZIP");
        AbstractButton add = Ui.button(dialog, "Додати збірку");
        // The inputs are a blank name, a version of -1, an http link and an https link carrying
        // user info; each one must be refused.
        String[][] refused = { { " ", "1.21.4", link }, { "Моя", "-1", link }, { "Моя", "1.21.4", "http://github.com/x.zip" },
                { "Моя", "1.21.4", "https://me@github.com/x.zip" } };
        for (String[] input : refused) {
            String shown = Ui.edt(() -> {
                // The message is cleared first, so the assertion shows that this click wrote it
                // again.
                message.setText("");
                fill(dialog, input[0], input[1], input[2]);
                add.doClick();
                return message.getText();
            });
            assertEquals("Перевір назву, версію й адресу збірки.", shown, String.join(" | ", input));
            assertTrue(dialog.isShowing());
        }
        Ui.click(Ui.button(dialog, "×"));

        // An imported .mrpack fills the fields from its index.
        JDialog importing = openAddDialog(frame);
        Ui.click(Ui.button(importing, "Імпорт .mrpack"));
        // The file chooser appears in its own dialog, so the test polls the open windows until it
        // finds one.
        Ui.waitFor(() -> chooser() != null, "the file chooser");
        Ui.edt(() -> { chooser().setSelectedFile(mrpack.toFile()); chooser().approveSelection(); return null; });
        Ui.waitFor(() -> field(importing, "Пряме HTTPS").getText().equals(mrpack.toUri().toString()), "the imported link");
        assertEquals("Blockyard Pack", field(importing, "Назва збірки").getText());
        assertEquals("1.21.4", field(importing, "Версія Minecraft").getText());
        assertTrue(Ui.find(importing, JToggleButton.class, "Фабрік").isSelected());
        Ui.click(Ui.button(importing, "Додати збірку"));
        // Adding the imported pack makes its file URL the stored selection.
        Ui.waitFor(() -> mrpack.toUri().toString().equals(BUILDS.get("selected", "")), "the imported build saved");

        // The same link is added twice under different names; since the node name comes from the
        // link, the second add overwrites the first node.
        for (String name : new String[] { "Моя збірка", "Моя збірка 2" }) {
            JDialog adding = openAddDialog(frame);
            Ui.edt(() -> { fill(adding, name, "1.21.4", link); return null; });
            Ui.click(Ui.button(adding, "Додати збірку"));
            Ui.waitFor(() -> name.equals(BUILDS.node("custom").node(nodeName(link)).get("name", "")), name);
        }
        assertEquals(link, BUILDS.get("selected", ""));
        String old = "Моя збірка · 1.21.4 · Фабрік";
        assertFalse(items(frame).contains(old), "the same link replaces the old entry");
        Ui.closeAll();
        // A fresh window reads the builds and the selection back from the preferences.
        JFrame again = Ui.open();
        JComboBox<?> builds = Ui.find(again, JComboBox.class, "Версія Minecraft");
        Ui.waitFor(() -> String.valueOf(builds.getSelectedItem()).equals("Моя збірка 2 · 1.21.4 · Фабрік"), "the saved selection");
        List<String> items = items(again);
        assertFalse(items.contains(old));
        // The bundled build and the imported .mrpack both show the same label, so exactly two
        // entries match it.
        assertEquals(2, items.stream().filter("Blockyard Pack · 1.21.4 · Фабрік"::equals).count(), "bundled and imported");
    }

    /** The entries of the dock's build list. */
    private static List<String> items(JFrame frame) throws Exception {
        JComboBox<?> builds = Ui.find(frame, JComboBox.class, "Версія Minecraft");
        return Ui.edt(() -> {
            List<String> all = new ArrayList<>();
            for (int i = 0; i < builds.getItemCount(); i++) all.add(String.valueOf(builds.getItemAt(i)));
            return all;
        });
    }

    /** Clicks Builds folder: the browser stand-in, which xdg-open runs, opens the folder's file: URL. */
    private static void openBuildsFolder(JFrame frame, Path expected) throws Exception {
        // Only the part of the browser log written after this point is searched, so entries from
        // earlier clicks cannot satisfy the wait.
        int before = ForumProfileTest.browserLog().length();
        Ui.click(Ui.button(frame, "Папка збірок"));
        // A folder's file: URL ends in a slash once the folder exists.
        Ui.waitFor(() -> ForumProfileTest.browserLog().substring(before)
                .contains("200 " + expected.toUri() + System.lineSeparator()), "the browser at " + expected);
        assertTrue(Files.isDirectory(expected));
    }

    /** The dock's status line, which says the build is being installed. */
    private static JLabel working(JFrame frame) {
        // Fails with an index error if no label shows that status, which makes the test stop at
        // once.
        return Ui.all(frame, JLabel.class, l -> String.valueOf(l.getText()).startsWith("Завантажуємо й встановлюємо збірку")).get(0);
    }

    private static AbstractButton cardButton(JFrame frame, String name, String words) throws Exception {
        JTextArea title = Ui.find(frame, JTextArea.class, name + " · 1.21.4");
        // Climbs from the card's title toward the root until a container holds a matching button,
        // so the button comes from this card and not from another card.
        Container card = title;
        while (Ui.all(card, JButton.class, b -> b.getText().contains(words)).isEmpty()) card = card.getParent();
        return Ui.all(card, JButton.class, b -> b.getText().contains(words)).get(0);
    }

    private static void showBuilds(JFrame frame) throws Exception {
        JToggleButton page = Ui.find(frame, JToggleButton.class, "Збірки");
        Ui.edt(() -> { page.doClick(); return null; });
    }

    private static JDialog openAddDialog(JFrame frame) throws Exception {
        Ui.click(Ui.button(frame, "Додати свою збірку"));
        return Ui.dialog("Додай збірку за посиланням");
    }

    private static JFileChooser chooser() {
        for (Window window : Window.getWindows()) {
            if (window.isShowing() && window instanceof JDialog d) {
                List<JFileChooser> found = Ui.all(d, JFileChooser.class, _ -> true);
                if (!found.isEmpty()) return found.get(0);
            }
        }
        return null;
    }

    /** The text field a form label names (in a row, the row's first field). */
    private static JTextField field(JDialog dialog, String label) {
        // A label's target can be an editable combo box, whose editor is the text field; a row
        // panel, whose first component is the field; or the field itself.
        Component target = Ui.all(dialog, JLabel.class, l -> l.getText().startsWith(label)).get(0).getLabelFor();
        if (target instanceof JComboBox<?> box) return (JTextField) box.getEditor().getEditorComponent();
        return target instanceof JPanel row ? (JTextField) row.getComponent(0) : (JTextField) target;
    }

    private static void fill(JDialog dialog, String name, String version, String link) {
        field(dialog, "Назва збірки").setText(name);
        field(dialog, "Версія Minecraft").setText(version);
        field(dialog, "Пряме HTTPS").setText(link);
    }

    private void save(String name, String link) throws Exception {
        Preferences node = BUILDS.node("custom").node(nodeName(link));
        node.put("name", name);
        node.put("version", "1.21.4");
        node.put("loader", "Fabric");
        node.put("link", link);
        node.flush();
        links.add(link);
    }

    private static String nodeName(String link) {
        // A name-based UUID of the link, so the same link always maps to the same node; this is
        // how a repeated link replaces its old entry.
        return UUID.nameUUIDFromBytes(link.getBytes(StandardCharsets.UTF_8)).toString();
    }

    /** The install key the window gives a build from its link. */
    static String key(String name, String version, String loader, String link) {
        // The version, loader, link and name are joined with bars before hashing, so a change in
        // any one of them gives a different install folder.
        return UUID.nameUUIDFromBytes((version + "|" + loader + "|" + link + "|" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    static void delete(Path path) throws Exception {
        if (!Files.exists(path)) return;
        try (Stream<Path> paths = Files.walk(path)) {
            // Reverse order puts children before their parents, so every directory is already
            // empty when it is deleted.
            for (Path p : paths.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }
}
