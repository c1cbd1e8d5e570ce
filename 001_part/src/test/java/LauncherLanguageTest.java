/*
 * Interface language: the translation table loads (a malformed or repeated row would fail LauncherLanguage's
 * initialisation) and has a row for every English text the code passes to text(); the language
 * button's menu switches the window to German, and the choice survives a restart.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Checks the interface translation in two ways, a source scan and a window run. The scan collects
 * the first column of every interface.tsv row, then gathers the second argument of each text(…)
 * call in the files directly under src/main/java, and asserts that none is left once the keys are
 * removed. The window test works the language button by its accessible name, picks a menu item,
 * then reopens the window to see that the stored choice is applied. remember and restore put the
 * "ui-language" preference back as it was around each test.
 */
class LauncherLanguageTest {
    /**
     * One Java string literal: a quote, then characters other than a quote or backslash, or a
     * backslash with the character it escapes, then the closing quote, so "a\"b" is matched whole
     * instead of ending at the escaped quote.
     */
    private static final String LITERAL = "\"(?:[^\"\\\\]|\\\\.)*\"";
    /**
     * One argument as one or more literals joined by +, with any whitespace around each +, so a
     * text split as "…" + "…" is still matched.
     */
    private static final String ARGUMENT = LITERAL + "(?:\\s*\\+\\s*" + LITERAL + ")*";
    /** text("…", "…") with each argument one literal or literals joined by +. */
    private static final Pattern CALL =
            Pattern.compile("\\btext\\(\\s*" + ARGUMENT + "\\s*,\\s*(" + ARGUMENT + ")\\s*\\)");
    /**
     * The menu test reads "ui-language" from this node to see that the chosen language was stored.
     */
    private final Preferences preferences = Preferences.userNodeForPackage(LauncherLanguage.class);
    private String saved;

    @BeforeEach
    void remember() {
        // Null when no language was stored, which restore turns back into a removal rather than a
        // put.
        saved = preferences.get("ui-language", null);
    }

    @AfterEach
    void restore() throws Exception {
        Ui.closeAll();
        if (saved == null) preferences.remove("ui-language");
        else preferences.put("ui-language", saved);
        // Writes the restored value to the backing store now rather than at some later sync.
        preferences.flush();
    }

    @Test
    void tableLoadsAndCoversEveryEnglishText() throws Exception {
        // DE.text is given the Ukrainian and English texts and must return the German row's text.
        assertEquals("Übersicht", LauncherLanguage.DE.text("Огляд", "Overview"));
        Set<String> keys = new HashSet<>();
        try (InputStream table = LauncherLanguage.class.getResourceAsStream("/locales/interface.tsv")) {
            // The key is the text before the first tab, and the limit of 2 leaves later tabs
            // alone; a written \n becomes a newline so keys compare with the unescaped texts
            // value() returns.
            for (String row : new String(table.readAllBytes(), StandardCharsets.UTF_8).split("\n"))
                keys.add(row.split("\t", 2)[0].replace("\\n", "\n"));
        }
        Set<String> english = new TreeSet<>();
        // Files.list is not recursive and the path is relative to the working directory, so only
        // files directly in src/main/java are scanned.
        try (Stream<Path> sources = Files.list(Path.of("src/main/java"))) {
            for (Path source : sources.toList()) {
                Matcher call = CALL.matcher(Files.readString(source));
                while (call.find()) english.add(value(call.group(1)));
            }
        }
        // Keeps the test from passing on an empty scan: if no file or call matched, english would
        // be empty and the final check would pass.
        assertTrue(english.contains("Overview") && english.contains("Read full story  →"), "sources scanned");
        // What is left is every English text without a row; the TreeSet shows them sorted in the
        // failure message.
        english.removeAll(keys);
        assertEquals(Set.of(), english, "English texts without a row in interface.tsv");
    }

    @Test
    void menuSwitchesToGermanAndTheChoiceSurvivesARestart() throws Exception {
        Ui.open();
        // The button is found by its Ukrainian accessible name here; after the switch it answers
        // to the German name and shows "DE".
        AbstractButton language = Ui.edt(() -> languageButton("Мова інтерфейсу"));
        Ui.click(language);
        JRadioButtonMenuItem german = menuItem("Deutsch");
        Ui.edt(() -> { german.doClick(); return null; });
        Ui.find(shown("Übersicht"), JToggleButton.class, "Neuigkeiten");
        assertEquals("DE", Ui.edt(() -> languageButton("Sprache der Oberfläche").getText()));
        assertEquals("de", preferences.get("ui-language", null));

        // Closing every window and opening a new one shows the window starting in German from the
        // preference alone.
        Ui.closeAll();
        Ui.open();
        Ui.find(shown("Verbindungshilfe"), JToggleButton.class, "Modpacks");
        Ui.click(Ui.edt(() -> languageButton("Sprache der Oberfläche")));
        // Switches back so the last window is Ukrainian again; restore then resets the preference
        // too.
        JRadioButtonMenuItem ukrainian = menuItem("Українська");
        Ui.edt(() -> { ukrainian.doClick(); return null; });
        shown("Огляд");
    }

    /** Joins the literals of one argument, undoing Java's escapes. */
    private static String value(String argument) {
        // For example, the argument "Read " + "full" yields Read full; \n and \t become a newline
        // and a tab, and any other escaped character stands for itself, so \" gives ".
        StringBuilder text = new StringBuilder();
        Matcher literal = Pattern.compile(LITERAL).matcher(argument);
        while (literal.find()) {
            String body = literal.group();
            // The substring drops the surrounding quotes; quoteReplacement keeps a $ or \ in the
            // result from being read as replacement syntax.
            text.append(Pattern.compile("\\\\(.)").matcher(body.substring(1, body.length() - 1))
                    .replaceAll(m -> Matcher.quoteReplacement(switch (m.group(1)) {
                        case "n" -> "\n";
                        case "t" -> "\t";
                        default -> m.group(1);
                    })));
        }
        return text.toString();
    }

    private static AbstractButton languageButton(String name) {
        for (Window window : Window.getWindows()) {
            List<AbstractButton> found = Ui.all(window, AbstractButton.class,
                    b -> b.isShowing() && name.equals(b.getAccessibleContext().getAccessibleName()));
            // Takes the first match in the first window that has one; only showing buttons count.
            if (!found.isEmpty()) return found.get(0);
        }
        throw new AssertionError("language button " + name);
    }

    private static JRadioButtonMenuItem menuItem(String words) throws Exception {
        AtomicReference<JRadioButtonMenuItem> item = new AtomicReference<>();
        // Polled because the popup may not be showing yet; the item only needs to begin with the
        // words, and when several match, the last one found is kept.
        Ui.waitFor(() -> {
            for (Window window : Window.getWindows()) {
                for (JRadioButtonMenuItem found : Ui.all(window, JRadioButtonMenuItem.class,
                        i -> i.isShowing() && i.getText().startsWith(words))) item.set(found);
            }
            return item.get() != null;
        }, "menu item " + words);
        return item.get();
    }

    /** The showing launcher window whose navigation has the label. */
    private static JFrame shown(String label) throws Exception {
        AtomicReference<JFrame> frame = new AtomicReference<>();
        // Polled like menuItem; if several showing frames have the label, the last one found is
        // returned.
        Ui.waitFor(() -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof JFrame f && f.isShowing() && !Ui.all(f, JToggleButton.class,
                        t -> t.isShowing() && Ui.text(t).equals(label)).isEmpty()) frame.set(f);
            }
            return frame.get() != null;
        }, "window with " + label);
        return frame.get();
    }
}
