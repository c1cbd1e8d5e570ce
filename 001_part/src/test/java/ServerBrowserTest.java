/*
 * Servers through the window against the game-server stand-ins: the Overview card's players
 * and ping or "No response", Connect and Copy IP, and the Servers page (live cards, search, sort,
 * version filter, category tabs, Add server with its refusals and a saved, selected new server).
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.prefs.Preferences;
import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import stubs.Feeds;
import stubs.Https;

/**
 * Each test drives a fresh launcher window. The saved-server preference node is snapshotted before
 * the test, and any key the test added is removed afterwards, so entries that were there before
 * survive the run.
 */
class ServerBrowserTest {
    /**
     * Card titles of the two bundled servers. cards() keeps only labels equal to one of these, or
     * to the added "Local sky", in on-screen order.
     */
    private static final String SURVIVAL = "Blockyard Survival";
    private static final String SKYBLOCK = "Blockyard SkyBlock";
    /** Where the browser keeps personal servers: a node named after the window title's hash. */
    private static final Preferences SAVED = Preferences.userNodeForPackage(Launcher.class)
            .node("play-game-servers").node(Integer.toUnsignedString("Blockyard".hashCode(), 16));
    /**
     * Preference keys present before the current test, filled by remember and read by close.
     */
    private Set<String> keys;

    @BeforeEach
    void remember() throws Exception {
        // Taken before the test writes anything. Set.of works here because keys within one node
        // are unique and never null.
        keys = Set.of(SAVED.keys());
    }

    @AfterEach
    void close() throws Exception {
        // Windows are disposed first, then only keys missing from the snapshot are deleted; keys
        // that existed before are left in place.
        Ui.closeAll();
        for (String key : SAVED.keys()) if (!keys.contains(key)) SAVED.remove(key);
    }

    @Test
    void overviewCardShowsPlayersAndPingOrNoResponse() throws Exception {
        // Slot 0 is a personal server on port 25567, which the test expects to answer nothing,
        // giving the "No response" state.
        SAVED.put("name0", "Closed port");
        SAVED.put("address0", "play.blockyard.example:25567");
        JFrame frame = Ui.open();
        // The first card is the first bundled server: its host, 12 of 100 players, and a ping
        // label that must be only digits followed by " мс".
        Ui.find(frame, JLabel.class, "play.blockyard.example");
        Ui.find(frame, JLabel.class, "12 / 100 гравців");
        assertTrue(Ui.find(frame, JLabel.class, " мс").getText().matches("\\d+ мс"));
        JComboBox<?> dock = Ui.find(frame, JComboBox.class, "Вибрати сервер");
        // Indices 0 and 1 are the two bundled servers, so index 2 is the personal slot written
        // above.
        Ui.edt(() -> { dock.setSelectedIndex(2); return null; });
        Ui.find(frame, JLabel.class, "play.blockyard.example:25567");
        Ui.find(frame, JLabel.class, "Немає відповіді");
        // showing() does not wait, so this checks that once "No response" appears, no players
        // label is still visible for the failed server.
        assertTrue(showing(frame, JLabel.class, "гравців").isEmpty());
    }

    @Test
    void connectCopiesTheAddressAndOpensTheDirectConnectionDialog() throws Exception {
        JFrame frame = Ui.open();
        // Ui.click runs later on the event thread, so the modal connect dialog it opens does not
        // block the test thread.
        Ui.click(Ui.button(frame, "Підключитися"));
        JDialog connect = Ui.dialog("Підключення до сервера");
        // The address is already on the clipboard by the time the dialog shows.
        assertEquals("play.blockyard.example", clipboard());
        Ui.find(connect, JComponent.class, "Адресу скопійовано");
        Ui.click(Ui.button(connect, "Відкрити Minecraft Launcher"));
        JDialog installed = Ui.dialog("Відкрити встановлений Minecraft");
        // Disposed directly so the Copy IP step below is not blocked by this modal dialog.
        Ui.edt(() -> { installed.dispose(); return null; });

        JComboBox<?> dock = Ui.find(frame, JComboBox.class, "Вибрати сервер");
        Ui.edt(() -> { dock.setSelectedIndex(1); return null; });
        // Clearing first means the wait below can only pass once Copy IP has written the second
        // server's address, port included.
        Ui.edt(() -> { Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(""), null); return null; });
        Ui.click(Ui.button(frame, "Копіювати IP"));
        Ui.waitFor(() -> "sky.blockyard.example:25566".equals(clipboard()), "the copied address");
    }

    @Test
    void serversPageShowsLiveCardsThatSearchSortFilterAndTabsNarrow() throws Exception {
        // Without the sponsored feed no server is pinned, so the sort orders both cards.
        Ui.standIns();
        // With the stubs running, the vendor host is rerouted to answer 404 to every request.
        Https.route("vendor.example", exchange -> Https.send(exchange, 404, "text/plain", ""));
        try {
            serversPage();
        } finally {
            // Restores the default feed routes even when the page checks fail, so later tests see
            // the usual vendor data.
            Feeds.register();
        }
    }

    /**
     * Walks the Servers page through status, players, icons, search, sort, version filter, tabs
     * and a card's Connect.
     */
    private void serversPage() throws Exception {
        JFrame frame = Ui.open();
        Ui.click(Ui.find(frame, JToggleButton.class, "Сервери"));
        // Pings run in the background, so the test waits until both cards show the online marker.
        Ui.waitFor(() -> showing(frame, JLabel.class, "● Онлайн").size() == 2, "two live cards");
        for (String shown : new String[] { "12 / 100 гравців", "5 / 40 гравців", "Paper 1.21.4", "1.20.4" }) {
            Ui.find(frame, JLabel.class, shown);
        }
        for (String player : new String[] { "Mira", "Taras", "Olena", "Bohdan", "Iryna" }) {
            // Each player chip's first child is an avatar label holding the name's first letter,
            // for example "M" for the first name in the list.
            assertEquals(player.substring(0, 1), ((JLabel) Ui.find(frame, JComponent.class, player).getComponent(0)).getText());
        }
        // Counts showing labels whose image icon is 36 pixels wide: one per live card, so 2.
        assertEquals(2, Ui.edt(() -> Ui.all(frame, JLabel.class, l -> l.isShowing() && l.getIcon() instanceof ImageIcon i
                && i.getIconWidth() == 36).size()));
        // With sort index 0, the 12-player server comes before the 5-player one.
        assertEquals(List.of(SURVIVAL, SKYBLOCK), Ui.edt(() -> cards(frame)));

        JTextField search = Ui.find(frame, JTextField.class, "Пошук сервера");
        // Narrows the list to the SkyBlock card only. Clearing it afterwards lets the sort checks
        // see both cards again.
        Ui.edt(() -> { search.setText("sky"); return null; });
        assertEquals(List.of(SKYBLOCK), Ui.edt(() -> cards(frame)));
        Ui.edt(() -> { search.setText(""); return null; });

        JComboBox<?> sort = Ui.find(frame, JComboBox.class, "Сортування");
        // Index 2 puts the 5-player card first. Going back to index 0 must restore the original
        // order, so the sort is applied afresh each time.
        Ui.edt(() -> { sort.setSelectedIndex(2); return null; });
        assertEquals(List.of(SKYBLOCK, SURVIVAL), Ui.edt(() -> cards(frame)));
        Ui.edt(() -> { sort.setSelectedIndex(0); return null; });
        assertEquals(List.of(SURVIVAL, SKYBLOCK), Ui.edt(() -> cards(frame)));

        JComboBox<?> version = Ui.find(frame, JComboBox.class, "Версія");
        // After the all-versions entry, the choices match the cards' versions at minor-release
        // level: 1.21.4 gives 1.21 and 1.20.4 gives 1.20.
        assertEquals(List.of("Усі версії", "1.21", "1.20"), Ui.edt(() -> items(version)));
        Ui.edt(() -> { version.setSelectedItem("1.20"); return null; });
        // 1.20 keeps only the card whose version is 1.20.4.
        assertEquals(List.of(SKYBLOCK), Ui.edt(() -> cards(frame)));
        Ui.edt(() -> { version.setSelectedIndex(0); return null; });

        // Each tab label holds its category and player count, and clicking it must leave only that
        // card.
        for (String[] tab : new String[][] { { "Survival · 12", SURVIVAL }, { "SkyBlock · 5", SKYBLOCK } }) {
            AbstractButton button = Ui.button(frame, tab[0]);
            Ui.edt(() -> { button.doClick(); return null; });
            assertEquals(List.of(tab[1]), Ui.edt(() -> cards(frame)));
        }

        // card and connectIn read the component tree, so they run on the event thread. The click
        // itself is scheduled later because it opens a modal dialog.
        Ui.click(Ui.edt(() -> connectIn(card(frame, SKYBLOCK))));
        Ui.dialog("Підключення до сервера");
        assertEquals("sky.blockyard.example:25566", clipboard());
        JComboBox<?> dock = Ui.find(frame, JComboBox.class, "Вибрати сервер");
        // A card's Connect also switches the dock to that server.
        assertEquals(SKYBLOCK, Ui.edt(() -> String.valueOf(dock.getSelectedItem())));
    }

    @Test
    void addServerRefusesBadAndDuplicateAddressesAndAThirteenthAndSavesAValidOne() throws Exception {
        // Slots 0 to 10 are filled, leaving room for exactly one more under the 12-server cap.
        for (int slot = 0; slot < 11; slot++) {
            SAVED.put("name" + slot, "Saved " + slot);
            SAVED.put("address" + slot, "saved" + slot + ".example");
        }
        JFrame frame = Ui.open();
        Ui.click(Ui.find(frame, JToggleButton.class, "Сервери"));
        Ui.click(Ui.button(frame, "Додати сервер"));
        // These are refused in turn: port 70000, which is above 65535; the bundled host in other
        // letter case; and the address already saved in slot 3. fill waits for the form each
        // round, so the form must come back after each refusal message.
        for (String address : new String[] { "host:70000", "Play.Blockyard.Example", "saved3.example" }) {
            fill("Bad", address);
            confirm(Ui.dialog("Введи коректну адресу"));
        }
        // The stubs answer loopback port 25566, so the new card can turn online.
        fill("Local sky", "127.0.0.1:25566");
        JComboBox<?> dock = Ui.find(frame, JComboBox.class, "Вибрати сервер");
        Ui.waitFor(() -> "Local sky".equals(String.valueOf(dock.getSelectedItem())), "the added server selected");
        // 2 bundled + 11 pre-saved + 1 new = 14 dock entries.
        assertEquals(14, dock.getItemCount());
        // The new server takes the next free slot, 11.
        assertEquals("127.0.0.1:25566", SAVED.get("address11", ""));
        assertEquals("Local sky", SAVED.get("name11", ""));
        // waitFor evaluates this on the event thread, as card() needs.
        Ui.waitFor(() -> card(frame, "Local sky") != null
                && !showing(card(frame, "Local sky"), JLabel.class, "● Онлайн").isEmpty(), "the added server's status");

        Ui.click(Ui.button(frame, "Додати сервер"));
        // Twelve personal servers now exist, so this one is refused with the cap message and the
        // dock count stays 14.
        fill("Thirteenth", "new.blockyard.example");
        confirm(Ui.dialog("Можна зберегти до 12 власних серверів."));
        assertEquals(14, Ui.edt(dock::getItemCount));
    }

    /** Types the name and address into the Add server form and presses OK. */
    private static void fill(String name, String address) throws Exception {
        // The form is found by its address prompt. Its first text field is the name and the second
        // is the address.
        JDialog form = Ui.dialog("IP або домен");
        Ui.edt(() -> {
            List<JTextField> fields = Ui.all(form, JTextField.class, f -> true);
            fields.get(0).setText(name);
            fields.get(1).setText(address);
            return null;
        });
        confirm(form);
    }

    /** Presses the dialog's default button, OK in an option pane. */
    private static void confirm(JDialog dialog) throws Exception {
        // The default button is read on the event thread and clicked later. Waiting for the dialog
        // to close keeps the next Ui.dialog lookup from finding this same one.
        Ui.click(Ui.edt(() -> dialog.getRootPane().getDefaultButton()));
        Ui.waitFor(() -> !dialog.isShowing(), "the dialog to close");
    }

    /** The bundled and added servers' card titles in the order shown. */
    private static List<String> cards(JFrame frame) {
        List<String> titles = new ArrayList<>();
        // An empty words string matches every showing label, and tree order gives display order.
        for (JLabel label : showing(frame, JLabel.class, "")) {
            String text = label.getText();
            if (SURVIVAL.equals(text) || SKYBLOCK.equals(text) || "Local sky".equals(text)) titles.add(text);
        }
        return titles;
    }

    /**
     * The combo's entries in index order, for comparing the version list.
     */
    private static List<Object> items(JComboBox<?> box) {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < box.getItemCount(); i++) items.add(box.getItemAt(i));
        return items;
    }

    /**
     * Unlike Ui.find, it neither waits nor picks one: it returns every showing match at once,
     * possibly none.
     */
    private static <T extends Component> List<T> showing(Container root, Class<T> type, String words) {
        return Ui.all(root, type, c -> c.isShowing() && Ui.text(c).contains(words));
    }

    /** The card whose title is name, or null; on the event thread. */
    private static Container card(JFrame frame, String name) {
        for (JLabel title : showing(frame, JLabel.class, name)) {
            // Walks up from each exact-title label to the nearest ancestor holding a showing
            // Connect button. The equality test skips labels that only contain the name.
            for (Container c = title.getParent(); c != null && title.getText().equals(name); c = c.getParent()) {
                if (connectIn(c) != null) return c;
            }
        }
        return null;
    }

    private static AbstractButton connectIn(Container card) {
        // First showing Connect button inside the container, or null when there is none.
        List<AbstractButton> buttons = showing(card, AbstractButton.class, "Підключитися");
        return buttons.isEmpty() ? null : buttons.get(0);
    }

    private static String clipboard() {
        try {
            // Any failure, such as non-text content, yields null, which simply fails the callers'
            // equals checks so their waits retry.
            return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
        } catch (Exception e) {
            return null;
        }
    }
}
