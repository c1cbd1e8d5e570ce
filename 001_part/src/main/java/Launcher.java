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
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.plaf.basic.BasicProgressBarUI;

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
        // This local shadows the static language field, which is why the field is always written
        // as Launcher.language in this method.
        JButton language = button("");
        // UK and EN get a flag icon, and any other language shows its short menu code as text. The
        // tooltip and accessible name carry the full label in both cases.
        if (Launcher.language == LauncherLanguage.UK || Launcher.language == LauncherLanguage.EN) {
            language.setIcon(glyphIcon(Launcher.language == LauncherLanguage.UK ? "flag-uk" : "flag-en"));
        } else {
            language.setText(Launcher.language.menuCode());
        }
        language.setBorder(BorderFactory.createEmptyBorder(3, 7, 3, 7));
        language.setToolTipText(Launcher.language.menuLabel());
        language.getAccessibleContext().setAccessibleName(Launcher.language.menuLabel());
        titleBar.add(windowChrome(frame, language), BorderLayout.NORTH);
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
                        Properties value = get();
                        JComponent page = newsPage(frame, value, cover,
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
        JPanel headerActions = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        headerActions.setOpaque(false);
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
        JLabel buildManager = label(text("Збірки ще не додано", "No builds have been added"));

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
        language.addActionListener(event -> {
            if (progress.isVisible()) {
                JOptionPane.showMessageDialog(frame,
                        text("Зачекай, поки завершиться завантаження або встановлення.",
                                "Wait for the download or installation to finish."));
                return;
            }
            Launcher.language.showMenu(language, selected -> {
                Launcher.language = selected;
                Launcher.language.save();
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
        headerActions.add(openPacks);
        JButton addCustomPack = button(text("Додати свою збірку", "Add my build"));
        addIcon(addCustomPack, "plus");
        headerActions.add(addCustomPack);
        headerActions.add(openGame);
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
        buildForm.add(headerActions, BorderLayout.SOUTH);
        actions.add(buildForm);

        JPanel status = new JPanel(new BorderLayout(0, 5));
        status.setOpaque(false);
        JPanel topLine = new JPanel(new BorderLayout(10, 0));
        topLine.setOpaque(false);
        buildManager.setFont(buildManager.getFont().deriveFont(Font.PLAIN, 11f));
        buildManager.setForeground(MUTED);
        JLabel percent = label("");
        percent.setFont(percent.getFont().deriveFont(Font.PLAIN, 11f));
        percent.setForeground(MUTED);
        percent.setHorizontalAlignment(SwingConstants.RIGHT);
        JLabel installSpinner = label("◌");
        installSpinner.setForeground(ACCENT);
        JPanel messagePanel = new JPanel(new BorderLayout(6, 0));
        messagePanel.setOpaque(false);
        messagePanel.add(installSpinner, BorderLayout.WEST);
        messagePanel.add(buildManager);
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
            installPack(pack, action, packChoice, progress, buildManager,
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
                        buildManager, updatePackAction);
            } else {
                status.setVisible(true);
                installOfficialVersion(official, download, packChoice, progress, buildManager,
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

        JPanel about = new JPanel(new BorderLayout(0, 8));
        about.setOpaque(false);
        about.setBorder(BorderFactory.createEmptyBorder(0, 32, 14, 15));
        JPanel bottom = new JPanel(new BorderLayout());
        bottom.setOpaque(false);
        bottom.add(about);
        // The resize corner sits at the right edge of the bottom strip and is given the frame to
        // act on.
        bottom.add(resizeCorner(frame), BorderLayout.EAST);
        root.add(bottom, BorderLayout.SOUTH);
        about.add(actions, BorderLayout.SOUTH);
        String sponsored = project.getProperty("sponsored_feed");
        if (sponsored != null) {
            // Sponsored content is loaded only when the project names a feed. It receives the same
            // browser as the servers page and the bottom area to place content in.
            loadSponsored(frame, about, browser, sponsored);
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
}
