/*
 * The check run prints the project title, and the window opens from project.xml with
 * its trimmed title, verified badge and five pages behind the navigation.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Runs the entry point with --check while System.out is swapped for a buffer, then opens the
 * window and clicks each navigation toggle, checking that it is selected and that the name of the
 * visible card in the CardLayout panel matches. close shuts every window after each test.
 */
class LauncherTest {
    @AfterEach
    void close() throws Exception {
        Ui.closeAll();
    }

    @Test
    void checkRunPrintsTheTitle() throws Exception {
        PrintStream original = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush with UTF-8, the charset the buffer is decoded with below, so the Cyrillic
        // title reads back intact.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            Launcher.main(new String[] { "--check" });
        } finally {
            // Put back in finally so a throwing main does not leave the other tests writing into
            // the buffer.
            System.setOut(original);
        }
        // strip drops the line ending the print adds.
        assertEquals("Blockyard Підтверджений Акаунт", out.toString(StandardCharsets.UTF_8).strip());
    }

    @Test
    void windowShowsEachPageFromItsNavigation() throws Exception {
        JFrame frame = Ui.open();
        assertEquals("Blockyard", frame.getTitle());
        Ui.find(frame, JLabel.class, "Проєкт підтверджено");
        // The first panel laid out by a CardLayout is taken as the page container.
        JPanel content = Ui.edt(() -> Ui.all(frame, JPanel.class, p -> p.getLayout() instanceof CardLayout).get(0));
        String[][] pages = { { "Сервери", "servers" }, { "Новини", "news" }, { "Збірки", "builds" },
                { "Як підключитися", "help" }, { "Огляд", "home" } };
        for (String[] page : pages) {
            JToggleButton toggle = Ui.find(frame, JToggleButton.class, page[0]);
            Ui.edt(() -> { toggle.doClick(); return null; });
            Component shown = Ui.edt(() -> visibleCard(content));
            assertTrue(toggle.isSelected(), page[0]);
            assertEquals(page[1], Ui.edt(() -> cardName(content, shown)));
        }
    }

    /**
     * CardLayout keeps only its current card visible, so the first visible child is the page
     * shown; null if none is.
     */
    private static Component visibleCard(Container content) {
        for (Component card : content.getComponents()) {
            if (card.isVisible()) return card;
        }
        return null;
    }

    /** The name the card was added under, read back through the layout's own lookup. */
    private static String cardName(Container content, Component card) {
        // CardLayout has no getter for the current name, so each known name is shown in turn until
        // the given card becomes visible; this leaves that same card showing. Null if no name
        // shows it.
        CardLayout layout = (CardLayout) content.getLayout();
        for (String name : new String[] { "home", "servers", "news", "builds", "help" }) {
            layout.show(content, name);
            if (card.isVisible()) return name;
        }
        return null;
    }
}
