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
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.HierarchyEvent;
import java.awt.image.BufferedImage;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.prefs.Preferences;
import java.util.regex.Pattern;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Static-only holder for the launcher's helpers; the colours below are shared by every panel built
 * here.
 */
public final class Launcher {

    /**
     * Alpha 92 of 255 keeps edge lines translucent over the darker panel fills.
     */
    private static final Color EDGE = new Color(124, 162, 196, 92);
    private static final Color GOLD = new Color(255, 184, 46);
    private static final Color MUTED = new Color(185, 204, 228);
    private static final Color TEXT = new Color(241, 246, 253);

    /**
     * toString returns only the name so combo boxes show the name; the address is what duplicates
     * are matched on and what status checks use.
     */
    private record Server(String name, String address) {
        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Tracks the viewport width but not its height, so rows fit the visible width and only
     * vertical scrolling occurs. A unit step is 18 px; a block step is the visible height minus
     * one unit of overlap, at least 18, so a 300 px viewport pages by 282 px.
     */
    private static final class Column extends JPanel implements Scrollable {
        Column() { super(new StackLayout()); }
        @Override public Dimension getPreferredScrollableViewportSize() { return getPreferredSize(); }
        @Override public int getScrollableUnitIncrement(Rectangle r, int o, int d) { return 18; }
        @Override public int getScrollableBlockIncrement(Rectangle r, int o, int d) {
            return Math.max(18, r.height - 18);
        }
        @Override public boolean getScrollableTracksViewportWidth() { return true; }
        @Override public boolean getScrollableTracksViewportHeight() { return false; }
    }

    /**
     * Any kind other than "capes" is treated as skins. With an empty catalog no dialog appears and
     * the consumer is never called. The dialog is modal, so setVisible at the end blocks until a
     * tile is chosen or the window closes; a tile passes its catalog key and the first button
     * passes "", while closing the window passes nothing.
     */
    private static void selectCosmetic(JFrame f, String kind, Consumer<String> consumer) {
        boolean cape = kind.equals("capes");
        Map<String, String> catalog = cosmeticCatalog(kind);
        if (catalog.isEmpty()) return;

        JDialog dialog = new JDialog(f, cape ? text("Плащі лаунчера", "Launcher capes")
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
        dialog.setLocationRelativeTo(f);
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

        private record Promotion(Server server, String link, String impression) { }

        /**
         * Finds a number pair of one to three digits each that is not glued to other digits. In
         * "1.20.4" the first match is "1.20". In "1234.5" the digits "234.5" cannot match because
         * the lookbehind sees the leading 1.
         */
        private static final Pattern RELEASE_SERIES = Pattern.compile("(?<![0-9])[0-9]{1,3}\\.[0-9]{1,3}(?![0-9])");

        private final JPanel view = roundedPanel(new BorderLayout(0, 10), new Color(20, 32, 45, 223));
        private final JPanel rows = new Column();
        private final JScrollPane list = scroll(rows);
        private final JComboBox<String> sort = new JComboBox<>(new String[] {
                text("За онлайном", "Most players"), text("За пінгом", "Lowest ping"), text("За назвою", "By name") });
        private final JLabel promotionPrice = label("");
        /**
         * Starts with a single all-versions entry; updateVersions runs after each finished check.
         */
        private final JComboBox<String> version = new JComboBox<>(new String[] { allVersions() });
        private final Map<Category, JToggleButton> categoryButtons = new EnumMap<>(Category.class);
        private final Map<String, Promotion> promoted = new LinkedHashMap<>();
        private final Map<Component, String> visiblePromotions = new LinkedHashMap<>();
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
        private final JComboBox<Server> picker;
        private final List<Server> servers;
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
         * name is the frame title's hash in unsigned hex, so a hash of -1 gives "ffffffff". The tr
         * flag decides whether the VIP tab and the promotion banner exist.
         */
        ServerBrowser(JFrame frame, JComboBox<Server> selected, List<Server> entries, boolean tr) {
            window = frame;
            picker = selected;
            servers = entries;
            // Listeners are attached before the first render so later edits and selections always
            // refresh the list.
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
                    selected.addItem(server);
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
                if (category == Category.TOP && !tr) continue;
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
            if (tr) view.add(promotionBanner(), BorderLayout.SOUTH);

            // Every insertion, removal or attribute change in the search text re-renders the list.
            DocumentListener refresh = new DocumentListener() {
                public void insertUpdate(DocumentEvent e) { render(); }
                public void removeUpdate(DocumentEvent e) { render(); }
                public void changedUpdate(DocumentEvent e) { render(); }
            };
            search.getDocument().addDocumentListener(refresh);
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

    }

}
