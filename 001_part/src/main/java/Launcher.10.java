/*
 * Builds the launcher's styled Swing pieces: custom-painted buttons, drawn 16-pixel glyph icons,
 * labels and wrapping text, a sponsored-servers strip refreshed from a remote feed, a merged news
 * list, and a checked link opener. loadSponsored runs LauncherFeed.fetch on a SwingWorker once and
 * then every minute. It hands the result to the browser and rebuilds the strip with
 * sponsoredStrip, which reports each promotion's impression once when its button scrolls into
 * view. Buttons, labels and icons all draw from the shared colour constants, so changing one
 * constant restyles every component that uses it.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.HierarchyEvent;
import java.io.IOException;
import java.net.URI;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public final class Launcher {
    /**
     * INK is the text colour on accent buttons; CARD fills panels and disabled buttons; SURFACE
     * fills ordinary buttons; EDGE, with alpha 92, is the resting button outline; ACCENT marks
     * accent, selected and focused buttons; TEXT is the default foreground.
     */
    private static final Color INK = new Color(0x10, 0x1b, 0x2a);

    private static final Color CARD = new Color(0x1a, 0x2b, 0x3e);
    private static final Color SURFACE = new Color(0x25, 0x37, 0x52);
    private static final Color EDGE = new Color(0x7c, 0xa2, 0xc4, 92);
    private static final Color ACCENT = new Color(0x76, 0xd8, 0xf0);
    private static final Color TEXT = new Color(0xf1, 0xf6, 0xfd);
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
                GradientPaint gradient = new GradientPaint(0, 0, paintColor, 0, component.getHeight(), base.darker());
                g2.setPaint(gradient);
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
