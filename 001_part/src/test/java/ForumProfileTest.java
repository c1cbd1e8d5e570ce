/*
 * The forum profile through the window's profile card: forum sign-in through the browser stand-in, skin and cape
 * from the catalogues drawn in the portrait, nickname answers, an ended session, the Forum store
 * link and sign-out; behind the purchase check (made paid here, test code only) Play passes the
 * chosen skin to the game. Then ForumIdentity's rules: changeError's message for each answer,
 * importAppearance sending nothing when nothing is to import, and await failing on other statuses.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import stubs.Forum;
import stubs.Https;
import stubs.Microsoft;

class ForumProfileTest {
    private byte[] savedBuilds;

    @BeforeEach
    void save() throws Exception {
        Ui.standIns();
        savedBuilds = MinecraftSignInTest.savedBuilds();
    }

    @AfterEach
    void restore() throws Exception {
        Https.route("forum.example", Forum.handler());
        Https.route(MinecraftSignInTest.SERVICES, Microsoft.handler(MinecraftSignInTest.SERVICES));
        MinecraftSignInTest.cleanUp(savedBuilds);
    }

    /** The portrait as it paints now: the centre of the card that holds the name chip. */
    private static int[] portrait(JLabel chip) throws Exception {
        return Ui.edt(() -> {
            Component card = chip.getParent().getParent().getParent();
            Component view = ((BorderLayout) ((java.awt.Container) card).getLayout()).getLayoutComponent(BorderLayout.CENTER);
            BufferedImage image = new BufferedImage(view.getWidth(), view.getHeight(), BufferedImage.TYPE_INT_ARGB);
            view.paint(image.getGraphics());
            return ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        });
    }

    /** Picks the tile in the picker the button opens; the card then says the profile is saved. */
    private static void pick(JFrame frame, String button, String picker, String tile, JLabel chip) throws Exception {
        int[] before = portrait(chip);
        Ui.click(Ui.button(frame, button));
        Ui.click(Ui.button(Ui.dialog(picker), tile));
        Ui.find(frame, JLabel.class, "Профіль збережено");
        assertFalse(java.util.Arrays.equals(before, portrait(chip)), tile);
    }

    private static void nickname(JFrame frame, String nickname, String answer) throws Exception {
        Ui.click(Ui.button(frame, "Змінити нік"));
        JDialog dialog = Ui.dialog("Нік у лаунчері");
        JTextField field = Ui.find(dialog, JTextField.class, "");
        Ui.edt(() -> { field.setText(nickname); return null; });
        Ui.click(Ui.all(dialog, JButton.class, b -> true).get(0));
        Ui.find(frame, JLabel.class, answer);
    }

    @Test
    void profileCardSignsInEditsAndSignsOut() throws Exception {
        JButton play = MinecraftSignInTest.playInstalledRelease();
        JFrame frame = (JFrame) SwingUtilities.getWindowAncestor(play);
        JLabel chip = Ui.find(frame, JLabel.class, "Гість");
        // The forum holds the launcher's answers until the code has been read off the card.
        CountDownLatch read = new CountDownLatch(1);
        Https.route("forum.example", exchange -> {
            if (exchange.getRequestMethod().equals("POST")) {
                try {
                    read.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            Forum.handler().handle(exchange);
        });
        Ui.click(Ui.button(frame, "Увійти на форумі"));
        String code = Ui.edt(Ui.find(frame, JLabel.class, "Код підтвердження · ")::getText).substring(20).toLowerCase();
        Ui.waitFor(() -> browserLog().contains("200 https://forum.example/launcher-builder/?launcherConnect=" + code), "the browser");
        read.countDown();
        AbstractButton signOut = Ui.button(frame, "Вийти з акаунта");
        Https.route("forum.example", Forum.handler());
        assertTrue(Ui.edt(chip::getText).matches("Member\\d+"));
        for (String button : new String[] { "Змінити скін", "Налаштувати плащ", "Змінити нік" }) {
            assertTrue(Ui.edt(Ui.button(frame, button)::isEnabled), button);
        }
        pick(frame, "Змінити скін", "Скіни лаунчера", "Жаринка", chip);
        nickname(frame, "Blockyard", "Цей нік уже зайнятий.");
        pick(frame, "Налаштувати плащ", "Плащі лаунчера", "Багряний", chip);
        nickname(frame, "no", "Використай 3–20 букв, цифр або знаків _.");
        nickname(frame, "Builder_7", "Профіль збережено");
        Ui.waitFor(() -> chip.getText().equals("Builder_7"), "the nickname on the card");

        // Behind the purchase check, made paid here, Play hands the chosen skin and cape to the game.
        Path log = MinecraftVersions.ROOT.resolve("game/logs/latest.log");
        Https.route(MinecraftSignInTest.SERVICES, paid(Microsoft.handler(MinecraftSignInTest.SERVICES)));
        System.setProperty("playgame.minecraft.clientId", "6c0a4d2e-7b1f-4e3a-9c5d-2f8e1a0b3c4d");
        Ui.click(play);
        Ui.click(Ui.button(Ui.dialog("Вхід Microsoft"), "Відкрити сторінку входу"));
        Ui.find(frame, JLabel.class, "Minecraft запущено · 1.21.4");
        Ui.waitFor(() -> read(log).contains("Cape:"), "the game log");
        assertTrue(read(log).contains("Skin: playgame:skin"), read(log));

        // A session the forum has ended.
        Https.route("forum.example", exchange -> Https.send(exchange, 401, "application/json", "{}"));
        nickname(frame, "Builder_8", "Увійди через форум знову.");
        Https.route("forum.example", Forum.handler());

        Ui.click(Ui.button(frame, "Магазин форуму"));
        Ui.waitFor(() -> browserLog().endsWith("200 https://forum.example/launcher-builder/?launcherSkins=1\n"), "the store page");
        Ui.click(signOut);
        Ui.waitFor(() -> chip.getText().equals("Гість") && signOut.getText().equals("Увійти на форумі"), "Guest");
    }

    /** The Minecraft services with the entitlement answered paid; everything else as the stand-in. */
    static com.sun.net.httpserver.HttpHandler paid(com.sun.net.httpserver.HttpHandler services) {
        return exchange -> {
            if (exchange.getRequestURI().getPath().equals("/entitlements/license")) {
                Https.send(exchange, 200, "application/json", "{\"items\":[{\"name\":\"game_minecraft\"}]}");
            } else {
                services.handle(exchange);
            }
        };
    }

    /** What the browser stand-in has opened. */
    static String browserLog() {
        return read(Path.of(System.getenv().getOrDefault("STUBS_BROWSER_LOG", "/tmp/stubs-browser.log")));
    }

    private static String read(Path file) {
        try {
            return Files.exists(file) ? Files.readString(file) : "";
        } catch (IOException e) {
            return "";
        }
    }

    @Test
    void identityRules() throws Exception {
        String[][] answers = { { "nickname_taken", "This nickname is already taken." },
                { "invalid_nickname", "Use 3–20 letters, digits or underscores." },
                { "expired", "Sign in through the forum again." }, { "update_failed", "Could not save the profile." } };
        for (String[] answer : answers) {
            IOException failure = new IOException(answer[0]);
            assertEquals(answer[1], ForumIdentity.changeError(failure, LauncherLanguage.EN));
            assertEquals(answer[1], ForumIdentity.changeError(new ExecutionException(failure), LauncherLanguage.EN));
        }
        // An unknown session would be refused if anything were sent.
        ForumIdentity dressed = new ForumIdentity(7, "Member7", null, "moss", "night", "no-such-session");
        assertSame(dressed, dressed.importAppearance("azure", "crimson"));
        ForumIdentity plain = new ForumIdentity(7, "Member7", null, null, null, "no-such-session");
        assertSame(plain, plain.importAppearance("", " "));
        assertEquals("expired", assertThrows(IOException.class, () -> plain.importAppearance("azure", "")).getMessage());

        Https.route("forum.example", exchange -> Https.send(exchange, 503, "text/plain", "down"));
        assertEquals("Forum sign-in unavailable", assertThrows(IOException.class, () -> ForumIdentity.request().await()).getMessage());
    }
}
