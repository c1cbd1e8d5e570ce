/*
 * Builds Swing dialogs that help a user reach a game server and start a game client. connect
 * copies the server address to the clipboard, explains where to paste it, and can hand off to
 * openInstalledLauncher. That method probes fixed install locations for the official launcher. On
 * Windows, when nothing is found, it runs a background lookup of a Store identifier, and the
 * button listeners read the result through a one-element array. While the modal launcher dialog is
 * open, a temporary glass pane dims the owner frame, and the old one is always restored
 * afterwards. minecraftStoreId picks a matching identifier line out of command output.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyEvent;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.concurrent.ExecutionException;
import java.util.regex.Pattern;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Holds only static members; the colours below are the palette passed to the styling helpers and
 * used directly for fields and labels.
 */
public final class Launcher {

    private static final Color INK = new Color(16, 27, 42);
    private static final Color SURFACE = new Color(37, 55, 82);
    /**
     * The only colour with an alpha component (92 of 255), so the path field border drawn with it
     * is translucent over the background.
     */
    private static final Color EDGE = new Color(124, 162, 196, 92);
    private static final Color GOLD = new Color(255, 184, 46);
    private static final Color BLUE = new Color(32, 136, 238);
    private static final Color ACCENT = new Color(118, 216, 240);
    private static final Color MUTED = new Color(185, 204, 228);
    private static final Color TEXT = new Color(241, 246, 253);

    /**
     * toString returns only the name, so anything that renders the record through toString shows
     * the name and never the address.
     */
    private record Server(String name, String address) {

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * A null server does nothing. The address is copied before the dialog is built, so the
     * instruction text can say whether copying worked. The dialog is modal, so this method returns
     * only after it is disposed.
     */
    private static void connect(JFrame frame, Server server) {
        if (server == null) {
            return;
        }

        boolean copied = copyAddress(frame, server);
        JDialog dialog = new JDialog(frame, text("Підключення до сервера", "Connect to server"), true);
        JPanel panel = panel();

        JTextArea address = wrapping(server.address(), 17, Font.BOLD, ACCENT);
        JTextArea instruction = wrapping(copied
                ? text("Адресу скопійовано. У Minecraft Java Edition відкрий «Мережева гра», вибери «Пряме підключення» та встав адресу.",
                        "Address copied. In Minecraft Java Edition, choose Multiplayer, then Direct Connection, and paste the address.")
                : text("Введи цю адресу у Minecraft Java Edition через «Мережева гра» → «Пряме підключення».",
                        "Enter this address in Minecraft Java Edition under Multiplayer → Direct Connection."),
                14, Font.PLAIN, TEXT);
        // The wrap width is at least 420 pixels, or 34 widths of 'M' when that is larger; for
        // example, an 'M' 13 pixels wide gives 442.
        int wrapWidth = Math.max(420, instruction.getFontMetrics(instruction.getFont()).charWidth('M') * 34);
        for (JTextArea text : new JTextArea[]{address, instruction}) {
            // Setting a width with a huge height first makes the text area compute its wrapped
            // height for that width; the preferred height read next depends on it, and the extra 4
            // pixels add slack.
            text.setSize(wrapWidth, Short.MAX_VALUE);
            text.setPreferredSize(new Dimension(wrapWidth, text.getPreferredSize().height + 4));
        }
        panel.add(address, BorderLayout.NORTH);
        panel.add(instruction);

        JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        actions.setOpaque(false);
        JButton close = button(text("Закрити", "Close"));
        close.addActionListener(e -> dialog.dispose());
        JButton launch = new JButton(text("Відкрити Minecraft Launcher", "Open Minecraft Launcher"));
        styleButton(launch, true);
        // The connect dialog is disposed before openInstalledLauncher runs, because that method
        // opens another modal dialog on the same frame and blocks until it closes.
        launch.addActionListener(e -> {
            dialog.dispose();
            openInstalledLauncher(frame);
        });
        actions.add(close);
        actions.add(launch);
        panel.add(actions, BorderLayout.SOUTH);

        dialog.setContentPane(panel);
        // Enter triggers the launch button, and Escape disposes the dialog like Close does.
        dialog.getRootPane().setDefaultButton(launch);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.getRootPane().registerKeyboardAction(e -> dialog.dispose(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);

        dialog.pack();
        dialog.setLocationRelativeTo(frame);
        dialog.setVisible(true);
    }

    /**
     * Returns true only when the clipboard accepted the address. If the clipboard is busy
     * (IllegalStateException) or access is denied (SecurityException), the address is shown in a
     * message box so the user can still read it, and false is returned.
     */
    private static boolean copyAddress(JFrame frame, Server server) {
        if (server == null) {
            return false;
        }
        try {
            Toolkit.getDefaultToolkit().getSystemClipboard()
                    .setContents(new StringSelection(server.address()), null);
            return true;
        } catch (IllegalStateException | SecurityException e) {
            JOptionPane.showMessageDialog(frame, server.address(),
                    text("Адреса сервера", "Server address"), JOptionPane.INFORMATION_MESSAGE);
            return false;
        }
    }

    private static void openInstalledLauncher(JFrame frame) {
        openInstalledLauncher(frame, false);
    }

    /**
     * With autoLaunch and a launcher file found on disk, the file is launched at once and no
     * dialog is shown. Otherwise the dialog opens, and autoLaunch can still start a Store
     * installation once the background lookup finds one.
     */
    private static void openInstalledLauncher(JFrame frame, boolean autoLaunch) {
        boolean windows = isWindows();
        Path installedOfficial = installedMinecraft();
        if (autoLaunch && installedOfficial != null) {
            launchMinecraftFile(frame, installedOfficial);
            return;
        }
        // Shared between the listeners and the Store lookup worker.
        String[] storeId = {null};
        JDialog dialog = new JDialog(frame, text("Відкрити встановлений Minecraft",
                "Open installed Minecraft"), true);
        // With no window decorations, the dialog can be closed only by the × button, Cancel or
        // Escape.
        dialog.setUndecorated(true);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        JPanel panel = roundedPanel(new BorderLayout(0, 12), new Color(23, 37, 53));
        panel.setBorder(BorderFactory.createEmptyBorder(14, 15, 12, 15));
        JPanel header = new JPanel(new BorderLayout(12, 0));
        header.setOpaque(false);
        JLabel icon = label("");
        // Paints the top, left and right faces of a block inside a 34 by 36 area. It draws on a
        // copy of the Graphics so the translation and antialiasing do not leak to the label's own
        // painting.
        icon.setIcon(new Icon() {

            @Override
            public int getIconWidth() {
                return 34;
            }

            @Override
            public int getIconHeight() {
                return 36;
            }

            @Override
            public void paintIcon(Component component, Graphics g, int dx, int dy) {
                Graphics2D icon = (Graphics2D) g.create();
                icon.translate(dx, dy);
                icon.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                icon.setColor(new Color(125, 179, 87));
                icon.fillPolygon(new int[]{2, 17, 32, 17}, new int[]{11, 3, 11, 19}, 4);
                icon.setColor(new Color(107, 137, 68));
                icon.fillPolygon(new int[]{2, 17, 17, 2}, new int[]{11, 19, 34, 26}, 4);
                icon.setColor(new Color(145, 106, 63));
                icon.fillPolygon(new int[]{17, 32, 32, 17}, new int[]{19, 11, 26, 34}, 4);
                icon.dispose();
            }
        });
        header.add(icon, BorderLayout.WEST);
        JPanel titles = new JPanel(new BorderLayout(0, 4));
        titles.setOpaque(false);
        JLabel title = label(dialog.getTitle());
        title.setFont(title.getFont().deriveFont(Font.BOLD, 17f));
        titles.add(title, BorderLayout.NORTH);
        JLabel subtitle = label(text("Обери спосіб запуску або вкажи шлях до клієнта",
                "Choose a launch method or select a client file"));
        subtitle.setForeground(MUTED);
        titles.add(subtitle);
        header.add(titles);
        JButton close = button("×");
        close.getAccessibleContext().setAccessibleName(text("Закрити", "Close"));
        close.addActionListener(e -> dialog.dispose());
        JPanel closeHolder = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        closeHolder.setOpaque(false);
        closeHolder.add(close);
        header.add(closeHolder, BorderLayout.EAST);
        panel.add(header, BorderLayout.NORTH);
        JPanel choices = new JPanel();
        choices.setLayout(new BoxLayout(choices, BoxLayout.Y_AXIS));
        choices.setOpaque(false);

        JPanel official = minecraftOption(text("Офіційний Minecraft Launcher", "Official Minecraft Launcher"));
        // There are three starting states: a file was found; Windows with nothing found yet, whose
        // searching text done() later replaces; or another system, which points the user to the
        // custom file field.
        JLabel status = label(installedOfficial != null
                ? text("●  Знайдено · Готовий до запуску",
                "●  Found · Ready to launch")
                : windows ? text("Шукаємо Minecraft Launcher…",
                "Looking for Minecraft Launcher…")
                : text("Вкажи шлях до клієнта нижче.", "Choose a client file below."));
        status.setForeground(installedOfficial != null ? new Color(121, 215, 152) : MUTED);
        JPanel statusStack = new JPanel(new BorderLayout(0, 4));
        statusStack.setOpaque(false);
        statusStack.add(status, BorderLayout.NORTH);
        if (installedOfficial != null) {
            JLabel detectedPath = label(installedOfficial.toString());
            detectedPath.setToolTipText(installedOfficial.toString());
            detectedPath.setForeground(MUTED);
            detectedPath.setFont(detectedPath.getFont().deriveFont(11f));
            detectedPath.setMinimumSize(new Dimension(1, 14));
            statusStack.add(detectedPath);
        }
        JButton download = button(text("Завантажити офіційний лаунчер", "Download the official launcher"));
        addIcon(download, "external");
        download.addActionListener(e -> open(frame, "https://www.minecraft.net/download"));
        JPanel downloadHolder = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        downloadHolder.setOpaque(false);
        downloadHolder.add(download);
        // The download link starts visible only off Windows when nothing was found; on Windows,
        // done() decides after the lookup.
        downloadHolder.setVisible(!windows && installedOfficial == null);
        statusStack.add(downloadHolder, BorderLayout.SOUTH);
        official.add(statusStack);
        JButton officialLaunch = new JButton(text("Запустити", "Launch"));
        styleButton(officialLaunch, BLUE, TEXT);
        addIcon(officialLaunch, "play");
        // Disabled until a launcher is known, either from the file probe now or from a Store
        // identifier found later in done().
        officialLaunch.setEnabled(installedOfficial != null);
        // storeId[0] is read at click time, not when the listener is created, so it sees the
        // worker's result.
        officialLaunch.addActionListener(e -> launchOfficialMinecraft(dialog, installedOfficial, storeId[0]));
        JPanel officialAction = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 3));
        officialAction.setOpaque(false);
        officialAction.add(officialLaunch);
        official.add(officialAction, BorderLayout.EAST);
        choices.add(official);
        choices.add(Box.createVerticalStrut(8));

        JPanel custom = minecraftOption(text("Вказати власний шлях до гри", "Choose a custom game path"));
        JPanel customRow = new JPanel(new BorderLayout(0, 6));
        customRow.setOpaque(false);
        String installerFormats = SystemOpen.isMac() ? ".app / .jar" : ".exe / .jar";
        JLabel customLabel = label(text("Вибери клієнт", "Select your client")
                + " (" + installerFormats + ")");
        customLabel.setForeground(MUTED);
        customRow.add(customLabel, BorderLayout.NORTH);
        JPanel fileRow = new JPanel(new BorderLayout(8, 0));
        fileRow.setOpaque(false);
        JTextField path = new JTextField();
        path.setBackground(SURFACE);
        path.setForeground(TEXT);
        path.setCaretColor(TEXT);
        path.getAccessibleContext().setAccessibleName(customLabel.getText());
        path.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(EDGE),
                BorderFactory.createEmptyBorder(5, 8, 5, 8)));
        fileRow.add(path);
        JButton browse = button(text("Огляд…", "Browse…"));
        addIcon(browse, "folder");
        browse.addActionListener(e -> {
            JFileChooser chooser = new JFileChooser();
            chooser.setDialogTitle(customLabel.getText());
            if (SystemOpen.isMac()) {
                // .app bundles are directories on macOS
                chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
            }
            // Only one of app or exe is offered, depending on the system, plus jar, which matches
            // the formats shown in the label.
            chooser.setFileFilter(new FileNameExtensionFilter(
                    "Minecraft (" + installerFormats + ")",
                    SystemOpen.isMac() ? "app" : "exe", "jar"));
            if (chooser.showOpenDialog(dialog) == JFileChooser.APPROVE_OPTION) {
                path.setText(chooser.getSelectedFile().getAbsolutePath());
            }
        });
        fileRow.add(browse, BorderLayout.EAST);
        customRow.add(fileRow);
        custom.add(customRow);
        choices.add(custom);
        choices.add(Box.createVerticalStrut(8));

        JPanel builtIn = minecraftOption(text("Вбудований клієнт Cubeworks.example",
                "Cubeworks.example built-in client"));
        builtIn.add(wrapping(text("Запуск збірки без встановленого клієнта поки недоступний.",
                "Launching a build without an installed client is currently unavailable."), 12, Font.PLAIN, MUTED), BorderLayout.CENTER);
        JButton unavailable = button(text("Недоступно", "Unavailable"));
        unavailable.setEnabled(false);
        builtIn.add(unavailable, BorderLayout.EAST);
        choices.add(builtIn);
        panel.add(choices);
        JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        actions.setOpaque(false);
        JButton cancel = button(text("Скасувати", "Cancel"));
        cancel.addActionListener(e -> dialog.dispose());
        actions.add(cancel);
        JButton open = new JButton(text("Відкрити Minecraft", "Open Minecraft"));
        styleButton(open, GOLD, INK);
        // An empty or all-blank field falls back to the official launcher when its button is
        // enabled; otherwise focus moves to the field. Text that Path.of cannot parse raises
        // InvalidPathException, which is shown as a message instead of failing.
        open.addActionListener(e -> {
            String rawPath = path.getText().trim();
            try {
                if (rawPath.isEmpty()) {
                    if (officialLaunch.isEnabled()) {
                        launchOfficialMinecraft(dialog, installedOfficial, storeId[0]);
                    } else {
                        path.requestFocusInWindow();
                    }
                } else {
                    launchMinecraftFile(dialog, Path.of(rawPath));
                }
            } catch (InvalidPathException invalidPath) {
                JOptionPane.showMessageDialog(dialog,
                        text("Вкажи коректний шлях до клієнта.",
                        "Enter a valid client path."));
            }
        });
        actions.add(open);
        panel.add(actions, BorderLayout.SOUTH);
        dialog.setContentPane(panel);
        dialog.getRootPane().setDefaultButton(open);
        dialog.getRootPane().registerKeyboardAction(e -> dialog.dispose(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        // Fixed size, because pack() is not used for this dialog.
        dialog.setSize(555, 460);
        dialog.setLocationRelativeTo(frame);
        // Dim the owner frame while the modal dialog is shown.
        Component previousGlassPane = frame.getGlassPane();
        boolean glassPaneWasVisible = previousGlassPane.isVisible();
        JPanel modalDimmer = new JPanel() {

            @Override
            protected void paintComponent(Graphics g) {
                // Alpha 115 of 255 gives a dark overlay of about 45 percent that leaves the frame
                // faintly visible.
                g.setColor(new Color(7, 15, 24, 115));
                g.fillRect(0, 0, getWidth(), getHeight());
            }
        };
        modalDimmer.setOpaque(false);
        frame.setGlassPane(modalDimmer);
        modalDimmer.setVisible(true);

        // The lookup runs only on Windows when no launcher file was found, so a found file always
        // takes priority over a Store installation.
        if (windows && installedOfficial == null) {
            new SwingWorker<String, Void>() {

                @Override
                protected String doInBackground() {
                    return findMinecraftStoreId();
                }

                @Override
                protected void done() {
                    // The dialog may have been closed before the lookup finished; a disposed
                    // dialog is not displayable, so no updates or launches happen then.
                    if (!dialog.isDisplayable()) {
                        return;
                    }
                    // An interruption restores the thread's interrupt flag. A failed lookup leaves
                    // storeId[0] null, which is then treated as not found.
                    try {
                        storeId[0] = get();
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                    } catch (ExecutionException ignored) {
                    }
                    boolean detected = storeId[0] != null;
                    status.setText(detected
                            ? text("●  Знайдено в Microsoft Store",
                            "●  Microsoft Store installation found")
                            : text("Офіційний лаунчер не знайдено.", "The official launcher was not found."));
                    status.setForeground(detected ? new Color(121, 215, 152) : MUTED);
                    officialLaunch.setEnabled(detected);
                    downloadHolder.setVisible(!detected);
                    // Showing or hiding the download row changes the layout, so revalidate must
                    // come before repaint.
                    panel.revalidate();
                    panel.repaint();
                    // This is the delayed half of autoLaunch: the launch happens only after the
                    // Store identifier is confirmed.
                    if (autoLaunch && detected) {
                        launchOfficialMinecraft(dialog, installedOfficial, storeId[0]);
                    }
                }
            }.execute();
        }
        // setVisible blocks while the modal dialog is open; finally restores the frame's glass
        // pane even if showing the dialog throws.
        try {
            dialog.setVisible(true);
        } finally {
            frame.setGlassPane(previousGlassPane);
            previousGlassPane.setVisible(glassPaneWasVisible);
        }
    }

    /**
     * Returns a rounded card with a bold title at the top. Callers put content in the centre with
     * a plain add and actions in the east region.
     */
    private static JPanel minecraftOption(String name) {
        JPanel option = roundedPanel(new BorderLayout(10, 7), new Color(29, 45, 64));
        option.setBorder(BorderFactory.createEmptyBorder(10, 11, 10, 11));
        JLabel title = brandLabel(name);
        title.setFont(title.getFont().deriveFont(Font.BOLD, 14f));
        option.add(title, BorderLayout.NORTH);
        return option;
    }

    private static boolean isWindows() {
        // A missing os.name property defaults to an empty string, which is treated as not Windows.
        return System.getProperty("os.name", "").startsWith("Windows");
    }

    /**
     * On macOS, /Applications is checked before the user's Applications folder, each for two
     * bundle names, and a candidate counts only if it has a Contents/MacOS directory. On Windows,
     * the three program-folder variables are tried in order, and unset ones are skipped. Every
     * other system returns null.
     */
    private static Path installedMinecraft() {
        if (SystemOpen.isMac()) {
            for (Path root : new Path[]{
                Path.of("/Applications"),
                Path.of(System.getProperty("user.home"), "Applications")}) {
                for (String name : new String[]{"Minecraft.app", "Minecraft Launcher.app"}) {
                    Path candidate = root.resolve(name);
                    if (Files.isDirectory(candidate.resolve("Contents/MacOS"))) {
                        return candidate;
                    }
                }
            }
            return null;
        }
        if (!isWindows()) {
            return null;
        }

        for (String envName : new String[]{"ProgramFiles(x86)", "ProgramFiles", "ProgramW6432"}) {
            String base = System.getenv(envName);
            if (base == null) {
                continue;
            }
            Path candidate = Path.of(base, "Minecraft Launcher", "MinecraftLauncher.exe");
            if (Files.isRegularFile(candidate)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * The prefix is quoted so its dot and '!' match literally. It must be followed by 1 to 64
     * letters, digits, dots, underscores or hyphens, and the whole match ignores case.
     */
    private static final Pattern MINECRAFT_STORE_ID = Pattern
            .compile(Pattern.quote("Microsoft.4297127D64EC6_8wekyb3d8bbwe!") + "[A-Za-z0-9._-]{1,64}",
                    Pattern.CASE_INSENSITIVE);

    /**
     * Each line is stripped and must match the pattern as a whole, because matches() rejects lines
     * with extra text around the identifier. The first such line is returned, or null when there
     * is none, including for empty output.
     */
    private static String minecraftStoreId(String output) {
        return output.lines()
                .map(String::strip)
                .filter(line -> MINECRAFT_STORE_ID.matcher(line).matches())
                .findFirst()
                .orElse(null);
    }

}
