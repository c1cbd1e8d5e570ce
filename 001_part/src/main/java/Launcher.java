/*
 * Builds and runs the launcher's desktop window. main loads a bundled XML properties resource,
 * then either does a headless --check run or builds the Swing frame on the event thread. show
 * assembles a borderless frame with a header, navigation toggles that switch cards in one
 * CardLayout, and home, servers, news, builds and help pages above a bottom dock for choosing a
 * build and a server. Listeners share state through captured locals and one-element arrays, so
 * code defined later can be called from handlers wired earlier. Background SwingWorkers fill the
 * news page and the version and managed-build lists, and changing the language rebuilds the whole
 * frame by calling show again.
 */
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.text.NumberFormat;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.BasicProgressBarUI;
import javax.swing.plaf.basic.BasicScrollBarUI;

/**
 * Holds only static state and static methods, so a frame rebuilt after a language change sees the
 * same language and session fields as the one it replaces.
 */
public final class Launcher {

    /**
     * A server entry. toString returns only the name, so combo boxes display the name while the
     * address stays in the record for connecting, copying and status checks.
     */
    private record Server(String name, String address) {

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Shared palette. GLASS and EDGE carry an alpha channel of 231 and 92 out of 255, so they
     * blend with whatever is painted beneath them.
     */
    private static final Color INK = new Color(16, 27, 42);

    private static final Color CARD = new Color(26, 43, 62);

    private static final Color SURFACE = new Color(37, 55, 82);

    private static final Color GLASS = new Color(20, 32, 44, 231);

    private static final Color EDGE = new Color(124, 162, 196, 92);

    private static final Color GOLD = new Color(255, 184, 46);

    private static final Color BLUE = new Color(32, 136, 238);

    private static final Color ACCENT = new Color(118, 216, 240);

    private static final Color MUTED = new Color(185, 204, 228);

    private static final Color TEXT = new Color(241, 246, 253);

    /**
     * Starts as UK but is replaced on the event thread in main before the first frame is built,
     * and again when the user picks a language from the menu. It is plain static state, and the
     * shown code only writes it from the event thread.
     */
    private static LauncherLanguage language = LauncherLanguage.UK;
    /**
     * volatile makes a write from one thread visible to reads on another without further locking.
     */
    private static volatile MinecraftAccount.Session minecraftSession;

    private static volatile MinecraftLaunch.Appearance appearanceForGame;

    /**
     * The project properties are loaded before anything else. A missing resource throws
     * IOException, so neither check mode nor the window runs without it.
     */
    public static void main(String[] arguments) throws IOException {
        Properties project = new Properties();
        try (InputStream stream = Launcher.class.getResourceAsStream("/project.xml")) {
            if (stream == null) {
                throw new IOException("Project configuration missing");
            }
            project.loadFromXML(stream);
        }
        // Check mode prints the title and loads both images without opening a window. image
        // returns null instead of throwing, so a missing or unreadable image does not fail this
        // run.
        if (arguments.length == 1 && arguments[0].equals("--check")) {
            System.out.println(project.getProperty("title"));
            for (String name : new String[] { "logo", "background" }) {
                image(name);
            }
            return;
        }
        // Swing components must be created on the event thread, so language selection and frame
        // building are deferred there. The locale property only chooses the default handed to
        // LauncherLanguage.read: locale=uk passes UK, and any other value or no value passes EN.
        SwingUtilities.invokeLater(() -> {
            language = LauncherLanguage.read("uk".equals(project.getProperty("locale"))
                    ? LauncherLanguage.UK : LauncherLanguage.EN);
            show(project, null);
        });
    }

    /**
     * Chooses one of the two strings through the current language. The result depends on the
     * language at call time, which is why the whole frame is rebuilt after a language change.
     */
    private static String text(String ukrainian, String english) {
        return language.text(ukrainian, english);
    }

    /**
     * Reads the classpath resource "/<name>.image", so image("logo") reads /logo.image. It returns
     * null when the resource is absent or cannot be decoded, so every caller must check for null.
     */
    private static BufferedImage image(String name) {
        try (InputStream stream = Launcher.class.getResourceAsStream("/" + name + ".image")) {
            return stream == null ? null : ImageIO.read(stream);
        } catch (IOException exception) {
            return null;
        }
    }

    /**
     * previous is null on first start. After a language change it is the old frame: its bounds and
     * extended state are copied, and it is disposed at the end.
     */
    private static void show(Properties project, JFrame previous) {
        // Applied before any component is created, so the Swing defaults it sets reach every
        // component built below.
        language.applyToSwing();
        // Drop a trailing "verified account" suffix from the project title.
        String title = project.getProperty("title", "Launcher")
                .replaceFirst("(?iu)\\s+(?:[·–—]\\s*)?Підтверджений\\s+Ак{1,2}аунт\\s*$", "");
        JFrame frame = new JFrame(title);
        // The frame has no native title bar or border. The frame is passed to windowChrome and
        // resizeCorner so the custom header row and the corner component can act on it.
        frame.setUndecorated(true);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        BufferedImage logo = image("logo");
        BufferedImage background = image("background");
        if (logo != null) {
            frame.setIconImage(logo);
        }
        // The cover falls back to the "cover" image only when there is no background. It may still
        // be null, and then only the gradient is painted.
        BufferedImage cover = background != null ? background : image("cover");
        JPanel root = new JPanel(new BorderLayout(0, 14)) {
            @Override
            protected void paintComponent(Graphics graphics) {
                super.paintComponent(graphics);
                if (cover != null) {
                    // Cover scaling uses the larger of the two ratios, so the image fills both
                    // dimensions and the overflow is cropped evenly. Example: a 1000x500 image in
                    // a 1280x760 panel gives max(1.28, 1.52) = 1.52, is drawn at 1520x760, and its
                    // x is (1280-1520)/2 = -120.
                    double scale = Math.max((double) getWidth() / cover.getWidth(),
                            (double) getHeight() / cover.getHeight());
                    int width = (int) Math.ceil(cover.getWidth() * scale);
                    int height = (int) Math.ceil(cover.getHeight() * scale);
                    graphics.drawImage(cover, (getWidth() - width) / 2,
                            (getHeight() - height) / 2, width, height, this);
                }
                // Painting uses a copy of the graphics, so the gradient paint does not carry over
                // into child painting. The overlay runs from alpha 6 at 23% of the height to alpha
                // 115 at the bottom, which darkens the lower part of the window.
                Graphics2D graphics2D = (Graphics2D) graphics.create();
                graphics2D.setPaint(new GradientPaint(0, getHeight() * 0.23f,
                        new Color(13, 24, 38, 6), 0, getHeight(), new Color(8, 17, 29, 115)));
                graphics2D.fillRect(0, 0, getWidth(), getHeight());
                graphics2D.dispose();
            }
        };
        root.setBackground(INK);

        JPanel top = new JPanel(new BorderLayout(16, 0));
        top.setOpaque(false);
        top.setBorder(BorderFactory.createEmptyBorder(7, 12, 9, 12));
        if (logo != null) {
            // Fits the logo inside a 100x48 box while keeping its aspect ratio. A 200x200 logo
            // gives min(0.5, 0.24) = 0.24 and becomes 48x48. Math.max(1, …) keeps a very thin logo
            // from truncating to a zero dimension.
            double sourceScale = Math.min(100d / logo.getWidth(), 48d / logo.getHeight());
            Image scaled = logo.getScaledInstance(Math.max(1, (int) (logo.getWidth() * sourceScale)),
                    Math.max(1, (int) (logo.getHeight() * sourceScale)), Image.SCALE_SMOOTH);
            top.add(new JLabel(new ImageIcon(scaled)), BorderLayout.WEST);
        }
        JPanel logotype = new JPanel(new BorderLayout(0, 4));
        logotype.setOpaque(false);
        JPanel brand = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        brand.setOpaque(false);
        JLabel brandPrimary = label("Blockyard");
        brandPrimary.setFont(brandPrimary.getFont().deriveFont(Font.BOLD, 12f));
        brandPrimary.setForeground(new Color(241, 151, 111));
        JLabel brandSecondary = label(".example");
        // The second half of the brand copies the first label's derived bold font and colour, so
        // both halves render alike.
        brandSecondary.setFont(brandPrimary.getFont());
        brandSecondary.setForeground(brandPrimary.getForeground());
        brand.add(brandPrimary);
        brand.add(brandSecondary);
        logotype.add(brand, BorderLayout.SOUTH);
        JLabel titleLabel = label(title);
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, 19f));
        titleLabel.setToolTipText(title);
        // A minimum width of 0 lets the BoxLayout squeeze a long title when space runs out, and
        // the tooltip still shows the full text. Capping the maximum at the preferred size stops
        // the title from stretching, so the glue added later takes the spare width.
        titleLabel.setMinimumSize(new Dimension(0, titleLabel.getPreferredSize().height));
        titleLabel.setMaximumSize(titleLabel.getPreferredSize());
        JPanel titleLine = new JPanel();
        titleLine.setLayout(new BoxLayout(titleLine, BoxLayout.X_AXIS));
        titleLine.setOpaque(false);
        titleLine.add(titleLabel);
        // The badge appears only when the verified property is exactly "1". Any other value, or
        // none, leaves the EAST slot of the header empty.
        if ("1".equals(project.getProperty("verified"))) {
            JPanel badge = roundedPanel(new FlowLayout(FlowLayout.CENTER, 7, 4), new Color(38, 76, 79));
            JLabel check = label("");
            // A 14x14 drawn check mark: a filled circle with a three-point polyline. It paints on
            // a copied context translated to the icon's origin, so the stroke and hint changes do
            // not leak out.
            check.setIcon(new Icon() {
                @Override
                public int getIconWidth() {
                    return 14;
                }

                @Override
                public int getIconHeight() {
                    return 14;
                }

                @Override
                public void paintIcon(Component source, Graphics graphics, int x, int y) {
                    Graphics2D graphics2D = (Graphics2D) graphics.create();
                    graphics2D.translate(x, y);
                    graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                            RenderingHints.VALUE_ANTIALIAS_ON);
                    graphics2D.setColor(new Color(125, 220, 198));
                    graphics2D.fillOval(0, 0, 14, 14);
                    graphics2D.setColor(INK);
                    graphics2D.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_ROUND,
                            BasicStroke.JOIN_ROUND));
                    graphics2D.drawPolyline(new int[] { 4, 6, 10 }, new int[] { 7, 9, 5 }, 3);
                    graphics2D.dispose();
                }
            });
            badge.add(check);
            JLabel badgeText = label(text("Проєкт підтверджено", "Project verified"));
            badgeText.setFont(badgeText.getFont().deriveFont(Font.BOLD, 12f));
            badge.add(badgeText);
            // With a single child and default constraints, the GridBagLayout holder centres the
            // badge at its preferred size instead of stretching it to the height of the EAST slot.
            badge.setMaximumSize(badge.getPreferredSize());
            JPanel holder = new JPanel(new GridBagLayout());
            holder.setOpaque(false);
            holder.add(badge);
            top.add(holder, BorderLayout.EAST);
        }
        // Glue added after the title absorbs the extra width, which keeps the title pinned to the
        // left.
        titleLine.add(Box.createHorizontalGlue());
        logotype.add(titleLine);
        top.add(logotype);

        JPanel shell = new JPanel(new BorderLayout(0, 13));
        shell.setOpaque(false);
        shell.setBorder(BorderFactory.createEmptyBorder(16, 32, 0, 32));
        JPanel titleBar = MinecraftChrome.panel(new BorderLayout(), MinecraftChrome.Material.STONE);
        titleBar.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        JButton languageButton = button("");
        // UK and EN get a flag icon, and any other language shows its short menu code as text. The
        // tooltip and accessible name carry the full label in both cases.
        if (language == LauncherLanguage.UK || language == LauncherLanguage.EN) {
            languageButton.setIcon(glyphIcon(language == LauncherLanguage.UK ? "flag-uk" : "flag-en"));
        } else {
            languageButton.setText(language.menuCode());
        }
        languageButton.setBorder(BorderFactory.createEmptyBorder(3, 7, 3, 7));
        languageButton.setToolTipText(language.menuLabel());
        languageButton.getAccessibleContext().setAccessibleName(language.menuLabel());
        titleBar.add(windowChrome(frame, languageButton), BorderLayout.NORTH);
        titleBar.add(top, BorderLayout.CENTER);
        shell.add(titleBar, BorderLayout.NORTH);
        root.add(shell, BorderLayout.NORTH);

        // Scans a fixed 12 slots, servers.0 to servers.11, each with keys .0 for the name and .1
        // for the address. An entry missing either key is skipped rather than ending the scan, so
        // servers.3 still loads when servers.2 is absent.
        List<Server> servers = new ArrayList<>();
        for (int index = 0; index < 12; index++) {
            String key = "servers." + index + ".";
            String name = project.getProperty(key + "0");
            String address = project.getProperty(key + "1");
            if (name != null && address != null) {
                servers.add(new Server(name, address));
            }
        }
        // The prototype sizes the combo from the placeholder text instead of measuring every
        // server name. It stays set while servers are added later.
        JComboBox<Server> serverChoice = new JComboBox<>(servers.toArray(Server[]::new));
        serverChoice.setPrototypeDisplayValue(new Server(text("Вибрати сервер", "Choose a server"), ""));
        serverChoice.setMaximumRowCount(10);
        styleSelect(serverChoice);
        serverChoice.setToolTipText(text("Вибрати сервер", "Choose a server"));
        serverChoice.getAccessibleContext().setAccessibleName(serverChoice.getToolTipText());

        // Card names here (home, servers, news, builds, help) match the first element of each
        // navigation item, so pages.show(content, key) can switch directly on that key.
        CardLayout pages = new CardLayout();
        JPanel content = new JPanel(pages);
        content.setOpaque(false);
        BorderLayout homeLayout = new BorderLayout(18, 0);
        JPanel home = new JPanel(homeLayout);
        home.setOpaque(false);
        JPanel homeMain = new JPanel(new BorderLayout(0, 12));
        homeMain.setOpaque(false);
        home.add(homeMain);
        JPanel profilePanel = profileCard(frame);
        home.add(profilePanel, BorderLayout.EAST);
        // Recomputes the profile column width and the gap on every resize. The profile takes about
        // 26.3% of the width, capped so at least 595 px remain, but never less than 228. The gap
        // is what is left after reserving max(570, 56%) for the main column, and is at least 14.
        // At 1216 px: profile = max(228, min(319, 621)) = 319, and gap = 1216 - max(570, 680) -
        // 319 = 217.
        home.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent event) {
                int availableWidth = home.getWidth();
                int profileWidth = Math.max(228, Math.min((int) (availableWidth * 0.263),
                        availableWidth - 595));
                int gap = Math.max(14, availableWidth
                        - Math.max(570, (int) (availableWidth * 0.56)) - profileWidth);
                // Revalidation is skipped when the gap and width already match, so repeated resize
                // events with the same result cause no extra layout pass.
                if (homeLayout.getHgap() != gap || profilePanel.getPreferredSize().width != profileWidth) {
                    profilePanel.setPreferredSize(new Dimension(profileWidth,
                            profilePanel.getPreferredSize().height));
                    homeLayout.setHgap(gap);
                    home.revalidate();
                }
            }
        });
        content.add(home, "home");

        // The browser receives the same servers list and combo that the dock uses. The sponsored
        // flag is only whether a sponsored_feed property exists.
        ServerBrowser browser = new ServerBrowser(frame, serverChoice, servers,
                project.getProperty("sponsored_feed") != null);
        content.add(browser.view, "servers");
        // newsHost wraps the news page so it can be swapped in place. Until live news arrives, the
        // page is built from the bundled project properties.
        JPanel newsHost = new JPanel(new BorderLayout());
        newsHost.setOpaque(false);
        newsHost.add(newsPage(frame, project, cover, project.getProperty("sponsored_feed") != null));
        content.add(newsHost, "news");
        String feed = project.getProperty("news_feed");
        if (feed != null) {
            // liveNews runs off the event thread, and done runs back on it to replace the page. A
            // failed fetch surfaces as ExecutionException and leaves the bundled page in place.
            new SwingWorker<Properties, Void>() {
                @Override
                protected Properties doInBackground() throws Exception {
                    return liveNews(feed, project);
                }

                @Override
                protected void done() {
                    try {
                        JComponent page = newsPage(frame, get(), cover,
                                project.getProperty("sponsored_feed") != null);
                        newsHost.removeAll();
                        newsHost.add(page);
                        newsHost.revalidate();
                        newsHost.repaint();
                    } catch (ExecutionException ignored) {
                    } catch (InterruptedException exception) {
                        // Restores the interrupt flag that get() cleared, so code further up can
                        // still see it.
                        Thread.currentThread().interrupt();
                    }
                }
            }.execute();
        }

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 1));
        buttons.setOpaque(false);
        ButtonGroup navigation = new ButtonGroup();
        // The first element of each item is both the card name and the icon key, and the second is
        // the localised label.
        String[][] items = { { "home", text("Огляд", "Overview") }, { "servers", text("Сервери", "Servers") },
                { "news", text("Новини", "News") }, { "builds", text("Збірки", "Modpacks") }, { "help", text("Як підключитися", "How to connect") } };
        Map<String, JToggleButton> menuButtons = new HashMap<>();
        for (String[] item : items) {
            JToggleButton navigationButton = new JToggleButton(item[1]);
            styleNavigation(navigationButton);
            addIcon(navigationButton, item[0]);
            navigationButton.setHorizontalAlignment(SwingConstants.LEFT);
            // Only the home toggle starts selected, which matches the first card CardLayout shows.
            // The ButtonGroup keeps exactly one toggle selected after any click.
            navigationButton.setSelected(item[0].equals("home"));
            menuButtons.put(item[0], navigationButton);
            navigation.add(navigationButton);
            buttons.add(navigationButton);
            navigationButton.addActionListener(event -> {
                pages.show(content, item[0]);
                // Opening the servers page also asks the browser to refresh, so its list is
                // current whenever it is shown.
                if (item[0].equals("servers")) {
                    browser.refresh();
                }
            });
        }
        JPanel navigationHost = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        navigationHost.setOpaque(false);
        navigationHost.add(buttons);
        shell.add(navigationHost, BorderLayout.SOUTH);

        JButton openGame = button(text("Відкрити Minecraft", "Open Minecraft"));
        addIcon(openGame, "external");
        openGame.setFont(openGame.getFont().deriveFont(12f));
        openGame.addActionListener(event -> openInstalledLauncher(frame));
        JPanel dockActions = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        dockActions.setOpaque(false);
        JPanel workspace = new JPanel(new BorderLayout(12, 0));
        workspace.setOpaque(false);
        workspace.setBorder(BorderFactory.createEmptyBorder(3, 32, 0, 32));
        workspace.add(content);
        root.add(workspace);
        JPanel actions = MinecraftChrome.panel(new BorderLayout(0, 8), MinecraftChrome.Material.STONE);
        actions.setBorder(BorderFactory.createEmptyBorder(12, 14, 12, 14));
        JPanel serverPanel = new JPanel(new GridLayout(0, 1, 0, 4));
        serverPanel.setOpaque(false);
        serverPanel.add(label(text("Сервер", "Server")));
        serverPanel.add(serverChoice);
        JPanel serverButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        serverButtons.setOpaque(false);
        // Connect is styled twice, first with the shared styleButton and then with
        // MinecraftChrome.button, which runs last and can override the first.
        JButton play = new JButton(text("Підключитися", "Connect"));
        styleButton(play, GOLD, INK);
        MinecraftChrome.button(play, GOLD, INK);
        addIcon(play, "play");
        compactDockButton(play, 143);
        play.addActionListener(event -> connect(frame, (Server) serverChoice.getSelectedItem()));
        // Both controls start disabled when no servers were configured. The item listener rechecks
        // the count, so a server added later by changeBuild enables Connect again.
        serverChoice.setEnabled(serverChoice.getItemCount() > 0);
        play.setEnabled(serverChoice.getItemCount() > 0);
        serverChoice.addItemListener(event -> play.setEnabled(serverChoice.getItemCount() > 0));
        serverButtons.add(play);
        // This label also serves as the status message that installPack and the other install and
        // launch routines receive.
        JLabel progressMessage = label(text("Збірки ще не додано", "No builds have been added"));

        // Bundled builds use keys builds.N.0 to builds.N.4, with N up to 11. Unlike the server
        // scan, this loop stops at the first missing name, so a gap hides every later entry.
        // Missing fields default to empty strings.
        List<Pack> builds = new ArrayList<>();
        for (int index = 0; index < 12; index++) {
            String key = "builds." + index + ".";
            String name = project.getProperty(key + "0");
            if (name == null) {
                break;
            }
            builds.add(new Pack(name, project.getProperty(key + "1", ""),
                    project.getProperty(key + "2", ""), project.getProperty(key + "3", ""),
                    project.getProperty(key + "4", "")));
        }
        // Preferences are kept per project under a child named by the title's hashCode in unsigned
        // hex, so a hash of -1 becomes "ffffffff" with no minus sign.
        Preferences savedBuilds = Preferences.userNodeForPackage(Launcher.class)
                .node("play-game-builds").node(Integer.toUnsignedString(title.hashCode(), 16));
        // Each saved custom build is a child node holding name, version, loader and link. Entries
        // for which customPack returns null are skipped, and an unreadable store leaves only the
        // bundled builds.
        Preferences savedCustom = savedBuilds.node("custom");
        try {
            for (String id : savedCustom.childrenNames()) {
                Preferences node = savedCustom.node(id);
                Pack build = customPack(node.get("name", ""), node.get("version", ""),
                        node.get("loader", ""), node.get("link", ""));
                if (build != null) {
                    builds.add(build);
                }
            }
        } catch (BackingStoreException ignored) {
        }
        // Keyed by identity, so only the exact Pack objects created for official versions are
        // found, whatever Pack's equals does. Membership in this map is what marks a combo item as
        // an official version rather than a build.
        IdentityHashMap<Pack, MinecraftVersions.Version> officialPacks = new IdentityHashMap<>();
        JComboBox<Pack> packChoice = new JComboBox<>();
        styleSelect(packChoice);
        // The prototype sizes the combo from a sample version and loader string instead of
        // measuring the real items as they stream in.
        packChoice.setPrototypeDisplayValue(new Pack("", "Minecraft 1.21.11",
                "Fabric", "", ""));
        packChoice.getAccessibleContext().setAccessibleName(text("Версія Minecraft", "Minecraft version"));
        JPanel packPanel = new JPanel(new GridLayout(0, 1, 0, 4));
        packPanel.setOpaque(false);
        JLabel versionLabel = label(text("Версія Minecraft", "Minecraft version"));
        versionLabel.setLabelFor(packChoice);
        packPanel.add(versionLabel);
        packPanel.add(packChoice);
        JButton download = new JButton(text("Завантажити збірку", "Download build"));
        styleButton(download, BLUE, TEXT);
        MinecraftChrome.button(download, new Color(40, 115, 176), TEXT);
        addIcon(download, "download");
        compactDockButton(download, 119);
        JPanel buildsPage = new JPanel(new BorderLayout());
        buildsPage.setOpaque(false);
        content.add(buildsPage, "builds");

        // A 5 px bar with a custom UI that draws a rounded track and fills it by percent complete.
        // For example, 40% on a 300 px bar fills 120 px. The fill is never narrower than the bar's
        // height, so a small value still shows a round cap.
        JProgressBar progress = new JProgressBar(0, 100);
        progress.setPreferredSize(new Dimension(1, 5));
        progress.setBorderPainted(false);
        progress.setOpaque(false);
        progress.setUI(new BasicProgressBarUI() {
            @Override
            protected void paintDeterminate(Graphics graphics, JComponent component) {
                paintTrack(graphics, component, 0,
                        (int) Math.round(component.getWidth() * progress.getPercentComplete()));
            }

            @Override
            protected void paintIndeterminate(Graphics graphics, JComponent component) {
                // getBox gives the bouncing segment of the indeterminate animation. When it is
                // null, nothing is filled.
                Rectangle box = getBox(null);
                paintTrack(graphics, component, box == null ? 0 : box.x,
                        box == null ? 0 : box.width);
            }

            private void paintTrack(Graphics graphics, JComponent component, int x, int width) {
                Graphics2D graphics2D = (Graphics2D) graphics.create();
                graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
                int height = component.getHeight();
                graphics2D.setColor(new Color(49, 69, 93));
                graphics2D.fillRoundRect(0, 0, component.getWidth(), height, height, height);
                if (width > 0) {
                    graphics2D.setColor(ACCENT);
                    graphics2D.fillRoundRect(x, 0, Math.max(height, width), height, height, height);
                }
                graphics2D.dispose();
            }
        });
        // The bar stays hidden until an install or launch starts. Several handlers treat its
        // visibility as the "work in progress" flag.
        progress.setVisible(false);
        // Blocked while work is in progress, because choosing a language rebuilds the frame and
        // disposes this one. The choice is saved, then show runs with this frame as previous.
        languageButton.addActionListener(event -> {
            if (progress.isVisible()) {
                JOptionPane.showMessageDialog(frame,
                        text("Зачекай, поки завершиться завантаження або встановлення.",
                                "Wait for the download or installation to finish."));
                return;
            }
            language.showMenu(languageButton, selected -> {
                language = selected;
                language.save();
                show(project, frame);
            });
        });
        // The shared packs folder under the user's home directory. Builds without their own
        // installed directory open this one.
        Path packDirectory = Path.of(System.getProperty("user.home"), "Play-Game", "packs");
        JButton openPacks = button(text("Папка збірок", "Builds folder"));
        addIcon(openPacks, "folder");
        // Opens the selected build's own install directory when it is installable and installed,
        // and otherwise the shared packs folder. The folder is created first, and any failure
        // shows the target path in a dialog instead.
        openPacks.addActionListener(event -> {
            Pack selected = (Pack) packChoice.getSelectedItem();
            Path target = selected != null && selected.installable() && selected.installed()
                    ? PackInstall.directory(selected.installKey(), selected.managed()) : packDirectory;
            try {
                Files.createDirectories(target);
                SystemOpen.folder(target);
            } catch (IOException | RuntimeException exception) {
                JOptionPane.showMessageDialog(frame, target.toString());
            }
        });
        dockActions.add(openPacks);
        JButton addCustomPack = button(text("Додати свою збірку", "Add my build"));
        addIcon(addCustomPack, "plus");
        dockActions.add(addCustomPack);
        dockActions.add(openGame);
        for (AbstractButton button : new AbstractButton[] { openPacks, addCustomPack, openGame }) {
            MinecraftChrome.button(button, new Color(91, 101, 106), TEXT);
            button.setBorder(BorderFactory.createEmptyBorder(8, 13, 8, 15));
        }
        // One-element arrays act as mutable holders, so lambdas wired now can call code assigned
        // later. The no-op defaults are replaced below before the frame becomes visible.
        Runnable[] showBuildPage = { () -> {
        } };
        // The current build starts as the first bundled or custom build, or null when there is
        // none.
        Pack[] currentBuild = { builds.isEmpty() ? null : builds.get(0) };
        Runnable[] refreshHomeBuild = { () -> {
        } };
        // Ignored while work is in progress. The node name is a name-based UUID of the link, so
        // saving the same link again overwrites the same node instead of adding a second one. If
        // saving fails, the add is cancelled before the list changes.
        addCustomPack.addActionListener(event -> {
            if (progress.isVisible()) {
                return;
            }
            Pack custom = askForCustomBuild(frame);
            if (custom == null) {
                return;
            }
            try {
                Preferences node = savedCustom.node(UUID.nameUUIDFromBytes(
                        custom.link().getBytes(StandardCharsets.UTF_8)).toString());
                node.put("name", custom.name());
                node.put("version", custom.version());
                node.put("loader", custom.loader());
                node.put("link", custom.link());
                node.flush();
            } catch (BackingStoreException | SecurityException exception) {
                JOptionPane.showMessageDialog(frame,
                        text("Не вдалося зберегти власну збірку.", "Could not save your build."));
                return;
            }
            // Removes any earlier personal build with the same link from both the list and the
            // combo. Iterating a copy allows removing from builds inside the loop. The new build
            // then goes first in the combo and is selected.
            for (Pack existing : List.copyOf(builds)) {
                if (existing.link().equals(custom.link()) && existing.personal()) {
                    builds.remove(existing);
                    packChoice.removeItem(existing);
                }
            }
            builds.add(custom);
            packChoice.insertItemAt(custom, 0);
            packChoice.setSelectedItem(custom);
            showBuildPage[0].run();
        });
        JPanel packRow = new JPanel(new GridLayout(1, 2, 12, 0));
        packRow.setOpaque(false);
        packRow.add(packPanel);
        packRow.add(serverPanel);
        JPanel buildControls = new JPanel(new BorderLayout(14, 0));
        buildControls.setOpaque(false);
        buildControls.add(packRow);
        // Index 0 places the download button before Connect in the right-aligned row.
        serverButtons.add(download, 0);
        JPanel buildActions = new JPanel(new BorderLayout());
        buildActions.setOpaque(false);
        buildActions.add(serverButtons, BorderLayout.SOUTH);
        buildControls.add(buildActions, BorderLayout.EAST);
        JPanel buildForm = new JPanel(new BorderLayout(0, 7));
        buildForm.setOpaque(false);
        buildForm.add(buildControls);
        buildForm.add(dockActions, BorderLayout.SOUTH);
        actions.add(buildForm);

        JPanel status = new JPanel(new BorderLayout(0, 5));
        status.setOpaque(false);
        JPanel topLine = new JPanel(new BorderLayout(10, 0));
        topLine.setOpaque(false);
        progressMessage.setFont(progressMessage.getFont().deriveFont(Font.PLAIN, 11f));
        progressMessage.setForeground(MUTED);
        JLabel percent = label("");
        percent.setFont(percent.getFont().deriveFont(Font.PLAIN, 11f));
        percent.setForeground(MUTED);
        percent.setHorizontalAlignment(SwingConstants.RIGHT);
        JLabel installSpinner = label("◌");
        installSpinner.setForeground(ACCENT);
        JPanel messagePanel = new JPanel(new BorderLayout(6, 0));
        messagePanel.setOpaque(false);
        messagePanel.add(installSpinner, BorderLayout.WEST);
        messagePanel.add(progressMessage);
        topLine.add(messagePanel);
        JPanel mediaPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        mediaPanel.setOpaque(false);
        JToggleButton mute = new JToggleButton(text("Вимкнути звук", "Mute"));
        styleButton(mute, false);
        mute.setFont(mute.getFont().deriveFont(Font.PLAIN, 11f));
        mute.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
        mute.setVisible(false);
        mediaPanel.add(mute);
        mediaPanel.add(percent);
        topLine.add(mediaPanel, BorderLayout.EAST);
        // Shows "…" while the bar is indeterminate, and otherwise the value followed by %. It
        // listens to both value changes and the indeterminate flag, and hiding the bar clears the
        // text.
        Runnable updatePercent = () -> percent.setText(progress.isIndeterminate()
                ? "…" : progress.getValue() + "%");
        progress.addChangeListener(event -> updatePercent.run());
        progress.addPropertyChangeListener("indeterminate", event -> updatePercent.run());
        progress.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentHidden(ComponentEvent event) {
                percent.setText("");
            }
        });
        status.add(topLine, BorderLayout.NORTH);
        status.add(progress, BorderLayout.SOUTH);
        // The whole status area stays hidden until an action turns it on. openPack and the
        // download handler do this before starting work.
        status.setVisible(false);
        actions.add(status, BorderLayout.SOUTH);
        JPanel informationPanel = new JPanel(new GridLayout(0, 1, 0, 11));
        informationPanel.setOpaque(false);
        JPanel serverCard = MinecraftChrome.panel(new BorderLayout(9, 0), MinecraftChrome.Material.IRON);
        serverCard.setBorder(BorderFactory.createEmptyBorder(9, 12, 9, 12));
        JPanel serverDetails = new JPanel(new GridLayout(0, 1));
        serverDetails.setOpaque(false);
        JLabel serverLabel = label(text("Ігровий сервер", "Game server"));
        serverLabel.setForeground(MUTED);
        serverLabel.setFont(serverLabel.getFont().deriveFont(Font.PLAIN, 11f));
        JLabel serverName = label("");
        serverName.setFont(serverName.getFont().deriveFont(Font.BOLD, 13f));
        serverDetails.add(serverLabel);
        serverDetails.add(serverName);
        serverCard.add(serverDetails);
        Color statusColor = new Color(132, 223, 182);
        JLabel serverIndicatorIcon = label("");
        serverIndicatorIcon.setHorizontalAlignment(SwingConstants.CENTER);
        serverIndicatorIcon.setIcon(glyphIcon("servers"));
        serverIndicatorIcon.setForeground(statusColor);
        JPanel serverIndicator = roundedPanel(new BorderLayout(), new Color(32, 72, 66));
        serverIndicator.setPreferredSize(new Dimension(31, 31));
        serverIndicator.add(serverIndicatorIcon);
        serverCard.add(serverIndicator, BorderLayout.WEST);
        JLabel playersNumber = serverMetric("players", statusColor);
        JLabel pingValue = serverMetric("latency", statusColor);
        JLabel statusMessage = serverMetric(null, MUTED);
        JPanel playersIndicator = roundedPanel(new BorderLayout(), new Color(36, 76, 69));
        playersIndicator.add(playersNumber);
        JPanel pingIndicator = roundedPanel(new BorderLayout(), new Color(43, 58, 72));
        pingIndicator.add(pingValue);
        JButton copyAddress = new JButton(text("Копіювати IP", "Copy IP"));
        styleButton(copyAddress, new Color(54, 70, 86), TEXT);
        MinecraftChrome.button(copyAddress, new Color(84, 95, 103), TEXT);
        addIcon(copyAddress, "copy");
        copyAddress.setFont(copyAddress.getFont().deriveFont(Font.PLAIN, 11f));
        copyAddress.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
        copyAddress.addActionListener(event -> copyAddress(frame, (Server) serverChoice.getSelectedItem()));
        JPanel indicators = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        indicators.setOpaque(false);
        indicators.add(statusMessage);
        indicators.add(playersIndicator);
        indicators.add(pingIndicator);
        indicators.add(copyAddress);
        JPanel indicatorHost = new JPanel(new GridBagLayout());
        indicatorHost.setOpaque(false);
        indicatorHost.add(indicators);
        serverCard.add(indicatorHost, BorderLayout.EAST);
        // Resets the server card to a checking state, then asks the browser for the selected
        // server's status. A null result means no response. The player count shows only when
        // connected is 0 or more and slots is above 0, so 3 / 20 shows but 0 slots hides it. Ping
        // shows for any non-null result.
        Runnable refreshServerStatus = () -> {
            Server selected = (Server) serverChoice.getSelectedItem();
            String selectedAddress = selected == null ? text("Сервери ще не додано", "No servers yet") : selected.address();
            serverName.setText(selectedAddress);
            serverName.setToolTipText(selected == null ? null : selectedAddress);
            copyAddress.setEnabled(selected != null);
            playersIndicator.setVisible(false);
            pingIndicator.setVisible(false);
            statusMessage.setVisible(selected != null);
            statusMessage.setText(text("Перевіряємо стан…", "Checking status…"));
            browser.feature(selected, result -> {
                boolean online = result != null && result.connected() >= 0 && result.slots() > 0;
                playersIndicator.setVisible(online);
                pingIndicator.setVisible(result != null);
                statusMessage.setVisible(result == null);
                if (result == null) {
                    statusMessage.setText(text("Немає відповіді", "No response"));
                } else {
                    if (online) {
                        playersNumber.setText(result.connected() + " / " + result.slots()
                                + text(" гравців", " players"));
                    }
                    pingValue.setText(result.milliseconds() + text(" мс", " ms"));
                }
            });
        };
        // Every selection change refreshes both the status card and the browser. The direct call
        // below fills the card once at startup.
        serverChoice.addActionListener(event -> {
            refreshServerStatus.run();
            browser.refresh();
        });
        refreshServerStatus.run();
        informationPanel.add(serverCard);

        JPanel southArea = new JPanel(new BorderLayout(0, 18));
        southArea.setOpaque(false);
        southArea.add(informationPanel, BorderLayout.NORTH);
        homeMain.add(southArea, BorderLayout.SOUTH);

        JPanel buildPanel = overviewCard(text("Збірка клієнта", "Client build"),
                "", "", menuButtons.get("builds"));
        buildPanel.setPreferredSize(new Dimension(10, 190));
        // Keeps the build card at 43% of the home height, clamped to 122 to 265. For example, 500
        // px gives 215, and 700 px gives 301, clamped to 265.
        home.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent event) {
                int height = Math.max(122, Math.min(265, (int) (home.getHeight() * 0.43)));
                if (buildPanel.getPreferredSize().height != height) {
                    buildPanel.setPreferredSize(new Dimension(10, height));
                    homeMain.revalidate();
                }
            }
        });
        // Re-wire the card's own action button: it adds a build or opens the builds page.
        BorderLayout buildLayout = (BorderLayout) buildPanel.getLayout();
        // These casts require overviewCard to place a JPanel in CENTER and a JButton in SOUTH of a
        // BorderLayout. Anything else there throws ClassCastException.
        JPanel buildText = (JPanel) buildLayout.getLayoutComponent(BorderLayout.CENTER);
        JButton manageBuilds = (JButton) buildLayout.getLayoutComponent(BorderLayout.SOUTH);
        // Removing the card's original listeners means only the handler added below runs on a
        // click.
        for (ActionListener listener : manageBuilds.getActionListeners()) {
            manageBuilds.removeActionListener(listener);
        }
        // The button is moved into a left-aligned FlowLayout so it keeps its preferred width
        // instead of stretching across the SOUTH slot.
        buildPanel.remove(manageBuilds);
        JPanel buildActionHost = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        buildActionHost.setOpaque(false);
        buildActionHost.add(manageBuilds);
        buildPanel.add(buildActionHost, BorderLayout.SOUTH);
        // With no builds, the button behaves like "Add my build". Otherwise it opens the builds
        // page through its navigation toggle, so the toggle's selection stays in step.
        manageBuilds.addActionListener(event -> {
            if (builds.isEmpty()) {
                addCustomPack.doClick();
            } else {
                menuButtons.get("builds").doClick();
            }
        });
        // Rebuilds the card's text from currentBuild. The description appears in a scroll pane
        // only when it is not blank, and setCaretPosition(0) keeps it scrolled to the top. The
        // action button shows only when there is no build.
        refreshHomeBuild[0] = () -> {
            Pack selected = currentBuild[0];
            buildText.removeAll();
            buildText.add(wrapping(selected == null ? text("Збірки ще не додано", "No builds have been added") : overviewBuildName(selected) + " · "
                    + loaderName(selected.loader()), 23f, Font.BOLD, new Color(248, 214, 151)), BorderLayout.NORTH);
            if (selected != null) {
                JPanel details = new JPanel(new BorderLayout(0, 7));
                details.setOpaque(false);
                JPanel badges = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
                badges.setOpaque(false);
                JLabel edition = label("Minecraft Java");
                edition.setFont(edition.getFont().deriveFont(Font.PLAIN, 11f));
                edition.setOpaque(true);
                edition.setBackground(SURFACE);
                edition.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
                badges.add(edition);
                details.add(badges, BorderLayout.NORTH);
                if (!selected.description().isBlank()) {
                    JTextArea descriptionText = wrapping(selected.description(), 13f, Font.PLAIN, MUTED);
                    descriptionText.setMargin(new Insets(0, 0, 4, 7));
                    descriptionText.getAccessibleContext().setAccessibleName(
                            text("Опис збірки", "Build description"));
                    JScrollPane descriptionScroll = scroll(descriptionText);
                    descriptionScroll.setOpaque(false);
                    descriptionScroll.getViewport().setOpaque(false);
                    details.add(descriptionScroll);
                    descriptionText.setCaretPosition(0);
                }
                buildText.add(details);
            }
            buildActionHost.setVisible(selected == null);
            manageBuilds.setText(text("Додати збірку", "Add build"));
            manageBuilds.getAccessibleContext().setAccessibleName(manageBuilds.getText());
            buildText.revalidate();
            buildText.repaint();
        };
        refreshHomeBuild[0].run();
        homeMain.add(buildPanel, BorderLayout.CENTER);

        // The pack combo and download button stay disabled until the combo has been filled below.
        packChoice.setEnabled(false);
        download.setText(text("Встановити", "Install"));
        download.setEnabled(false);
        // The saved selection is either a build's link or a managed build's id. An empty string
        // matches nothing real.
        String chosenPack = savedBuilds.get("selected", "");
        // Stays true while the combo is filled programmatically. Adding the first item to an empty
        // JComboBox selects it and fires an action event, and without this flag that automatic
        // selection would overwrite the saved choice.
        boolean[] ignoreChoice = { true };
        // Makes pack the current build. A managed build with a server address selects the server
        // whose address matches ignoring case, or adds one named after the address and enables the
        // combo. The saved selection stores the managed id or the link, except while ignoreChoice
        // is set.
        Consumer<Pack> changeBuild = pack -> {
            currentBuild[0] = pack;
            if (pack.managed() != null) {
                if (!ignoreChoice[0]) {
                    savedBuilds.put("selected", pack.managed().id());
                }
                String serverAddress = pack.managed().server();
                if (!serverAddress.isBlank()) {
                    Server server = servers.stream()
                            .filter(candidate -> candidate.address().equalsIgnoreCase(serverAddress))
                            .findFirst().orElse(null);
                    if (server == null) {
                        server = new Server(serverAddress, serverAddress);
                        servers.add(server);
                        serverChoice.addItem(server);
                        serverChoice.setEnabled(true);
                    }
                    serverChoice.setSelectedItem(server);
                }
            } else if (!ignoreChoice[0]) {
                savedBuilds.put("selected", pack.link());
            }
            refreshHomeBuild[0].run();
        };
        // For an official version, ready means that version is installed. For a build, it means
        // installable and installed. Download is enabled for any official version or any
        // installable build.
        Runnable updatePackAction = () -> {
            Pack selected = (Pack) packChoice.getSelectedItem();
            MinecraftVersions.Version version = officialPacks.get(selected);
            boolean ready = version != null ? MinecraftVersions.isInstalled(version.id())
                    : selected != null && selected.installable() && selected.installed();
            styleVersionAction(download, ready);
            download.setEnabled(version != null || selected != null && selected.installable());
            if (ready && version == null) {
                download.setToolTipText(text("Відкрити збірку у Minecraft Launcher",
                        "Open the build in Minecraft Launcher"));
            }
        };
        // Official versions never change the current build. Picking one by hand only clears the
        // saved selection. The action button is left alone while work is in progress, so an
        // install keeps its state.
        packChoice.addActionListener(event -> {
            Pack selected = (Pack) packChoice.getSelectedItem();
            if (selected != null) {
                if (!officialPacks.containsKey(selected)) {
                    changeBuild.accept(selected);
                } else if (!ignoreChoice[0]) {
                    savedBuilds.remove("selected");
                }
            }
            if (!progress.isVisible()) {
                updatePackAction.run();
            }
        });
        // Ignored during work or for packs that cannot be installed. An installed pack opens its
        // launch view, unless the button carries the build-update client property set to TRUE, in
        // which case it goes through installPack like a fresh install. On completion the action
        // and the builds page are refreshed.
        BiConsumer<Pack, JButton> openPack = (pack, action) -> {
            if (progress.isVisible() || !pack.installable()) {
                return;
            }
            packChoice.setSelectedItem(pack);
            if (pack.installed() && !Boolean.TRUE.equals(action.getClientProperty("build-update"))) {
                showPackLaunch(frame, pack);
                return;
            }
            status.setVisible(true);
            download.setEnabled(false);
            installPack(pack, action, packChoice, progress, progressMessage,
                    () -> {
                        updatePackAction.run();
                        showBuildPage[0].run();
                    });
        };
        // Replaces the builds page with a fresh one built from the current list. Selecting an
        // entry there drives packChoice, and opening one runs openPack.
        showBuildPage[0] = () -> {
            buildsPage.removeAll();
            buildsPage.add(buildsPage(builds, packChoice::setSelectedItem, openPack));
            buildsPage.revalidate();
            buildsPage.repaint();
        };
        showBuildPage[0].run();
        // Only installable builds enter the combo, and then the saved link is reselected if it is
        // present. ignoreChoice is still true here, so these selections update currentBuild
        // without rewriting the saved choice.
        builds.stream().filter(Pack::installable).forEach(packChoice::addItem);
        builds.stream().filter(pack -> pack.installable() && pack.link().equals(chosenPack))
                .findFirst().ifPresent(packChoice::setSelectedItem);
        ignoreChoice[0] = false;
        packChoice.setEnabled(packChoice.getItemCount() > 0);
        updatePackAction.run();
        // Chooses by item kind: builds go through openPack, installed official versions launch
        // through playMinecraft, and other official versions are installed first. Clicks are
        // ignored while work is in progress.
        download.addActionListener(event -> {
            Pack selected = (Pack) packChoice.getSelectedItem();
            if (selected == null || progress.isVisible()) {
                return;
            }
            MinecraftVersions.Version official = officialPacks.get(selected);
            if (official == null) {
                openPack.accept(selected, download);
            } else if (MinecraftVersions.isInstalled(official.id())) {
                // A JVM system property overrides the project's minecraft_client_id, and the empty
                // string is the default.
                String clientId = System.getProperty("playgame.minecraft.clientId",
                        project.getProperty("minecraft_client_id", ""));
                status.setVisible(true);
                playMinecraft(frame, official, clientId, download, packChoice, progress,
                        progressMessage, updatePackAction);
            } else {
                status.setVisible(true);
                installOfficialVersion(official, download, packChoice, progress, progressMessage,
                        mute, updatePackAction);
            }
        });
        // Each official version becomes a Pack named "Minecraft" with the version id as its
        // version, and is recorded in officialPacks. If the catalogue fails, only a tooltip on the
        // version label explains it.
        new SwingWorker<List<MinecraftVersions.Version>, Void>() {
            @Override
            protected List<MinecraftVersions.Version> doInBackground() throws Exception {
                return MinecraftVersions.catalog();
            }

            @Override
            protected void done() {
                try {
                    List<MinecraftVersions.Version> versions = get();
                    ignoreChoice[0] = true;
                    try {
                        for (MinecraftVersions.Version version : versions) {
                            Pack item = new Pack("Minecraft", version.id(), "", "", "");
                            officialPacks.put(item, version);
                            packChoice.addItem(item);
                        }
                    } finally {
                        ignoreChoice[0] = false;
                    }
                    // The combo and button are re-enabled only when no work is running, so a
                    // finished catalogue load does not unlock controls in the middle of an
                    // install.
                    if (!progress.isVisible()) {
                        packChoice.setEnabled(packChoice.getItemCount() > 0);
                        updatePackAction.run();
                    }
                } catch (ExecutionException exception) {
                    versionLabel.setToolTipText(text(
                            "Не вдалося завантажити список офіційних версій.",
                            "Could not load the official version list."));
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                }
            }
        }.execute();
        // Managed builds are appended to both the list and the combo, and the one whose id equals
        // the saved selection is remembered. An empty catalogue or a failure leaves everything as
        // it was.
        new SwingWorker<List<ManagedBuild>, Void>() {
            @Override
            protected List<ManagedBuild> doInBackground() throws Exception {
                return ManagedBuild.catalog();
            }

            @Override
            protected void done() {
                try {
                    List<ManagedBuild> managedBuilds = get();
                    if (managedBuilds.isEmpty()) {
                        return;
                    }
                    Pack selected = null;
                    ignoreChoice[0] = true;
                    try {
                        for (ManagedBuild managedBuild : managedBuilds) {
                            Pack pack = new Pack(managedBuild.title(), managedBuild.version(),
                                    managedBuild.loader(), "", managedBuild.description(), managedBuild);
                            builds.add(pack);
                            packChoice.addItem(pack);
                            if (managedBuild.id().equals(chosenPack)) {
                                selected = pack;
                            }
                        }
                    } finally {
                        ignoreChoice[0] = false;
                    }
                    // Reselects only if the stored choice still equals the value read at startup,
                    // so a build the user picked while the catalogue loaded is not overridden.
                    if (selected != null && savedBuilds.get("selected", "").equals(chosenPack)
                            && !progress.isVisible()) {
                        packChoice.setSelectedItem(selected);
                    }
                    if (!progress.isVisible()) {
                        packChoice.setEnabled(packChoice.getItemCount() > 0);
                        updatePackAction.run();
                    }
                    showBuildPage[0].run();
                } catch (ExecutionException ignored) {
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                }
            }
        }.execute();

        // The help page receives the same combos and buttons that the dock uses.
        content.add(connectionGuide(frame, serverChoice, packChoice, download, play), "help");

        JPanel footer = new JPanel(new BorderLayout(0, 8));
        footer.setOpaque(false);
        footer.setBorder(BorderFactory.createEmptyBorder(0, 32, 14, 15));
        JPanel bottom = new JPanel(new BorderLayout());
        bottom.setOpaque(false);
        bottom.add(footer);
        // The resize corner sits at the right edge of the bottom strip and is given the frame to
        // act on.
        bottom.add(resizeCorner(frame), BorderLayout.EAST);
        root.add(bottom, BorderLayout.SOUTH);
        footer.add(actions, BorderLayout.SOUTH);
        String sponsored = project.getProperty("sponsored_feed");
        if (sponsored != null) {
            // Sponsored content is loaded only when the project names a feed. It receives the same
            // browser as the servers page and the bottom area to place content in.
            loadSponsored(frame, footer, browser, sponsored);
        }

        frame.setContentPane(root);
        // Connect is the default button, so Enter in the window connects to the selected server.
        frame.getRootPane().setDefaultButton(play);
        frame.setSize(1280, 760);
        frame.setMinimumSize(new Dimension(940, 560));
        // A new window is centred. A rebuilt one takes the old frame's bounds and maximised state,
        // and the old frame is disposed only after the new one is visible, so a window stays on
        // screen throughout.
        if (previous == null) {
            frame.setLocationRelativeTo(null);
        } else {
            frame.setBounds(previous.getBounds());
            frame.setExtendedState(previous.getExtendedState());
        }
        frame.setVisible(true);
        if (previous != null) {
            previous.dispose();
        }
        // The initial browser refresh runs once the window is showing.
        browser.refresh();
    }

    /*
     * Builds the custom window chrome and the profile card of a Swing launcher window. The title bar
     * drags the frame, maximizes it on a double-click and draws its own minimize, maximize and close
     * buttons; a corner label resizes the frame. Smaller helpers style buttons, format a build name
     * and load a localized cosmetic catalog from JSON resources. The profile card keeps its mutable
     * state in one-element arrays shared by its listeners. Forum sign-in and profile changes run in
     * SwingWorkers, and their results are applied in done() on the event thread. The signed-in skin
     * and cape go into appearanceForGame, which sign-out clears.
     */

    /**
     * Returns a bar with a stretchable drag area on the left and, on the right, the given language
     * button followed by minimize, maximize and close buttons.
     */
    private static JPanel windowChrome(JFrame frame, JButton languageButton) {
        JPanel chrome = new JPanel(new BorderLayout());
        chrome.setOpaque(false);
        JLabel drag = label("");
        drag.setPreferredSize(new Dimension(1, 26));
        // Checks the MAXIMIZED_BOTH bits, so a window maximized in either direction is restored to
        // NORMAL; the double-click handler and the □ button share this toggle.
        Runnable toggleMaximize = () -> frame.setExtendedState(
                (frame.getExtendedState() & Frame.MAXIMIZED_BOTH) != 0 ? Frame.NORMAL : Frame.MAXIMIZED_BOTH);
        MouseAdapter windowDrag = new MouseAdapter() {
            // Offset of the press point from the frame's top-left corner, so the same point stays
            // under the cursor while dragging.
            private Point origin;

            @Override public void mousePressed(MouseEvent event) {
                origin = new Point(event.getXOnScreen() - frame.getX(), event.getYOnScreen() - frame.getY());
            }

            @Override public void mouseDragged(MouseEvent event) {
                // Dragging is ignored before any press and while maximized. Example: press at
                // screen (500,300) with the frame at (400,250) gives origin (100,50); dragging to
                // (520,310) moves the frame to (420,260).
                if (origin != null
                        && (frame.getExtendedState() & Frame.MAXIMIZED_BOTH) == 0) {
                    frame.setLocation(event.getXOnScreen() - origin.x, event.getYOnScreen() - origin.y);
                }
            }

            @Override public void mouseClicked(MouseEvent event) {
                if (event.getClickCount() == 2) {
                    toggleMaximize.run();
                }
            }
        };
        drag.addMouseListener(windowDrag);
        drag.addMouseMotionListener(windowDrag);
        chrome.add(drag);

        JPanel controls = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 1));
        controls.setOpaque(false);
        controls.add(languageButton);
        // ORs ICONIFIED into the current state instead of replacing it, so the maximized bits are
        // kept when the window is restored.
        controls.add(windowButton("−", text("Згорнути", "Minimize"),
                () -> frame.setExtendedState(frame.getExtendedState() | Frame.ICONIFIED)));
        controls.add(windowButton("□", text("Змінити розмір", "Toggle maximize"), toggleMaximize));
        // Posts a WINDOW_CLOSING event rather than disposing directly, so the frame's own close
        // handling runs.
        controls.add(windowButton("×", text("Закрити", "Close"),
                () -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING))));
        chrome.add(controls, BorderLayout.EAST);
        return chrome;
    }

    /**
     * Base styling comes first; the font size and padding are set last so they override whatever
     * the two earlier calls set.
     */
    private static void styleNavigation(AbstractButton button) {
        styleButton(button, false);
        MinecraftChrome.button(button, new Color(95, 102, 104), TEXT);
        button.setFont(button.getFont().deriveFont(12.0f));
        button.setBorder(BorderFactory.createEmptyBorder(6, 10, 6, 10));
    }

    /**
     * The icon string only selects one of three drawings inside a fixed 14×14 icon; any other
     * value paints nothing. The tooltip also serves as the accessible name, because the button has
     * no text.
     */
    private static JButton windowButton(String icon, String tooltip, Runnable action) {
        JButton button = new JButton();
        button.setIcon(new Icon() {
            @Override public int getIconWidth() { return 14; }
            @Override public int getIconHeight() { return 14; }

            @Override public void paintIcon(Component component, Graphics graphics, int x, int y) {
                // Works on a copy of the Graphics so that translate, stroke and hints do not leak
                // to the caller; the copy is disposed at the end.
                Graphics2D g = (Graphics2D) graphics.create();
                g.translate(x, y);
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // The colour is chosen at each paint from the rollover state, which works because
                // rollover is enabled below and Swing repaints on hover.
                g.setColor(button.getModel().isRollover() ? TEXT : MUTED);
                g.setStroke(new BasicStroke(1.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                switch (icon) {
                    case "−" -> g.drawLine(3, 8, 11, 8);
                    case "□" -> g.drawRect(3, 3, 8, 8);
                    case "×" -> {
                        g.drawLine(3, 3, 11, 11);
                        g.drawLine(3, 11, 11, 3);
                    }
                    default -> {
                    }
                }
                g.dispose();
            }
        });
        button.setRolloverEnabled(true);
        button.setPreferredSize(new Dimension(36, 24));
        button.setForeground(MUTED);
        button.setContentAreaFilled(false);
        button.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));
        button.getAccessibleContext().setAccessibleName(tooltip);
        button.setToolTipText(tooltip);
        button.addActionListener(event -> action.run());
        return button;
    }

    /**
     * While the frame is not maximized, dragging sets the frame size to the cursor's distance from
     * the frame origin, clamped by the minimum size. Example: frame at (100,100) with a 800×500
     * minimum and the cursor at (700,900) gives width max(800,600)=800 and height
     * max(500,800)=800.
     */
    private static JComponent resizeCorner(JFrame frame) {
        JLabel corner = label("◢");
        corner.setForeground(new Color(122, 155, 190));
        corner.setHorizontalAlignment(SwingConstants.RIGHT);
        corner.setVerticalAlignment(SwingConstants.BOTTOM);
        corner.setPreferredSize(new Dimension(17, 15));
        corner.setCursor(Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR));
        corner.addMouseMotionListener(new MouseMotionAdapter() {
            @Override public void mouseDragged(MouseEvent event) {
                if ((frame.getExtendedState() & Frame.MAXIMIZED_BOTH) != 0) {
                    return;
                }
                Dimension minimum = frame.getMinimumSize();
                frame.setSize(Math.max(minimum.width, event.getXOnScreen() - frame.getX()),
                        Math.max(minimum.height, event.getYOnScreen() - frame.getY()));
            }
        });
        return corner;
    }

    private static String overviewBuildName(Pack pack) {
        // Drops a trailing version (after whitespace, "на" or a separator) so it is not shown twice.
        String versionSuffix = "(?:\\s+(?:на\\s+)?|\\s*[·–—]\\s*)" + Pattern.quote(pack.version()) + "$";
        // (?iu) makes the suffix match case-insensitive with Unicode case folding. Only the first
        // match is removed, and the $ anchor limits it to the end.
        String name = pack.name().strip().replaceFirst("(?iu)" + versionSuffix, "").strip();
        // If the name consisted only of a separator and the version, stripping leaves nothing, so
        // the untouched name is used instead.
        if (name.isEmpty()) {
            name = pack.name();
        }
        return name + " · " + pack.version();
    }

    /**
     * Sets the preferred size after the font and border change, so the measurement reflects them:
     * width is at least minWidth (otherwise the natural width plus 4), and height is at least 32.
     */
    private static void compactDockButton(AbstractButton button, int minWidth) {
        button.setFont(button.getFont().deriveFont(Font.BOLD, 12.0f));
        button.setBorder(BorderFactory.createEmptyBorder(5, 8, 5, 8));
        button.setIconTextGap(5);
        Dimension size = button.getPreferredSize();
        button.setPreferredSize(new Dimension(Math.max(minWidth, size.width + 4), Math.max(32, size.height)));
    }

    /**
     * Reads the classpath resource "/<key>.json", an object mapping each id to an object with "uk"
     * and "en" names. Returns the ids in file order with the name for the current language. A
     * missing resource gives an empty map; an IOException returns whatever entries were read so
     * far.
     */
    private static Map<String, String> cosmeticCatalog(String key) {
        Map<String, String> choices = new LinkedHashMap<>();
        try (InputStream stream = Launcher.class.getResourceAsStream("/" + key + ".json")) {
            if (stream == null) {
                return choices;
            }
            JsonObject catalog = JsonParser.parseReader(new InputStreamReader(stream,
                    StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : catalog.entrySet()) {
                JsonObject names = entry.getValue().getAsJsonObject();
                choices.put(entry.getKey(),
                        names.get(language == LauncherLanguage.UK ? "uk" : "en").getAsString());
            }
        } catch (IOException ignored) {
        }
        return choices;
    }

    /**
     * Builds the profile card: heading with an identity chip, a scaled portrait, skin/cape
     * buttons, store, nickname and forum buttons, and a status line. All sign-in and profile state
     * lives in the local arrays and closures created here.
     */
    private static JPanel profileCard(JFrame frame) {
        JPanel card = MinecraftChrome.panel(new BorderLayout(0, 10), MinecraftChrome.Material.PROFILE);
        // A preferred height of 0 leaves the height to the parent layout; only the 285 width is a
        // request.
        card.setPreferredSize(new Dimension(285, 0));
        card.setBorder(BorderFactory.createEmptyBorder(17, 15, 14, 15));
        JLabel heading = label(text("Профіль та скін", "Profile and skin"));
        heading.setHorizontalAlignment(SwingConstants.LEFT);
        heading.setFont(heading.getFont().deriveFont(Font.BOLD, 16f));
        JLabel identityName = label(text("Гість", "Guest"));
        identityName.setHorizontalAlignment(SwingConstants.CENTER);
        identityName.setForeground(ACCENT);
        identityName.setFont(identityName.getFont().deriveFont(Font.BOLD, 12f));
        identityName.setPreferredSize(new Dimension(76, 23));
        JPanel identityChip = MinecraftChrome.panel(new BorderLayout(), MinecraftChrome.Material.IRON);
        identityChip.add(identityName, BorderLayout.CENTER);
        JPanel headingRow = new JPanel(new BorderLayout(6, 0));
        headingRow.setOpaque(false);
        headingRow.add(heading, BorderLayout.CENTER);
        headingRow.add(identityChip, BorderLayout.EAST);
        card.add(headingRow, BorderLayout.NORTH);

        // One-element arrays let the anonymous classes and lambdas below replace the portrait and
        // the account after creation, since captured locals must be effectively final.
        BufferedImage[] portrait = {image("profile-preview")};
        ForumIdentity[] signedInAccount = new ForumIdentity[1];
        JPanel portraitView = new JPanel() {
            @Override protected void paintComponent(Graphics graphics) {
                super.paintComponent(graphics);
                BufferedImage current = portrait[0];
                if (current == null || getWidth() == 0 || getHeight() == 0) {
                    return;
                }
                Graphics2D g = (Graphics2D) graphics.create();
                // Small images are pixel-art skins: scale them by whole steps without smoothing.
                boolean skin = current.getWidth() <= 128;
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, skin
                        ? RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR
                        : RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                // Fits the image inside the panel while keeping its aspect ratio. Example: a 64×64
                // skin in a 200×150 panel gives min(3.125, 2.34)=2.34, floored to 2, so it is
                // drawn at 128×128 at (36,11).
                double scale = Math.min((double) getWidth() / current.getWidth(),
                        (double) getHeight() / current.getHeight());
                // Scales below 1 are not floored, so a skin still shrinks to fit a panel smaller
                // than itself.
                if (skin && scale >= 1) {
                    scale = Math.floor(scale);
                }
                int width = (int) Math.round(current.getWidth() * scale);
                int height = (int) Math.round(current.getHeight() * scale);
                g.drawImage(current, (getWidth() - width) / 2, (getHeight() - height) / 2,
                        width, height, null);
                g.dispose();
            }
        };
        portraitView.setOpaque(false);
        card.add(portraitView);

        JPanel actions = new JPanel(new GridBagLayout());
        actions.setOpaque(false);
        GridBagConstraints c = new GridBagConstraints();
        // REMAINDER puts each component added with c on its own full-width row.
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        JLabel chooserStatus = label("");
        chooserStatus.setHorizontalAlignment(SwingConstants.CENTER);
        chooserStatus.setForeground(MUTED);
        JPanel cosmeticButtons = new JPanel(new GridLayout(1, 2, 6, 0));
        cosmeticButtons.setOpaque(false);
        JButton changeSkin = button(text("Змінити скін", "Change skin"));
        JButton changeCape = button(text("Налаштувати плащ", "Customize cape"));
        addIcon(changeSkin, "edit");
        addIcon(changeCape, "builds");
        // Both stay disabled until a forum sign-in completes; the sign-in worker's done() enables
        // them.
        changeSkin.setEnabled(false);
        changeCape.setEnabled(false);
        changeSkin.setToolTipText(text("Увійди через форум, щоб вибрати скін.",
                "Sign in on the forum to choose a skin."));
        changeCape.setToolTipText(text("Увійди через форум, щоб вибрати плащ.",
                "Sign in on the forum to choose a cape."));
        for (JButton cosmeticButton : new JButton[]{changeSkin, changeCape}) {
            MinecraftChrome.button(cosmeticButton, new Color(85, 95, 100), TEXT);
            cosmeticButton.setFont(cosmeticButton.getFont().deriveFont(Font.PLAIN, 11f));
            cosmeticButton.setBorder(BorderFactory.createEmptyBorder(6, 3, 6, 3));
            cosmeticButtons.add(cosmeticButton);
        }
        card.addComponentListener(new ComponentAdapter() {
            @Override public void componentResized(ComponentEvent event) {
                // Stack the skin/cape buttons and drop their icons when the card gets too narrow.
                int available = card.getWidth() - card.getInsets().left - card.getInsets().right;
                // Space per button when side by side with the 6-pixel gap. Example: available 250
                // gives 122; if the wider label measures 120, labelLimit is 128 and the buttons
                // stack.
                int columnWidth = (available - 6) / 2;
                int labelLimit = Math.max(changeSkin.getFontMetrics(changeSkin.getFont())
                                .stringWidth(changeSkin.getText()),
                        changeCape.getFontMetrics(changeCape.getFont()).stringWidth(changeCape.getText())) + 8;
                boolean stacked = columnWidth < labelLimit;
                // The layout is replaced only when the row count actually changes, which avoids a
                // revalidation on every resize event.
                if (((GridLayout) cosmeticButtons.getLayout()).getRows() != (stacked ? 2 : 1)) {
                    cosmeticButtons.setLayout(new GridLayout(stacked ? 2 : 1, stacked ? 1 : 2, 6, 5));
                    cosmeticButtons.revalidate();
                }
                // Icons are dropped only in the side-by-side layout when a column has less than 23
                // pixels beyond the label limit; the stacked layout keeps them.
                boolean compactWidth = !stacked && columnWidth < labelLimit + 23;
                changeSkin.setIcon(compactWidth ? null : glyphIcon("edit"));
                changeCape.setIcon(compactWidth ? null : glyphIcon("builds"));
                heading.setFont(heading.getFont().deriveFont(available < 227 ? 13f : 16f));
            }
        });
        actions.add(cosmeticButtons, c);

        // These insets apply only to components added after this point, so the cosmetic button row
        // has no top gap.
        c.insets = new Insets(5, 0, 0, 0);
        JButton store = button(text("Магазин форуму", "Forum store"));
        MinecraftChrome.button(store, new Color(91, 99, 102), new Color(247, 211, 136));
        addIcon(store, "shop");
        store.setBorder(BorderFactory.createEmptyBorder(5, 8, 5, 8));
        store.addActionListener(event -> open(frame, "https://forum.example/launcher-builder/?launcherSkins=1"));
        actions.add(store, c);

        JButton forum = button(text("Увійти на форумі", "Sign in on the forum"));
        MinecraftChrome.button(forum, new Color(85, 95, 100), TEXT);
        addIcon(forum, "external");
        forum.setBorder(BorderFactory.createEmptyBorder(5, 8, 5, 8));
        // Per-account stores keyed "member-<id>" that supply the skin and cape when the account
        // itself reports none; sign-in also passes them to importAppearance.
        Preferences forumSkins = Preferences.userNodeForPackage(Launcher.class).node("forum-skins");
        Preferences forumCapes = Preferences.userNodeForPackage(Launcher.class).node("forum-capes");
        JButton changeNickname = button(text("Змінити нік", "Change nickname"));
        MinecraftChrome.button(changeNickname, new Color(85, 95, 100), TEXT);
        addIcon(changeNickname, "edit");
        changeNickname.setBorder(BorderFactory.createEmptyBorder(5, 8, 5, 8));
        // Hidden until sign-in succeeds and hidden again on sign-out.
        changeNickname.setVisible(false);
        actions.add(changeNickname, c);

        // Requires signedInAccount[0] to be non-null. Non-null skin and cape values from the
        // account win over the stored ones, and a missing stored value becomes "".
        Runnable refreshIdentity = () -> {
            ForumIdentity account = signedInAccount[0];
            String memberKey = "member-" + account.id();
            String rememberedSkin = account.skin() == null
                    ? forumSkins.get(memberKey, "") : account.skin();
            String rememberedCape = account.cape() == null
                    ? forumCapes.get(memberKey, "") : account.cape();
            identityName.setText(account.name());
            // Clamps the chip to 76–136 pixels: a name 90 pixels wide gives 102.
            int nameWidth = Math.max(76, Math.min(136,
                    identityName.getFontMetrics(identityName.getFont()).stringWidth(account.name()) + 12));
            identityName.setPreferredSize(new Dimension(nameWidth, 23));
            headingRow.revalidate();
            identityName.setToolTipText(account.name() + " · " + account.forumName());
            // Publishes the chosen skin and cape for the game before the portrait is redrawn from
            // the same values.
            appearanceForGame = new MinecraftLaunch.Appearance(rememberedSkin, rememberedCape);
            portrait[0] = cosmeticPortrait(rememberedSkin, rememberedCape);
            portraitView.repaint();
        };

        // Sends one profile field change in the background. All four buttons are disabled until
        // done() runs, so a second change cannot start while one is in progress.
        BiConsumer<String, String> storeCosmetic = (field, value) -> {
            ForumIdentity account = signedInAccount[0];
            if (account == null) {
                return;
            }
            changeSkin.setEnabled(false);
            changeCape.setEnabled(false);
            changeNickname.setEnabled(false);
            forum.setEnabled(false);
            new SwingWorker<ForumIdentity, Void>() {
                @Override protected ForumIdentity doInBackground() throws Exception {
                    return account.change(field, value);
                }

                @Override protected void done() {
                    try {
                        // get() rethrows a failure from change() wrapped in an ExecutionException,
                        // which the catch below turns into a localized message.
                        signedInAccount[0] = get();
                        refreshIdentity.run();
                        chooserStatus.setText(text("Профіль збережено", "Profile saved"));
                    } catch (Exception failure) {
                        chooserStatus.setText(ForumIdentity.changeError(failure, language));
                    } finally {
                        // The finally block re-enables the buttons whether the change succeeded or
                        // failed.
                        changeSkin.setEnabled(true);
                        changeCape.setEnabled(true);
                        changeNickname.setEnabled(true);
                        forum.setEnabled(true);
                    }
                }
            }.execute();
        };
        changeNickname.addActionListener(event -> {
            if (signedInAccount[0] == null) {
                return;
            }
            // A null result means no nickname was chosen, so nothing is sent.
            String nickname = signedInAccount[0].promptNickname(frame, language);
            if (nickname != null) {
                storeCosmetic.accept("nickname", nickname);
            }
        });

        changeSkin.addActionListener(event -> {
            if (signedInAccount[0] != null) {
                // Hands selectCosmetic a callback that forwards the chosen value as the "skin"
                // field; the cape button below does the same with "cape".
                selectCosmetic(frame, "skins", value -> storeCosmetic.accept("skin", value));
            }
        });
        changeCape.addActionListener(event -> {
            if (signedInAccount[0] != null) {
                selectCosmetic(frame, "capes", value -> storeCosmetic.accept("cape", value));
            }
        });

        // One button does both jobs: with an account it signs out, without one it starts a
        // sign-in.
        forum.addActionListener(event -> {
            if (signedInAccount[0] != null) {
                // Resets everything to the state the card was built with: guest chip, disabled
                // cosmetics, hidden nickname button, default portrait.
                signedInAccount[0].signOut();
                signedInAccount[0] = null;
                appearanceForGame = null;
                identityName.setText(text("Гість", "Guest"));
                identityName.setPreferredSize(new Dimension(76, 23));
                headingRow.revalidate();
                identityName.setToolTipText(null);
                chooserStatus.setText("");
                changeSkin.setEnabled(false);
                changeCape.setEnabled(false);
                changeNickname.setVisible(false);
                forum.setText(text("Увійти на форумі", "Sign in on the forum"));
                portrait[0] = image("profile-preview");
                portraitView.repaint();
                return;
            }

            ForumIdentity.Request request;
            try {
                // If creating the request or opening the browser throws, a failure message is
                // shown and no worker starts.
                request = ForumIdentity.request();
                SystemOpen.browse(request.browserUrl());
            } catch (Exception failure) {
                chooserStatus.setText(text("Не вдалося відкрити вхід",
                        "Could not open sign-in"));
                return;
            }
            // Puts the request's display code in the status line while the browser step is
            // pending.
            chooserStatus.setText(text("Код підтвердження", "Confirmation code")
                    + " · " + request.displayCode());
            // Blocks a second sign-in while this one waits; done() re-enables the button first,
            // whatever the outcome.
            forum.setEnabled(false);
            new SwingWorker<ForumIdentity, Void>() {
                @Override protected ForumIdentity doInBackground() throws Exception {
                    // Blocks the worker thread until the request completes or fails.
                    ForumIdentity account = request.await();
                    String accountKey = "member-" + account.id();
                    try {
                        // Any failure other than interruption falls back to the plain account, so
                        // an appearance import problem never fails the sign-in; interruption is
                        // rethrown so cancellation still ends the worker.
                        return account.importAppearance(forumSkins.get(accountKey, ""),
                                forumCapes.get(accountKey, ""));
                    } catch (InterruptedException interrupted) {
                        throw interrupted;
                    } catch (Exception ignored) {
                        return account;
                    }
                }

                @Override protected void done() {
                    forum.setEnabled(true);
                    try {
                        signedInAccount[0] = get();
                        changeNickname.setVisible(true);
                        chooserStatus.setText("");
                        changeSkin.setEnabled(true);
                        changeCape.setEnabled(true);
                        changeSkin.setToolTipText(null);
                        changeCape.setToolTipText(null);
                        forum.setText(text("Вийти з акаунта", "Sign out"));
                        refreshIdentity.run();
                    } catch (ExecutionException ignored) {
                        chooserStatus.setText(text("Вхід не підтверджено",
                                "Sign-in was not confirmed"));
                    } catch (InterruptedException interrupted) {
                        Thread.currentThread().interrupt();
                    }
                }
            }.execute();
        });
        actions.add(forum, c);
        JPanel actionDock = new JPanel(new BorderLayout(0, 5));
        actionDock.setOpaque(false);
        chooserStatus.setVisible(false);
        // Keeps the status line visible only while its text is non-blank; it starts hidden because
        // its initial text is empty.
        chooserStatus.addPropertyChangeListener("text",
                event -> chooserStatus.setVisible(!chooserStatus.getText().isBlank()));
        actionDock.add(chooserStatus, BorderLayout.NORTH);
        actionDock.add(actions, BorderLayout.CENTER);
        card.add(actionDock, BorderLayout.SOUTH);
        return card;
    }

    /*
     * Builds Swing pieces of a game launcher: a modal picker that passes a chosen skin or cape key to
     * a callback, portrait images that layer a cape sprite behind a skin, and a server browser with
     * search, sort, version and category filters. The browser fills its list from a caller-supplied
     * server list plus up to twelve servers restored from user preferences, then re-renders whenever a
     * filter changes. Status checks run in SwingWorkers; each completion moves the server from the
     * pending set to the checked set, stores any result, tells the featured-server listener, and
     * redraws. Callers construct a ServerBrowser, optionally register a featured server with feature,
     * and call refresh to start checks.
     */

    /** Vertical list that follows the viewport width and scrolls only vertically. */
    private static final class Column extends JPanel implements Scrollable {
        Column() {
            super(new StackLayout());
        }

        @Override
        public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visible, int orientation, int direction) {
            return 18;
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle visible, int orientation, int direction) {
            // A page step is the visible height minus one unit step, so one row of the previous
            // view stays on screen: a 400 px viewport moves 382 px. The max keeps the step at 18
            // when the viewport is shorter than 36 px.
            return Math.max(18, visible.height - 18);
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            // Matching the viewport width means the column never scrolls sideways. Returning false
            // for height lets it grow taller than the viewport, so it scrolls vertically.
            return true;
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            return false;
        }
    }

    /**
     * Any kind other than "capes" is treated as skins. With an empty catalog no dialog appears and
     * the consumer is never called. The dialog is modal, so setVisible at the end blocks until a
     * tile is chosen or the window closes; a tile passes its catalog key and the first button
     * passes "", while closing the window passes nothing.
     */
    private static void selectCosmetic(JFrame frame, String kind, Consumer<String> consumer) {
        boolean cape = kind.equals("capes");
        Map<String, String> catalog = cosmeticCatalog(kind);
        if (catalog.isEmpty()) return;

        JDialog dialog = new JDialog(frame, cape ? text("Плащі лаунчера", "Launcher capes")
                : text("Скіни лаунчера", "Launcher skins"), true);
        JPanel body = new JPanel(new GridLayout(0, 4, 8, 8));
        JButton clear = button(cape ? text("Без плаща", "No cape") : text("Скін за замовчуванням", "Default skin"));
        clear.addActionListener(e -> {
            consumer.accept("");
            dialog.dispose();
        });
        body.add(clear);
        for (Map.Entry<String, String> entry : catalog.entrySet()) {
            String key = entry.getKey();
            // Capes use their preview sprite directly, while skins go through skinPortrait and its
            // fallbacks; a null image leaves a text-only button.
            BufferedImage img = cape ? image("cape-preview-" + key) : skinPortrait(key);
            JButton option = new JButton(entry.getValue());
            if (img != null) {
                // Keep the image's aspect ratio at a fixed tile height.
                int tileH = 92;
                // The multiplication is done in int and the division in float: a 64x110 sprite
                // gives 92*64 = 5888, 5888/110 = 53.53, rounded to a 54 px tile width.
                int tileW = Math.round(tileH * img.getWidth() / (float) img.getHeight());
                option.setIcon(new ImageIcon(img.getScaledInstance(tileW, tileH, Image.SCALE_AREA_AVERAGING)));
            }
            option.setHorizontalTextPosition(SwingConstants.CENTER);
            option.setVerticalTextPosition(SwingConstants.BOTTOM);
            option.addActionListener(e -> {
                consumer.accept(key);
                dialog.dispose();
            });
            body.add(option);
        }
        // Closing from the title bar disposes the dialog without calling the consumer.
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        // Cosmetic thumbnails must not make the picker taller than the screen.
        body.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        JScrollPane scroller = new JScrollPane(body, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        // The body already includes its 12 px border here, so the measured size covers the
        // padding.
        Dimension contentSize = body.getPreferredSize();
        Rectangle bounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        // Width is capped at the work area minus 48 and height at 600 or the work area minus 84,
        // whichever is smaller: a 500x900 grid on a 1920x1040 work area gives a 524x600 scroller.
        scroller.setPreferredSize(new Dimension(
                Math.min(contentSize.width + 24, bounds.width - 48),
                Math.min(contentSize.height + 4, Math.min(600, bounds.height - 84))));
        scroller.getVerticalScrollBar().setUnitIncrement(24);
        dialog.setContentPane(scroller);
        // Packing after the preferred size is set, and centring after packing, makes the placement
        // use the final dialog size.
        dialog.pack();
        dialog.setLocationRelativeTo(frame);
        dialog.setVisible(true);
    }

    /**
     * Without a known cape that has a preview, it returns the skin portrait for a known skin, or
     * the generic profile preview otherwise. With a cape, it uses a 128x192 canvas with the cape
     * scaled to 64x110 at (62,47). The skin portrait is drawn over it 7 px to the left, and an
     * unknown skin is replaced by "azure".
     */
    private static BufferedImage cosmeticPortrait(String skin, String cape) {
        boolean knownSkin = cosmeticCatalog("skins").containsKey(skin);
        BufferedImage capeSprite = cosmeticCatalog("capes").containsKey(cape) ? image("cape-preview-" + cape) : null;
        if (capeSprite == null) return knownSkin ? skinPortrait(skin) : image("profile-preview");

        BufferedImage out = new BufferedImage(128, 192, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        // Nearest-neighbour scaling keeps sprite pixels hard-edged when the cape is stretched.
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        g.drawImage(capeSprite, 62, 47, 64, 110, null);
        g.drawImage(skinPortrait(knownSkin ? skin : "azure"), -7, 0, null);
        g.dispose();
        return out;
    }

    /**
     * Prefers the prepared "skin-preview-" image. Otherwise it crops the 8x8 region at (8,8) from
     * the raw texture, and with neither image it falls back to the profile preview. The texture is
     * loaded even when the prepared image wins.
     */
    private static BufferedImage skinPortrait(String key) {
        BufferedImage texture = image("skin-" + key);
        BufferedImage prepared = image("skin-preview-" + key);
        if (prepared != null) return prepared;
        return texture == null ? image("profile-preview") : texture.getSubimage(8, 8, 8, 8);
    }

    /** Searchable, filterable server list with background status checks. */
    private static final class ServerBrowser {
        /**
         * Each tab carries a caption and an optional keyword pattern; ALL and TOP have none, so
         * they are not keyword filters. Patterns are compiled once per constant, and "sky[-
         * ]?block" accepts skyblock, sky-block and sky block.
         */
        private enum Category {
            ALL("Усі", null), SURVIVAL("Survival", "survival|вижив"),
            ANARCHY("Anarchy", "anarchy|анарх"), SKYBLOCK("SkyBlock", "sky[- ]?block|скайблок"),
            VANILLA("Ваніла", "vanilla|ваніл"),
            MODDED("З модами", "modded|fabric|forge|quilt|з модами|фабрік|фордж|квілт"),
            TOP("VIP / Топ", null);

            final String caption;
            final Pattern key;

            Category(String caption, String expression) {
                this.caption = caption;
                this.key = expression == null ? null : Pattern.compile(expression);
            }

            /**
             * Only four captions differ between languages; SURVIVAL, ANARCHY and SKYBLOCK return
             * their fixed caption.
             */
            String title() {
                return switch (this) {
                    case ALL -> text("Усі", "All");
                    case VANILLA -> text("Ваніла", "Vanilla");
                    case MODDED -> text("З модами", "Modded");
                    case TOP -> text("VIP / Топ", "VIP / Top");
                    default -> caption;
                };
            }
        }
        /** A sponsored server with an optional info link and impression id. */
        private record Promotion(Server server, String link, String impression) {
        }

        /**
         * Finds a number pair of one to three digits each that is not glued to other digits. In
         * "1.20.4" the first match is "1.20". In "1234.5" the digits "234.5" cannot match because
         * the lookbehind sees the leading 1.
         */
        private static final Pattern RELEASE_SERIES = Pattern.compile("(?<![0-9])[0-9]{1,3}\\.[0-9]{1,3}(?![0-9])");

        private final JPanel view = roundedPanel(new BorderLayout(0, 10), new Color(20, 32, 45, 223));

        /**
         * Cards are added to rows, and list scrolls rows; countVisiblePromotions compares card
         * bounds with the viewport of list.
         */
        private final JPanel rows = new Column();
        private final JScrollPane list = scroll(rows);
        private final JComboBox<String> sort = new JComboBox<>(new String[] {
                text("За онлайном", "Most players"), text("За пінгом", "Lowest ping"), text("За назвою", "By name") });
        /**
         * Stays empty until setPromotions receives a valid price, and it is only updated when it
         * already sits inside a parent container.
         */
        private final JLabel promotionPrice = label("");
        /**
         * Starts with just the all-versions entry; updateVersions later swaps in a model that also
         * lists every known release series.
         */
        private final JComboBox<String> version = new JComboBox<>(new String[] {allVersions()});
        /**
         * render rewrites each button's text to include the total player count for that category.
         */
        private final Map<Category, JToggleButton> categoryButtons = new EnumMap<>(Category.class);
        /**
         * Keyed by addressKey in insertion order; putIfAbsent keeps the first sponsored entry for
         * a given address.
         */
        private final Map<String, Promotion> promoted = new LinkedHashMap<>();
        /**
         * Maps each rendered sponsored card to its impression id; it is cleared on every render
         * because all cards are rebuilt.
         */
        private final Map<Component, String> visiblePromotions = new LinkedHashMap<>();
        /**
         * Impression keys that have already been reported; nothing here clears it, so each key is
         * reported at most once.
         */
        private final Set<String> countedPromotions = new HashSet<>();
        /** Text field that paints a placeholder hint while it is empty. */
        private final JTextField search = new JTextField() {
            @Override protected void paintComponent(Graphics graphics) {
                super.paintComponent(graphics);
                if (!getText().isEmpty()) return;
                Graphics2D g = (Graphics2D) graphics.create();
                g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                g.setColor(MUTED);
                FontMetrics metrics = g.getFontMetrics();
                String hint = text("Пошук сервера за назвою, IP-адресою або тегом…",
                        "Search by name, IP address, or tag…");
                // The long hint is kept only if it fits the width with 4 px to spare; otherwise
                // the short one is drawn.
                if (metrics.stringWidth(hint) + 4 > getWidth()) {
                    hint = text("Назва, IP або тег…", "Name, IP, or tag…");
                }
                // Centres the text line vertically: with height 30, line height 16 and ascent 12
                // the baseline is at (30-16)/2+12 = 19.
                g.drawString(hint, 2, (getHeight() - metrics.getHeight()) / 2 + metrics.getAscent());
                g.dispose();
            }
        };
        private final JFrame window;
        /**
         * Kept in step with servers: addServer appends each new entry to both, so an index in one
         * matches the other.
         */
        private final JComboBox<Server> picker;
        private final List<Server> servers;
        /**
         * Holds personal servers under paired keys "name0".."name11" and "address0".."address11";
         * a slot counts as free when its address key is absent or empty.
         */
        private final Preferences saved;
        /**
         * Holds results only for successful checks; a failed check leaves no entry, so lookups for
         * it return null.
         */
        private final Map<Server, ServerStatus.Result> results = new HashMap<>();
        /**
         * A server moves from pending to checked when its worker finishes and is never in both.
         * Refresh skips checked servers, so each server is checked at most once.
         */
        private final Set<Server> checked = new HashSet<>();
        private final Set<Server> pending = new HashSet<>();
        /**
         * ALL turns the category filter off.
         */
        private Category selectedCategory = Category.ALL;
        private Server featured;
        private Consumer<ServerStatus.Result> featuredStatus;

        /** Sets the server whose status is passed to the listener, at once if already checked. */
        void feature(Server server, Consumer<ServerStatus.Result> statusListener) {
            featured = server;
            featuredStatus = statusListener;
            if (checked.contains(server)) statusListener.accept(results.get(server));
        }

        /**
         * The entries list is extended in place, so it must be modifiable. The preferences node
         * name is the frame title's hash in unsigned hex, so a hash of -1 gives "ffffffff". The
         * promotionsEnabled flag decides whether the VIP tab and the promotion banner exist.
         */
        ServerBrowser(JFrame frame, JComboBox<Server> serverChoice, List<Server> entries, boolean promotionsEnabled) {
            window = frame;
            picker = serverChoice;
            servers = entries;
            saved = Preferences.userNodeForPackage(Launcher.class).node("play-game-servers")
                    .node(Integer.toUnsignedString(frame.getTitle().hashCode(), 16));
            // Restore saved servers that are not already in the list.
            for (int i = 0; i < 12; i++) {
                // Reads slots address0 through address11; empty slots are skipped, and a missing
                // name falls back to the address.
                String address = saved.get("address" + i, "");
                // Addresses match case-insensitively, and restored servers join entries at once,
                // so a repeated saved address is also skipped.
                if (!address.isEmpty() && entries.stream().noneMatch(c -> c.address().equalsIgnoreCase(address))) {
                    Server server = new Server(saved.get("name" + i, address), address);
                    entries.add(server);
                    serverChoice.addItem(server);
                }
            }
            view.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));

            JPanel toolbar = new JPanel(new BorderLayout(0, 8));
            toolbar.setOpaque(false);
            JPanel primary = new JPanel(new BorderLayout(9, 0));
            primary.setOpaque(false);

            JPanel searchPanel = roundedPanel(new BorderLayout(7, 0), new Color(39, 56, 74));
            searchPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 8));
            JLabel searchIcon = label("");
            searchIcon.setIcon(glyphIcon("search"));
            searchIcon.setForeground(MUTED);
            searchPanel.add(searchIcon, BorderLayout.WEST);
            styleServerField(search, 2);
            search.getAccessibleContext().setAccessibleName(text("Пошук сервера", "Find a server"));
            searchPanel.add(search);
            primary.add(searchPanel);

            JPanel secondary = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
            secondary.setOpaque(false);
            secondary.add(selector(text("Сортування", "Sort"), sort, 145));
            secondary.add(selector(text("Версія", "Version"), version, 132));
            JButton add = compactButton(text("Додати сервер", "Add server"), "plus", new Color(36, 116, 164), TEXT);
            add.addActionListener(e -> addServer());
            secondary.add(add);
            primary.add(secondary, BorderLayout.EAST);
            toolbar.add(primary, BorderLayout.NORTH);

            JPanel tabs = new JPanel(new FlowLayout(FlowLayout.LEFT, 7, 1));
            tabs.setOpaque(false);
            ButtonGroup tabGroup = new ButtonGroup();
            // The ButtonGroup keeps the tabs exclusive; a click records the category and
            // re-renders. When TOP is skipped, categoryButtons has no entry for it.
            for (Category category : Category.values()) {
                // The VIP tab is shown only when promotions are enabled.
                if (category == Category.TOP && !promotionsEnabled) continue;
                boolean premium = category == Category.TOP;
                JToggleButton tab = new JToggleButton(category.title());
                styleButton(tab, premium ? new Color(76, 63, 42) : new Color(40, 58, 76),
                        premium ? GOLD : TEXT);
                tab.setFont(tab.getFont().deriveFont(Font.BOLD, 11f));
                tab.setBorder(BorderFactory.createEmptyBorder(7, 10, 7, 10));
                if (premium) addIcon(tab, "star");
                // Only the tab for the starting category (ALL) begins selected.
                tab.setSelected(category == selectedCategory);
                tabGroup.add(tab);
                tabs.add(tab);
                categoryButtons.put(category, tab);
                tab.addActionListener(e -> {
                    selectedCategory = category;
                    render();
                });
            }
            toolbar.add(tabs);
            JPanel separator = new JPanel(); // A quiet depth line below the toolbar.
            separator.setBackground(EDGE);
            // A 1 px preferred height; BorderLayout.SOUTH stretches it to the toolbar's width.
            separator.setPreferredSize(new Dimension(1, 1));
            toolbar.add(separator, BorderLayout.SOUTH);
            view.add(toolbar, BorderLayout.NORTH);

            rows.setOpaque(false);
            list.setOpaque(false);
            list.getViewport().setOpaque(false);
            // Recount visible promotions when the list scrolls or is shown or hidden.
            list.getViewport().addChangeListener(e -> countVisiblePromotions());
            list.addHierarchyListener(e -> {
                // Only the SHOWING_CHANGED bit counts here, so other hierarchy changes do not
                // trigger a recount.
                if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) countVisiblePromotions();
            });
            view.add(list);
            if (promotionsEnabled) view.add(promotionBanner(), BorderLayout.SOUTH);

            // Listeners are attached before the first render so later edits and selections always
            // refresh the list.
            // Every insertion, removal or attribute change in the search text re-renders the list.
            search.getDocument().addDocumentListener(new DocumentListener() {
                public void insertUpdate(DocumentEvent e) { render(); }
                public void removeUpdate(DocumentEvent e) { render(); }
                public void changedUpdate(DocumentEvent e) { render(); }
            });
            sort.addActionListener(e -> render());
            version.addActionListener(e -> render());
            // Renders once after every component and listener exists so the list is filled before
            // any user input.
            render();
        }

        /** Small bold button with an optional icon. */
        private static JButton compactButton(String caption, String icon, Color fill, Color foreground) {
            JButton button = new JButton(caption);
            styleButton(button, fill, foreground);
            if (icon != null) addIcon(button, icon);
            button.setFont(button.getFont().deriveFont(Font.BOLD, 11f));
            button.setBorder(BorderFactory.createEmptyBorder(6, 9, 6, 9));
            return button;
        }

        /** Shows Swing's text caret without the default white/opaque field surface. */
        private static void styleServerField(JTextField field, int horizontalInset) {
            field.setOpaque(false);
            field.setForeground(TEXT);
            field.setCaretColor(TEXT);
            field.setFont(field.getFont().deriveFont(Font.PLAIN, 12f));
            field.setBorder(BorderFactory.createEmptyBorder(5, horizontalInset, 5, horizontalInset));
        }

        /** Groups a short label with a combo box of the given width. */
        private static JPanel selector(String title, JComboBox<String> box, int width) {
            JPanel panel = roundedPanel(new BorderLayout(3, 0), new Color(33, 49, 65));
            panel.setBorder(BorderFactory.createEmptyBorder(1, 8, 1, 5));
            JLabel label = label(title);
            label.setForeground(MUTED);
            label.setFont(label.getFont().deriveFont(Font.PLAIN, 11f));
            label.setLabelFor(box);
            panel.add(label, BorderLayout.WEST);
            styleSelect(box);
            box.setFont(box.getFont().deriveFont(Font.BOLD, 11f));
            box.setBorder(BorderFactory.createEmptyBorder());
            box.setPreferredSize(new Dimension(width, 28));
            panel.add(box);
            return panel;
        }

        /**
         * The price badge starts hidden; promotionPrice is a field so other members can fill it
         * in. The plans button opens an external page with the browser's frame as parent.
         */
        private JPanel promotionBanner() {
            JPanel panel = roundedPanel(new BorderLayout(10, 0), new Color(29, 55, 72), new Color(72, 58, 34), new Color(170, 140, 83, 140));
            panel.setBorder(BorderFactory.createEmptyBorder(7, 10, 7, 10));
            JLabel nativeNotice = brandLabel(text("Просування серверів vendor.example", "vendor.example server promotion"));
            nativeNotice.setForeground(TEXT);
            nativeNotice.setIcon(glyphIcon("star"));
            nativeNotice.setIconTextGap(8);
            JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 1));
            left.setOpaque(false);
            left.add(nativeNotice);
            JPanel price = roundedPanel(new BorderLayout(), new Color(72, 64, 45));
            price.setBorder(BorderFactory.createEmptyBorder(3, 8, 3, 8));
            promotionPrice.setForeground(GOLD);
            promotionPrice.setFont(promotionPrice.getFont().deriveFont(Font.BOLD, 10f));
            price.add(promotionPrice);
            price.setVisible(false);
            left.add(price);
            panel.add(left);
            JButton plans = compactButton(text("Переглянути тарифи", "View plans"), null, GOLD, new Color(55, 35, 12));
            plans.addActionListener(e -> Launcher.open(window, "https://vendor.example/launcher-builder/?services=1"));
            panel.add(plans, BorderLayout.EAST);
            return panel;
        }

        /** Starts a background status check for every listed server not yet checked or pending. */
        void refresh() {
            for (Server server : serverEntries()) {
                if (!checked.contains(server) && pending.add(server)) {
                    (new SwingWorker<ServerStatus.Result, Void>() {
                        // Servers outside the browser's own list are checked as public-only.
                        private final boolean publicServerOnly = !servers.contains(server);
                        protected ServerStatus.Result doInBackground() throws Exception {
                            return ServerStatus.check(server.address(), publicServerOnly);
                        }
                        protected void done() {
                            try {
                                results.put(server, get());
                            } catch (ExecutionException wrappedFailure) {
                                results.remove(server);
                            } catch (InterruptedException interrupted) {
                                // Restores the interrupt flag; results keep whatever was stored
                                // before.
                                Thread.currentThread().interrupt();
                            }
                            pending.remove(server);
                            checked.add(server);
                            // The featured listener may receive null when the check failed.
                            if (server.equals(featured)) featuredStatus.accept(results.get(server));
                            // Version choices refresh before the list is redrawn.
                            updateVersions();
                            render();
                        }
                    }).execute();
                }
            }
        }

        /*
         * Builds the launcher's Swing server browser. It shows a list of server cards that can be narrowed
         * by a search query, a category toggle and a release-series combo box, with sponsored servers
         * pinned to the top. Entries come from the fixed server list merged with sponsored entries read
         * from Properties, and duplicates are removed by a normalized address key. Status results keyed by
         * Server supply the player count, ping, version, icon and description for each card. render
         * rebuilds every card from scratch and records which sponsored cards carry an impression id.
         * countVisiblePromotions then reports each of those once, when its card is inside the scrolled
         * viewport.
         */

        private void render() {
            rows.removeAll();
            visiblePromotions.clear();
            // Stripped and lowercased with Locale.ROOT so it compares against terms, which is
            // lowercased the same way.
            String query = search.getText().strip().toLowerCase(Locale.ROOT);
            String selectedVersion = (String) version.getSelectedItem();
            List<Server> entries = serverEntries();
            // A server passes the search if its terms or any of its category titles contain the
            // query, so the query "sky" can match through the category alone. The sort key
            // !isPromoted puts false before true, which places sponsored servers first, and
            // serverOrder then orders servers within each group.
            List<Server> visible = entries.stream()
                    .filter(server -> query.isEmpty() || terms(server).contains(query)
                            || categories(server).stream().anyMatch(category -> category.title()
                                    .toLowerCase(Locale.ROOT).contains(query)))
                    .filter(server -> selectedCategory == Category.ALL
                            || categories(server).contains(selectedCategory))
                    .filter(server -> selectedVersion == null || selectedVersion.equals(allVersions())
                            || selectedVersion.equals(series(server)))
                    .sorted(Comparator.comparing((Server server) -> !isPromoted(server))
                            .thenComparing(serverOrder()))
                    .toList();
            for (Server server : visible) {
                JPanel card = serverCard(server, results.get(server));
                rows.add(card);
                rows.add(Box.createVerticalStrut(8));
                // The lookup uses the address key, so a regular list entry whose address matches a
                // sponsored one is also tracked for impressions.
                Promotion promotion = promoted.get(addressKey(server));
                if (promotion != null && promotion.impression() != null)
                    visiblePromotions.put(card, promotion.impression());
            }
            if (visible.isEmpty()) {
                JLabel empty = label(text("Серверів не знайдено.", "No servers found."));
                empty.setBorder(BorderFactory.createEmptyBorder(16, 9, 16, 9));
                rows.add(empty);
            }
            // Counts are summed over all entries, not just the visible ones, so the totals do not
            // change while searching. Negative counts mean unknown and are skipped. For example,
            // results of 12 and -1 give "Anarchy · 12", and a total of 0 leaves the title bare.
            for (Map.Entry<Category, JToggleButton> button : categoryButtons.entrySet()) {
                Category category = button.getKey();
                long players = entries.stream().filter(server -> categories(server).contains(category))
                        .map(results::get).filter(Objects::nonNull)
                        .filter(result -> result.connected() >= 0)
                        .mapToLong(ServerStatus.Result::connected).sum();
                button.getValue().setText(category.title() + (players == 0 ? "" : " · " + players));
            }
            // Required after removeAll and add, or the old layout and pixels would remain.
            rows.revalidate();
            rows.repaint();
            // Deferred so the count runs after the pending layout has given the new cards their
            // real bounds.
            SwingUtilities.invokeLater(this::countVisiblePromotions);
        }

        /**
         * Builds a four-column GridBag card holding identity, activity, address and actions.
         * Sponsored cards use their own fill and border colors.
         */
        private JPanel serverCard(Server server, ServerStatus.Result result) {
            boolean sponsored = isPromoted(server);
            JPanel card = roundedPanel(new GridBagLayout(),
                    sponsored ? new Color(23, 51, 70, 246) : new Color(29, 43, 58, 244),
                    sponsored ? new Color(74, 158, 185, 162) : new Color(126, 159, 188, 68));
            card.setBorder(BorderFactory.createEmptyBorder(13, 12, 13, 12));

            JLabel iconLabel = label("");
            iconLabel.setHorizontalAlignment(SwingConstants.CENTER);
            iconLabel.setForeground(ACCENT);
            // A server icon from the status result is scaled to 36×36; otherwise the generic
            // servers glyph is used.
            if (result != null && result.icon() != null)
                iconLabel.setIcon(new ImageIcon(result.icon().getScaledInstance(36, 36, Image.SCALE_SMOOTH)));
            else
                iconLabel.setIcon(glyphIcon("servers"));
            JPanel iconPanel = roundedPanel(new BorderLayout(), new Color(42, 63, 83));
            iconPanel.setPreferredSize(new Dimension(48, 48));
            iconPanel.add(iconLabel);
            JPanel identity = new JPanel(new BorderLayout(9, 0));
            identity.setOpaque(false);
            JPanel iconCenterer = new JPanel(new GridBagLayout());
            iconCenterer.setOpaque(false);
            iconCenterer.add(iconPanel);
            identity.add(iconCenterer, BorderLayout.WEST);

            JPanel textStack = new JPanel(new GridLayout(3, 1, 0, 3));
            textStack.setOpaque(false);
            JPanel titleRow = new JPanel();
            titleRow.setLayout(new BoxLayout(titleRow, BoxLayout.X_AXIS));
            titleRow.setOpaque(false);
            JLabel title = label(server.name());
            title.setToolTipText(text("Сервер", "Server") + " · " + server.name());
            title.setFont(title.getFont().deriveFont(Font.BOLD, 13f));
            // A minimum width of 0 lets the title shrink; a maximum equal to its preferred size
            // keeps BoxLayout from stretching it, so the trailing glue takes the spare space.
            title.setMinimumSize(new Dimension(0, title.getPreferredSize().height));
            title.setMaximumSize(title.getPreferredSize());
            titleRow.add(title);
            Set<Category> categories = categories(server);
            JPanel badge = null;
            // Only one badge is shown: sponsored takes precedence over anarchy, which takes
            // precedence over skyblock.
            if (sponsored) {
                badge = tag(text("ТОП · РЕКЛАМА", "TOP · SPONSORED"), new Color(76, 67, 49), GOLD);
            } else if (categories.contains(Category.ANARCHY)) {
                badge = tag("ANARCHY", new Color(80, 52, 48), new Color(242, 163, 132));
            } else if (categories.contains(Category.SKYBLOCK)) {
                badge = tag("SKYBLOCK", new Color(42, 76, 101), ACCENT);
            }
            if (badge != null) {
                badge.setMaximumSize(badge.getPreferredSize());
                titleRow.add(Box.createHorizontalStrut(5));
                titleRow.add(badge);
            }
            titleRow.add(Box.createHorizontalGlue());
            textStack.add(titleRow);

            JPanel versionRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
            versionRow.setOpaque(false);
            if (result != null && !result.version().isBlank()) {
                String rawVersion = result.version();
                // Truncation counts code points so surrogate pairs are never split. A version
                // longer than 26 code points keeps the first 25 plus "…", so a 30-code-point
                // string shows 26. The tooltip keeps the full text.
                String shownVersion = rawVersion.codePointCount(0, rawVersion.length()) > 26
                        ? rawVersion.substring(0, rawVersion.offsetByCodePoints(0, 25)) + "…" : rawVersion;
                JComponent versionTag = tag(shownVersion, new Color(37, 58, 75), MUTED);
                versionTag.setToolTipText("Minecraft · " + rawVersion);
                versionRow.add(versionTag);
            }
            textStack.add(versionRow);
            // Three states: a result shows Online with its ping in milliseconds, a checked server
            // without a result shows no response, and anything else is still checking.
            JLabel state = label(result != null
                    ? text("● Онлайн", "● Online") + "  ·  " + result.milliseconds()
                    + text(" мс", " ms")
                    : checked.contains(server)
                    ? text("● Немає відповіді", "● No response")
                    : text("Перевірка…", "Checking…"));
            state.setFont(state.getFont().deriveFont(Font.PLAIN, 11f));
            state.setForeground(result == null ? MUTED : new Color(104, 221, 168));
            if (result != null && !result.description().isBlank())
                state.setToolTipText(text("Опис", "Description") + " · " + result.description());
            textStack.add(state);
            identity.add(textStack);
            // Fixed widths of 255, 165 and 135 are combined with weights 0.38, 0.24 and 0.38,
            // which decide how extra width is shared.
            addCell(card, identity, 0, 255, 0.38);

            addCell(card, serverActivity(server, result), 1, 165, 0.24);

            JPanel addressPanel = roundedPanel(new BorderLayout(), new Color(39, 57, 76));
            JTextField address = new JTextField(server.address());
            styleServerField(address, 8);
            // Read-only, but still a text field, so the address can be selected by hand.
            address.setEditable(false);
            address.setToolTipText(text("Адреса", "Address") + " · " + server.address());
            address.getAccessibleContext().setAccessibleName(
                    text("Адреса сервера", "Server address"));
            addressPanel.add(address);
            JButton copy = compactButton("", "copy", SURFACE, MUTED);
            copy.setToolTipText(text("Копіювати IP", "Copy IP"));
            copy.getAccessibleContext().setAccessibleName(copy.getToolTipText());
            copy.addActionListener(event -> copyAddress(window, server));
            addressPanel.add(copy, BorderLayout.EAST);
            addCell(card, addressPanel, 2, 135, 0.38);

            JPanel actions = new JPanel(new GridLayout(0, 1, 0, 4));
            actions.setOpaque(false);
            JButton start = compactButton(text("Підключитися", "Connect"), "play",
                    sponsored ? GOLD : new Color(48, 88, 130), sponsored ? new Color(55, 35, 12) : TEXT);
            // First selects the matching list entry in picker by address key, so a sponsored
            // server that is also listed keeps the picker in sync. A sponsored-only server leaves
            // the picker unchanged. It then connects using the card's own server.
            start.addActionListener(event -> {
                servers.stream().filter(candidate -> addressKey(candidate).equals(addressKey(server))).findFirst()
                        .ifPresent(picker::setSelectedItem);
                connect(window, server);
            });
            actions.add(start);
            Promotion promotion = promoted.get(addressKey(server));
            // The about button appears only for sponsored entries that supply a link.
            if (promotion != null && promotion.link() != null) {
                JButton read = compactButton(text("Про сервер", "About server"), null, SURFACE, MUTED);
                read.addActionListener(event -> open(window, promotion.link()));
                actions.add(read);
            }
            // The action column is at least 136 wide, or the buttons' preferred width plus 6 when
            // that is larger; weight 0 keeps it from growing.
            addCell(card, actions, 3, Math.max(136, actions.getPreferredSize().width + 6), 0.0);
            return card;
        }

        private JPanel serverActivity(Server server, ServerStatus.Result result) {
            JPanel panel = new JPanel(new BorderLayout(0, 5));
            panel.setOpaque(false);
            JPanel countRow = new JPanel(new BorderLayout(5, 0));
            countRow.setOpaque(false);
            // The count is unknown when there is no result or the result reports a negative count;
            // it then shows "—" with no unit.
            boolean countKnown = result != null && result.connected() >= 0;
            String count = countKnown ? Integer.toString(result.connected()) : "—";
            // Slots are appended only when positive, so 12 players of 100 slots reads "12 / 100
            // players".
            if (countKnown && result.slots() > 0) count += " / " + result.slots();
            JLabel value = label(count + (countKnown ? text(" гравців", " players") : ""));
            value.setFont(value.getFont().deriveFont(Font.BOLD, 12f));
            countRow.add(value);
            if (result != null && !result.sample().isEmpty()) {
                JPanel names = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
                names.setOpaque(false);
                for (String name : result.sample()) {
                    // Each sampled player is shown as a one-letter tag, with the full name kept in
                    // the tooltip and the accessible name.
                    JComponent onlinePlayer = tag(name.substring(0, 1).toUpperCase(Locale.ROOT), new Color(52, 77, 98), TEXT);
                    onlinePlayer.setToolTipText(name);
                    onlinePlayer.getAccessibleContext().setAccessibleName(name);
                    names.add(onlinePlayer);
                }
                countRow.add(names, BorderLayout.EAST);
                // Hide the player initials when the row is too narrow for them.
                countRow.addComponentListener(new ComponentAdapter() {
                    @Override
                    public void componentResized(ComponentEvent event) {
                        // Initials stay visible only while the row fits the count label, the
                        // initials and the 5-pixel BorderLayout gap between them.
                        names.setVisible(countRow.getWidth() >= value.getPreferredSize().width
                                + names.getPreferredSize().width + 5);
                    }
                });
            }
            panel.add(countRow, BorderLayout.NORTH);
            // Capped at 1 so an overfull server fills the bar rather than overflowing it: 150 of
            // 100 gives 1.0 and 30 of 120 gives 0.25. An unknown count or zero slots gives 0.
            double ratio = countKnown && result.slots() > 0
                    ? Math.min(1.0, (double) result.connected() / result.slots()) : 0;
            JComponent bar = new JComponent() {
                @Override
                protected void paintComponent(Graphics context) {
                    // Painting on a copy keeps the antialiasing hint from leaking into the shared
                    // Graphics; the copy is disposed at the end.
                    Graphics2D painter = (Graphics2D) context.create();
                    painter.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                            RenderingHints.VALUE_ANTIALIAS_ON);
                    painter.setColor(new Color(49, 68, 86));
                    painter.fillRoundRect(0, 0, getWidth(), 6, 6, 6);
                    if (ratio > 0) {
                        // The gradient ends at the filled width, clamped to at least 1. The fill
                        // itself is at least 2 pixels wide, so a tiny ratio is still visible.
                        painter.setPaint(new GradientPaint(0, 0, new Color(63, 174, 220),
                                Math.max(1, (float) (getWidth() * ratio)), 0, new Color(79, 214, 154)));
                        painter.fillRoundRect(0, 0, Math.max(2, (int) Math.round(getWidth() * ratio)), 6, 6, 6);
                    }
                    painter.dispose();
                }
            };
            // A preferred width of 1 leaves the real width to the BorderLayout center; only the
            // 6-pixel height matters.
            bar.setPreferredSize(new Dimension(1, 6));
            panel.add(bar);
            JPanel tags = new JPanel();
            tags.setLayout(new BoxLayout(tags, BoxLayout.X_AXIS));
            tags.setOpaque(false);
            // Category titles are shown without TOP, which the badge already covers. Keyword tags
            // are added when the lowercased terms contain pvp, economy or quest stems in either
            // language.
            ArrayList<String> tagList = new ArrayList<>(categories(server).stream().filter(category -> category != Category.TOP)
                    .map(Category::title).toList());
            String activityTerms = terms(server);
            if (activityTerms.contains("pvp")) tagList.add("PvP");
            if (activityTerms.contains("econom") || activityTerms.contains("економ"))
                tagList.add(text("Економіка", "Economy"));
            if (activityTerms.contains("quest") || activityTerms.contains("квест"))
                tagList.add(text("Квести", "Quests"));
            for (String tagName : tagList) {
                JPanel activityTag = tag(tagName, new Color(36, 56, 72), MUTED);
                activityTag.setMaximumSize(activityTag.getPreferredSize());
                tags.add(activityTag);
                tags.add(Box.createHorizontalStrut(4));
            }
            if (!tagList.isEmpty()) tags.setToolTipText(String.join(" · ", tagList));
            tags.add(Box.createHorizontalGlue());
            // A preferred width of 1 stops a long tag row from widening the activity column; the
            // height is fixed at 19.
            tags.setPreferredSize(new Dimension(1, 19));
            panel.add(tags, BorderLayout.SOUTH);
            return panel;
        }

        /**
         * Forces the preferred width while keeping the cell's own preferred height. Every column
         * except the last, column 3, gets an 11-pixel right gap.
         */
        private static void addCell(JPanel card, JComponent cell, int column, int width, double weight) {
            GridBagConstraints constraints = new GridBagConstraints();
            constraints.gridx = column;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.weightx = weight;
            constraints.insets = new Insets(0, 0, 0, column == 3 ? 0 : 11);
            cell.setPreferredSize(new Dimension(width, cell.getPreferredSize().height));
            card.add(cell, constraints);
        }

        /**
         * A rounded pill holding a small 10-point label with 2/5-pixel padding.
         */
        private static JPanel tag(String value, Color background, Color foreground) {
            JPanel tag = roundedPanel(new BorderLayout(), background);
            JLabel label = label(value);
            label.setForeground(foreground);
            label.setFont(label.getFont().deriveFont(Font.PLAIN, 10f));
            label.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));
            tag.add(label);
            return tag;
        }

        /**
         * Regular list entries come first, followed by sponsored servers not already present. The
         * first server seen for each address key wins, and the result is an immutable copy.
         */
        private List<Server> serverEntries() {
            LinkedHashMap<String, Server> entries = new LinkedHashMap<>();
            for (Server server : servers) entries.putIfAbsent(addressKey(server), server);
            promoted.forEach((key, promotion) -> entries.putIfAbsent(key, promotion.server()));
            return List.copyOf(entries.values());
        }

        /**
         * Sort index 1 orders by ping ascending, and servers with no result sort last via
         * Long.MAX_VALUE. Index 2 orders by name, ignoring case. Otherwise servers are ordered by
         * player count descending: negative counts are clamped to 0, and servers with no result
         * rank as -1, so they come after empty servers.
         */
        private Comparator<Server> serverOrder() {
            return switch (sort.getSelectedIndex()) {
                case 1 -> Comparator.comparingLong(server -> results.containsKey(server)
                        ? results.get(server).milliseconds() : Long.MAX_VALUE);
                case 2 -> Comparator.comparing(Server::name, String.CASE_INSENSITIVE_ORDER);
                default -> Comparator.<Server>comparingInt(server -> results.containsKey(server)
                        ? Math.max(0, results.get(server).connected()) : -1).reversed();
            };
        }

        /**
         * Lowercased text used by search, category patterns and activity tags. It gains version
         * and description once a result arrives, so a server's categories can change after its
         * check.
         */
        private String terms(Server server) {
            ServerStatus.Result result = results.get(server);
            return (server.name() + " " + server.address()
                    + (result == null ? "" : " " + result.version() + " " + result.description()))
                    .toLowerCase(Locale.ROOT);
        }

        /**
         * Adds every category whose pattern matches somewhere in the terms. Categories without a
         * pattern are skipped. TOP comes only from sponsorship.
         */
        private Set<Category> categories(Server server) {
            EnumSet<Category> found = EnumSet.noneOf(Category.class);
            String terms = terms(server);
            for (Category category : Category.values())
                if (category.key != null && category.key.matcher(terms).find()) found.add(category);
            if (isPromoted(server)) found.add(Category.TOP);
            return found;
        }

        private boolean isPromoted(Server server) {
            return promoted.containsKey(addressKey(server));
        }

        /** Normalized address; the default port is dropped so both forms match. */
        private static String addressKey(Server server) {
            // For example, " Host:25565" becomes "host"; removing the last 6 characters drops
            // exactly ":25565", and any other port is kept.
            String address = server.address().strip().toLowerCase(Locale.ROOT);
            return address.endsWith(":25565") ? address.substring(0, address.length() - 6) : address;
        }

        /**
         * Returns the first major.minor pair that is not part of a longer number, so "Paper
         * 1.20.4" gives "1.20". It returns an empty string when there is no result or no match.
         */
        private String series(Server server) {
            ServerStatus.Result result = results.get(server);
            if (result == null) return "";
            Matcher match = RELEASE_SERIES.matcher(result.version());
            return match.find() ? match.group() : "";
        }

        private static String allVersions() {
            return text("Усі версії", "All versions");
        }

        /**
         * Sorts series numerically by major and then minor, descending, so "1.20" comes before
         * "1.9", unlike a plain string sort. The earlier choice is kept if it still exists.
         * Otherwise the new model keeps its first element, the all-versions entry, selected.
         */
        private void updateVersions() {
            List<String> series = serverEntries().stream()
                    .map(this::series).filter(value -> !value.isEmpty()).distinct()
                    .sorted(Comparator
                            .comparingInt((String value) -> Integer.parseInt(value.split("\\.")[0]))
                            .thenComparingInt(value -> Integer.parseInt(value.split("\\.")[1]))
                            .reversed())
                    .toList();
            Object chosen = version.getSelectedItem();
            DefaultComboBoxModel<String> model = new DefaultComboBoxModel<>();
            model.addElement(allVersions());
            for (String value : series) model.addElement(value);
            if (series.contains(chosen)) model.setSelectedItem(chosen);
            version.setModel(model);
        }

        /** Reports each sponsored card once, when it is inside the visible part of the list. */
        private void countVisiblePromotions() {
            // Viewport bounds mean nothing while the list is off screen, so nothing is counted
            // then.
            if (!list.isShowing()) return;
            Rectangle viewport = list.getViewport().getViewRect();
            for (Map.Entry<Component, String> visible : visiblePromotions.entrySet()) {
                // Card bounds are relative to rows, the same coordinates as the view rectangle.
                // Set.add returns false for a key already counted, which prevents a repeat report.
                if (viewport.intersects(visible.getKey().getBounds())
                        && countedPromotions.add(LauncherFeed.impressionKey(visible.getValue())))
                    LauncherFeed.impression(visible.getValue());
            }
        }

        private void setPromotions(Properties properties) {
            String amount = properties.getProperty("promotion.amount", "");
            String currency = properties.getProperty("promotion.currency", "");
            String days = properties.getProperty("promotion.days", "");
            // A price is shown only when the amount is digits with up to 4 decimals, the currency
            // is three capital letters and the period is 7 or 30 days; otherwise the label is left
            // as it was. BigDecimal keeps the amount exact, so "250" with UAH for 30 days in
            // Ukrainian reads from 250 грн per 30 days.
            if (promotionPrice.getParent() != null && amount.matches("[0-9]{1,10}(\\.[0-9]{1,4})?")
                    && currency.matches("[A-Z]{3}") && ("7".equals(days) || "30".equals(days))) {
                NumberFormat format = NumberFormat.getNumberInstance(language.locale());
                format.setMaximumFractionDigits(4);
                String currencyName = language == LauncherLanguage.UK && currency.equals("UAH") ? "грн" : currency;
                promotionPrice.setText(text("від ", "from ") + format.format(new BigDecimal(amount))
                        + ' ' + currencyName + " / " + days + text(" днів", " days"));
                promotionPrice.getParent().setVisible(true);
            }
            // The sponsored set is replaced, not merged.
            promoted.clear();
            // Reads at most 100 entries, where keys .0 to .3 hold name, address, link and
            // impression id. The first index missing a name or address ends the scan, while a
            // blank address or an inactive entry is only skipped.
            for (int index = 0; index < 100; index++) {
                String prefix = "sponsored." + index + '.';
                String name = properties.getProperty(prefix + '0');
                String address = properties.getProperty(prefix + '1');
                if (name == null || address == null) break;
                if (address.isBlank() || !LauncherFeed.active(properties, prefix)) continue;
                Server server = new Server(name, address);
                promoted.putIfAbsent(addressKey(server), new Promotion(server,
                        properties.getProperty(prefix + '2'), properties.getProperty(prefix + '3')));
            }
            // Re-renders first so the new sponsored entries appear immediately, then calls
            // refresh.
            render();
            refresh();
        }

        /**
         * Shows a modal form and keeps reopening it, with the typed text kept, until the user
         * cancels, a server is stored, or all twelve slots are taken.
         */
        private void addServer() {
            JTextField nameField = new JTextField();
            JTextField addressField = new JTextField();
            JPanel form = new JPanel(new GridLayout(0, 1, 0, 4));
            form.add(new JLabel(text("Назва", "Name")));
            form.add(nameField);
            form.add(new JLabel(text("IP або домен і необов’язковий порт", "IP or hostname with optional port")));
            form.add(addressField);
            // The same form panel is passed each time, so after an error message the fields still
            // hold what the user entered and can be corrected.
            while (JOptionPane.showConfirmDialog(window, form, text("Додати сервер", "Add server"),
                    JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
                String address = addressField.getText().trim();
                // matches() needs the whole string to fit: either a bracketed run of hex digits,
                // colons and dots, or 1 to 253 letters, digits, dots and hyphens, optionally
                // followed by a colon and 1 to 5 digits. An empty address therefore fails.
                Matcher matcher = Pattern.compile("(?i)(\\[[0-9a-f:.]+\\]|[a-z0-9.-]{1,253})(?::([0-9]{1,5}))?")
                        .matcher(address);
                // A port of at most five digits cannot overflow parseInt, so only the range is
                // checked; for example "host-a:70000" matches the pattern but fails 70000 <=
                // 65535, and the dialog opens again. The same address in different case counts as
                // a duplicate.
                if (matcher.matches() && (matcher.group(2) == null
                        || Integer.parseInt(matcher.group(2)) >= 1 && Integer.parseInt(matcher.group(2)) <= 65535)
                        && !servers.stream().anyMatch(server -> server.address().equalsIgnoreCase(address))) {
                    // Store the server in the first free saved slot.
                    int slot = 0;
                    // Scans the slots in order, so if slot 0 and slot 2 are used and slot 1 is
                    // empty, the new server goes into slot 1.
                    while (slot < 12) {
                        if (!saved.get("address" + slot, "").isEmpty()) {
                            slot++;
                            continue;
                        }
                        String name = nameField.getText().trim();
                        if (name.isEmpty()) {
                            // A blank name falls back to the address, so the picker never shows an
                            // empty entry.
                            name = address;
                        }
                        // Names are cut to their first 90 characters before being saved, so the
                        // stored and displayed name are the same.
                        if (name.length() > 90) {
                            name = name.substring(0, 90);
                        }
                        Server added = new Server(name, address);
                        saved.put("name" + slot, name);
                        saved.put("address" + slot, address);
                        servers.add(added);
                        picker.addItem(added);
                        // Selecting the new entry right after adding it fires the picker's action
                        // listeners, and render and refresh then run once the entry is in both
                        // collections.
                        picker.setSelectedItem(added);
                        render();
                        refresh();
                        return;
                    }
                    // Reached only when all twelve address keys are already filled.
                    JOptionPane.showMessageDialog(window, text("Можна зберегти до 12 власних серверів.",
                            "Up to 12 personal servers can be saved."));
                    return;
                }
                JOptionPane.showMessageDialog(window, text("Введи коректну адресу, якої ще немає у списку.",
                        "Enter a valid address that is not already in the list."));
            }
        }
    }

    /*
     * Builds the launcher's Swing interface: a dark colour palette, rounded and gradient panels, a
     * restyled combo box, overview cards and a three-step connection guide, plus a server browser
     * where the user adds personal servers. Servers are name/address records shown by name in a combo
     * box; adding one checks the address, writes it to the first free of twelve Preferences slots and
     * appends it to both the in-memory list and the picker. The guide puts copies of the real install
     * and connect buttons on screen that forward clicks and follow their enabled state, and it
     * re-reads the selected server and pack whenever either combo box fires an action.
     */

    /**
     * Uses EDGE as the outline when no border colour is given.
     */
    private static JPanel roundedPanel(LayoutManager layout, Color background) {
        return roundedPanel(layout, background, EDGE);
    }

    private static JPanel roundedPanel(LayoutManager layout, Color background, Color border) {
        // Passing the background as both ends gives a solid fill without a gradient.
        return roundedPanel(layout, background, background, border);
    }

    /**
     * Paints a rounded rectangle with an 18-pixel corner arc instead of the usual rectangular
     * fill; the panel is made non-opaque so the area outside the corners shows the parent.
     */
    private static JPanel roundedPanel(LayoutManager layout, Color start, Color end, Color border) {
        JPanel panel = new JPanel(layout) {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                // Painting on a copy keeps the antialiasing hint and paint from leaking into the
                // Graphics used for the children; dispose releases the copy.
                Graphics2D graphics = (Graphics2D) g.create();
                graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // When the colours differ, the gradient runs horizontally from the left edge to
                // the full width.
                graphics.setPaint(start.equals(end) ? start : new GradientPaint(0, 0, start, getWidth(), 0, end));
                graphics.fillRoundRect(0, 0, getWidth(), getHeight(), 18, 18);
                graphics.setColor(border);
                // One pixel is taken from width and height so the outline's right and bottom edges
                // fall inside the component bounds.
                graphics.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 18, 18);
                graphics.dispose();
            }
        };
        panel.setOpaque(false);
        return panel;
    }

    /**
     * Builds a fixed-size card with an upper-case badge, a heading, an optional body and a "View"
     * button that triggers the given action.
     */
    private static JPanel overviewCard(String title, String heading, String body, AbstractButton action) {
        JPanel card = MinecraftChrome.panel(new BorderLayout(0, 9), MinecraftChrome.Material.WOOD);
        card.setBorder(BorderFactory.createEmptyBorder(16, 16, 14, 16));
        JLabel label = label(title.toUpperCase(Locale.ROOT));
        label.setFont(label.getFont().deriveFont(Font.BOLD, 11f));
        label.setForeground(new Color(248, 214, 151));
        label.setOpaque(true);
        label.setBackground(new Color(86, 67, 41));
        label.setBorder(BorderFactory.createEmptyBorder(4, 7, 4, 7));
        // Wrapping the badge label in a left-aligned FlowLayout keeps it at its preferred width
        // instead of stretching it across the NORTH region.
        JPanel badge = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        badge.setOpaque(false);
        badge.add(label);
        card.add(badge, BorderLayout.NORTH);
        JPanel content = new JPanel(new BorderLayout(0, 4));
        content.setOpaque(false);
        content.add(wrapping(heading, 18f, Font.BOLD, TEXT), BorderLayout.NORTH);
        // A blank body leaves the centre with only the heading, so the card has no empty text
        // block.
        if (!body.isBlank()) content.add(wrapping(body, 13f, Font.PLAIN, MUTED));
        card.add(content);
        JButton link = button(text("Переглянути", "View"));
        link.setHorizontalAlignment(SwingConstants.CENTER);
        // Every card's button shows the same word, so the card title is given as the accessible
        // name to tell them apart for screen readers.
        link.getAccessibleContext().setAccessibleName(title);
        // doClick runs the target button's own listeners, so the card and the action share one
        // handler.
        link.addActionListener(event -> action.doClick());
        card.add(link, BorderLayout.SOUTH);
        card.setPreferredSize(new Dimension(200, 162));
        return card;
    }

    /**
     * Replaces the combo box UI so the closed box, its arrow and its popup rows all use the dark
     * palette.
     */
    private static <T> void styleSelect(JComboBox<T> box) {
        box.setUI(new BasicComboBoxUI() {
            @Override
            public void paintCurrentValueBackground(Graphics g, Rectangle bounds, boolean hasFocus) {
                g.setColor(SURFACE);
                g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
                if (hasFocus) {
                    g.setColor(ACCENT);
                    g.drawRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1);
                }
            }

            @Override
            public void paintCurrentValue(Graphics g, Rectangle bounds, boolean hasFocus) {
                // Index -1 asks the renderer for the closed-box display cell, which the renderer
                // below leaves transparent so this background shows through.
                Component c = comboBox.getRenderer().getListCellRendererComponent(listBox,
                        comboBox.getSelectedItem(), -1, false, false);
                c.setFont(comboBox.getFont());
                c.setForeground(comboBox.isEnabled() ? TEXT : MUTED);
                currentValuePane.paintComponent(g, c, comboBox, bounds.x, bounds.y, bounds.width, bounds.height, true);
            }

            @Override
            protected JButton createArrowButton() {
                JButton button = new BasicArrowButton(SwingConstants.SOUTH, SURFACE,
                        SURFACE, TEXT, SURFACE);
                button.setBorder(BorderFactory.createEmptyBorder());
                return button;
            }
        });
        box.setBackground(SURFACE);
        box.setForeground(TEXT);
        box.setBorder(BorderFactory.createLineBorder(new Color(73, 96, 128)));
        box.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected,
                    boolean focus) {
                Component c = super.getListCellRendererComponent(list, value, index, selected, focus);
                // The well-known Swing "html.disable" property makes a server name that starts
                // with "<html>" show as literal text.
                putClientProperty("html.disable", true);
                setText(value == null ? "" : value.toString());
                // Only popup rows (index 0 and up) are opaque; a selected row gets the highlight
                // colour, and all other rows use SURFACE.
                setOpaque(index >= 0);
                setBorder(BorderFactory.createEmptyBorder(5, 9, 5, 9));
                c.setForeground(TEXT);
                c.setBackground(selected && index >= 0 ? new Color(68, 102, 156) : SURFACE);
                return c;
            }
        });
    }

    /**
     * Builds the connection guide card: three numbered steps in a scrolling column and a bottom
     * bar with the selected server address, a copy button and a forum button.
     */
    private static JPanel connectionGuide(JFrame owner, JComboBox<Server> serverBox,
            JComboBox<Pack> packBox, JButton install, JButton connect) {
        JPanel card = roundedPanel(new BorderLayout(0, 12), new Color(16, 26, 42, 245));
        card.setBorder(BorderFactory.createEmptyBorder(14, 14, 12, 14));
        JPanel title = new JPanel(new BorderLayout(0, 5));
        title.setOpaque(false);
        title.add(wrapping(text("Як підключитися", "How to connect"), 21f, Font.BOLD, TEXT), BorderLayout.NORTH);
        JLabel subtitle = label(
                text("Покрокова інструкція для швидкого входу на сервер", "Step-by-step guide to joining the server"));
        subtitle.setForeground(MUTED);
        title.add(subtitle);
        card.add(title, BorderLayout.NORTH);

        JPanel steps = new Column();
        steps.setOpaque(false);
        // Chips start empty and are filled by updateGuide once a pack is selected.
        JLabel versionChip = guideChip("");
        JLabel clientChip = guideChip("");
        JPanel chips = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        chips.setOpaque(false);
        chips.add(clientChip);
        chips.add(versionChip);
        JLabel serverHint = label("");
        serverHint.setForeground(MUTED);
        steps.add(guideStep(1, text("Вибір сервера та збірки",
                "Choose a server and build"),
                text("Вибери сервер і потрібну версію Minecraft у випадаючих меню внизу.",
                        "Choose a server and Minecraft version in the menus below."),
                chips, serverHint));
        steps.add(Box.createVerticalStrut(8));
        // The copy starts with the real button's text and enabled state, and the listeners keep
        // both in step; the connect copy follows only the enabled state, since its text is fixed.
        JButton installCopy = button(install.getText());
        addIcon(installCopy, "download");
        installCopy.setEnabled(install.isEnabled());
        install.addPropertyChangeListener("enabled", event -> installCopy.setEnabled(install.isEnabled()));
        install.addPropertyChangeListener("text", event -> installCopy.setText(install.getText()));
        installCopy.addActionListener(event -> install.doClick());
        JLabel installHint = label(text("Файли збірки встановлюються в окрему папку.",
                "Build files are installed to a separate directory."));
        installHint.setForeground(MUTED);
        steps.add(guideStep(2, text("Встановлення збірки",
                "Install the build"),
                text("Вибери збірку в нижньому списку та натисни «Встановити».",
                        "Select a build in the bottom menu and click Install."),
                installCopy, installHint));
        steps.add(Box.createVerticalStrut(8));
        JButton connectCopy = button(text("Підключитися", "Connect"));
        addIcon(connectCopy, "play");
        connectCopy.setEnabled(connect.isEnabled());
        connect.addPropertyChangeListener("enabled", event -> connectCopy.setEnabled(connect.isEnabled()));
        connectCopy.addActionListener(event -> connect.doClick());
        JLabel connectHint = label(text("Minecraft Java Edition", "Minecraft Java Edition"));
        connectHint.setForeground(MUTED);
        steps.add(guideStep(3, text("Підключення у грі",
                "Connect in game"),
                text("Натисни «Підключитися», потім у грі відкрий «Мережева гра» → «Пряме підключення» та встав скопійовану адресу.",
                        "Click Connect, then in the game open Multiplayer → Direct Connection and paste the address."),
                connectCopy, connectHint));
        // steps is a Column, so inside the scroll pane it wraps to the viewport width and scrolls
        // vertically only.
        JScrollPane guideScroll = scroll(steps);
        guideScroll.setOpaque(false);
        guideScroll.getViewport().setOpaque(false);
        card.add(guideScroll);

        JPanel bottom = roundedPanel(new BorderLayout(8, 0), GLASS);
        bottom.setBorder(BorderFactory.createEmptyBorder(6, 9, 6, 9));
        JPanel address = new JPanel(new FlowLayout(FlowLayout.LEFT, 7, 0));
        address.setOpaque(false);
        JLabel addressValue = label("");
        address.add(label(text("IP СЕРВЕРА", "SERVER IP")));
        address.add(addressValue);
        JButton copy = button(text("Копіювати", "Copy"));
        addIcon(copy, "copy");
        copy.addActionListener(event -> copyAddress(owner, (Server) serverBox.getSelectedItem()));
        address.add(copy);
        bottom.add(address);
        JButton forum = button(text("Форум", "Forum"));
        addIcon(forum, "external");
        forum.addActionListener(event -> open(owner, "https://forum.example/"));
        bottom.add(forum, BorderLayout.EAST);
        card.add(bottom, BorderLayout.SOUTH);

        // Recomputes every piece of text that depends on the selections: an empty address shows
        // "—" and disables Copy, and a null pack hides the chips so stale version text never
        // shows.
        Runnable updateGuide = () -> {
            Server selectedServer = (Server) serverBox.getSelectedItem();
            String selectedAddress = selectedServer == null ? "" : selectedServer.address();
            serverHint.setText(selectedAddress.isEmpty()
                    ? text("Сервер ще не вибрано.", "No server selected.")
                    : text("Вибраний сервер", "Selected server") + " · " + selectedAddress);
            addressValue.setText(selectedAddress.isEmpty() ? "—" : selectedAddress);
            copy.setEnabled(!selectedAddress.isEmpty());
            Pack selectedPack = (Pack) packBox.getSelectedItem();
            chips.setVisible(selectedPack != null);
            if (selectedPack != null) {
                clientChip.setText(text("Клієнт", "Client") + " " + loaderName(selectedPack.loader()));
                versionChip.setText(text("Версія", "Version") + " " + selectedPack.version());
            }
            // New label text can change sizes, so the column is laid out again before repainting.
            steps.revalidate();
            steps.repaint();
        };
        serverBox.addActionListener(event -> updateGuide.run());
        packBox.addActionListener(event -> updateGuide.run());
        // Run once here so the guide matches whatever both boxes already have selected before any
        // action fires.
        updateGuide.run();
        return card;
    }

    /**
     * An opaque label with an EDGE outline and 4 by 7 pixel padding, used for the client and
     * version tags.
     */
    private static JLabel guideChip(String value) {
        JLabel chip = label(value);
        chip.setOpaque(true);
        chip.setBackground(SURFACE);
        chip.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(EDGE),
                BorderFactory.createEmptyBorder(4, 7, 4, 7)));
        return chip;
    }

    /**
     * Builds one guide row with a drawn icon on the left and the numbered heading, body, action
     * and hint on the right; the hint's font is changed to 11-point plain.
     */
    private static JPanel guideStep(int number, String heading, String body, Component action,
            JLabel hint) {
        JPanel row = roundedPanel(new BorderLayout(15, 0), new Color(28, 44, 62));
        row.setBorder(BorderFactory.createEmptyBorder(9, 12, 9, 14));
        JComponent icon = new JComponent() {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // Centres a 58 by 58 tile in the component; with the preferred width of 74 this
                // leaves 8 pixels on each side.
                g2.translate((getWidth() - 58) / 2.0, (getHeight() - 58) / 2.0);
                g2.setColor(new Color(37, 71, 92));
                g2.fillRoundRect(0, 0, 58, 58, 16, 16);
                g2.setColor(ACCENT);
                g2.setStroke(new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                // Step 1 draws a list of three rows at y 22, 30 and 38, each a tick and a line;
                // step 2 draws a down arrow into a tray; every other number draws a play symbol in
                // a circle.
                switch (number) {
                    case 1 -> {
                        g2.drawRoundRect(15, 13, 28, 33, 6, 6);
                        for (int y = 22; y <= 38; y += 8) {
                            g2.drawLine(31, y, 37, y);
                            g2.drawPolyline(new int[] { 20, 23, 27 }, new int[] { y, y + 2, y - 2 }, 3);
                        }
                    }
                    case 2 -> {
                        g2.drawLine(29, 12, 29, 34);
                        g2.drawPolyline(new int[] { 21, 29, 37 }, new int[] { 27, 35, 27 }, 3);
                        g2.drawPolyline(new int[] { 14, 14, 44, 44 }, new int[] { 35, 45, 45, 35 }, 4);
                    }
                    default -> {
                        g2.drawOval(13, 13, 32, 32);
                        g2.drawPolygon(new int[] { 25, 36, 25 }, new int[] { 21, 29, 37 }, 3);
                    }
                }
                g2.dispose();
            }
        };
        icon.setPreferredSize(new Dimension(74, 58));
        row.add(icon, BorderLayout.WEST);
        JPanel content = new JPanel(new BorderLayout(0, 4));
        content.setOpaque(false);
        content.add(wrapping(number + ". " + heading, 15f, Font.BOLD, TEXT), BorderLayout.NORTH);
        content.add(wrapping(body, 13f, Font.PLAIN, TEXT));
        JPanel footer = new JPanel(new BorderLayout(0, 4));
        footer.setOpaque(false);
        JPanel actionHolder = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        actionHolder.setOpaque(false);
        actionHolder.add(action);
        footer.add(actionHolder, BorderLayout.NORTH);
        hint.setFont(hint.getFont().deriveFont(Font.PLAIN, 11f));
        footer.add(hint);
        content.add(footer, BorderLayout.SOUTH);
        row.add(content);
        return row;
    }

    /*
     * Builds two Swing screens for a game launcher: a scrollable page of build cards, and a modal
     * dialog where the user describes a personal build. The build page turns each Pack into a card.
     * Its buttons do no work themselves; they hand the pack, and for launch or update the pressed
     * button, back through the caller's callbacks. The dialog collects a name, game version, loader
     * and source, can prefill these from a chosen .mrpack archive, and returns a Pack only once
     * customPack accepts the fields. Both screens share the colour constants above, pass every visible
     * string through text with a Ukrainian and an English form, and pass loader names through
     * loaderName.
     */

    /**
     * List order matters, because index 0 is styled as the main build. onSelect gets the pack from
     * its Select button. onLaunch gets the pack plus whichever Play/Install or Update button was
     * pressed.
     */
    private static JPanel buildsPage(List<Pack> packs, Consumer<Pack> onSelect, BiConsumer<Pack, JButton> onLaunch) {
        JPanel root = roundedPanel(new BorderLayout(0, 14), new Color(16, 26, 42, 245));
        root.setBorder(BorderFactory.createEmptyBorder(14, 14, 14, 14));
        JPanel header = new JPanel(new BorderLayout(0, 4));
        header.setOpaque(false);
        header.add(wrapping(text("Збірки клієнта", "Client builds"), 21f, Font.BOLD, TEXT), BorderLayout.NORTH);
        JLabel subtitle = label(text("Доступні збірки, клієнти та модифікації", "Available builds, clients, and mods"));
        subtitle.setForeground(MUTED);
        header.add(subtitle);
        root.add(header, BorderLayout.NORTH);

        JPanel list = new Column();
        list.setOpaque(false);
        JScrollPane listScroll = scroll(list);
        // Both the scroll pane and its viewport are made transparent so the rounded root
        // background shows behind the cards.
        listScroll.setOpaque(false);
        listScroll.getViewport().setOpaque(false);
        root.add(listScroll);
        // An empty list still gets one message row, so the page is never blank.
        if (packs.isEmpty()) {
            list.add(wrapping(text("Для цього проєкту ще немає збірок.", "This project has no builds yet."), 14f,
                    Font.PLAIN, MUTED));
        }
        for (int index = 0; index < packs.size(); index++) {
            Pack pack = packs.get(index);
            // the first build in the list is highlighted as the main one
            boolean main = index == 0;
            JPanel card = roundedPanel(new BorderLayout(14, 0), new Color(27, 41, 60));
            card.setBorder(BorderFactory.createEmptyBorder(14, 14, 14, 14));
            JPanel details = new JPanel(new BorderLayout(0, 8));
            details.setOpaque(false);
            JPanel titleRow = new JPanel(new BorderLayout(8, 0));
            titleRow.setOpaque(false);
            titleRow.add(wrapping(pack.toString(), 15f, Font.BOLD, TEXT));
            // A null managed() means no badge, no Java/RAM text in the meta line and no Update
            // button.
            String badge = pack.managed() == null ? "" : pack.managed().badge();
            // The chip shows one label, by priority: a non-blank managed badge first, then the
            // main-build label for index 0, then the Vanilla name. A first pack with no badge
            // shows Main build, and a later Vanilla pack shows the localized Vanilla name.
            if (!badge.isBlank() || main || pack.loader().equalsIgnoreCase("Vanilla")) {
                JLabel badgeLabel = label(!badge.isBlank() ? badge
                        : main ? text("Основна збірка", "Main build") : loaderName("Vanilla"));
                badgeLabel.setForeground(ACCENT);
                badgeLabel.setFont(badgeLabel.getFont().deriveFont(Font.PLAIN, 11f));
                JPanel chip = roundedPanel(new FlowLayout(FlowLayout.CENTER, 8, 3), new Color(36, 62, 85));
                chip.add(badgeLabel);
                JPanel chipHolder = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
                chipHolder.setOpaque(false);
                chipHolder.add(chip);
                titleRow.add(chipHolder, BorderLayout.EAST);
            }
            details.add(titleRow, BorderLayout.NORTH);
            if (!pack.description().isBlank()) {
                details.add(wrapping(pack.description(), 13f, Font.PLAIN, MUTED));
            }
            // In English this reads like "Version · 1.20.1     Loader · Fabric". When managed() is
            // present, "     Java <javaVersion>  ·  <ram> MB RAM" is appended.
            JLabel meta = label(text("Версія", "Version") + " · " + pack.version()
                    + "     "
                    + text("Завантажувач", "Loader")
                    + " · " + loaderName(pack.loader()) + (pack.managed() == null ? ""
                    : "     Java " + pack.managed().javaVersion() + "  ·  " + pack.managed().ram()
                    + text(" МБ ОЗП", " MB RAM")));
            meta.setForeground(MUTED);
            meta.setFont(meta.getFont().deriveFont(Font.PLAIN, 11f));
            details.add(meta, BorderLayout.SOUTH);
            card.add(details);

            // Play needs both flags. An installed pack that is not installable still shows Install
            // build, and that button is disabled below.
            boolean ready = pack.installable() && pack.installed();
            JButton launch = new JButton(ready ? text("Грати", "Play") : text("Встановити збірку", "Install build"));
            if (main) {
                styleButton(launch, BLUE, TEXT);
            } else {
                styleButton(launch, false);
            }
            addIcon(launch, ready ? "play" : "download");
            // Packs that are not installable also get no Select button, so nothing on their card
            // can be clicked.
            launch.setEnabled(pack.installable());
            launch.addActionListener(_ -> onLaunch.accept(pack, launch));
            // GridBagLayout with a single child centres the button column vertically at its
            // preferred size instead of stretching it to the card height.
            JPanel actionsHolder = new JPanel(new GridBagLayout());
            actionsHolder.setOpaque(false);
            JPanel actions = new JPanel(new GridLayout(0, 1, 0, 6));
            actions.setOpaque(false);
            actions.add(launch);
            if (ready && pack.managed() != null) {
                JButton update = button(text("Оновити збірку", "Update build"));
                // Play and Update both call onLaunch. This client property lets a handler holding
                // the button tell the two apart.
                update.putClientProperty("build-update", true);
                update.addActionListener(_ -> onLaunch.accept(pack, update));
                actions.add(update);
            }
            if (pack.installable()) {
                JButton select = button(text("Вибрати збірку", "Select build"));
                select.addActionListener(_ -> onSelect.accept(pack));
                actions.add(select);
            }
            actionsHolder.add(actions);
            card.add(actionsHolder, BorderLayout.EAST);
            list.add(card);
            // A strut follows every card, including the last one.
            list.add(Box.createVerticalStrut(10));
        }
        return root;
    }

    private static final Map<String, String> UKRAINIAN_LOADERS = Map.ofEntries(Map.entry("Vanilla", "Ваніла (без модів)"),
            Map.entry("Forge", "Фордж"), Map.entry("NeoForge", "Неофордж"), Map.entry("Fabric", "Фабрік"),
            Map.entry("Quilt", "Квілт"), Map.entry("LiteLoader", "Лайтлоудер"),
            Map.entry("Legacy Fabric", "Фабрік для старих версій"), Map.entry("Babric", "Бабрік"),
            Map.entry("Ornithe Fabric", "Орніт Фабрік"), Map.entry("Ornithe Quilt", "Орніт Квілт"),
            Map.entry("Rift", "Ріфт"), Map.entry("ModLoader", "Модлоудер"));

    /**
     * Matches either the English key or the Ukrainian value, ignoring case, and returns the pair
     * through text, so an already translated name maps back correctly. For example, "fabric" gives
     * text("Фабрік", "Fabric"). Unknown names are returned unchanged.
     */
    private static String loaderName(String name) {
        for (var entry : UKRAINIAN_LOADERS.entrySet())
            if (name.equalsIgnoreCase(entry.getKey()) || name.equalsIgnoreCase(entry.getValue()))
                return text(entry.getValue(), entry.getKey());
        return name;
    }

    private static final String MINECRAFT_STORE_PACKAGE = "Microsoft.4297127D64EC6";

    private static String customBuildLabel() {
        return text("Власна збірка", "Personal build");
    }

    /**
     * Rejects a blank name or one over 90 chars, a blank loader or one over 40, and a source over
     * 700 chars. The version must be 1–32 chars starting with a letter or digit. "1.20.1" passes,
     * "-1" fails. An empty source parses to a URI with no scheme, so it falls through to the HTTPS
     * check and is rejected.
     */
    private static Pack customPack(String name, String version, String loader, String source) {
        if (name.isBlank() || name.length() > 90 || loader.isBlank() || loader.length() > 40
                || !version.matches("[0-9A-Za-z][0-9A-Za-z.+_-]{0,31}") || source.length() > 700)
            return null;
        try {
            URI uri = URI.create(source);
            // A file URI must have no authority and a file name ending in .mrpack, in any case.
            // Malformed paths that make Path.of throw IllegalArgumentException are caught below
            // and also give null.
            if ("file".equalsIgnoreCase(uri.getScheme())) {
                if (uri.getAuthority() != null || !Path.of(uri).getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".mrpack"))
                    return null;
            } else if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null) return null;
        } catch (IllegalArgumentException e) {
            return null;
        }
        return new Pack(name, version, loader, source, customBuildLabel(), null, true);
    }

    /**
     * The dialog is modal, so setVisible blocks until it is disposed. The method returns null
     * after Cancel, ×, Escape or window close, and returns a Pack only through the Add button.
     */
    private static Pack askForCustomBuild(JFrame owner) {
        JDialog dialog = new JDialog(owner, text("Додати свою збірку", "Add my build"), true);
        dialog.setUndecorated(true);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        JPanel root = roundedPanel(new BorderLayout(0, 14), new Color(24, 38, 55));
        root.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(EDGE), BorderFactory.createEmptyBorder(18, 20, 15, 20)));

        JPanel headerRow = new JPanel(new BorderLayout(10, 0));
        headerRow.setOpaque(false);
        JPanel headerText = new JPanel(new GridLayout(0, 1, 0, 3));
        headerText.setOpaque(false);
        JLabel headerTitle = label(dialog.getTitle());
        headerTitle.setFont(headerTitle.getFont().deriveFont(Font.BOLD, 19f));
        headerText.add(headerTitle);
        JLabel headerHint = label(text("Додай збірку за посиланням або імпортуй .mrpack",
                "Add a build by link or import an .mrpack file"));
        headerHint.setForeground(MUTED);
        headerText.add(headerHint);
        headerRow.add(headerText);
        JButton close = button("×");
        close.getAccessibleContext().setAccessibleName(text("Закрити", "Close"));
        close.addActionListener(_ -> dialog.dispose());
        headerRow.add(close, BorderLayout.EAST);
        root.add(headerRow, BorderLayout.NORTH);

        JPanel form = new JPanel();
        form.setOpaque(false);
        form.setLayout(new javax.swing.BoxLayout(form, javax.swing.BoxLayout.Y_AXIS));
        JTextField name = new JTextField();
        addBuildField(form, text("Назва збірки", "Build name"), name);
        JComboBox<String> version = new JComboBox<>();
        version.setEditable(true);
        styleSelect(version);
        JTextField minecraftVersion = (JTextField) version.getEditor().getEditorComponent();
        addBuildField(form, text("Версія Minecraft", "Minecraft version"), version);
        // The version catalog is loaded off the event thread. done runs back on the event thread,
        // where touching the combo is allowed.
        new SwingWorker<List<MinecraftVersions.Version>, Void>() {
            @Override
            protected List<MinecraftVersions.Version> doInBackground() throws Exception {
                return MinecraftVersions.catalog();
            }
            @Override
            protected void done() {
                // If the user already closed the dialog, the late result is dropped.
                if (!dialog.isDisplayable()) return;
                try {
                    // The typed text is read first because adding to an empty combo selects the
                    // first item, which would overwrite the editor. Setting the saved text back
                    // afterwards restores what the user typed.
                    String typed = minecraftVersion.getText();
                    for (var releaseVersion : get()) version.addItem(releaseVersion.id());
                    version.setSelectedItem(typed);
                } catch (ExecutionException _) {
                } catch (InterruptedException _) {
                    Thread.currentThread().interrupt();
                }
            }
        }.execute();

        JPanel loaderRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        loaderRow.setOpaque(false);
        ButtonGroup loaders = new ButtonGroup();
        // The item listener is added before setSelected, so the preselected Fabric button also
        // gets the blue style. The group then always holds exactly one selection, so getSelection
        // in the Add handler is never null.
        for (String loader : new String[]{"Fabric", "Forge", "NeoForge", "Vanilla", "Quilt"}) {
            JToggleButton option = new JToggleButton(loaderName(loader));
            option.setActionCommand(loader);
            styleButton(option, SURFACE, TEXT);
            option.addItemListener(_ -> styleButton(option, option.isSelected() ? BLUE : SURFACE, TEXT));
            loaders.add(option);
            loaderRow.add(option);
            option.setSelected(loader.equals("Fabric"));
        }
        addBuildField(form, text("Завантажувач модів", "Mod loader"), loaderRow);

        JTextField source = new JTextField();
        JPanel sourceRow = new JPanel(new BorderLayout(8, 0));
        sourceRow.setOpaque(false);
        sourceRow.add(source);
        JButton importPack = button(text("Імпорт .mrpack", "Import .mrpack"));
        sourceRow.add(importPack, BorderLayout.EAST);
        addBuildField(form, text("Пряме HTTPS-посилання на ZIP або MRPACK",
                "Direct HTTPS link to ZIP or MRPACK"), sourceRow);
        JLabel importStatus = label(text("Підтримуються архіви ZIP та збірки Modrinth.",
                "Supports ZIP archives and Modrinth packs."));
        importStatus.setForeground(MUTED);
        importStatus.setAlignmentX(Component.LEFT_ALIGNMENT);
        form.add(importStatus);
        importPack.addActionListener(_ -> {
            JFileChooser chooser = new JFileChooser();
            chooser.setFileFilter(new FileNameExtensionFilter("Modrinth (.mrpack)", "mrpack"));
            if (chooser.showOpenDialog(dialog) != JFileChooser.APPROVE_OPTION) return;
            Path packPath = chooser.getSelectedFile().toPath();
            // try-with-resources closes the archive on every path. A missing modrinth.index.json
            // becomes an IOException and shows the error text in the status label.
            try (ZipFile zip = new ZipFile(packPath.toFile())) {
                ZipEntry manifest = zip.getEntry("modrinth.index.json");
                if (manifest == null)
                    throw new IOException("Missing Modrinth manifest");
                try (InputStream input = zip.getInputStream(manifest)) {
                    // Reading one byte past the 1 MiB limit tells a manifest of exactly 1048576
                    // bytes, which is accepted, from a larger one, which is refused, without
                    // loading an unbounded file.
                    byte[] bytes = input.readNBytes(1048577);
                    if (bytes.length > 1048576)
                        throw new IOException("Modrinth manifest is too large");
                    // A missing name, dependencies or minecraft entry throws a RuntimeException
                    // that the catch below turns into the status message. Fields already filled
                    // before the failure keep their new values.
                    JsonObject json = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
                    name.setText(json.get("name").getAsString());
                    JsonObject deps = json.getAsJsonObject("dependencies");
                    version.setSelectedItem(deps.get("minecraft").getAsString());
                    // The first dependency key found picks the loader, and a manifest with none of
                    // them maps to Vanilla. Map.of has no defined iteration order, so the choice
                    // among several present keys is not fixed.
                    String loader = Map.of("fabric-loader", "Fabric", "forge", "Forge", "neoforge", "NeoForge",
                                    "quilt-loader", "Quilt").entrySet().stream()
                            .filter(entry -> deps.has(entry.getKey())).map(Map.Entry::getValue)
                            .findFirst().orElse("Vanilla");
                    // Selecting the matching button deselects the others through the group.
                    // setSelected(false) on a button in a ButtonGroup does not clear the
                    // selection.
                    var buttons = loaders.getElements();
                    while (buttons.hasMoreElements()) {
                        AbstractButton button = buttons.nextElement();
                        button.setSelected(button.getActionCommand().equals(loader));
                    }
                }
                // The source is filled only after the manifest parsed. Path.toUri yields a file
                // URI with no authority, which fits customPack's file branch when the name ends in
                // .mrpack.
                source.setText(packPath.toUri().toString());
            } catch (IOException | RuntimeException e) {
                importStatus.setText(text("Не вдалося прочитати файл .mrpack.", "Could not read this .mrpack file."));
            }
        });
        root.add(form, BorderLayout.CENTER);

        // A one-element array lets the Add lambda pass the result out, since a lambda cannot
        // assign a local variable.
        Pack[] result = new Pack[1];
        JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        actions.setOpaque(false);
        JButton cancel = button(text("Скасувати", "Cancel"));
        cancel.addActionListener(_ -> dialog.dispose());
        JButton add = new JButton(text("＋ Додати збірку", "＋ Add build"));
        styleButton(add, BLUE, TEXT);
        add.addActionListener(_ -> {
            // Fields are trimmed before validation, so surrounding spaces neither fail the checks
            // nor end up in the Pack.
            Pack built = customPack(name.getText().trim(), minecraftVersion.getText().trim(),
                    loaders.getSelection().getActionCommand(), source.getText().trim());
            if (built == null) {
                importStatus.setText(text("Перевір назву, версію й адресу збірки.",
                        "Check the build name, version, and source."));
                return;
            }
            result[0] = built;
            dialog.dispose();
        });
        actions.add(cancel);
        actions.add(add);
        root.add(actions, BorderLayout.SOUTH);
        dialog.setContentPane(root);
        // Enter triggers Add, and Escape disposes the dialog anywhere in the window, just as
        // Cancel does.
        dialog.getRootPane().setDefaultButton(add);
        dialog.getRootPane().registerKeyboardAction(_ -> dialog.dispose(), KeyStroke.getKeyStroke("ESCAPE"),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        dialog.setSize(625, 485);
        dialog.setLocationRelativeTo(owner);
        dialog.setVisible(true);
        return result[0];
    }

    /**
     * Each field is added as label, 5 px gap, component and 13 px gap. setLabelFor ties the label
     * to the component for accessibility and mnemonics.
     */
    private static void addBuildField(JPanel form, String title, JComponent component) {
        JLabel label = label(title);
        label.setLabelFor(component);
        label.setAlignmentX(Component.LEFT_ALIGNMENT);
        component.setAlignmentX(Component.LEFT_ALIGNMENT);
        // BoxLayout stretches children to their maximum size. Capping the height at 38 keeps rows
        // from growing vertically while letting them fill the width.
        component.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, 38));
        if (component instanceof JTextField field) darkBuildInput(field);
        if (component instanceof JComboBox<?> box && box.getEditor().getEditorComponent() instanceof JTextField field)
            darkBuildInput(field);
        // This styles the text field when it is the panel's first child, as in the source row. The
        // loader row starts with a toggle button, so it is left alone.
        if (component instanceof JPanel panel && panel.getComponentCount() > 0 && panel.getComponent(0) instanceof JTextField field)
            darkBuildInput(field);
        form.add(label);
        form.add(Box.createVerticalStrut(5));
        form.add(component);
        form.add(Box.createVerticalStrut(13));
    }

    /**
     * The caret colour is set too, because a default dark caret would be invisible on the dark
     * SURFACE background.
     */
    private static void darkBuildInput(JTextField field) {
        field.setBackground(SURFACE);
        field.setForeground(TEXT);
        field.setCaretColor(TEXT);
        field.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(EDGE), BorderFactory.createEmptyBorder(8, 9, 8, 9)));
    }

    /*
     * Swing actions behind a Minecraft launcher window: picking a vanilla version or mod pack entry,
     * installing its files, launching the game after Microsoft sign-in, or pointing the official
     * launcher at an installed pack. Each long action disables the version combo box and action
     * button, shows the progress bar and status text, and runs the slow work in a SwingWorker. Its
     * done() restores the controls and runs a callback supplied by the caller. A sign-in is cached in
     * a static field and reused across launches while it stays current. Pack entries derive a stable
     * install key that both installation and the directory dialog use.
     */

    /**
     * One entry of the version combo box; the shorter constructors default personal to false and
     * managed to null, and a null managed means the pack comes from its link.
     */
    private record Pack(String name, String version, String loader, String link, String description, ManagedBuild managed,
                        boolean personal) {
        Pack(String name, String version, String loader, String link, String description, ManagedBuild managed) {
            this(name, version, loader, link, description, managed, false);
        }

        Pack(String name, String version, String loader, String link, String description) {
            this(name, version, loader, link, description, null);
        }

        /**
         * A plain vanilla entry has neither a managed build nor a link; link must not be null,
         * because isBlank is called on it whenever managed is null.
         */
        boolean installable() {
            return managed != null || !link.isBlank();
        }

        /**
         * Builds a name-based UUID from "version|loader|identity", so equal inputs always give the
         * same key; e.g. version 1.20.1, loader fabric, link L and name A hash
         * "1.20.1|fabric|L|A". A managed build uses id and loader version instead, so renaming it
         * keeps its key.
         */
        String installKey() {
            var identity = managed != null ? managed.id() + "|" + managed.loaderVersion() : link + "|" + name;
            return UUID.nameUUIDFromBytes((version + "|" + loader + "|" + identity)
                    .getBytes(StandardCharsets.UTF_8)).toString();
        }

        boolean installed() {
            return PackInstall.installed(installKey(), managed);
        }

        @Override
        public String toString() {
            // Non-installable entries without a loader show as "Minecraft 1.20.1"; all others show
            // "name · version", plus " · " and the loader's display name when a loader is set.
            if (!installable() && loader.isBlank()) return "Minecraft " + version;
            return name + " · " + version + (loader.isBlank() ? "" : " · " + Launcher.loaderName(loader));
        }
    }

    /**
     * Plays the bundled WAV in a loop while Minecraft files are installing.
     *
     * <p>Loading runs on a short-lived daemon thread so the event queue is not
     * blocked by audio I/O. Every state change invalidates older pending opens,
     * so toggling mute or finishing the install cannot start sound late.
     */
    private static final class InstallMusic {
        /**
         * The clip now looping, or null; it is only replaced under the lock and only by a load
         * whose generation is still current.
         */
        private javax.sound.sampled.Clip clip;
        /**
         * Bumped by every play call; a background load keeps its clip only if the generation it
         * captured is still the latest.
         */
        private int generation;

        synchronized void play(boolean on) {
            // Example: play(true) takes generation 1 and starts a loader; play(false) before
            // loading ends takes generation 2, so the loader sees 1 != 2, discards its clip and
            // the finally block closes it.
            int current = ++generation;
            if (clip != null) {
                clip.close();
                clip = null;
            }
            if (!on) return;
            var thread = new Thread(() -> openClip(current), "minecraft-install-audio");
            thread.setDaemon(true);
            thread.start();
        }

        private void openClip(int expected) {
            javax.sound.sampled.Clip loaded = null;
            try (var source = Launcher.class.getResourceAsStream("/minecraft-install.wav")) {
                if (source == null) return;
                try (var sound = javax.sound.sampled.AudioSystem.getAudioInputStream(
                        new java.io.BufferedInputStream(source))) {
                    loaded = javax.sound.sampled.AudioSystem.getClip();
                    loaded.open(sound);
                    // Opening happens outside the lock, so play never waits for audio I/O; the
                    // generation check and the assignment share the lock, so play cannot slip in
                    // between them.
                    synchronized (this) {
                        if (expected != generation) return;
                        loaded.loop(javax.sound.sampled.Clip.LOOP_CONTINUOUSLY);
                        clip = loaded;
                        // Clearing loaded hands ownership to the field, so the finally block does
                        // not close the clip that is now playing.
                        loaded = null;
                    }
                }
            } catch (java.io.IOException | javax.sound.sampled.UnsupportedAudioFileException
                     | javax.sound.sampled.LineUnavailableException
                     | IllegalArgumentException ignored) {
                // A missing or incompatible sound must not block the installer.
            } finally {
                // Closes a clip that was opened but turned out stale, or that failed partway
                // through open.
                if (loaded != null) loaded.close();
            }
        }
    }

    /**
     * Play gets a tooltip, and Install clears any earlier tooltip, so switching entries never
     * leaves a stale hint.
     */
    private static void styleVersionAction(JButton button, boolean play) {
        button.setText(play ? text("Грати", "Play") : text("Встановити", "Install"));
        button.setToolTipText(play ? text("Запустити Minecraft у Play-Game", "Start Minecraft from Play-Game") : null);
        addIcon(button, play ? "play" : "download");
    }

    private static void playMinecraft(JFrame window, MinecraftVersions.Version version, String clientId, JButton button,
                                      JComboBox<Pack> versions, JProgressBar progress, JLabel status, Runnable restore) {
        // Without a configured client id only the status changes; controls are untouched, so
        // restore is not run on this path.
        if (!MinecraftAccount.configured(clientId)) {
            status.setText(text("Для прямого запуску потрібен схвалений Mojang вхід Microsoft.",
                    "Direct play requires Mojang-approved Microsoft sign-in."));
            return;
        }
        versions.setEnabled(false);
        button.setEnabled(false);
        progress.setIndeterminate(true);
        progress.setVisible(true);
        status.setToolTipText(null);
        status.setText(text("Перевіряємо вхід у Minecraft…", "Checking Minecraft sign-in…"));

        // Non-modal and hidden at first: it is shown only when sign-in publishes a device prompt,
        // so a reused session never opens it.
        var signIn = new JDialog(window, text("Вхід Microsoft", "Microsoft sign-in"), false);
        signIn.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        var content = panel();
        content.add(label(text("Відкрий сторінку Microsoft і введи цей код.",
                "Open Microsoft’s sign-in page and enter this code.")), BorderLayout.NORTH);
        var actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        actions.setOpaque(false);
        var cancel = button(text("Скасувати", "Cancel"));
        var browser = button(text("Відкрити сторінку входу", "Open sign-in page"));
        actions.add(cancel);
        actions.add(browser);
        content.add(actions, BorderLayout.SOUTH);
        signIn.setContentPane(content);
        // Set by Cancel or by closing the dialog; checked after sign-in so a sign-in that returns
        // after cancellation does not go on to launch the game.
        var aborted = new AtomicBoolean();

        var launch = new SwingWorker<Process, MinecraftAccount.DevicePrompt>() {
            @Override
            protected Process doInBackground() throws Exception {
                var session = minecraftSession;
                // The cached session is reused only while current and issued for the same client
                // id, compared case-insensitively; otherwise device-code sign-in runs and its
                // prompts go to process().
                if (session == null || !session.current()
                        || !session.clientId().equalsIgnoreCase(clientId)) {
                    session = MinecraftAccount.signIn(clientId, prompt -> publish(prompt));
                }
                if (isCancelled() || aborted.get()) throw new InterruptedException();
                minecraftSession = session;
                // doInBackground runs off the event thread, so hiding the dialog and updating the
                // status are posted back to it.
                SwingUtilities.invokeLater(() -> {
                    if (!isCancelled()) {
                        signIn.setVisible(false);
                        status.setText(text("Готуємо Java й запускаємо Minecraft…",
                                "Preparing Java and starting Minecraft…"));
                    }
                });
                return MinecraftLaunch.start(version, session, appearanceForGame);
            }

            @Override
            protected void process(List<MinecraftAccount.DevicePrompt> prompts) {
                if (isCancelled() || !window.isDisplayable()) return;
                // When several prompts arrive in one batch, only the newest code is shown.
                var prompt = prompts.get(prompts.size() - 1);
                var codeField = new JTextField(prompt.code(), 12);
                codeField.setFont(codeField.getFont().deriveFont(Font.BOLD, 17f));
                codeField.setEditable(false);
                codeField.setHorizontalAlignment(SwingConstants.CENTER);
                // A later batch replaces the earlier code and the button's earlier page.
                var earlier = ((BorderLayout) content.getLayout()).getLayoutComponent(BorderLayout.CENTER);
                if (earlier != null) content.remove(earlier);
                content.add(codeField, BorderLayout.CENTER);
                for (var listener : browser.getActionListeners()) browser.removeActionListener(listener);
                browser.addActionListener(ignored -> open(window, prompt.browser().toString()));
                signIn.pack();
                signIn.setLocationRelativeTo(window);
                signIn.setVisible(true);
                codeField.selectAll();
            }

            @Override
            protected void done() {
                // Disposed first so the sign-in dialog disappears on success, cancellation and
                // failure alike.
                signIn.dispose();
                try {
                    var process = get();
                    status.setText(text("Minecraft запущено · ", "Minecraft started · ") + version.id());
                    // onExit completes on another thread, so the error text is posted back via
                    // invokeLater and skipped once the window is gone; a zero exit leaves the
                    // started message.
                    process.onExit().thenAccept(exited -> {
                        if (exited.exitValue() != 0) SwingUtilities.invokeLater(() -> {
                            if (window.isDisplayable()) status.setText(text(
                                    "Minecraft завершився з помилкою. Журнал гри у папці game/logs.",
                                    "Minecraft exited with an error. The game log is in game/logs."));
                        });
                    });
                } catch (java.util.concurrent.CancellationException ignored) {
                    // cancel(true) makes get() throw CancellationException, which lands here
                    // rather than in the ExecutionException branch.
                    status.setText(text("Запуск скасовано.", "Launch cancelled."));
                } catch (ExecutionException e) {
                    status.setText(text("Не вдалося увійти в Minecraft або запустити гру.",
                            "Could not sign in to Minecraft or launch it."));
                    var cause = e.getCause();
                    // Only an IOException with a message fills the tooltip, which was cleared when
                    // the launch began; other causes leave just the generic text.
                    if (cause instanceof IOException && cause.getMessage() != null) {
                        status.setToolTipText(cause.getMessage());
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } finally {
                    // The combo box is re-enabled only if it has entries; restore runs last, after
                    // every outcome of the worker.
                    versions.setEnabled(versions.getItemCount() > 0);
                    progress.setIndeterminate(false);
                    progress.setVisible(false);
                    restore.run();
                }
            }
        };
        // Both ways of abandoning sign-in set the flag and cancel with interruption, so a waiting
        // sign-in is interrupted too.
        cancel.addActionListener(ignored -> {
            aborted.set(true);
            launch.cancel(true);
        });
        signIn.addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent event) {
                aborted.set(true);
                launch.cancel(true);
            }
        });
        launch.execute();
    }

    private static void installOfficialVersion(MinecraftVersions.Version version, JButton action,
                                               JComboBox<Pack> versions, JProgressBar progress, JLabel status,
                                               JToggleButton sound, Runnable updateAction) {
        // The visible progress bar serves as a busy guard: a second call while an install shows it
        // returns immediately.
        if (progress.isVisible()) return;
        var cancelled = new AtomicBoolean();
        var music = new InstallMusic();
        var soundChanged = new java.awt.event.ItemListener() {
            @Override
            public void itemStateChanged(java.awt.event.ItemEvent event) {
                // A selected toggle means muted, so the label names the opposite action and music
                // plays only when unmuted and not cancelled.
                sound.setText(sound.isSelected() ? text("Увімкнути звук", "Unmute") : text("Вимкнути звук", "Mute"));
                music.play(!sound.isSelected() && !cancelled.get());
            }
        };
        sound.addItemListener(soundChanged);
        sound.setVisible(true);
        music.play(!sound.isSelected());
        var cancel = new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent event) {
                // The worker is not cancelled; the flag reaches MinecraftVersions.install as a
                // supplier, so done() still sees the install's own result or error.
                cancelled.set(true);
                music.play(false);
                sound.setEnabled(false);
                action.setEnabled(false);
                status.setText(text("Зупиняємо завантаження…", "Stopping download…"));
            }
        };
        // The button's normal listeners are removed so it acts only as Cancel during the install;
        // done() adds them back in the same order.
        var previousActions = action.getActionListeners();
        for (var listener : previousActions) action.removeActionListener(listener);
        action.addActionListener(cancel);
        action.setText(text("Скасувати", "Cancel"));
        addIcon(action, "cancel");
        versions.setEnabled(false);
        progress.setVisible(true);
        progress.setIndeterminate(true);
        progress.setValue(0);
        status.setText(text("Перевіряємо файли Minecraft…", "Checking Minecraft files…"));
        new SwingWorker<Void, Integer>() {
            @Override
            protected Void doInBackground() throws Exception {
                MinecraftVersions.install(version, this::publish, cancelled::get);
                return null;
            }

            @Override
            protected void process(List<Integer> values) {
                // The first reported value switches the bar from indeterminate to a real
                // percentage; within a batch only the last value counts.
                progress.setIndeterminate(false);
                progress.setValue(values.get(values.size() - 1));
            }

            @Override
            protected void done() {
                try {
                    get();
                    // Once the flag is set, both a normal return and an exception are reported as
                    // cancelled, since a stopped install may end either way.
                    status.setText(cancelled.get()
                            ? text("Встановлення скасовано.", "Installation cancelled.")
                            : text("Файли версії встановлено · ", "Version files installed · ") + version.id());
                } catch (ExecutionException e) {
                    status.setText(cancelled.get()
                            ? text("Встановлення скасовано.", "Installation cancelled.")
                            : text("Не вдалося встановити версію.", "Could not install this version."));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } finally {
                    // Undoes every setup step: music stops, the toggle loses its listener and
                    // hides again, and the button gets back its previous listeners.
                    music.play(false);
                    sound.removeItemListener(soundChanged);
                    sound.setEnabled(true);
                    sound.setVisible(false);
                    action.removeActionListener(cancel);
                    for (var listener : previousActions) action.addActionListener(listener);
                    versions.setEnabled(versions.getItemCount() > 0);
                    progress.setIndeterminate(false);
                    progress.setVisible(false);
                    updateAction.run();
                }
            }
        }.execute();
    }

    private static void installPack(Pack pack, JButton action, JComboBox<Pack> versions, JProgressBar progress, JLabel status,
                                    Runnable completed) {
        // Unlike a version install there is no cancel here; the button simply stays disabled until
        // done().
        action.setEnabled(false);
        versions.setEnabled(false);
        progress.setValue(0);
        progress.setIndeterminate(true);
        progress.setVisible(true);
        status.setText(text("Завантажуємо й встановлюємо збірку…", "Downloading and installing the build…"));
        new SwingWorker<Path, Integer>() {
            @Override
            protected Path doInBackground() throws Exception {
                return PackInstall.install(pack.installKey(), pack.link(), pack.version(), pack.managed(),
                        this::publishValue);
            }

            // Adapts the varargs publish to the single-int callback passed to PackInstall.install.
            private void publishValue(int value) {
                publish(value);
            }

            @Override
            protected void process(List<Integer> values) {
                var value = values.get(values.size() - 1);
                // A negative value means the progress is unknown: -1 shows the bar as
                // indeterminate and keeps the last value, while 40 sets it to 40.
                progress.setIndeterminate(value < 0);
                if (value >= 0) progress.setValue(value);
            }

            @Override
            protected void done() {
                try {
                    Path directory = get();
                    status.setText(text("Збірку встановлено", "Build installed") + " · " + pack.name());
                    // The tooltip carries the install directory so the user can find the files.
                    status.setToolTipText(directory.toString());
                } catch (ExecutionException e) {
                    // A download that is not an archive gets its own message asking for a direct
                    // ZIP or MRPACK link.
                    status.setText(e.getCause() instanceof PackDownload.NotArchive
                            ? text("Потрібне пряме посилання на ZIP або MRPACK.", "A direct ZIP or MRPACK link is required.")
                            : text("Не вдалося встановити збірку.", "The build could not be installed."));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } finally {
                    action.setEnabled(true);
                    versions.setEnabled(versions.getItemCount() > 0);
                    progress.setIndeterminate(false);
                    progress.setVisible(false);
                    completed.run();
                }
            }
        }.execute();
    }

    private static void showPackLaunch(JFrame frame, Pack pack) {
        // Uses the same key and managed build that installPack passed to PackInstall.install, so
        // the dialog shows this entry's directory.
        var gameDirectory = PackInstall.directory(pack.installKey(), pack.managed());
        var content = new JPanel(new BorderLayout(0, 6));
        content.add(new JLabel(text("У Minecraft Launcher вибери профіль з потрібним завантажувачем і вкажи цю папку гри.",
                "In Minecraft Launcher, select a profile with the matching mod loader and set this game directory.")), BorderLayout.NORTH);
        content.add(new JLabel(pack.version() + " · " + loaderName(pack.loader())), BorderLayout.CENTER);
        var path = new JTextField(gameDirectory.toString());
        path.setEditable(false);
        // Moving the caret to 0 keeps the start of a long path in view.
        path.setCaretPosition(0);
        content.add(path, BorderLayout.SOUTH);
        var open = text("Відкрити Minecraft Launcher", "Open Minecraft Launcher");
        var close = text("Закрити", "Close");
        // Under DEFAULT_OPTION the first custom option, Open, returns 0, which equals OK_OPTION;
        // Close returns 1 and closing the dialog returns -1.
        if (JOptionPane.showOptionDialog(frame, content, pack.name(), JOptionPane.DEFAULT_OPTION,
                JOptionPane.PLAIN_MESSAGE, null, new Object[]{open, close}, open) == JOptionPane.OK_OPTION) {
            openInstalledLauncher(frame, true);
        }
    }

    /*
     * Builds Swing dialogs that help a user reach a game server and start a game client. connect
     * copies the server address to the clipboard, explains where to paste it, and can hand off to
     * openInstalledLauncher. That method probes fixed install locations for the official launcher. On
     * Windows, when nothing is found, it runs a background lookup of a Store identifier, and the
     * button listeners read the result through a one-element array. While the modal launcher dialog is
     * open, a temporary glass pane dims the owner frame, and the old one is always restored
     * afterwards. minecraftStoreId picks a matching identifier line out of command output.
     */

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
                Graphics2D g2 = (Graphics2D) g.create();
                g2.translate(dx, dy);
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(new Color(125, 179, 87));
                g2.fillPolygon(new int[]{2, 17, 32, 17}, new int[]{11, 3, 11, 19}, 4);
                g2.setColor(new Color(107, 137, 68));
                g2.fillPolygon(new int[]{2, 17, 17, 2}, new int[]{11, 19, 34, 26}, 4);
                g2.setColor(new Color(145, 106, 63));
                g2.fillPolygon(new int[]{17, 32, 32, 17}, new int[]{19, 11, 26, 34}, 4);
                g2.dispose();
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
            .compile(Pattern.quote(MINECRAFT_STORE_PACKAGE + "_8wekyb3d8bbwe!") + "[A-Za-z0-9._-]{1,64}",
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

    /*
     * Starts a desktop game client and builds the news page of a Swing launcher window. On Windows a
     * Store app ID is found by running a PowerShell script, checked against MINECRAFT_STORE_ID and
     * opened through explorer's AppsFolder shell namespace; a client file the user chose (.exe, .jar
     * or a macOS .app) is started directly instead. The news page reads entries from a Properties
     * object keyed "news.<index>.<field>". Item 0 becomes a large featured card and items 1 to 11 a
     * scrollable list. Column and StackLayout let those stacked cards wrap their text to the viewport
     * width and report the height that wrapping needs.
     */

    // Finds the real shortcut ID through Windows itself: PackageFamilyName!ApplicationId.
    private static String findMinecraftStoreId() {
        // Without SystemRoot the PowerShell path cannot be built, so no ID is looked up and the
        // caller gets null.
        String systemRoot = System.getenv("SystemRoot");
        if (systemRoot == null) {
            return null;
        }
        // A full path is given to ProcessBuilder, so the executable is not searched for on PATH.
        Path powershell = Path.of(systemRoot, "System32", "WindowsPowerShell", "v1.0", "powershell.exe");
        if (!Files.isRegularFile(powershell)) {
            return null;
        }

        // Reads the package identity.
        String script = """
                $packages = Get-AppxPackage -Name '%s' -ErrorAction SilentlyContinue
                $ids = foreach ($package in $packages) {
                    foreach ($entry in (Get-AppxPackageManifest -Package $package -ErrorAction SilentlyContinue).Package.Applications.Application) {
                        $package.PackageFamilyName + '!' + $entry.Id
                    }
                }
                $prefix = '%s_8wekyb3d8bbwe!'
                $start = Get-StartApps -ErrorAction SilentlyContinue | Where-Object { $_.AppID -like ($prefix + '*') } | Select-Object -First 1
                if ($start) { $start.AppID }
                elseif ($ids -contains ($prefix + 'Minecraft')) { $prefix + 'Minecraft' }
                elseif (@($ids).Count -eq 1) { $ids }
                """.formatted(MINECRAFT_STORE_PACKAGE, MINECRAFT_STORE_PACKAGE);
        // Declared outside the try so the finally block can still kill a process that outlived the
        // wait.
        Process process = null;
        try {
            // -NoProfile keeps profile scripts from adding output, and -NonInteractive makes a
            // prompt fail instead of waiting for input that never comes; stderr is discarded
            // rather than piped.
            process = new ProcessBuilder(powershell.toString(), "-NoLogo", "-NoProfile", "-NonInteractive", "-Command", script)
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            // Waits six seconds at most; a timeout or a non-zero exit code gives null, and a
            // still-running process is then killed in finally.
            if (!process.waitFor(6, TimeUnit.SECONDS) || process.exitValue() != 0) {
                return null;
            }
            try (var input = process.getInputStream()) {
                // The output is read only after exit, capped at 512 bytes and decoded as ASCII
                // before minecraftStoreId turns it into the returned value.
                return minecraftStoreId(new String(input.readNBytes(512), StandardCharsets.US_ASCII));
            }
        } catch (IOException | SecurityException ignored) {
            return null;
        } catch (InterruptedException ignored) {
            // Restores the interrupt flag that waitFor cleared, so code further up still sees the
            // interruption.
            Thread.currentThread().interrupt();
            return null;
        } finally {
            if (process != null && process.isAlive()) {
                process.destroyForcibly();
            }
        }
    }

    /**
     * An installed launcher file always takes priority over the Store ID; with neither a file nor a
     * valid ID the method returns without any message.
     */
    private static void launchOfficialMinecraft(JDialog dialog, Path executable, String officialStoreId) {
        // An installed launcher file is launched directly.
        if (executable != null) {
            launchMinecraftFile(dialog, executable);
            return;
        }
        String systemRoot = System.getenv("SystemRoot");
        // The ID is re-checked here: only the fixed family prefix followed by 1 to 64 letters,
        // digits, dots, underscores or hyphens is passed to explorer.
        if (systemRoot == null || officialStoreId == null || !MINECRAFT_STORE_ID.matcher(officialStoreId).matches()) {
            return;
        }
        try {
            // The dialog is disposed only after start() succeeds; on failure it stays open and
            // shows the message instead.
            new ProcessBuilder(Path.of(systemRoot, "explorer.exe").toString(), "shell:AppsFolder\\" + officialStoreId)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            dialog.dispose();
        } catch (IOException | SecurityException e) {
            JOptionPane.showMessageDialog(dialog, text("Не вдалося відкрити Minecraft Launcher. Спробуй запустити його з меню «Пуск».",
                    "Could not open Minecraft Launcher. Try opening it from the Start menu."));
        }
    }

    private static void launchMinecraftFile(Window parent, Path rawPath) {
        // The path is made absolute and normalized, and the name is lower-cased with Locale.ROOT
        // so "Client.JAR" still matches ".jar"; a null path or a root path leaves fileName empty.
        Path executable = rawPath == null ? null : rawPath.toAbsolutePath().normalize();
        String fileName = executable == null || executable.getFileName() == null ? "" : executable.getFileName().toString().toLowerCase(Locale.ROOT);
        boolean macOs = SystemOpen.isMac();
        // macOS opens the whole .app bundle.
        if (macOs && fileName.endsWith(".app") && Files.isDirectory(executable.resolve("Contents/MacOS"))) {
            try {
                SystemOpen.macApp(executable);
                // Only a JDialog parent is closed after a successful open; any other window stays
                // up.
                if (parent instanceof JDialog dialog) dialog.dispose();
            } catch (IOException | SecurityException ignored) {
                JOptionPane.showMessageDialog(parent, text("Не вдалося відкрити вибраний клієнт.", "Could not open the selected client."));
            }
            return;
        }
        // && binds tighter than ||, so a .jar is accepted on every system and an .exe only off
        // macOS; for example "client.exe" on macOS gets the .app/.jar message.
        if (executable == null || !Files.isRegularFile(executable) || !(fileName.endsWith(".jar") || !macOs && fileName.endsWith(".exe"))) {
            JOptionPane.showMessageDialog(parent, macOs
                    ? text("Вибери клієнт .app або .jar.", "Choose an existing .app or .jar client.")
                    : text("Вибери наявний файл клієнта .exe або .jar.", "Choose an existing .exe or .jar client file."));
            return;
        }
        ProcessBuilder builder;
        if (fileName.endsWith(".jar")) {
            // Jars run on the same Java runtime as this launcher, taken from java.home. On Windows
            // javaw.exe is preferred, and java.exe is the fallback when it is absent.
            boolean windows = System.getProperty("os.name", "").startsWith("Windows");
            Path java = Path.of(System.getProperty("java.home"), "bin", windows ? "javaw.exe" : "java");
            if (windows && !Files.isRegularFile(java)) {
                java = java.resolveSibling("java.exe");
            }
            builder = new ProcessBuilder(java.toString(), "-jar", executable.toString());
        } else {
            builder = new ProcessBuilder(executable.toString());
        }
        try {
            // The client starts in its own folder, so paths relative to it resolve there.
            // getParent is not null because the path is absolute and names a regular file. Both
            // output streams are discarded, leaving the child no unread pipes.
            builder.directory(executable.getParent().toFile())
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
            if (parent instanceof JDialog dialog) {
                dialog.dispose();
            }
        } catch (IOException | SecurityException ignored) {
            JOptionPane.showMessageDialog(parent, text("Не вдалося відкрити вибраний клієнт.", "Could not open the selected client."));
        }
    }

    /**
     * Base card: BorderLayout with a 12-pixel vertical gap, CARD background and 14 pixels of
     * padding on every side.
     */
    private static JPanel panel() {
        JPanel p = new JPanel(new BorderLayout(0, 12));
        p.setBackground(CARD);
        p.setBorder(BorderFactory.createEmptyBorder(14, 14, 14, 14));
        return p;
    }

    /**
     * Fields per item: 0 title, 1 article URL, 2 epoch seconds, 3 author, 4 summary. Without
     * news.0.0 the page shows only the "no news" text and returns early, so later items and the
     * promotion bar are then never shown.
     */
    private static JComponent newsPage(JFrame frame, Properties news, BufferedImage newsImage, boolean ownerSite) {
        JPanel page = roundedPanel(new BorderLayout(0, 14), new Color(16, 26, 42, 245));
        page.setBorder(BorderFactory.createEmptyBorder(14, 14, 14, 14));
        JPanel hero = new JPanel(new BorderLayout(0, 4));
        hero.setOpaque(false);
        hero.add(wrapping(text("Новини проєкту", "Project news"), 21, Font.BOLD, TEXT), BorderLayout.NORTH);
        JLabel subtitle = label(text("Останні оновлення, події та новини нашого сервера", "Latest updates, events, and server news"));
        subtitle.setForeground(MUTED);
        hero.add(subtitle);
        page.add(hero, BorderLayout.NORTH);
        JPanel columns = new JPanel(new GridLayout(1, 2, 12, 0));
        columns.setOpaque(false);
        String firstTitle = news.getProperty("news.0.0");
        if (firstTitle == null) {
            page.add(wrapping(text("Новин ще немає.", "No news yet."), 14, Font.PLAIN, MUTED));
            return page;
        }

        // The first item stays large; the rest form a scrollable reading list.
        boolean onlyFeatured = news.getProperty("news.1.0") == null;
        JPanel featuredCard = roundedPanel(new BorderLayout(), new Color(27, 41, 60));
        featuredCard.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        JPanel featuredText = new JPanel(new BorderLayout());
        featuredText.setOpaque(false);
        JPanel content = new Column();
        content.setOpaque(false);
        content.setBorder(BorderFactory.createEmptyBorder(10, 14, 12, 14));
        content.add(newsBadge(text("Головне", "Featured")));
        content.add(Box.createVerticalStrut(8));
        content.add(wrapping(firstTitle, onlyFeatured ? 24 : 19, Font.BOLD, TEXT));
        content.add(Box.createVerticalStrut(5));
        String date = newsDate(news.getProperty("news.0.2", ""));
        String author = news.getProperty("news.0.3", "");
        // Date only gives the date; author only gives "By name" with no separator; both join as
        // date, "  ·  " and the author part.
        String meta = date;
        if (!author.isBlank()) {
            meta += (meta.isBlank() ? "" : "  ·  ") + text("Автор", "By") + " " + author;
        }
        if (!meta.isBlank()) {
            content.add(wrapping(meta, 11, Font.PLAIN, MUTED));
            content.add(Box.createVerticalStrut(8));
        }
        // Provider text is shown as plain text.
        String summary = news.getProperty("news.0.4", "");
        if (!summary.isBlank()) {
            content.add(wrapping(summary, 13, Font.PLAIN, TEXT));
            content.add(Box.createVerticalStrut(10));
        }
        // The source host is shown only when there is neither summary nor meta line; URI.create
        // rejects malformed text with IllegalArgumentException, and a URL without a host shows
        // nothing.
        if (summary.isBlank() && meta.isBlank()) {
            String source = news.getProperty("news.0.1", "");
            try {
                String host = URI.create(source).getHost();
                if (host != null) content.add(wrapping(text("Джерело", "Source") + " · " + host, 12, Font.PLAIN, MUTED));
            } catch (IllegalArgumentException ignored) {
            }
        }
        // newsAction returns an empty row when the URL is missing, so the row can be added
        // unconditionally.
        JPanel firstAction = newsAction(frame, news.getProperty("news.0.1"), true);
        firstAction.setBorder(BorderFactory.createEmptyBorder(0, 14, 12, 14));
        featuredText.add(firstAction, BorderLayout.SOUTH);

        // Article media occupies the space at the top of the first card.
        JPanel image = new JPanel() {
            @Override
            protected void paintComponent(Graphics graphics) {
                super.paintComponent(graphics);
                if (newsImage == null) {
                    return;
                }
                Graphics2D g = (Graphics2D) graphics.create();
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                // Math.max makes the image cover the panel and crop its overflow. Example: a
                // 400x155 panel and an 800x200 image give scales 0.5 and 0.775, so the image is
                // drawn 620x155 at x = -110, cut evenly left and right.
                double scale = Math.max((double) getWidth() / newsImage.getWidth(), (double) getHeight() / newsImage.getHeight());
                int width = (int) Math.ceil(newsImage.getWidth() * scale);
                int height = (int) Math.ceil(newsImage.getHeight() * scale);
                g.drawImage(newsImage, (getWidth() - width) / 2, (getHeight() - height) / 2, width, height, null);
                // Fades the artwork into the card colour towards the bottom.
                g.setPaint(new GradientPaint(0, 0, new Color(27, 41, 60, 15), 0, getHeight(), new Color(27, 41, 60)));
                g.fillRect(0, 0, getWidth(), getHeight());
                g.dispose();
            }
        };
        // The preferred width of 1 leaves the width to the enclosing layout; only the 155-pixel
        // height matters.
        image.setPreferredSize(new Dimension(1, 155));
        image.setBackground(new Color(27, 41, 60));
        if (newsImage != null) {
            featuredCard.add(image, BorderLayout.NORTH);
        }

        JScrollPane textScroll = scroll(content);
        textScroll.setOpaque(false);
        textScroll.getViewport().setOpaque(false);
        featuredText.add(textScroll);
        // The image is moved out of NORTH into the left half of a two-column grid, with the text
        // in the right half.
        if (onlyFeatured && newsImage != null) {
            // A single news item with artwork shows the image beside the text.
            featuredCard.remove(image);
            JPanel wide = new JPanel(new GridLayout(1, 2, 0, 0));
            wide.setOpaque(false);
            wide.add(image);
            wide.add(featuredText);
            featuredCard.add(wide);
        } else {
            featuredCard.add(featuredText);
        }
        columns.add(featuredCard);

        // In-client list for the remaining news.
        JPanel listColumn = new JPanel(new BorderLayout(0, 10));
        listColumn.setOpaque(false);
        JPanel list = new Column();
        list.setOpaque(false);
        // Reads items 1 to 11 and stops at the first missing title, so a gap in the numbering ends
        // the list.
        for (int i = 1; i < 12; i++) {
            String prefix = "news." + i + ".";
            String title = news.getProperty(prefix + "0");
            if (title == null) {
                break;
            }
            JPanel item = roundedPanel(new BorderLayout(0, 8), new Color(27, 41, 60));
            item.setBorder(BorderFactory.createEmptyBorder(12, 14, 12, 14));
            JPanel itemTop = new JPanel(new BorderLayout(8, 0));
            itemTop.setOpaque(false);
            itemTop.add(newsBadge(text("Новина", "News")), BorderLayout.WEST);
            String itemDate = newsDate(news.getProperty(prefix + "2", ""));
            if (!itemDate.isBlank()) {
                JLabel dateLabel = label(itemDate);
                dateLabel.setForeground(MUTED);
                dateLabel.setFont(dateLabel.getFont().deriveFont(Font.PLAIN, 11));
                itemTop.add(dateLabel, BorderLayout.EAST);
            }
            item.add(itemTop, BorderLayout.NORTH);
            JPanel itemBody = new JPanel(new BorderLayout(0, 5));
            itemBody.setOpaque(false);
            itemBody.add(wrapping(title, 15, Font.BOLD, TEXT), BorderLayout.NORTH);
            String teaser = news.getProperty(prefix + "4", "");
            if (!teaser.isBlank()) {
                // Counts code points rather than chars, so a surrogate pair is never split; a
                // 130-code-point teaser keeps its first 105 plus "…", while one of exactly 105 is
                // left unchanged.
                int cut = teaser.offsetByCodePoints(0, Math.min(105, teaser.codePointCount(0, teaser.length())));
                if (cut < teaser.length()) teaser = teaser.substring(0, cut) + "…";
                itemBody.add(wrapping(teaser, 12, Font.PLAIN, MUTED));
            }
            item.add(itemBody);
            item.add(newsAction(frame, news.getProperty(prefix + "1"), false), BorderLayout.SOUTH);
            list.add(item);
            // Each item adds two components, itself and a strut, so a count above zero means at
            // least one list item.
            list.add(Box.createVerticalStrut(8));
        }
        JScrollPane listScroll = scroll(list);
        listScroll.setOpaque(false);
        listScroll.getViewport().setOpaque(false);
        listColumn.add(listScroll);
        // The promotion bar goes under the list when the list has items; otherwise listColumn is
        // never added, so the bar is placed at the bottom of the page.
        if (ownerSite) {
            JPanel adBar = roundedPanel(new BorderLayout(8, 0), new Color(62, 48, 28));
            adBar.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
            JLabel adLabel = brandLabel(text("Просування серверів ServerHub.example", "ServerHub.example server promotion"));
            adLabel.setForeground(GOLD);
            JButton options = button(text("Тарифи", "Plans"));
            options.addActionListener(event -> open(frame, "https://serverhub.example/launcher-builder/?services=1"));
            adBar.add(adLabel);
            adBar.add(options, BorderLayout.EAST);
            if (list.getComponentCount() == 0) {
                page.add(adBar, BorderLayout.SOUTH);
            } else {
                listColumn.add(adBar, BorderLayout.SOUTH);
            }
        }
        // With no list items the grid holds one component; GridLayout with a fixed row count
        // derives its columns from the component count, so the featured card then takes the full
        // width.
        if (list.getComponentCount() > 0) {
            columns.add(listColumn);
        }
        page.add(columns);
        return page;
    }

    /**
     * The badge sits inside a left-aligned FlowLayout with no gaps, so it keeps its preferred
     * width instead of stretching to the width of the row it is placed in.
     */
    private static JPanel newsBadge(String text) {
        JPanel badge = roundedPanel(new FlowLayout(FlowLayout.CENTER, 8, 3), new Color(36, 117, 188));
        JLabel label = label(text.toUpperCase(Locale.ROOT));
        label.setFont(label.getFont().deriveFont(Font.BOLD, 11));
        badge.add(label);
        JPanel wrap = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        wrap.setOpaque(false);
        wrap.add(badge);
        return wrap;
    }

    /**
     * Always returns a row, empty when there is no URL, so both callers can add it without a
     * check.
     */
    private static JPanel newsAction(JFrame frame, String url, boolean featured) {
        // The full article remains available as an explicit external link.
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        row.setOpaque(false);
        if (url == null || url.isBlank()) {
            return row;
        }
        JButton link = new JButton(featured
                ? text("Читати повністю  →", "Read full story  →")
                : text("Детальніше", "Read more"));
        if (featured) {
            styleButton(link, BLUE, TEXT);
        } else {
            styleButton(link, false);
        }
        link.addActionListener(event -> open(frame, url));
        row.add(link);
        return row;
    }

    /**
     * Formats epoch seconds in the system time zone as dd.MM.yyyy; blank, non-numeric or
     * out-of-range input gives an empty string, which callers treat as "no date".
     */
    private static String newsDate(String epoch) {
        if (epoch.isBlank()) {
            return "";
        }
        try {
            return Instant.ofEpochSecond(Long.parseLong(epoch)).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
        } catch (DateTimeException | NumberFormatException ignored) {
            return "";
        }
    }

    /**
     * Never scrolls horizontally; the 18-pixel unit matches Column's unit increment.
     */
    private static JScrollPane scroll(JComponent component) {
        JScrollPane pane = new JScrollPane(component, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        pane.setBorder(BorderFactory.createEmptyBorder());
        pane.getViewport().setBackground(CARD);
        pane.getVerticalScrollBar().setUnitIncrement(18);
        // Slim themed scrollbar without arrow buttons.
        pane.getVerticalScrollBar().setUI(new BasicScrollBarUI() {
            @Override protected void configureScrollBarColors() {
                trackColor = CARD; thumbColor = new Color(81, 109, 143);
                thumbDarkShadowColor = thumbColor; thumbHighlightColor = thumbColor; thumbLightShadowColor = thumbColor;
            }
            @Override protected JButton createDecreaseButton(int orientation) { return hiddenArrow(); }
            @Override protected JButton createIncreaseButton(int orientation) { return hiddenArrow(); }
            // Zero-size buttons take the place of the arrow buttons, so the thumb uses the whole
            // track.
            private JButton hiddenArrow() { JButton b = new JButton(); b.setPreferredSize(new Dimension(0, 0)); return b; }
        });
        // A preferred width of 8 makes the vertical bar narrow; its height is set by the scroll
        // pane.
        pane.getVerticalScrollBar().setPreferredSize(new Dimension(8, 0));
        return pane;
    }

    /**
     * Stacks children top to bottom, each at the full inner width and at its preferred height for
     * that width; the preferred and minimum sizes come from the same pass as the layout.
     */
    private static final class StackLayout implements LayoutManager {
        @Override
        public void addLayoutComponent(String name, Component component) {
        }

        @Override
        public void removeLayoutComponent(Component component) {
        }

        @Override
        public Dimension minimumLayoutSize(Container parent) {
            return preferredLayoutSize(parent);
        }

        @Override
        public Dimension preferredLayoutSize(Container parent) {
            return sizeCards(parent, false);
        }

        @Override
        public void layoutContainer(Container parent) {
            sizeCards(parent, true);
        }

        /**
         * The width falls back to the parent's width (the viewport before the first layout) and
         * then to 420. Example: zero insets, width 400 and children of preferred height 60 and 8
         * give y = 68 and a size of 400x68.
         */
        private Dimension sizeCards(Container parent, boolean layout) {
            int width = parent.getWidth();
            if (width <= 0 && parent.getParent() != null) {
                width = parent.getParent().getWidth();
            }
            if (width <= 0) {
                width = 420;
            }
            Insets insets = parent.getInsets();
            int available = Math.max(1, width - insets.left - insets.right);
            int y = insets.top;
            for (Component component : parent.getComponents()) {
                // Each child first gets the real width and a very large height, so a preferred
                // height that depends on width, such as wrapped text, is measured at that width.
                component.setSize(available, Short.MAX_VALUE);
                if (component instanceof Container child) {
                    // Rewraps labels at the real width, then asks for the needed height.
                    child.doLayout();
                }
                int preferred = component.getPreferredSize().height;
                if (layout) {
                    component.setBounds(insets.left, y, available, preferred);
                }
                y += preferred;
            }
            return new Dimension(width, y + insets.bottom);
        }
    }

    /*
     * Builds the launcher's styled Swing pieces: custom-painted buttons, drawn 16-pixel glyph icons,
     * labels and wrapping text, a sponsored-servers strip refreshed from a remote feed, a merged news
     * list, and a checked link opener. loadSponsored runs LauncherFeed.fetch on a SwingWorker once and
     * then every minute. It hands the result to the browser and rebuilds the strip with
     * sponsoredStrip, which reports each promotion's impression once when its button scrolls into
     * view. Buttons, labels and icons all draw from the shared colour constants, so changing one
     * constant restyles every component that uses it.
     */
    /**
     * Returns a read-only, unfocusable, transparent text area that acts as a label but wraps at
     * word boundaries, which a JLabel does not do without HTML.
     */
    private static JTextArea wrapping(String text, float size, int style, Color color) {
        JTextArea area = new JTextArea(text);
        area.setLineWrap(true); area.setWrapStyleWord(true);
        area.setOpaque(false); area.setEditable(false); area.setFocusable(false);
        area.setForeground(color); area.setFont(area.getFont().deriveFont(style, size));
        return area;
    }

    /**
     * Adds a hidden placement to the centre of footer and keeps it hidden whenever browser.view is
     * showing, so the strip and the browser never appear together.
     */
    private static void loadSponsored(JFrame window, JPanel footer, ServerBrowser browser, String url) {
        JPanel placement = new JPanel(new BorderLayout()); placement.setOpaque(false);
        footer.add(placement, BorderLayout.CENTER); placement.setVisible(false);
        browser.view.addHierarchyListener(event -> {
            // Only SHOWING_CHANGED events matter; an empty placement stays hidden even after the
            // browser view is hidden.
            if ((event.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0)
                placement.setVisible(placement.getComponentCount() > 0 && !browser.view.isShowing());
        });
        // Each run builds a new SwingWorker, because a SwingWorker can execute only once.
        Runnable runnable = () -> new SwingWorker<Properties, Void>() {
            @Override protected Properties doInBackground() {
                try {
                    // Any I/O, argument or interrupt failure becomes an empty Properties, so
                    // done() still runs and clears the strip rather than leaving stale buttons.
                    return LauncherFeed.fetch(url, 1024 * 1024);
                } catch (IOException | IllegalArgumentException ignored) {
                    return new Properties();
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt(); return new Properties();
                }
            }
            @Override protected void done() {
                try {
                    // done() runs on the event thread; if the window has already been disposed,
                    // nothing is touched.
                    if (!window.isDisplayable()) return;
                    // An empty or failed feed still reaches setPromotions, and sponsoredStrip then
                    // returns null because the count defaults to "0", so the placement is emptied
                    // and hidden.
                    Properties properties = get(); browser.setPromotions(properties);
                    placement.removeAll();
                    JComponent component = sponsoredStrip(window, properties, browser.countedPromotions);
                    if (component != null) placement.add(component);
                    // Visibility is rechecked here because the browser view may have been shown
                    // while the fetch was running.
                    placement.setVisible(component != null && !browser.view.isShowing());
                    footer.revalidate(); footer.repaint();
                } catch (java.util.concurrent.ExecutionException ignored) {
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                }
            }
        }.execute();
        // The first fetch starts at once; the timer only repeats it every 60 seconds until the
        // window closes.
        runnable.run();
        javax.swing.Timer timer = new javax.swing.Timer(60 * 1000, event -> runnable.run());
        window.addWindowListener(new java.awt.event.WindowAdapter() {
            @Override public void windowClosed(java.awt.event.WindowEvent event) { timer.stop(); }
        });
        timer.start();
    }

    /**
     * Returns null when there is nothing to show: a count that is missing, not a number, or below
     * 1, or no entry that passes the checks.
     */
    private static JComponent sponsoredStrip(JFrame frame, Properties properties, Set<String> countedPromotions) {
        int count;
        try {
            count = Integer.parseInt(properties.getProperty("sponsored.count", "0"));
        } catch (NumberFormatException ignored) {
            return null;
        }
        if (count < 1) return null;
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 2));
        // Maps each button to its impression URL in insertion order; entries are removed once
        // counted.
        Map<JButton, String> impressionsByButton = new LinkedHashMap<>();
        panel.setBackground(CARD);
        // Entries are read as sponsored.i.0 (title), .1 (optional subtitle), .2 (link) and .3
        // (optional impression URL).
        for (int i = 0; i < count; i++) {
            String prefix = "sponsored." + i + ".";
            String title = properties.getProperty(prefix + "0"), subtitle = properties.getProperty(prefix + "1", "");
            String link = properties.getProperty(prefix + "2");
            // The first entry missing a title or link ends the loop, so with count 5 and no
            // sponsored.2.2 only entries 0 and 1 are considered.
            if (title == null || link == null) break;
            // Entries rejected by LauncherFeed.active are skipped without ending the loop.
            if (!LauncherFeed.active(properties, prefix)) continue;
            // Title "A" with subtitle "B" becomes "A · B"; a blank subtitle leaves just "A".
            JButton button = button(subtitle.isBlank() ? title : title + " · " + subtitle);
            button.addActionListener(event -> open(frame, link));
            panel.add(button);
            String impressionUrl = properties.getProperty(prefix + "3");
            if (impressionUrl != null) impressionsByButton.put(button, impressionUrl);
        }
        // If every entry was inactive, no strip is built.
        if (panel.getComponentCount() == 0) return null;
        JScrollPane pane = new JScrollPane(panel,
                JScrollPane.VERTICAL_SCROLLBAR_NEVER, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        pane.setBorder(BorderFactory.createEmptyBorder());
        // Width 0 leaves the width to the parent layout. The height adds the horizontal
        // scrollbar's height so a scrollbar that appears does not cover the buttons.
        pane.setPreferredSize(new Dimension(0,
                panel.getPreferredSize().height + pane.getHorizontalScrollBar().getPreferredSize().height));
        // Counts an impression once per promotion when its button first becomes visible in the viewport.
        Runnable runnable = () -> {
            // Nothing is counted while the strip is off screen, for example while the browser view
            // hides the placement.
            if (!pane.isShowing()) return;
            Rectangle viewRect = pane.getViewport().getViewRect();
            impressionsByButton.entrySet().removeIf(entry -> {
                Rectangle bounds = entry.getKey().getBounds();
                // A button with empty bounds has not been laid out yet, so it stays in the map for
                // a later check.
                if (bounds.isEmpty() || !viewRect.intersects(bounds)) return false;
                // countedPromotions is browser.countedPromotions, which persists across refreshes.
                // A rebuilt strip therefore does not report the same impression key again; the
                // entry is still removed.
                if (countedPromotions.add(LauncherFeed.impressionKey(entry.getValue())))
                    LauncherFeed.impression(entry.getValue());
                return true;
            });
        };
        // Scrolling changes the viewport, which brings more buttons into view.
        pane.getViewport().addChangeListener(event -> runnable.run());
        // This runs later on the event queue so layout has given the buttons real bounds once the
        // strip is shown.
        pane.addHierarchyListener(event -> SwingUtilities.invokeLater(runnable));
        JPanel header = new JPanel(new BorderLayout(0, 3));
        header.setBackground(CARD); header.setBorder(BorderFactory.createEmptyBorder(7, 9, 3, 9));
        header.add(label(text(
                "Рекомендовані сервери · Реклама",
                "Recommended servers · Advertisement")), BorderLayout.NORTH);
        header.add(pane, BorderLayout.CENTER);
        return header;
    }
    /**
     * Merges up to 12 news items, remote first and then fallback, numbered news.0 onward. Errors
     * from fetch propagate, so the fallback is used only to fill gaps, never in place of a failed
     * fetch.
     */
    private static Properties liveNews(String url, Properties fallback)
            throws IOException, InterruptedException {
        Properties remote = LauncherFeed.fetch(url, 64 * 1024), merged = new Properties();
        int count = 0; Set<String> seen = new HashSet<>();
        for (Properties source : new Properties[] { remote, fallback }) {
            // Only indices 0 to 11 of each source are read; an item without a title or link is
            // skipped, not treated as the end.
            for (int i = 0; i < 12 && count < 12; i++) {
                String title = source.getProperty("news." + i + ".0"), link = source.getProperty("news." + i + ".1");
                // Duplicate links are dropped, so a fallback item with the same link as a remote
                // item is left out.
                if (title == null || link == null || !seen.add(link)) continue;
                // Items are renumbered without gaps: remote news.0 and news.3 become news.0 and
                // news.1, and fallback items continue at news.2.
                merged.setProperty("news." + count + ".0", title); merged.setProperty("news." + count + ".1", link);
                // Optional fields 2 to 4 are copied only when present in the same source item.
                for (int field = 2; field <= 4; field++) {
                    String value = source.getProperty("news." + i + "." + field);
                    if (value != null) merged.setProperty("news." + count + "." + field, value);
                }
                count++;
            }
        }
        return merged;
    }

    /**
     * Unlike label(), this renders HTML on purpose, so the brand string's suffix can be coloured
     * inside the given text.
     */
    private static JLabel brandLabel(String text) {
        JLabel label = new JLabel(
                "<html>" + text.replace("Sample-Hub.example",
                        "Sample-Hub<font color='#ff666e'>.example</font>") + "</html>");
        label.setForeground(TEXT);
        return label;
    }

    private static JLabel label(String text) {
        JLabel label = new JLabel();
        // html.disable is set before the text, so text beginning with <html> from a feed shows
        // literally instead of as markup.
        label.putClientProperty("html.disable", Boolean.TRUE);
        label.setText(text);
        label.setForeground(TEXT);
        return label;
    }

    private static JButton button(String text) {
        JButton button = new JButton(text);
        styleButton(button, false);
        return button;
    }

    /**
     * Accent buttons use ACCENT fill with INK text; others use SURFACE fill with TEXT.
     */
    private static void styleButton(AbstractButton button, boolean accent) {
        styleButton(button, accent ? ACCENT : SURFACE, accent ? INK : TEXT);
    }

    private static void styleButton(AbstractButton button, Color fill, Color textColor) {
        // A custom UI paints the rounded background and outline, then calls super.paint to draw
        // the text and icon on top.
        button.setUI(new javax.swing.plaf.basic.BasicButtonUI() {
            @Override public void paint(Graphics graphics, JComponent component) {
                // It paints on a copy of the Graphics so the antialiasing hint and stroke do not
                // leak into super.paint.
                Graphics2D g2 = (Graphics2D) graphics.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                ButtonModel model = button.getModel();
                // Disabled buttons use CARD and selected ones a fixed darker blue; otherwise the
                // given fill is used.
                Color base = !model.isEnabled() ? CARD
                        : model.isSelected() ? new Color(0x34, 0x52, 0x6b)
                        : fill;
                Color paintColor = model.isPressed() ? base.darker() : model.isRollover() ? base.brighter() : base;
                // The gradient runs from the pressed, rollover or base colour at the top to
                // base.darker() at the bottom, so pressing gives a flat dark fill.
                g2.setPaint(new GradientPaint(0, 0, paintColor, 0, component.getHeight(), base.darker()));
                g2.fillRoundRect(0, 0, component.getWidth(), component.getHeight(), 12, 12);
                // Selected or focused buttons get a 1.5-pixel ACCENT outline; others get a 1-pixel
                // EDGE outline inset by one pixel.
                g2.setColor(model.isSelected() || button.isFocusOwner() ? ACCENT : EDGE);
                g2.setStroke(new java.awt.BasicStroke(model.isSelected() || button.isFocusOwner() ? 1.5f : 1f));
                g2.drawRoundRect(1, 1, component.getWidth() - 3, component.getHeight() - 3, 12, 12);
                g2.dispose(); super.paint(graphics, component);
            }
        });
        button.putClientProperty("html.disable", Boolean.TRUE);
        // Turning off opacity and content-area filling stops the default background from painting
        // under the custom fill.
        button.setOpaque(false); button.setContentAreaFilled(false); button.setForeground(textColor);
        button.setBorder(BorderFactory.createEmptyBorder(9, 12, 9, 12));
        button.setFont(button.getFont().deriveFont(Font.BOLD, 13f));
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }

    private static JLabel serverMetric(String glyph, Color color) {
        // Starts with empty text for the caller to fill; a null glyph gives a text-only metric.
        JLabel label = label(""); label.setFont(label.getFont().deriveFont(Font.PLAIN, 11f));
        label.setForeground(color); label.setBorder(BorderFactory.createEmptyBorder(3, 7, 3, 7));
        if (glyph != null) label.setIcon(glyphIcon(glyph));
        return label;
    }

    private static void addIcon(AbstractButton button, String glyph) {
        button.setIcon(glyphIcon(glyph)); button.setIconTextGap(7);
    }

    /**
     * Draws the named glyph in a 16 by 16 box in the component's current foreground colour, so it
     * follows the button or label colour. The two flag glyphs set their own colours, and an
     * unknown name draws nothing.
     */
    private static Icon glyphIcon(String glyph) {
        return new Icon() {
            @Override public int getIconWidth() { return 16; } @Override public int getIconHeight() { return 16; }
            @Override public void paintIcon(Component component, Graphics graphics, int x, int y) {
                Graphics2D g2 = (Graphics2D) graphics.create();
                g2.translate(x, y);
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(component.getForeground());
                g2.setStroke(new java.awt.BasicStroke(1.35f, java.awt.BasicStroke.CAP_ROUND,
                        java.awt.BasicStroke.JOIN_ROUND));
                switch (glyph) {
                    case "home" -> g2.drawPolyline(new int[] { 2, 8, 14, 14, 10, 10, 6, 6, 2, 2 },
                            new int[] { 7, 2, 7, 14, 14, 9, 9, 14, 14, 7 }, 10);
                    case "flag-uk" -> { g2.setColor(new Color(0x57b7));
                        g2.fillRect(0, 3, 16, 5); g2.setColor(new Color(0xffdd00));
                        g2.fillRect(0, 8, 16, 5); }
                    // The clip keeps the 2-pixel diagonal strokes inside the 16 by 10 flag area.
                    case "flag-en" -> { g2.setClip(0, 3, 16, 10); g2.setColor(new Color(0x17336a));
                        g2.fillRect(0, 3, 16, 10); g2.setColor(Color.WHITE);
                        g2.setStroke(new java.awt.BasicStroke(2f));
                        g2.drawLine(0, 3, 15, 12); g2.drawLine(15, 3, 0, 12);
                        g2.fillRect(0, 6, 16, 4); g2.fillRect(6, 3, 4, 10);
                        g2.setColor(new Color(0xd0263d)); g2.fillRect(0, 7, 16, 2); g2.fillRect(7, 3, 2, 10); }
                    case "search" -> { g2.drawOval(2, 2, 8, 8); g2.drawLine(9, 9, 14, 14); }
                    case "star" -> g2.fillPolygon(new int[] { 8, 10, 15, 11, 12, 8, 4, 5, 1, 6 },
                            new int[] { 1, 6, 6, 9, 14, 11, 14, 9, 6, 6 }, 10);
                    case "players" -> { g2.fillOval(3, 3, 5, 5); g2.fillOval(9, 4, 4, 4);
                        g2.fillRoundRect(1, 9, 9, 5, 4, 4); g2.fillRoundRect(10, 9, 5, 5, 3, 3); }
                    case "latency" -> { g2.fillRoundRect(2, 10, 3, 4, 2, 2); g2.fillRoundRect(6, 7, 3, 7, 2, 2);
                        g2.fillRoundRect(10, 4, 3, 10, 2, 2); }
                    case "servers" -> { g2.drawRoundRect(1, 2, 13, 5, 3, 3);
                        g2.drawRoundRect(1, 9, 13, 5, 3, 3); }
                    case "news" -> { g2.drawRoundRect(2, 1, 11, 14, 2, 2);
                        for (int lineY = 5; lineY <= 11; lineY += 3) g2.drawLine(5, lineY, 10, lineY); }
                    case "builds" -> { g2.drawPolygon(new int[] { 8, 14, 14, 8, 2, 2 },
                        new int[] { 1, 5, 11, 15, 11, 5 }, 6);
                        g2.drawPolyline(new int[] { 2, 8, 14 }, new int[] { 5, 8, 5 }, 3);
                        g2.drawLine(8, 8, 8, 15); }
                    case "help" -> { g2.drawOval(1, 1, 13, 13); g2.drawArc(5, 4, 5, 4, 0, 180);
                        g2.drawLine(8, 8, 7, 9); g2.fillOval(7, 11, 1, 1); }
                    case "external" -> { g2.drawPolyline(new int[] { 8, 2, 2, 13, 13 },
                        new int[] { 4, 4, 14, 14, 8 }, 5); g2.drawPolyline(new int[] { 9, 14, 14 },
                        new int[] { 2, 2, 7 }, 3); g2.drawLine(14, 2, 7, 9); }
                    case "folder" -> g2.drawPolygon(new int[] { 1, 1, 6, 8, 15, 15 },
                        new int[] { 13, 3, 3, 5, 5, 13 }, 6);
                    case "copy" -> { g2.drawRoundRect(5, 5, 9, 9, 2, 2);
                        g2.drawPolyline(new int[] { 3, 1, 1, 10, 10 }, new int[] { 11, 11, 1, 1, 3 }, 5); }
                    case "download" -> { g2.drawLine(8, 1, 8, 10);
                        g2.drawPolyline(new int[] { 4, 8, 12 }, new int[] { 6, 10, 6 }, 3);
                        g2.drawPolyline(new int[] { 2, 2, 14, 14 }, new int[] { 10, 14, 14, 10 }, 4); }
                    case "plus" -> { g2.drawLine(8, 3, 8, 13); g2.drawLine(3, 8, 13, 8); }
                    case "edit" -> { g2.drawLine(3, 12, 12, 3); g2.drawLine(5, 13, 14, 4); g2.drawLine(3, 12, 2, 14); }
                    case "shop" -> { g2.drawPolyline(new int[] { 1, 3, 5, 12, 14 }, new int[] { 2, 2, 10, 10, 4 }, 5);
                        g2.drawLine(4, 4, 14, 4); g2.fillOval(5, 12, 3, 3); g2.fillOval(10, 12, 3, 3); }
                    case "cancel" -> { g2.drawOval(2, 2, 12, 12); g2.drawLine(4, 4, 12, 12); }
                    case "play" -> g2.drawPolygon(new int[] { 4, 13, 4 }, new int[] { 2, 8, 14 }, 3);
                }
                g2.dispose();
            }
        };
    }
    /**
     * Only https URIs with a host and no user-info part are passed to SystemOpen.browse. Any other
     * URI, a malformed one, or an open failure shows the same message dialog over the frame.
     */
    private static void open(JFrame frame, String url) {
        try {
            URI uri = URI.create(url);
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null)
                throw new IllegalArgumentException();
            SystemOpen.browse(uri);
        } catch (IOException | RuntimeException ignored) {
            JOptionPane.showMessageDialog(frame,
                    text("Не вдалося відкрити посилання в браузері.",
                         "Could not open the link in your browser."));
        }
    }
}
