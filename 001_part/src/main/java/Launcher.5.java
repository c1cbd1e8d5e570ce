/*
 * Builds the launcher's Swing interface: a dark colour palette, rounded and gradient panels, a
 * restyled combo box, overview cards and a three-step connection guide, plus a server browser
 * where the user adds personal servers. Servers are name/address records shown by name in a combo
 * box; adding one checks the address, writes it to the first free of twelve Preferences slots and
 * appends it to both the in-memory list and the picker. The guide puts copies of the real install
 * and connect buttons on screen that forward clicks and follow their enabled state, and it
 * re-reads the selected server and pack whenever either combo box fires an action.
 */
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.util.List;
import java.util.Locale;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.plaf.basic.BasicComboBoxUI;

public final class Launcher {
    /**
     * Shared palette used by every painter and styler below; GLASS and EDGE carry an alpha
     * component, so panels filled with them let the parent show through.
     */
    private static final Color GLASS = new Color(20, 32, 44, 231), SURFACE = new Color(37, 55, 82),
            EDGE = new Color(124, 162, 196, 92), ACCENT = new Color(118, 216, 240), TEXT = new Color(241, 246, 253),
            MUTED = new Color(185, 204, 228);

    /**
     * A saved or listed server; the address is kept exactly as typed, and duplicates are compared
     * against it case-insensitively.
     */
    private record Server(String name, String address) {
        @Override
        public String toString() {
            // Returning only the name makes combo boxes and the default renderer display the label
            // rather than the record syntax.
            return name;
        }
    }

    private static final class ServerBrowser {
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
            public void paintCurrentValueBackground(Graphics g, Rectangle r, boolean f) {
                g.setColor(SURFACE);
                g.fillRect(r.x, r.y, r.width, r.height);
                if (f) {
                    g.setColor(ACCENT);
                    g.drawRect(r.x, r.y, r.width - 1, r.height - 1);
                }
            }

            @Override
            public void paintCurrentValue(Graphics g, Rectangle r, boolean f) {
                // Index -1 asks the renderer for the closed-box display cell, which the renderer
                // below leaves transparent so this background shows through.
                Component c = comboBox.getRenderer().getListCellRendererComponent(listBox,
                        comboBox.getSelectedItem(), -1, false, false);
                c.setFont(comboBox.getFont());
                c.setForeground(comboBox.isEnabled() ? TEXT : MUTED);
                currentValuePane.paintComponent(g, c, comboBox, r.x, r.y, r.width, r.height, true);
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
            String address2 = selectedServer == null ? "" : selectedServer.address();
            serverHint.setText(address2.isEmpty()
                    ? text("Сервер ще не вибрано.", "No server selected.")
                    : text("Вибраний сервер", "Selected server") + " · " + address2);
            addressValue.setText(address2.isEmpty() ? "—" : address2);
            copy.setEnabled(!address2.isEmpty());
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

    /**
     * A vertical stack for a scroll pane that fills the viewport width and keeps its own height,
     * so content wraps and only vertical scrolling happens.
     */
    private static final class Column extends JPanel implements Scrollable {
        Column() {
            super(new StackLayout());
        }

        public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            return 18;
        }

        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            // A page step leaves 18 pixels of overlap, for example 282 for a 300-pixel view, but
            // never drops below 18, so a 20-pixel view still moves by 18.
            return Math.max(18, visibleRect.height - 18);
        }

        public boolean getScrollableTracksViewportWidth() {
            return true;
        }

        public boolean getScrollableTracksViewportHeight() {
            return false;
        }
    }

}
