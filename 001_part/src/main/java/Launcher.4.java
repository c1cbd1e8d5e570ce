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
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public final class Launcher {
    /**
     * Shared palette: SURFACE fills secondary buttons, GOLD marks sponsored badges and their
     * connect button, ACCENT and MUTED tint icons and tags, and TEXT is the light foreground on
     * dark fills.
     */
    private static final Color SURFACE = new Color(37, 55, 82);

    private static final Color GOLD = new Color(255, 184, 46);
    private static final Color ACCENT = new Color(118, 216, 240);
    private static final Color MUTED = new Color(185, 204, 228);
    private static final Color TEXT = new Color(241, 246, 253);

    /** Current interface language. */
    private static LauncherLanguage language = LauncherLanguage.UK;

    /** Compact multiplayer server entry shown in the server browser. */
    private record Server(String name, String address) {
        /**
         * The picker combo box renders entries through toString, so it shows only the name and
         * never the address.
         */
        @Override
        public String toString() {
            return name;
        }
    }

    /** Server list with search, filters and sponsored entries. */
    private static final class ServerBrowser {
        /** A sponsored server with an optional info link and impression id. */
        private record Promotion(Server server, String link, String impression) {
        }

        /** Finds a release series such as 1.20 inside a version string. */
        private static final Pattern RELEASE_SERIES = Pattern.compile("(?<![0-9])[0-9]{1,3}\\.[0-9]{1,3}(?![0-9])");

        /**
         * Cards are added to rows, and list scrolls rows; countVisiblePromotions compares card
         * bounds with the viewport of list.
         */
        private final JPanel rows = new Column();
        private final JScrollPane list = scroll(rows);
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
        private final JFrame window;
        private final JComboBox<Server> picker;
        private final List<Server> servers;
        /**
         * Latest status for each server; a missing key means no successful result yet.
         */
        private final Map<Server, ServerStatus.Result> results = new HashMap<>();
        /**
         * Servers whose check has finished; a server that is checked but has no result is shown as
         * not responding.
         */
        private final Set<Server> checked = new HashSet<>();
        /**
         * ALL turns the category filter off.
         */
        private Category selectedCategory = Category.ALL;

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
            boolean featured = isPromoted(server);
            JPanel card = roundedPanel(new GridBagLayout(),
                    featured ? new Color(23, 51, 70, 246) : new Color(29, 43, 58, 244),
                    featured ? new Color(74, 158, 185, 162) : new Color(126, 159, 188, 68));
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
            if (featured) {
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
                    featured ? GOLD : new Color(48, 88, 130), featured ? new Color(55, 35, 12) : TEXT);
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

    }

}
