/*
 * Stand-in for the Microsoft, Xbox and Minecraft services sign-in (a sign-in service is not rebuilt).
 * login.microsoftonline.com hands out device codes whose verification link on www.microsoft.com
 * carries the user code, so opening that link confirms the code as the user would; token polling
 * answers authorization_pending until then. user.auth.xboxlive.com and xsts.auth.xboxlive.com turn
 * the access token into Xbox tokens, and api.minecraftservices.com logs the launcher in, answers the
 * entitlement check always without items (the account owns no game: the purchase check stays in
 * force) and gives the stand-in player's profile. Every token is made fresh and checked where it
 * comes back.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The sign-in stand-in; handler(host) gives its handler for one of its hosts. */
public final class Microsoft {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int LIFETIME = 120;
    private static final Map<String, HttpHandler> HANDLERS = Map.of(
            "login.microsoftonline.com", Microsoft::oauth,
            "www.microsoft.com", Microsoft::confirm,
            "user.auth.xboxlive.com", Microsoft::xboxUser,
            "xsts.auth.xboxlive.com", Microsoft::xsts,
            "api.minecraftservices.com", Microsoft::services);
    /** Device codes and user codes of the pending sign-ins. */
    private static final Map<String, Device> DEVICES = new ConcurrentHashMap<>();
    private static final Map<String, Device> CODES = new ConcurrentHashMap<>();
    private static final Set<String> ACCESS = ConcurrentHashMap.newKeySet();
    private static final Set<String> USER_TOKENS = ConcurrentHashMap.newKeySet();
    private static final Set<String> XSTS_TOKENS = ConcurrentHashMap.newKeySet();
    private static final Set<String> GAME_TOKENS = ConcurrentHashMap.newKeySet();
    /** The one stand-in player: user hash, Xbox id and Minecraft profile, made at start. */
    private static final String UHS = digits(19), XID = digits(16), PLAYER = hex(16), NAME = "StandInPlayer";

    private static final class Device {
        final String deviceCode = hex(32), userCode = code(), clientId;
        final long expires = System.nanoTime() + TimeUnit.SECONDS.toNanos(LIFETIME);
        volatile boolean confirmed;

        Device(String clientId) {
            this.clientId = clientId;
        }

        boolean expired() {
            return System.nanoTime() > expires;
        }
    }

    private Microsoft() {
    }

    static void register() throws Exception {
        HANDLERS.forEach(Https::route);
    }

    /** The stand-in's handler for one of its hosts, for code that wraps it. */
    public static HttpHandler handler(String host) {
        return HANDLERS.get(host);
    }

    private static void oauth(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = Https.form(Https.body(exchange));
        if (!"POST".equals(exchange.getRequestMethod())) {
            Https.send(exchange, 405, "text/plain", "");
        } else if (path.equals("/consumers/oauth2/v2.0/devicecode")) {
            String clientId = form.getOrDefault("client_id", "");
            if (clientId.isBlank() || !form.getOrDefault("scope", "").contains("XboxLive.SignIn")) {
                json(exchange, 400, "{\"error\":\"invalid_request\"}");
                return;
            }
            Device device = new Device(clientId);
            DEVICES.put(device.deviceCode, device);
            CODES.put(device.userCode, device);
            json(exchange, 200, "{\"user_code\":\"" + device.userCode + "\",\"device_code\":\"" + device.deviceCode
                    + "\",\"verification_uri\":\"https://www.microsoft.com/link?otc=" + device.userCode
                    + "\",\"expires_in\":" + LIFETIME + ",\"interval\":1,\"message\":\"Open the link and confirm "
                    + device.userCode + ".\"}");
        } else if (path.equals("/consumers/oauth2/v2.0/token")) {
            Device device = DEVICES.get(form.getOrDefault("device_code", ""));
            if (device == null || !device.clientId.equals(form.get("client_id"))
                    || !"urn:ietf:params:oauth:grant-type:device_code".equals(form.get("grant_type"))) {
                json(exchange, 400, "{\"error\":\"invalid_grant\"}");
            } else if (device.expired()) {
                forget(device);
                json(exchange, 400, "{\"error\":\"expired_token\"}");
            } else if (!device.confirmed) {
                json(exchange, 400, "{\"error\":\"authorization_pending\"}");
            } else {
                forget(device);
                String token = hex(32);
                // Issued tokens are kept in these sets for the life of the process and are never
                // checked against the expires_in sent with them, unlike the real services, whose
                // tokens stop being accepted once they expire.
                ACCESS.add(token);
                json(exchange, 200, "{\"token_type\":\"Bearer\",\"scope\":\"XboxLive.SignIn\",\"expires_in\":3600,"
                        + "\"access_token\":\"" + token + "\"}");
            }
        } else {
            Https.send(exchange, 404, "text/plain", "");
        }
    }

    private static void forget(Device device) {
        DEVICES.remove(device.deviceCode);
        CODES.remove(device.userCode);
    }

    /** The verification page: opening it with a pending code confirms that code. */
    private static void confirm(HttpExchange exchange) throws IOException {
        String code = Https.form(exchange.getRequestURI().getRawQuery()).getOrDefault("otc", "");
        Device device = CODES.get(code);
        // Any valid, unexpired code opening this page confirms the sign-in at once, with no
        // account sign-in or consent step, unlike the real Microsoft device flow, where the user
        // must sign in and approve the code before polling returns a token.
        if (!exchange.getRequestURI().getPath().equals("/link") || device == null || device.expired()) {
            Https.send(exchange, 404, "text/html", "<html><body><p>This code is unknown or has expired.</p></body></html>");
            return;
        }
        device.confirmed = true;
        Https.send(exchange, 200, "text/html", "<html><body><p>Code " + code
                + " confirmed. You can close this page and return to the launcher.</p></body></html>");
    }

    private static void xboxUser(HttpExchange exchange) throws IOException {
        String body = Https.body(exchange);
        String ticket = value(body, "RpsTicket");
        if (!exchange.getRequestURI().getPath().equals("/user/authenticate") || ticket == null
                || !ticket.startsWith("d=") || !ACCESS.contains(ticket.substring(2))) {
            Https.send(exchange, 401, "text/plain", "");
            return;
        }
        String token = hex(48);
        USER_TOKENS.add(token);
        json(exchange, 200, "{\"Token\":\"" + token + "\",\"DisplayClaims\":{\"xui\":[{\"uhs\":\"" + UHS + "\"}]}}");
    }

    private static void xsts(HttpExchange exchange) throws IOException {
        String body = Https.body(exchange);
        Matcher user = Pattern.compile("\"UserTokens\"\\s*:\\s*\\[\\s*\"([0-9a-f]*)\"").matcher(body);
        if (!exchange.getRequestURI().getPath().equals("/xsts/authorize") || !user.find()
                || !USER_TOKENS.contains(user.group(1))
                || !"rp://api.minecraftservices.com/".equals(value(body, "RelyingParty"))) {
            Https.send(exchange, 401, "text/plain", "");
            return;
        }
        String token = hex(48);
        XSTS_TOKENS.add(token);
        json(exchange, 200, "{\"Token\":\"" + token + "\",\"DisplayClaims\":{\"xui\":[{\"uhs\":\"" + UHS
                + "\",\"xid\":\"" + XID + "\"}]}}");
    }

    private static void services(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/launcher/login")) {
            String xtoken = value(Https.body(exchange), "xtoken");
            String prefix = "XBL3.0 x=" + UHS + ";";
            if (xtoken == null || !xtoken.startsWith(prefix) || !XSTS_TOKENS.contains(xtoken.substring(prefix.length()))) {
                Https.send(exchange, 401, "text/plain", "");
                return;
            }
            String token = hex(32);
            GAME_TOKENS.add(token);
            json(exchange, 200, "{\"username\":\"" + PLAYER + "\",\"roles\":[],\"access_token\":\"" + token
                    + "\",\"token_type\":\"Bearer\",\"expires_in\":86400}");
            return;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ")
                || !GAME_TOKENS.contains(authorization.substring(7))) {
            Https.send(exchange, 401, "text/plain", "");
        } else if (path.equals("/entitlements/license")) {
            // The account owns no game: no items, ever.
            String request = Https.form(exchange.getRequestURI().getRawQuery()).getOrDefault("requestId", "");
            // The signature and keyId are always empty strings here, whereas the real entitlement
            // response comes signed; a launcher that checks that signature cannot verify this
            // answer.
            json(exchange, 200, "{\"items\":[],\"signature\":\"\",\"keyId\":\"\",\"requestId\":\"" + request.replaceAll("[^0-9a-fA-F-]", "") + "\"}");
        } else if (path.equals("/minecraft/profile")) {
            json(exchange, 200, "{\"id\":\"" + PLAYER + "\",\"name\":\"" + NAME + "\",\"skins\":[],\"capes\":[]}");
        } else {
            Https.send(exchange, 404, "text/plain", "");
        }
    }

    /** A string field of a JSON body the launcher sent, its escapes undone (Gson writes = as a unicode escape). */
    private static String value(String body, String key) {
        Matcher matcher = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(body);
        if (!matcher.find()) {
            return null;
        }
        Matcher escape = Pattern.compile("\\\\(?:u([0-9a-fA-F]{4})|(.))").matcher(matcher.group(1));
        StringBuilder out = new StringBuilder();
        while (escape.find()) {
            String plain = escape.group(1) != null ? String.valueOf((char) Integer.parseInt(escape.group(1), 16))
                    : escape.group(2);
            escape.appendReplacement(out, Matcher.quoteReplacement(plain));
        }
        return escape.appendTail(out).toString();
    }

    private static void json(HttpExchange exchange, int status, String body) throws IOException {
        Https.send(exchange, status, "application/json", body);
    }

    private static String hex(int bytes) {
        byte[] random = new byte[bytes];
        RANDOM.nextBytes(random);
        return HexFormat.of().formatHex(random);
    }

    private static String digits(int count) {
        StringBuilder out = new StringBuilder().append(1 + RANDOM.nextInt(9));
        while (out.length() < count) {
            out.append(RANDOM.nextInt(10));
        }
        return out.toString();
    }

    /** A user code such as K7QF-2MXD, from letters and digits that read unambiguously. */
    private static String code() {
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            out.append(i == 4 ? "-" : "").append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        }
        return out.toString();
    }
}
