/*
 * The news and sponsored feeds: the live news feed merged in front of the bundled news, and the sponsored feed pinning
 * servers in the browser and filling the strip under the window, each beacon sent once and the
 * feed read again on its minute timer; then the rules they rest on: LauncherFeed's URL, size and
 * status checks, impressionKey, active and the news merge.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.Timer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.Feeds;

/**
 * These tests cover the two launcher feeds through the window and through the helpers the window
 * relies on. News read with the feed offline shows only the bundled items; read with it online, it
 * shows the live items in front of the bundled ones without duplicate links. Sponsored entries
 * that have not expired are pinned in the server browser and shown in the strip, each beacon is
 * counted once across redraws and a forced read on the timer, and the timer stops with the window.
 * The remaining tests exercise LauncherFeed.fetch, impressionKey, active and the private liveNews
 * directly. Feeds.newsOnline is reset after every test, because one test switches it off.
 */
class FeedsTest {
    private static final Properties PROJECT = new Properties();
    private static String news;
    private static String sponsored;

    @BeforeAll
    static void feeds() throws Exception {
        // project.xml supplies the two feed URLs and the bundled news items that the assertions
        // compare against.
        try (InputStream in = Launcher.class.getResourceAsStream("/project.xml")) {
            PROJECT.loadFromXML(in);
        }
        news = PROJECT.getProperty("news_feed");
        sponsored = PROJECT.getProperty("sponsored_feed");
        Ui.standIns();
        // Until the forum stand-in hands the launcherNews requests to Feeds.news, it answers them here.
        try {
            LauncherFeed.fetch(news, 1 << 16);
        } catch (IOException notYet) {
            stubs.Https.route("forum.example", Feeds::news);
        }
    }

    @AfterEach
    void close() throws Exception {
        Feeds.newsOnline(true);
        Ui.closeAll();
    }

    @Test
    void newsPageShowsTheFeedBeforeTheBundledNews() throws Exception {
        // The live feed is read before it is switched off, so its items can be compared once it
        // comes back.
        Properties feed = LauncherFeed.fetch(news, 1 << 16);
        Feeds.newsOnline(false);
        // The request count is taken before the window opens, so the wait ends only after this
        // window has tried the feed.
        int asked = Feeds.newsReads();
        JFrame frame = Ui.open();
        Ui.waitFor(() -> Feeds.newsReads() > asked, "the news feed request");
        // The pause gives the window time after its failed request before the page is read.
        Thread.sleep(500);
        showPage(frame, "Новини");
        // With the feed offline, only the three bundled titles appear, in their order.
        assertEquals(List.of(title(PROJECT, 0), title(PROJECT, 1), title(PROJECT, 2)), titles(frame, feed));
        Ui.closeAll();

        Feeds.newsOnline(true);
        frame = Ui.open();
        showPage(frame, "Новини");
        JFrame window = frame;
        Ui.waitFor(() -> texts(window, JTextArea.class).contains(title(feed, 0)), "the live news");
        // The feed's second item links to the bundled second item, which is left out.
        assertEquals(PROJECT.getProperty("news.1.1"), feed.getProperty("news.1.1"));
        assertEquals(List.of(title(feed, 0), title(feed, 1), title(feed, 2), title(PROJECT, 0), title(PROJECT, 2)),
                titles(frame, feed));
        List<String> areas = Ui.edt(() -> texts(window, JTextArea.class));
        // The lead item shows its date and author together in one area, with its body below it;
        // the other items show their dates as labels.
        assertTrue(areas.contains(date(feed, 0) + "  ·  Автор " + feed.getProperty("news.0.3")), areas.toString());
        assertTrue(areas.contains(feed.getProperty("news.0.4")), areas.toString());
        List<String> labels = Ui.edt(() -> texts(window, JLabel.class));
        for (String date : List.of(date(feed, 1), date(feed, 2), date(PROJECT, 0), date(PROJECT, 2))) {
            assertTrue(labels.contains(date), date + " in " + labels);
        }
        // Only the lead item gets the full-read button, and each of the other four gets the more
        // button.
        assertEquals(1, buttons(frame, "Читати повністю").size());
        assertEquals(4, buttons(frame, "Детальніше").size());
    }

    @Test
    void sponsoredServersArePinnedAndEachBeaconIsSentOnce() throws Exception {
        Properties feed = LauncherFeed.fetch(sponsored, 1 << 20);
        String[] keys = new String[3];
        int[] before = new int[3];
        for (int i = 0; i < 3; i++) {
            // Field 3 of each entry is its beacon URL; the counts are keyed by impressionKey, as
            // the window's beacons are.
            keys[i] = LauncherFeed.impressionKey(feed.getProperty("sponsored." + i + ".3"));
            before[i] = Feeds.views(keys[i]);
        }
        assertFalse(LauncherFeed.active(feed, "sponsored.1."), "entry 1 is the expired one");
        JFrame frame = Ui.open();
        // The strip shows each active entry as name · address, and the expired entry 1 is absent.
        AbstractButton strip = Ui.button(frame, name(feed, 0) + " · " + feed.getProperty("sponsored.0.1"));
        Ui.button(frame, name(feed, 2) + " · " + feed.getProperty("sponsored.2.1"));
        assertTrue(buttons(frame, name(feed, 1)).isEmpty());

        showPage(frame, "Сервери");
        Ui.waitFor(() -> !strip.isShowing(), "the strip to hide on the Servers page");
        Set<String> pinned = Set.of(feed.getProperty("sponsored.0.1"), feed.getProperty("sponsored.2.1"));
        // Three cards in all, and the first two must be the pinned addresses, in either order.
        Ui.waitFor(() -> addresses(frame).size() == 3 && pinned.containsAll(addresses(frame).subList(0, 2)),
                "the sponsored servers first");
        List<String> labels = Ui.edt(() -> texts(frame, JLabel.class));
        assertEquals(2, labels.stream().filter("ТОП · РЕКЛАМА"::equals).count());
        assertFalse(labels.contains(name(feed, 1)));
        assertEquals(2, buttons(frame, "Про сервер").size());
        Ui.find(frame, JLabel.class, "від " + feed.getProperty("promotion.amount") + " грн / 30 днів");
        // The VIP filter leaves exactly the pinned servers.
        AbstractButton vip = Ui.find(frame, JToggleButton.class, "VIP / Топ");
        Ui.edt(() -> { vip.doClick(); return null; });
        assertEquals(pinned, Set.copyOf(Ui.edt(() -> addresses(frame))));

        // Redraws of the list and the strip send no beacon again.
        Ui.waitFor(() -> Feeds.views(keys[0]) > before[0] && Feeds.views(keys[2]) > before[2], "the beacons");
        JTextField search = Ui.find(frame, JTextField.class, "Пошук сервера");
        // Search edits, tab switches and page switches each redraw the list and the strip without
        // sending a beacon again.
        for (String tab : List.of("Усі", "SkyBlock", "Усі")) {
            Ui.edt(() -> { search.setText("craft"); search.setText(""); return null; });
            AbstractButton toggle = Ui.find(frame, JToggleButton.class, tab);
            Ui.edt(() -> { toggle.doClick(); return null; });
            showPage(frame, "Огляд");
            showPage(frame, "Сервери");
        }
        // The feed is read again on the window's minute timer; it is started now instead of in a minute.
        Timer timer = feedTimer(frame);
        assertEquals(60_000, timer.getDelay());
        assertTrue(timer.isRunning());
        int reads = Feeds.sponsoredReads();
        // An initial delay of zero with restart makes the timer fire right away.
        Ui.edt(() -> { timer.setInitialDelay(0); timer.restart(); return null; });
        Ui.waitFor(() -> Feeds.sponsoredReads() > reads, "the feed read again");
        showPage(frame, "Огляд");
        // The strip must be rebuilt as a new button, so the old instance is excluded.
        Ui.waitFor(() -> Ui.all(frame, AbstractButton.class, b -> b != strip && b.isShowing()
                && Ui.text(b).startsWith(name(feed, 0) + " · ")).size() == 1, "the strip built again");
        // The pause lets any extra beacon arrive before the counts are checked, so each active
        // entry is counted exactly once and the expired one not at all.
        Thread.sleep(1000);
        for (int i = 0; i < 3; i++) {
            assertEquals(before[i] + (i == 1 ? 0 : 1), Feeds.views(keys[i]), "beacon " + keys[i]);
        }
        Ui.closeAll();
        Ui.waitFor(() -> !timer.isRunning(), "the timer to stop with the window");
    }

    @Test
    void feedAcceptsOnlyHttpsWithoutUserInfoWithinTheLimitAndAnswered200() throws Exception {
        // The cap is set to the body's exact length: that size passes and one byte less fails, so
        // the limit includes its bound.
        int size = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(sponsored)).build(),
                HttpResponse.BodyHandlers.ofByteArray()).body().length;
        assertEquals("3", LauncherFeed.fetch(sponsored, size).getProperty("sponsored.count"));
        assertThrows(IOException.class, () -> LauncherFeed.fetch(sponsored, size - 1));
        assertThrows(IllegalArgumentException.class, () -> LauncherFeed.fetch(sponsored.replace("https:", "http:"), size));
        assertThrows(IllegalArgumentException.class,
                () -> LauncherFeed.fetch(sponsored.replace("https://", "https://user@"), size));
        assertThrows(IOException.class, () -> LauncherFeed.fetch("https://vendor.example/no-feed-here", size));
    }

    @Test
    void impressionKeyIsTheViewNumberElseTheWholeUrl() {
        // The key is the digits of the adView parameter up to the colon, including when that
        // parameter is not the first one.
        assertEquals("42", LauncherFeed.impressionKey("https://vendor.example/b?adView=42:abc"));
        assertEquals("42", LauncherFeed.impressionKey("https://vendor.example/b?x=1&adView=42:abc"));
        // A longer parameter name, a leading zero, a missing colon, eleven digits, http or no
        // parameter at all each make the whole URL the key.
        for (String url : List.of("https://vendor.example/b?xadView=42:abc", "https://vendor.example/b?adView=042:abc",
                "https://vendor.example/b?adView=42", "https://vendor.example/b?adView=12345678901:abc",
                "http://vendor.example/b?adView=42:abc", "https://vendor.example/b")) {
            assertEquals(url, LauncherFeed.impressionKey(url));
        }
    }

    @Test
    void activeUntilAParsedExpiryPasses() {
        Properties entry = new Properties();
        // An entry with no field 6 has no expiry and counts as active.
        assertTrue(LauncherFeed.active(entry, "sponsored.0."));
        long now = Instant.now().getEpochSecond();
        entry.setProperty("sponsored.0.6", Long.toString(now - 60));
        assertFalse(LauncherFeed.active(entry, "sponsored.0."));
        entry.setProperty("sponsored.0.6", Long.toString(now + 3600));
        assertTrue(LauncherFeed.active(entry, "sponsored.0."));
        // An expiry that does not parse makes the entry inactive, the same as one that has passed.
        entry.setProperty("sponsored.0.6", "next week");
        assertFalse(LauncherFeed.active(entry, "sponsored.0."));
    }

    @Test
    void liveNewsRenumbersDropsDuplicateLinksAndKeepsTwelve() throws Exception {
        Properties feed = LauncherFeed.fetch(news, 1 << 16), fallback = new Properties();
        for (int i = 0; i < 12; i++) {
            fallback.setProperty("news." + i + ".0", "Bundled " + i);
            // Bundled 0 reuses the link of the feed's item 1, Bundled 1 has no link, and every
            // other bundled item has its own link.
            if (i != 1) fallback.setProperty("news." + i + ".1", i == 0 ? feed.getProperty("news.1.1") : "https://forum.example/n/" + i);
        }
        fallback.setProperty("news.2.3", "Mira");
        // liveNews is private and static, so it is called through reflection with a null receiver.
        Method liveNews = Launcher.class.getDeclaredMethod("liveNews", String.class, Properties.class);
        liveNews.setAccessible(true);
        Properties merged = (Properties) liveNews.invoke(null, news, fallback);
        for (int field = 0; field <= 4; field++) {
            assertEquals(feed.getProperty("news.0." + field), merged.getProperty("news.0." + field));
        }
        // Bundled 0 repeats a feed link and Bundled 1 has none, so Bundled 2 follows the three feed items.
        assertEquals("Bundled 2", merged.getProperty("news.3.0"));
        // The author moves with Bundled 2 to its new number 3; news.4.3 is null because Bundled 3
        // has no author, which shows that fields follow their items and do not stay at the old
        // numbers.
        assertEquals("Mira", merged.getProperty("news.3.3"));
        assertNull(merged.getProperty("news.4.3"));
        // Three feed items plus Bundled 2 through 10 make twelve, so Bundled 11 is cut and no
        // news.12 exists.
        assertEquals("Bundled 10", merged.getProperty("news.11.0"));
        assertNull(merged.getProperty("news.12.0"));
        assertFalse(merged.containsValue("Bundled 0"));
    }

    private static void showPage(JFrame frame, String page) throws Exception {
        JToggleButton toggle = Ui.find(frame, JToggleButton.class, page);
        Ui.edt(() -> { toggle.doClick(); return null; });
    }

    private static String title(Properties source, int n) {
        return source.getProperty("news." + n + ".0");
    }

    private static String name(Properties source, int n) {
        return source.getProperty("sponsored." + n + ".0");
    }

    private static String date(Properties source, int n) {
        // Field 2 holds epoch seconds, formatted as day.month.year in the system time zone to
        // match what the page shows.
        return Instant.ofEpochSecond(Long.parseLong(source.getProperty("news." + n + ".2")))
                .atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
    }

    private static <T extends Component> List<String> texts(Container root, Class<T> type) {
        return Ui.all(root, type, Component::isShowing).stream().map(Ui::text).toList();
    }

    /** The news titles the page shows, in order, among all titles the feed and project.xml hold. */
    private static List<String> titles(JFrame frame, Properties feed) throws Exception {
        // Other text areas on the page are filtered out, so only known news titles are compared,
        // in the order shown.
        Set<String> known = Set.of(title(feed, 0), title(feed, 1), title(feed, 2),
                title(PROJECT, 0), title(PROJECT, 1), title(PROJECT, 2));
        return Ui.edt(() -> texts(frame, JTextArea.class).stream().filter(known::contains).toList());
    }

    private static List<AbstractButton> buttons(JFrame frame, String words) throws Exception {
        return Ui.edt(() -> Ui.all(frame, AbstractButton.class, b -> b.isShowing() && Ui.text(b).contains(words)));
    }

    /** The addresses on the browser's cards, top to bottom. */
    private static List<String> addresses(JFrame frame) {
        // The address fields on the cards are found by their accessible name.
        return Ui.all(frame, JTextField.class, f -> f.isShowing()
                && "Адреса сервера".equals(f.getAccessibleContext().getAccessibleName())).stream().map(JTextField::getText).toList();
    }

    /** The timer loadSponsored stops when the window closes, found through that window listener. */
    private static Timer feedTimer(JFrame frame) throws Exception {
        // The first Timer field found on any of the window's listeners is taken to be the feed
        // timer.
        for (WindowListener listener : frame.getWindowListeners()) {
            for (Field field : listener.getClass().getDeclaredFields()) {
                if (field.getType() == Timer.class) {
                    field.setAccessible(true);
                    return (Timer) field.get(listener);
                }
            }
        }
        throw new AssertionError("no feed timer on the window");
    }
}
