/*
 * Starts a desktop game client and builds the news page of a Swing launcher window. On Windows a
 * Store app ID is found by running a PowerShell script, checked against MINECRAFT_STORE_ID and
 * opened through explorer's AppsFolder shell namespace; a client file the user chose (.exe, .jar
 * or a macOS .app) is started directly instead. The news page reads entries from a Properties
 * object keyed "news.<index>.<field>". Item 0 becomes a large featured card and items 1 to 11 a
 * scrollable list. Column and StackLayout let those stacked cards wrap their text to the viewport
 * width and report the height that wrapping needs.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;
import javax.swing.plaf.basic.BasicScrollBarUI;

public final class Launcher {
    /**
     * Shared palette: CARD backs panels, viewports and the scrollbar track, GOLD colours the
     * promotion label, BLUE the featured read button, MUTED secondary text and TEXT primary text.
     */
    private static final Color CARD = new Color(26, 43, 62);
    private static final Color GOLD = new Color(255, 184, 46);
    private static final Color BLUE = new Color(32, 136, 238);
    private static final Color MUTED = new Color(185, 204, 228);
    private static final Color TEXT = new Color(241, 246, 253);
    // Store app ID of official Minecraft: package family name, '!' and application ID.
    private static final Pattern MINECRAFT_STORE_ID =
            Pattern.compile(Pattern.quote("Microsoft.4297127D64EC6_8wekyb3d8bbwe!") + "[A-Za-z0-9._-]{1,64}", Pattern.CASE_INSENSITIVE);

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
                """.formatted("Microsoft.4297127D64EC6", "Microsoft.4297127D64EC6");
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
     * A chosen client file always takes priority over the Store ID; with neither a file nor a
     * valid ID the method returns without any message.
     */
    private static void launchOfficialMinecraft(JDialog dialog, Path executable, String officialStoreId) {
        // A chosen client file is launched directly.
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
    private static JComponent newsPage(JFrame frame, Properties servers, BufferedImage newsImage, boolean ownerSite) {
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
        String firstTitle = servers.getProperty("news.0.0");
        if (firstTitle == null) {
            page.add(wrapping(text("Новин ще немає.", "No news yet."), 14, Font.PLAIN, MUTED));
            return page;
        }

        // The first item stays large; the rest form a scrollable reading list.
        boolean onlyFeatured = servers.getProperty("news.1.0") == null;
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
        String date = newsDate(servers.getProperty("news.0.2", ""));
        String author = servers.getProperty("news.0.3", "");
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
        String summary = servers.getProperty("news.0.4", "");
        if (!summary.isBlank()) {
            content.add(wrapping(summary, 13, Font.PLAIN, TEXT));
            content.add(Box.createVerticalStrut(10));
        }
        // The source host is shown only when there is neither summary nor meta line; URI.create
        // rejects malformed text with IllegalArgumentException, and a URL without a host shows
        // nothing.
        if (summary.isBlank() && meta.isBlank()) {
            String source = servers.getProperty("news.0.1", "");
            try {
                String host = URI.create(source).getHost();
                if (host != null) content.add(wrapping(text("Джерело", "Source") + " · " + host, 12, Font.PLAIN, MUTED));
            } catch (IllegalArgumentException ignored) {
            }
        }
        // newsAction returns an empty row when the URL is missing, so the row can be added
        // unconditionally.
        JPanel firstAction = newsAction(frame, servers.getProperty("news.0.1"), true);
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
            String title = servers.getProperty(prefix + "0");
            if (title == null) {
                break;
            }
            JPanel item = roundedPanel(new BorderLayout(0, 8), new Color(27, 41, 60));
            item.setBorder(BorderFactory.createEmptyBorder(12, 14, 12, 14));
            JPanel itemTop = new JPanel(new BorderLayout(8, 0));
            itemTop.setOpaque(false);
            itemTop.add(newsBadge(text("Новина", "News")), BorderLayout.WEST);
            String itemDate = newsDate(servers.getProperty(prefix + "2", ""));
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
            String teaser = servers.getProperty(prefix + "4", "");
            if (!teaser.isBlank()) {
                // Counts code points rather than chars, so a surrogate pair is never split; a
                // 130-code-point teaser keeps its first 105 plus "…", while one of exactly 105 is
                // left unchanged.
                int cut = teaser.offsetByCodePoints(0, Math.min(105, teaser.codePointCount(0, teaser.length())));
                if (cut < teaser.length()) teaser = teaser.substring(0, cut) + "…";
                itemBody.add(wrapping(teaser, 12, Font.PLAIN, MUTED));
            }
            item.add(itemBody);
            item.add(newsAction(frame, servers.getProperty(prefix + "1"), false), BorderLayout.SOUTH);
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
     * Tracking the viewport width keeps content exactly as wide as the view, so text wraps instead
     * of scrolling sideways; not tracking height lets the column grow taller and scroll. A page
     * step is the visible height minus one unit, at least 18: 300 visible pixels give 282.
     */
    private static final class Column extends JPanel implements Scrollable {
        Column() {
            super(new StackLayout());
        }

        @Override
        public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            return 18;
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            return Math.max(18, visibleRect.height - 18);
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            return true;
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            return false;
        }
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
}
