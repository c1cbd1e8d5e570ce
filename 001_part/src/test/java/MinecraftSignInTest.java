/*
 * Minecraft sign-in: MinecraftAccount's device-code sign-in against the Microsoft stand-in ends in the
 * entitlement refusal; with the entitlement made paid here (test code only) it returns a current
 * session of the profile. Then its rules: polling (expiry, slow_down, a declined code), a
 * verification link on a foreign host and a 403 from the Minecraft services host. Through the
 * window, Play on the installed 1.21.4 shows the code, the browser stand-in confirms it and the play
 * ends in the refusal; Cancel ends a waiting sign-in.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.prefs.Preferences;
import java.util.stream.Stream;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import stubs.Https;
import stubs.Microsoft;

/**
 * Tests MinecraftAccount sign-in in two ways: directly through signIn, and through the launcher
 * window's Play button. Single tests reroute the LOGIN and SERVICES hosts to custom handlers, so
 * each test's end puts the default Microsoft handlers back. The static helpers (savedBuilds,
 * cleanUp, playInstalledRelease, confirm, failure, fakeLogin) hold no state of their own, so they
 * can be called from outside this class.
 */
class MinecraftSignInTest {
    /**
     * Client id passed straight to signIn in the direct tests; the window test instead sets the
     * playgame.minecraft.clientId system property.
     */
    static final String CLIENT = "3f2504e0-4f89-41d3-9a0c-0305e82c3301";
    static final String LOGIN = "login.microsoftonline.com", SERVICES = "api.minecraftservices.com";

    @BeforeAll
    static void standIns() throws Exception {
        // Runs once before any test, so every test starts from what Ui.standIns prepares;
        // restore() resets only the two hosts this class reroutes.
        Ui.standIns();
    }

    @AfterEach
    void restore() throws Exception {
        // pollingRules, foreignLinkAndServices403AreRefused and
        // paidEntitlementGivesTheProfilesSession replace these routes; putting the default
        // handlers back after every test keeps one test's route from leaking into the next.
        Https.route(LOGIN, Microsoft.handler(LOGIN));
        Https.route(SERVICES, Microsoft.handler(SERVICES));
        // Uses the snapshot taken in save(), so the build choice returns to its state before this
        // test, whatever the test picked.
        cleanUp(savedBuilds);
    }

    private byte[] savedBuilds;

    @BeforeEach
    void save() throws Exception {
        // Taken before each test because selecting a version in the window rewrites this
        // preferences node.
        savedBuilds = savedBuilds();
    }

    /** The saved build choice, which picking a version in the list rewrites. */
    static byte[] savedBuilds() throws Exception {
        ByteArrayOutputStream prefs = new ByteArrayOutputStream();
        // exportSubtree writes the node and its child nodes to the stream; cleanUp reads the same
        // bytes back through importPreferences.
        Preferences.userNodeForPackage(Launcher.class).node("play-game-builds").exportSubtree(prefs);
        return prefs.toByteArray();
    }

    /** Closes the windows, puts the build choice back and removes the installed versions. */
    static void cleanUp(byte[] savedBuilds) throws Exception {
        Ui.closeAll();
        // The window test sets this property, and system properties last for the whole JVM;
        // clearing it keeps later tests from seeing a client id.
        System.clearProperty("playgame.minecraft.clientId");
        Preferences.importPreferences(new ByteArrayInputStream(savedBuilds));
        // Files.walk throws on a missing root, so nothing is walked when no version was ever
        // installed.
        if (!Files.exists(MinecraftVersions.ROOT)) return;
        try (Stream<Path> paths = Files.walk(MinecraftVersions.ROOT)) {
            // Reverse order puts every child path before its parent directory, so each directory
            // is already empty when it is deleted.
            for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) Files.delete(path);
        }
    }

    /** Installs 1.21.4, opens the window, selects the version and returns its Play button. */
    static JButton playInstalledRelease() throws Exception {
        // The empty progress consumer ignores progress, and the cancel check always answers false,
        // so the install is never cancelled; orElseThrow fails the test if the catalogue has no
        // 1.21.4.
        MinecraftVersions.install(MinecraftVersions.catalog().stream().filter(v -> v.id().equals("1.21.4")).findFirst().orElseThrow(),
                _ -> { }, () -> false);
        JFrame frame = Ui.open();
        @SuppressWarnings("unchecked")
        JComboBox<Object> versions = Ui.find(frame, JComboBox.class, "Версія Minecraft");
        // The list fills in the background after the window opens, so the test waits until the
        // entry appears before it selects it.
        Ui.waitFor(() -> index(versions) >= 0, "Minecraft 1.21.4");
        // The selection runs on the event dispatch thread, where Swing components must be changed.
        Ui.edt(() -> { versions.setSelectedIndex(index(versions)); return null; });
        return (JButton) Ui.button(frame, "Грати");
    }

    /**
     * Linear search on each item's string form; returns -1 when the entry is absent, which is why
     * the wait above tests for >= 0.
     */
    private static int index(JComboBox<Object> versions) {
        for (int i = 0; i < versions.getItemCount(); i++) {
            if (String.valueOf(versions.getItemAt(i)).equals("Minecraft 1.21.4")) return i;
        }
        return -1;
    }

    @Test
    void playShowsTheCodeThenTheRefusalOrCancel() throws Exception {
        JButton play = playInstalledRelease();
        JFrame frame = (JFrame) SwingUtilities.getWindowAncestor(play);
        // First press with no client id property set: doClick(0) skips the press delay, and the
        // frame must show the message about an approved sign-in instead of opening a dialog.
        Ui.edt(() -> { play.doClick(0); return null; });
        Ui.find(frame, JLabel.class, "Для прямого запуску потрібен схвалений Mojang вхід Microsoft.");

        // With a client id set, the next press opens the sign-in dialog.
        System.setProperty("playgame.minecraft.clientId", "9b2f6c1e-0d3a-4e5f-8a7b-1c2d3e4f5a6b");
        Ui.click(play);
        JDialog dialog = Ui.dialog("Вхід Microsoft");
        JTextField code = Ui.find(dialog, JTextField.class, "");
        // The read-only code field must hold a user code of four letters or digits, a hyphen, then
        // four more.
        assertTrue(Ui.edt(code::getText).matches("[A-Z0-9]{4}-[A-Z0-9]{4}"));
        Ui.click(Ui.button(dialog, "Відкрити сторінку входу"));
        // The page opens through the browser that ForumProfileTest logs; the entry must show a 200
        // answer for the link with otc set to the code shown in the dialog.
        Ui.waitFor(() -> ForumProfileTest.browserLog().contains("200 https://www.microsoft.com/link?otc=" + code.getText()), "the browser");
        // The refusal reaches the frame as a general failure label, and the exact IOException
        // message is put in its tooltip; the dialog must be disposed, not just hidden.
        JLabel status = Ui.find(frame, JLabel.class, "Не вдалося увійти в Minecraft або запустити гру.");
        assertEquals("This Microsoft account has no Minecraft entitlement", Ui.edt(status::getToolTipText));
        assertFalse(Ui.edt(dialog::isDisplayable));

        // Play is enabled again only after the failed attempt ends; the second attempt is stopped
        // in the dialog with Cancel and must end in the cancelled label.
        Ui.waitFor(play::isEnabled, "Play again");
        Ui.click(play);
        Ui.click(Ui.button(Ui.dialog("Вхід Microsoft"), "Скасувати"));
        Ui.find(frame, JLabel.class, "Запуск скасовано.");
    }

    /** What the user does with the code: opens the verification link in a browser. */
    static void confirm(MinecraftAccount.DevicePrompt prompt) {
        try {
            // Plays the user's part: a plain GET of the prompt's browser link, with the body
            // thrown away. Checked exceptions are wrapped so the method fits a Consumer.
            HttpClient.newHttpClient().send(HttpRequest.newBuilder(prompt.browser()).build(), HttpResponse.BodyHandlers.discarding());
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs signIn and requires an IOException; returning its message lets each test compare the
     * exact text.
     */
    static String failure(String client, java.util.function.Consumer<MinecraftAccount.DevicePrompt> prompt) {
        return assertThrows(IOException.class, () -> MinecraftAccount.signIn(client, prompt)).getMessage();
    }

    @Test
    void signInEndsInTheEntitlementRefusal() {
        // With the default handlers the device flow gets through polling and stops at the
        // entitlement check.
        assertEquals("This Microsoft account has no Minecraft entitlement", failure(CLIENT, MinecraftSignInTest::confirm));
    }

    @Test
    void paidEntitlementGivesTheProfilesSession() throws Exception {
        // The default services handler is kept so that every path except the license check still
        // gets its normal answer.
        HttpHandler services = Microsoft.handler(SERVICES);
        Https.route(SERVICES, exchange -> {
            if (exchange.getRequestURI().getPath().equals("/entitlements/license")) {
                // A license answer with one item named game_minecraft is enough for signIn to
                // treat the account as entitled.
                Https.send(exchange, 200, "application/json", "{\"items\":[{\"name\":\"game_minecraft\"}]}");
            } else {
                services.handle(exchange);
            }
        });
        MinecraftAccount.Session session = MinecraftAccount.signIn(CLIENT, MinecraftSignInTest::confirm);
        assertTrue(session.current());
        // The session token is used as a Bearer token against the profile endpoint; the uuid and
        // name in the session must equal the id and name in the profile answer.
        String profile = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("https://" + SERVICES + "/minecraft/profile"))
                .header("Authorization", "Bearer " + session.token()).build(), HttpResponse.BodyHandlers.ofString()).body();
        JsonObject json = JsonParser.parseString(profile).getAsJsonObject();
        assertEquals(json.get("id").getAsString(), session.uuid());
        assertEquals(json.get("name").getAsString(), session.name());
        assertFalse(session.xuid().isEmpty());
    }

    /** Answers the device code with the link and lifetime given, and every poll with the error. */
    static AtomicInteger fakeLogin(String link, int lifetime, String error) {
        // Counts only token polls: a path ending in /devicecode gets the fixed user code, the
        // link, the lifetime and a one-second interval, and every other path gets a 400 with the
        // given error.
        AtomicInteger polls = new AtomicInteger();
        Https.route(LOGIN, exchange -> {
            if (exchange.getRequestURI().getPath().endsWith("/devicecode")) {
                json(exchange, 200, "{\"user_code\":\"ABCD-1234\",\"device_code\":\"d1\",\"verification_uri\":\"" + link
                        + "\",\"expires_in\":" + lifetime + ",\"interval\":1}");
            } else {
                polls.incrementAndGet();
                json(exchange, 400, "{\"error\":\"" + error + "\"}");
            }
        });
        return polls;
    }

    static void json(HttpExchange exchange, int status, String body) throws IOException {
        Https.send(exchange, status, "application/json", body);
    }

    @Test
    void pollingRules() {
        String link = "https://www.microsoft.com/link";
        // Three-second lifetime, one-second interval: authorization_pending keeps the poll loop
        // going until the code expires, and the test requires exactly two polls.
        AtomicInteger polls = fakeLogin(link, 3, "authorization_pending");
        assertEquals("Microsoft sign-in code expired", failure(CLIENT, _ -> { }));
        assertEquals(2, polls.get());
        // slow_down raises the one-second interval past what is left of the code's three seconds.
        polls = fakeLogin(link, 3, "slow_down");
        assertEquals("Microsoft sign-in code expired", failure(CLIENT, _ -> { }));
        assertEquals(1, polls.get());
        // Thirty seconds are left, yet authorization_declined ends polling after the first answer
        // with the declined message.
        polls = fakeLogin(link, 30, "authorization_declined");
        assertEquals("Microsoft sign-in was declined or unavailable", failure(CLIENT, _ -> { }));
        assertEquals(1, polls.get());
    }

    @Test
    void foreignLinkAndServices403AreRefused() {
        AtomicInteger prompts = new AtomicInteger();
        // The host microsoft.com.example only begins with the expected name, and it is refused
        // before the prompt is shown and before any poll, so both counters stay at zero.
        AtomicInteger polls = fakeLogin("https://microsoft.com.example/link", 30, "authorization_pending");
        assertEquals("Unexpected Microsoft verification link", failure(CLIENT, _ -> prompts.incrementAndGet()));
        assertEquals(0, prompts.get() + polls.get());
        // Login is restored so that the flow reaches the services host, which now answers every
        // request with 403.
        Https.route(LOGIN, Microsoft.handler(LOGIN));
        Https.route(SERVICES, exchange -> json(exchange, 403, "{}"));
        assertEquals("Mojang rejected API access for this launcher or account", failure(CLIENT, MinecraftSignInTest::confirm));
    }
}
