/*
 * Stand-in for the forum on forum.example (a sign-in service is not rebuilt). Opening
 * /launcher-builder/?launcherConnect=CHALLENGE in the browser confirms that challenge for a new
 * stand-in member; the launcher's POST ?launcherProfile=1 with the proof answers 202 until the
 * proof's SHA-256 is a confirmed challenge, then the member's profile with a session. Session posts
 * change the nickname (409 when another member holds it, 422 when invalid), skin and cape, import
 * an appearance, or log out; an unknown or ended session answers 401. It also serves the forum's
 * pages (home, news articles, the store) and hands the launcherNews requests to the news feed.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/** The forum stand-in; handler() gives its handler for forum.example. */
public final class Forum {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final AtomicInteger IDS = new AtomicInteger();
    private static final List<Member> MEMBERS = new CopyOnWriteArrayList<>();
    /** Confirmed challenges, each waiting for its proof, and the open sessions. */
    private static final Map<String, Member> CHALLENGES = new ConcurrentHashMap<>();
    private static final Map<String, Member> SESSIONS = new ConcurrentHashMap<>();
    private static final HttpHandler HANDLER = Forum::handle;

    private static final class Member {
        final int id = IDS.incrementAndGet();
        final String name;
        String nickname, skin, cape;

        /** A member named name, or MemberID when name is null. */
        Member(String name, String nickname) {
            this.name = name == null ? "Member" + id : name;
            this.nickname = nickname;
        }

        synchronized String json() {
            return "{\"id\":" + id + ",\"name\":" + quote(name) + ",\"nickname\":" + quote(nickname)
                    + ",\"skin\":" + quote(skin) + ",\"cape\":" + quote(cape) + "}";
        }
    }

    private Forum() {
    }

    static void register() throws Exception {
        if (MEMBERS.isEmpty()) {
            // The forum's own team account holds the nickname Blockyard.
            MEMBERS.add(new Member("Blockyard Team", "Blockyard"));
        }
        Https.route("forum.example", HANDLER);
    }

    /** The stand-in's handler for forum.example, for code that wraps it. */
    public static HttpHandler handler() {
        return HANDLER;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = Https.form(exchange.getRequestURI().getRawQuery());
        boolean post = "POST".equals(exchange.getRequestMethod());
        if (path.equals("/launcher-builder/") && query.containsKey("launcherNews")) {
            Feeds.news(exchange);
        } else if (path.equals("/launcher-builder/") && post && query.containsKey("launcherProfile")) {
            profile(exchange, Https.form(Https.body(exchange)));
        } else if (post) {
            Https.send(exchange, 405, "text/plain", "");
        } else if (path.equals("/launcher-builder/") && query.containsKey("launcherConnect")) {
            String challenge = query.get("launcherConnect");
            if (!challenge.matches("[0-9a-f]{64}")) {
                page(exchange, 400, "Launcher sign-in", "This sign-in link is not valid.");
                return;
            }
            Member member = new Member(null, null);
            MEMBERS.add(member);
            CHALLENGES.put(challenge, member);
            page(exchange, 200, "Launcher sign-in", "Signed in as " + member.name + " (code "
                    + challenge.substring(0, 8).toUpperCase() + "). Return to the launcher.");
        } else if (path.equals("/launcher-builder/") && query.containsKey("launcherSkins")) {
            page(exchange, 200, "Forum store", "Skins and capes for the launcher.");
        } else if (path.equals("/") || path.equals("/launcher-builder/")) {
            page(exchange, 200, "Blockyard forum", "Welcome to the Blockyard forum.");
        } else if (path.matches("/news/[a-z0-9-]+")) {
            page(exchange, 200, "News", "Article " + path.substring(6) + ".");
        } else {
            page(exchange, 404, "Not found", "No such page.");
        }
    }

    /** The launcher's profile posts: the proof of a sign-in, or a session with one change. */
    private static void profile(HttpExchange exchange, Map<String, String> form) throws IOException {
        if (form.containsKey("proof")) {
            Member member = CHALLENGES.remove(sha256(form.get("proof")));
            if (member == null) {
                Https.send(exchange, 202, "application/json", "");
                return;
            }
            String session = HexFormat.of().formatHex(bytes());
            SESSIONS.put(session, member);
            String json = member.json();
            send(exchange, 200, json.substring(0, json.length() - 1) + ",\"session\":\"" + session + "\"}");
            return;
        }
        String session = form.getOrDefault("session", "");
        Member member = SESSIONS.get(session);
        if (member == null) {
            send(exchange, 401, "{\"error\":\"session\"}");
            return;
        }
        synchronized (member) {
            if ("logout".equals(form.get("action"))) {
                SESSIONS.remove(session);
            } else if ("import".equals(form.get("action"))) {
                String skin = form.getOrDefault("skin", ""), cape = form.getOrDefault("cape", "");
                if (member.skin == null && cosmetic(skin) && !skin.isEmpty()) {
                    member.skin = skin;
                }
                if (member.cape == null && cosmetic(cape) && !cape.isEmpty()) {
                    member.cape = cape;
                }
            } else if (form.containsKey("nickname")) {
                String nickname = form.get("nickname");
                if (!nickname.isEmpty() && !nickname.matches("[A-Za-z0-9_]{3,20}")) {
                    send(exchange, 422, "{\"error\":\"invalid_nickname\"}");
                    return;
                }
                for (Member other : MEMBERS) {
                    if (other != member && nickname.equalsIgnoreCase(other.nickname)) {
                        send(exchange, 409, "{\"error\":\"nickname_taken\"}");
                        return;
                    }
                }
                member.nickname = nickname.isEmpty() ? null : nickname;
            } else if (form.containsKey("skin") || form.containsKey("cape")) {
                String field = form.containsKey("skin") ? "skin" : "cape", value = form.get(field);
                if (!cosmetic(value)) {
                    send(exchange, 422, "{\"error\":\"invalid_" + field + "\"}");
                    return;
                }
                if (field.equals("skin")) {
                    member.skin = value.isEmpty() ? null : value;
                } else {
                    member.cape = value.isEmpty() ? null : value;
                }
            } else {
                send(exchange, 400, "{\"error\":\"unknown_action\"}");
                return;
            }
        }
        send(exchange, 200, member.json());
    }

    /** A catalogue id (the launcher's skins.json and capes.json keys), or empty for none. */
    private static boolean cosmetic(String id) {
        return id.matches("[a-z0-9_-]{0,40}");
    }

    private static byte[] bytes() {
        byte[] random = new byte[32];
        RANDOM.nextBytes(random);
        return random;
    }

    private static String sha256(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.US_ASCII)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        Https.send(exchange, status, "application/json", json);
    }

    private static void page(HttpExchange exchange, int status, String title, String text) throws IOException {
        Https.send(exchange, status, "text/html; charset=utf-8", "<!doctype html><html><head><title>" + title
                + "</title></head><body><h1>" + title + "</h1><p>" + text.replace("&", "&amp;").replace("<", "&lt;")
                + "</p></body></html>");
    }

    private static String quote(String value) {
        return value == null ? "null" : "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
