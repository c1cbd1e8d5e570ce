/*
 * Window jobs with no outside service: the builds page and Select build, the Open Minecraft
 * dialog, the How to connect guide and the window chrome.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.prefs.Preferences;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.tools.ToolProvider;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test gets its own temporary folder. After each test every window is closed and the whole
 * builds preference node is deleted.
 */
class WindowJobsTest {
    @TempDir
    Path folder;

    @AfterEach
    void close() throws Exception {
        Ui.closeAll();
        Preferences builds = Preferences.userNodeForPackage(Launcher.class).node("play-game-builds");
        // Removing the node and then flushing persists the deletion, so the next test's window
        // loads no personal build.
        builds.removeNode();
        builds.flush();
    }

    @Test
    void buildsPageListsBundledAndPersonalBuildsAndSelectsOne() throws Exception {
        // The personal build lives under the window title's hash in hex, child "custom", entry
        // "one". Flushing before the window opens makes the builds page list it on first load.
        Preferences personal = Preferences.userNodeForPackage(Launcher.class).node("play-game-builds")
                .node(Integer.toUnsignedString("Blockyard".hashCode(), 16)).node("custom").node("one");
        personal.put("name", "Island Pack");
        personal.put("version", "1.20.1");
        personal.put("loader", "Quilt");
        personal.put("link", "https://github.com/island/pack/releases/download/v2/island.mrpack");
        personal.flush();
        JFrame frame = Ui.open();
        // The toggle opens no modal dialog, so it is clicked directly on the event thread.
        Ui.edt(() -> { Ui.find(frame, JToggleButton.class, "Збірки").doClick(); return null; });
        Ui.find(frame, JLabel.class, "Основна збірка");
        // Meta line of the bundled build, with the loader shown under its localized name.
        Ui.find(frame, JLabel.class, "Версія · 1.21.4     Завантажувач · Фабрік");
        JTextArea title = Ui.find(frame, JTextArea.class, "Island Pack");
        // The card holds the details (title row, description, meta line) and the buttons.
        Container card = title.getParent().getParent().getParent();
        // Searching only inside this card avoids the bundled build's identical Select button.
        AbstractButton select = Ui.edt(() -> Ui.all(card, AbstractButton.class, b -> b.getText().equals("Вибрати збірку")).get(0));
        Ui.edt(() -> { select.doClick(); return null; });
        JComboBox<?> versions = Ui.edt(() -> Ui.all(frame, JComboBox.class,
                box -> box.getAccessibleContext().getAccessibleName().equals("Версія Minecraft")).get(0));
        // The selected version entry starts with the build name, before the first " · ".
        assertEquals("Island Pack", Ui.edt(() -> versions.getSelectedItem().toString()).split(" · ")[0]);
        Ui.edt(() -> { Ui.find(frame, JToggleButton.class, "Огляд").doClick(); return null; });
        // The Overview shows name, version and the stored loader in its localized spelling, plus a
        // label marking the build as personal.
        Ui.find(frame, JTextArea.class, "Island Pack · 1.20.1 · Квілт");
        Ui.find(frame, JTextArea.class, "Власна збірка");
    }

    @Test
    void openMinecraftStartsAChosenJarAndRefusesOtherPaths() throws Exception {
        Path ran = folder.resolve("ran.txt");
        // clientJar compiles and packs the client before the window opens.
        Path client = clientJar(ran);
        JFrame frame = Ui.open();
        // Clicked later because the dialog is modal. While it is open, the frame's glass pane is
        // visible.
        Ui.click(Ui.button(frame, "Відкрити Minecraft"));
        JDialog dialog = Ui.dialog("Відкрити встановлений Minecraft");
        assertTrue(Ui.edt(() -> frame.getGlassPane().isVisible()));
        Ui.find(dialog, JLabel.class, "Вкажи шлях до клієнта нижче.");
        Ui.edt(() -> { Ui.button(dialog, "Завантажити офіційний лаунчер").doClick(); return null; });
        // Waits for the browser log to record a 200 for the download page.
        Ui.waitFor(() -> ForumProfileTest.browserLog().contains("200 https://www.minecraft.net/download"), "the download page");
        // Empty words match any text field, so this is the first showing one: the path field.
        JTextField path = Ui.find(dialog, JTextField.class, "");
        JButton open = Ui.edt(() -> dialog.getRootPane().getDefaultButton());

        // Refusals: a missing jar; an existing file that is neither .exe nor .jar; and a path with
        // a NUL character, which gets the invalid-path message instead.
        for (String[] refused : new String[][] { { folder.resolve("missing.jar").toString(), "Вибери наявний файл клієнта .exe або .jar." },
                { client.resolveSibling("notes.txt").toString(), "Вибери наявний файл клієнта .exe або .jar." },
                { "bad\0path", "Вкажи коректний шлях до клієнта." } }) {
            // Rewritten each round so the second case always points at a file that exists.
            Files.writeString(client.resolveSibling("notes.txt"), "");
            Ui.edt(() -> { path.setText(refused[0]); return null; });
            Ui.click(open);
            JDialog message = Ui.dialog(refused[1]);
            // Each refusal message is disposed before the next attempt so the next Ui.dialog
            // lookup cannot match it.
            Ui.edt(() -> { message.dispose(); return null; });
        }
        Ui.edt(() -> { path.setText(client.toString()); return null; });
        Ui.click(open);
        // isDisplayable turns false only after dispose, so a merely hidden dialog would not pass.
        Ui.waitFor(() -> !dialog.isDisplayable(), "the dialog to close");
        Ui.waitFor(() -> ran.toFile().length() > 0, "the chosen client to run");
        // The client writes its working directory, so equality shows it was started in the jar's
        // own folder.
        assertEquals(client.getParent().toString(), Files.readString(ran));
        // The glass pane is hidden again once the dialog is gone.
        assertFalse(Ui.edt(() -> frame.getGlassPane().isVisible()));
    }

    @Test
    void connectionGuideFollowsTheDock() throws Exception {
        JFrame frame = Ui.open();
        // The guide's client, version and address labels follow the dock's current server.
        Ui.edt(() -> { Ui.find(frame, JToggleButton.class, "Як підключитися").doClick(); return null; });
        Ui.find(frame, JLabel.class, "Клієнт Фабрік");
        Ui.find(frame, JLabel.class, "Версія 1.21.4");
        Ui.find(frame, JLabel.class, "play.blockyard.example");
        JComboBox<?> servers = Ui.edt(() -> Ui.all(frame, JComboBox.class,
                box -> box.getAccessibleContext().getAccessibleName().equals("Вибрати сервер")).get(0));
        // Index 1 is the second bundled server, whose address includes port 25566.
        Ui.edt(() -> { servers.setSelectedIndex(1); return null; });
        Ui.find(frame, JLabel.class, "Вибраний сервер · sky.blockyard.example:25566");
        // Both clicks run in one event-thread task. The trailing newline in the expected log line
        // makes the forum URL match exactly rather than as a prefix.
        Ui.edt(() -> { Ui.button(frame, "Копіювати").doClick(); Ui.button(frame, "Форум").doClick(); return null; });
        Ui.waitFor(() -> ForumProfileTest.browserLog().contains("200 https://forum.example/\n"), "the forum page");
        assertEquals("sky.blockyard.example:25566",
                Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));

        List<AbstractButton> install = Ui.edt(() -> Ui.all(frame, AbstractButton.class, b -> b.getText().equals("Встановити")));
        // Two Install buttons exist: the one not showing is taken as the dock's, and the showing
        // one as the guide's copy.
        AbstractButton dock = install.get(0).isShowing() ? install.get(1) : install.get(0);
        AbstractButton copy = dock == install.get(0) ? install.get(1) : install.get(0);
        Ui.edt(() -> { dock.setEnabled(false); dock.setText("Грати"); return null; });
        // Checked straight away, so the copy must mirror the dock's enabled state and text within
        // the same event-thread task.
        assertFalse(copy.isEnabled());
        assertEquals("Грати", copy.getText());
        // An array, so the listener lambda can increment it.
        int[] clicks = { 0 };
        // The dock's own action would install the build; only the forwarded click is counted here.
        Ui.edt(() -> {
            for (ActionListener listener : dock.getActionListeners()) dock.removeActionListener(listener);
            dock.setEnabled(true);
            dock.addActionListener(_ -> clicks[0]++);
            // A click on the copy must reach the dock's listeners exactly once.
            copy.doClick();
            return null;
        });
        assertEquals(1, clicks[0]);
    }

    @Test
    void chromeMaximizesRestoresMinimizesAndKeepsTheMinimumSize() throws Exception {
        JFrame frame = Ui.open();
        AbstractButton maximize = Ui.button(frame, "Змінити розмір");
        Ui.edt(() -> { maximize.doClick(); return null; });
        Ui.waitFor(() -> frame.getExtendedState() == Frame.MAXIMIZED_BOTH, "maximized");
        // The first child of the button bar's parent is the drag area. A double click there at (5,
        // 5) must restore the maximized window.
        Component drag = Ui.edt(() -> maximize.getParent().getParent().getComponent(0));
        Ui.edt(() -> { drag.dispatchEvent(new MouseEvent(drag, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false)); return null; });
        Ui.waitFor(() -> frame.getExtendedState() == Frame.NORMAL, "restored");

        JLabel corner = Ui.find(frame, JLabel.class, "◢");
        Ui.edt(() -> {
            // Drags the corner to 200 by 100 pixels from the frame's top-left, far below the
            // minimum, so the frame must end at exactly 940×560.
            corner.dispatchEvent(new MouseEvent(corner, MouseEvent.MOUSE_DRAGGED, 0, 0, 0, 0,
                    frame.getX() + 200, frame.getY() + 100, 0, false, MouseEvent.BUTTON1));
            return null;
        });
        Ui.waitFor(() -> frame.getSize().equals(new Dimension(940, 560)), "the minimum size");

        Ui.edt(() -> { Ui.button(frame, "Згорнути").doClick(); return null; });
        // Iconified is tested as a bit because the extended state can combine flags.
        Ui.waitFor(() -> (frame.getExtendedState() & Frame.ICONIFIED) != 0, "minimized");
    }

    @Test
    void closeButtonEndsTheProgram() throws Exception {
        // A child JVM gets the same home, preferences root, hosts file and class path, and runs
        // this class's main.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + System.getProperty("user.home"), "-Djava.util.prefs.userRoot=" + System.getProperty("java.util.prefs.userRoot"),
                "-Djdk.net.hosts.file=" + System.getProperty("jdk.net.hosts.file"),
                "-cp", System.getProperty("java.class.path"), WindowJobsTest.class.getName()).inheritIO().start();
        // main sleeps 30 s and then exits with 3, so exit code 0 within 60 s means the close
        // button ended the process first.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue());
    }

    /** Run in its own process by closeButtonEndsTheProgram: opens the window and clicks its close button. */
    public static void main(String[] arguments) throws Exception {
        // launch skips starting the stubs, since the child only needs the window.
        JFrame frame = Ui.launch();
        // Clicked later on the event thread while the main thread goes on to wait.
        Ui.click(Ui.button(frame, "Закрити"));
        Thread.sleep(30_000);
        System.exit(3);
    }

    /** A client jar whose main class writes the folder it was started in to the file named in it. */
    private Path clientJar(Path ran) throws Exception {
        // Backslashes are doubled so a Windows path stays a valid Java string literal.
        Path source = folder.resolve("Client.java");
        Files.writeString(source, "public class Client { public static void main(String[] a) throws Exception {"
                + " java.nio.file.Files.writeString(java.nio.file.Path.of(" + '"' + ran.toString().replace("\\", "\\\\") + '"'
                + "), System.getProperty(\"user.dir\")); } }");
        // The system compiler returns 0 on success and, with no output folder given, writes
        // Client.class beside the source. This needs a JDK.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, source.toString()));
        // The jar sits in a subfolder so its folder differs from the temporary folder, which makes
        // the working-directory check meaningful.
        Path jar = folder.resolve("client").resolve("client.jar");
        Files.createDirectories(jar.getParent());
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // The Main-Class attribute makes the jar runnable on its own.
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "Client");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar), manifest)) {
            out.putNextEntry(new JarEntry("Client.class"));
            out.write(Files.readAllBytes(folder.resolve("Client.class")));
        }
        return jar;
    }
}
