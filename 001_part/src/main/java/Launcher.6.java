/*
 * Builds two Swing screens for a game launcher: a scrollable page of build cards, and a modal
 * dialog where the user describes a personal build. The build page turns each Pack into a card.
 * Its buttons do no work themselves; they hand the pack, and for launch or update the pressed
 * button, back through the caller's callbacks. The dialog collects a name, game version, loader
 * and source, can prefill these from a chosen .mrpack archive, and returns a Pack only once
 * customPack accepts the fields. Both screens share the colour constants below, pass every visible
 * string through text with a Ukrainian and an English form, and pass loader names through
 * loaderName.
 */
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.Scrollable;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;

public final class Launcher {
    private static final Color SURFACE = new Color(37, 55, 82);
    /**
     * Alpha 92 makes borders drawn with this colour partly transparent, so they blend into the
     * dark panels behind them.
     */
    private static final Color EDGE = new Color(124, 162, 196, 92);
    private static final Color BLUE = new Color(32, 136, 238);
    private static final Color ACCENT = new Color(118, 216, 240);
    private static final Color MUTED = new Color(185, 204, 228);
    private static final Color TEXT = new Color(241, 246, 253);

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
    private static String loaderName(String s) {
        for (var a : UKRAINIAN_LOADERS.entrySet())
            if (s.equalsIgnoreCase(a.getKey()) || s.equalsIgnoreCase(a.getValue()))
                return text(a.getValue(), a.getKey());
        return s;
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
    private static Pack customPack(String n, String v, String l, String s) {
        if (n.isBlank() || n.length() > 90 || l.isBlank() || l.length() > 40
                || !v.matches("[0-9A-Za-z][0-9A-Za-z.+_-]{0,31}") || s.length() > 700)
            return null;
        try {
            URI u = URI.create(s);
            // A file URI must have no authority and a file name ending in .mrpack, in any case.
            // Malformed paths that make Path.of throw IllegalArgumentException are caught below
            // and also give null.
            if ("file".equalsIgnoreCase(u.getScheme())) {
                if (u.getAuthority() != null || !Path.of(u).getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".mrpack"))
                    return null;
            } else if (!"https".equalsIgnoreCase(u.getScheme()) || u.getHost() == null || u.getUserInfo() != null) return null;
        } catch (IllegalArgumentException e) {
            return null;
        }
        return new Pack(n, v, l, s, customBuildLabel(), null, true);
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
}
