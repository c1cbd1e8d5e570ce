/*
 * Picks the launcher's interface language, remembers it in user preferences and translates
 * strings. Ukrainian and English texts are passed inline to text(). Every other language looks up
 * the English text in a tab-separated table loaded once when the class starts, whose columns after
 * the key follow the TRANSLATIONS order. showMenu lets the user switch and reports only a real
 * change through its callback.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

/** Interface languages, shown by their own names. */
enum LauncherLanguage {
    UK("uk", "Українська"),
    EN("en", "English"),
    ZH("zh-CN", "简体中文"),
    ES("es", "Español"),
    PT("pt-BR", "Português (Brasil)"),
    DE("de", "Deutsch"),
    FR("fr", "Français"),
    JA("ja", "日本語"),
    PL("pl", "Polski"),
    KO("ko", "한국어");

    private static final String PREFERENCE = "ui-language";
    /**
     * A language's index in this list plus one is its column in interface.tsv, so reordering
     * either the list or the file's columns swaps translations.
     */
    private static final java.util.List<LauncherLanguage> TRANSLATIONS =
        java.util.List.of(ZH, ES, PT, DE, FR, JA, PL, KO);
    /**
     * A table that is present but malformed fails class initialisation. A missing file leaves an
     * empty map, so English text is shown.
     */
    private static final java.util.Map<String, String[]> TEXT = load("/locales/interface.tsv", 9);
    private static final java.util.Map<String, String[]> GTA = load("/locales/gta-en.tsv", 2);

    private final String tag;
    private final String display;

    LauncherLanguage(String tag, String display) {
        this.tag = tag;
        this.display = display;
    }

    static LauncherLanguage read(LauncherLanguage fallback) {
        String saved = Preferences.userNodeForPackage(LauncherLanguage.class)
            .get(PREFERENCE, fallback.tag);
        // An unknown saved tag falls back to the given language rather than failing.
        for (LauncherLanguage item : values())
            if (item.tag.equals(saved)) return item;
        return fallback;
    }

    void save() {
        Preferences.userNodeForPackage(LauncherLanguage.class).put(PREFERENCE, tag);
    }

    Locale locale() {
        return Locale.forLanguageTag(tag);
    }

    void applyToSwing() {
        JComponent.setDefaultLocale(locale());
    }

    String menuCode() {
        // Uses the first two letters of the tag: zh-CN gives ZH, and pt-BR gives PT.
        return tag.substring(0, 2).toUpperCase(Locale.ROOT);
    }

    String text(String ukrainian, String english) {
        if (this == UK) return ukrainian;
        if (this == EN) return english;
        String[] row = TEXT.get(english);
        // Rows missing from the table show the English text.
        return row == null ? english : row[TRANSLATIONS.indexOf(this) + 1];
    }

    String gta(String englishNotice) {
        if (this == UK) return englishNotice;
        String[] row = GTA.get(englishNotice);
        // For every language except Ukrainian, the table's second column replaces the notice as
        // the English text and is then passed through text(). English therefore sees that column
        // directly, and other languages get its translation.
        return row == null ? englishNotice : text(englishNotice, row[1]);
    }

    String menuLabel() {
        return text("Мова інтерфейсу", "Interface language");
    }

    void showMenu(JButton anchor, java.util.function.Consumer<LauncherLanguage> selected) {
        JPopupMenu popup = new JPopupMenu();
        ButtonGroup group = new ButtonGroup();
        for (LauncherLanguage language : values()) {
            JRadioButtonMenuItem item = new JRadioButtonMenuItem(language.display, this == language);
            // canDisplayUpTo returns -1 only when the font can draw every character. Otherwise the
            // tag is appended so the entry stays identifiable.
            if (item.getFont().canDisplayUpTo(language.display) != -1)
                item.setText(language.display + " (" + language.tag + ")");
            group.add(item);
            item.addActionListener(e -> { if (this != language) selected.accept(language); });
            popup.add(item);
        }
        // Lines up the popup's right edge with the button's and opens it just below the button.
        popup.show(anchor, anchor.getWidth() - popup.getPreferredSize().width, anchor.getHeight());
    }

    private static java.util.Map<String, String[]> load(String resource, int length) {
        java.util.HashMap<String, String[]> result = new java.util.HashMap<>();
        try (InputStream input = LauncherLanguage.class.getResourceAsStream(resource)) {
            if (input == null) return java.util.Map.of();
            try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(input, StandardCharsets.UTF_8))) {
                for (String line; (line = reader.readLine()) != null;) {
                    if (line.isBlank() || line.startsWith("#")) continue;
                    // A limit of -1 keeps trailing empty fields, so blank final columns still
                    // count toward the exact length.
                    String[] row = line.split("\t", -1);
                    if (row.length != length)
                        throw new IOException("Invalid launcher translation row: " + line);
                    for (int index = 0; index < row.length; index++)
                        row[index] = row[index].replace("\\n", "\n");
                    // Duplicate keys are rejected rather than silently overwritten.
                    if (result.putIfAbsent(row[0], row) != null)
                        throw new IOException("Repeated launcher translation: " + row[0]);
                }
            }
        } catch (IOException failure) {
            throw new java.io.UncheckedIOException(failure);
        }
        return java.util.Map.copyOf(result);
    }
}
