/*
 * Signs the launcher into a forum account and then edits that account's profile, all through
 * form-encoded POSTs. request() makes a random proof and derives a challenge from it. The
 * challenge goes into a browser URL, while Request.await() posts the proof and polls until the
 * forum returns a profile. read() turns that profile into an immutable identity that carries a
 * session token. Each later edit posts the session together with an action, and a successful reply
 * yields a new identity rather than changing this one. Failures arrive as IOException words that
 * changeError turns into user-facing text.
 */
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Component;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.HexFormat;
import java.util.Locale;

import javax.swing.JOptionPane;

record ForumIdentity(int id, String forumName, String nickname, String skin, String cape,
                     String session) {
    private static final String BUILDER = "https://forum.example/launcher-builder/";
    /**
     * One client is shared by every call in this file. Its eight-second limit covers only
     * connecting, and each request adds its own twelve-second timeout on top.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(8)).build();

    /**
     * Pairs the secret proof with the challenge that request() derives from it. Only the challenge
     * ever appears in the browser URL.
     */
    record Request(String proof, String challenge) {
        URI browserUrl() {
            return URI.create(BUILDER + "?launcherConnect=" + challenge);
        }

        String displayCode() {
            // The challenge is 64 hex digits, so the first eight always exist. For example, a
            // challenge starting 3fa9c01b gives the code 3FA9C01B.
            return challenge.substring(0, 8).toUpperCase(Locale.ROOT);
        }

        ForumIdentity await() throws Exception {
            HttpRequest exchange = HttpRequest.newBuilder(
                    URI.create(BUILDER + "?launcherProfile=1"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .timeout(Duration.ofSeconds(12))
                .POST(HttpRequest.BodyPublishers.ofString("proof=" + proof + "&desktop=2"))
                .build();
            // Polls every three seconds for up to five minutes. A 202 means keep waiting, a 200
            // carries the profile and session, and any other status ends sign-in. The deadline is
            // checked only before each post, so a slow last request can run past it by up to its
            // own timeout.
            long deadline = System.nanoTime() + Duration.ofMinutes(5).toNanos();
            while (System.nanoTime() < deadline) {
                HttpResponse<String> response =
                    HTTP.send(exchange, HttpResponse.BodyHandlers.ofString());
                if (response.statusCode() == 200) {
                    JsonObject profile =
                        JsonParser.parseString(response.body()).getAsJsonObject();
                    return read(profile, optional(profile, "session"));
                }
                if (response.statusCode() != 202) throw new IOException("Forum sign-in unavailable");
                Thread.sleep(3_000);
            }
            throw new IOException("Forum sign-in expired");
        }
    }

    /**
     * A chosen launcher nickname wins; without one, the forum name is shown.
     */
    String name() { return nickname == null ? forumName : nickname; }

    /**
     * Returns null when the dialog is cancelled. The field starts with the current nickname, or
     * empty when there is none.
     */
    String promptNickname(Component parent, LauncherLanguage language) {
        return (String) JOptionPane.showInputDialog(parent,
            language.text("Нік у лаунчері · 3–20 букв, цифр або знаків _. Порожнє поле поверне нік форуму.",
                "Launcher nickname · 3–20 letters, digits or underscores. Leave blank to use your forum name."),
            language.text("Нік у лаунчері", "Launcher nickname"),
            JOptionPane.PLAIN_MESSAGE, null, null, nickname == null ? "" : nickname);
    }

    ForumIdentity change(String key, String value) throws Exception {
        // The value is URL-encoded, so characters such as & or = cannot start another form field.
        // A key of nickname is what lets a 422 reply report invalid_nickname.
        return update(key + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8));
    }

    ForumIdentity importAppearance(String offeredSkin, String offeredCape) throws Exception {
        String body = "action=import";
        // Only fills appearance the profile lacks, and only with non-blank offers. Both arguments
        // must be non-null.
        if (skin == null && !offeredSkin.isBlank()) {
            body += "&skin=" + URLEncoder.encode(offeredSkin, StandardCharsets.UTF_8);
        }
        if (cape == null && !offeredCape.isBlank()) {
            body += "&cape=" + URLEncoder.encode(offeredCape, StandardCharsets.UTF_8);
        }
        // When there is nothing to import, no request is sent and the same identity comes back.
        return body.equals("action=import") ? this : update(body);
    }

    private ForumIdentity update(String action) throws Exception {
        HttpResponse<String> response = send(action);
        // These status codes become fixed message words that changeError recognises, so the two
        // methods must be changed together.
        if (response.statusCode() == 401 || response.statusCode() == 403) {
            throw new IOException("expired");
        }
        if (response.statusCode() == 409) throw new IOException("nickname_taken");
        if (response.statusCode() == 422 && action.startsWith("nickname=")) {
            throw new IOException("invalid_nickname");
        }
        if (response.statusCode() != 200) throw new IOException("update_failed");
        // The current session is kept for the new identity, since it is not read from this
        // response.
        return read(JsonParser.parseString(response.body()).getAsJsonObject(), session);
    }

    void signOut() {
        if (session == null || session.isEmpty()) return;
        // Fire-and-forget: the reply and any failure are ignored, so signing out never blocks the
        // caller.
        HTTP.sendAsync(sessionRequest("action=logout"),
            HttpResponse.BodyHandlers.discarding());
    }

    private HttpResponse<String> send(String action) throws IOException, InterruptedException {
        // A missing session throws the same expired word, so the user is asked to sign in again.
        if (session == null || session.isEmpty()) throw new IOException("expired");
        return HTTP.send(sessionRequest(action), HttpResponse.BodyHandlers.ofString());
    }

    private HttpRequest sessionRequest(String action) {
        return HttpRequest.newBuilder(URI.create(BUILDER + "?launcherProfile=1"))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .timeout(Duration.ofSeconds(12))
            .POST(HttpRequest.BodyPublishers.ofString("session=" + session + "&" + action))
            .build();
    }

    static String changeError(Exception failure, LauncherLanguage language) {
        // Looks one level into the cause, so a failure wrapped once, for example by a background
        // task, still maps to its message.
        Throwable cause = failure.getCause() == null ? failure : failure.getCause();
        String message = cause.getMessage();
        if ("nickname_taken".equals(message)) return language.text(
            "Цей нік уже зайнятий.", "This nickname is already taken.");
        if ("invalid_nickname".equals(message)) return language.text(
            "Використай 3–20 букв, цифр або знаків _.",
            "Use 3–20 letters, digits or underscores.");
        if ("expired".equals(message)) return language.text(
            "Увійди через форум знову.", "Sign in through the forum again.");
        return language.text("Не вдалося зберегти профіль.", "Could not save the profile.");
    }

    private static ForumIdentity read(JsonObject profile, String session) throws IOException {
        int id = profile.get("id").getAsInt();
        String forumName = profile.get("name").getAsString();
        // Rejects ids of zero or below, and forum names that are blank or longer than 255
        // characters.
        if (id <= 0 || forumName.isBlank() || forumName.length() > 255) {
            throw new IOException("Invalid profile");
        }
        return new ForumIdentity(id, forumName, optional(profile, "nickname"),
            optional(profile, "skin"), optional(profile, "cape"), session);
    }

    private static String optional(JsonObject object, String key) {
        JsonElement value = object.get(key);
        // An absent key and a JSON null both become null, which the callers treat as not set.
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    static Request request() throws Exception {
        // 32 random bytes give a 64-character hex proof. Its SHA-256 digest, also 64 hex
        // characters, is the challenge, so hashing the proof always reproduces the challenge.
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        String proof = HexFormat.of().formatHex(bytes);
        byte[] digest = MessageDigest.getInstance("SHA-256")
            .digest(proof.getBytes(StandardCharsets.US_ASCII));
        return new Request(proof, HexFormat.of().formatHex(digest));
    }
}
