/*
 * Signs a user in through the OAuth device-code flow on Microsoft's consumer endpoint. It then
 * exchanges the resulting token for an Xbox Live user token, then an XSTS token, then a Minecraft
 * services access token. After that it checks that the account owns the game, reads the profile
 * and returns a Session. signIn is the only entry point: it hands the code to a callback and polls
 * until the user approves, declines or the code expires. Every request passes through send(),
 * which caps responses at 1 MiB and turns HTTP and JSON failures into IOException. field() insists
 * on non-blank string values.
 */
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * Microsoft device-code sign-in for Minecraft Java Edition.
 */
final class MinecraftAccount {
    /**
     * One shared client with a 10-second connect timeout; each request adds a 20-second overall
     * timeout.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10)).build();
    /**
     * form() appends "devicecode" or "token" to this base.
     */
    private static final String OAUTH = "https://login.microsoftonline.com/consumers/oauth2/v2.0/";
    private static final String GAME = "https://api.minecraftservices.com/";
    private static final Gson JSON = new Gson();

    /** Code shown to the Microsoft account holder on another device. */
    record DevicePrompt(URI browser, String code) {
    }

    /** A Minecraft profile authenticated with a Microsoft account. */
    record Session(String name, String uuid, String token, String clientId, String xuid, Instant expires) {
        /**
         * A session counts as current only with more than 45 seconds left; one expiring in 30
         * seconds already returns false.
         */
        boolean current() {
            return Instant.now().plusSeconds(45).isBefore(expires);
        }

        /**
         * Printing or listing a Session shows only the player name, never the token.
         */
        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * The client ID must be a GUID in 8-4-4-4-12 hex form, in any case.
     */
    static boolean configured(String clientId) {
        return clientId != null && clientId.matches(
                "(?i)[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}");
    }

    static Session signIn(String clientId, Consumer<DevicePrompt> prompt)
            throws IOException, InterruptedException {
        if (!configured(clientId)) {
            throw new IOException("Missing registered Microsoft application");
        }
        try {
            JsonObject device = form("devicecode", Map.of(
                    "client_id", clientId,
                    "scope", "XboxLive.SignIn"));
            String code = field(device, "user_code");
            URI browser = URI.create(field(device, "verification_uri"));
            String host = browser.getHost();
            // The link must be https with no user info, on one of four hosts, with the default
            // port or 443. The code must be 4 to 20 uppercase letters, digits or hyphens. Note
            // that && binds tighter than ||.
            if (!"https".equals(browser.getScheme()) || browser.getUserInfo() != null
                    || !Set.of("www.microsoft.com", "microsoft.com",
                    "login.microsoftonline.com", "login.live.com").contains(host)
                    || browser.getPort() != -1 && browser.getPort() != 443
                    || !code.matches("[A-Z0-9-]{4,20}")) {
                throw new IOException("Unexpected Microsoft verification link");
            }
            // The poll interval is at least 1 second and defaults to 5; the lifetime is capped at
            // 30 minutes. A missing expires_in throws NullPointerException, which is reported as
            // an invalid response.
            int interval = Math.max(1, device.has("interval") ? device.get("interval").getAsInt() : 5);
            int lifetime = Math.min(1800, device.get("expires_in").getAsInt());
            // nanoTime is monotonic, so clock changes do not move the deadline.
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(lifetime);
            // The caller shows the code before the first poll.
            prompt.accept(new DevicePrompt(browser, code));
            // Polls only while more than one interval remains, so no sleep runs past the deadline.
            // Once that margin is gone the loop ends and the code is reported as expired.
            while (deadline - System.nanoTime() > TimeUnit.SECONDS.toNanos(interval)) {
                TimeUnit.SECONDS.sleep(interval);
                // While approval is pending the endpoint answers HTTP 400 with an error field;
                // form() allows that status, so the body is still parsed.
                JsonObject token = form("token", Map.of(
                        "client_id", clientId,
                        "grant_type", "urn:ietf:params:oauth:grant-type:device_code",
                        "device_code", field(device, "device_code")));
                if (!token.has("error")) {
                    return minecraftSession(clientId, field(token, "access_token"));
                }
                String error = field(token, "error");
                // slow_down raises the wait by 5 seconds for all later polls; any error other than
                // authorization_pending ends the sign-in.
                if ("slow_down".equals(error)) {
                    interval += 5;
                } else if (!"authorization_pending".equals(error)) {
                    throw new IOException("Microsoft sign-in was declined or unavailable");
                }
            }
        } catch (IllegalArgumentException | IllegalStateException | NullPointerException ex) {
            throw new IOException("Invalid Microsoft sign-in response");
        }
        throw new IOException("Microsoft sign-in code expired");
    }

    /**
     * Chains four exchanges. The Microsoft token is sent as an RpsTicket prefixed "d=", the Xbox
     * token is exchanged for an XSTS token for the Minecraft relying party, and that becomes a
     * Minecraft access token.
     */
    private static Session minecraftSession(String clientId, String microsoftToken)
            throws IOException, InterruptedException {
        JsonObject xbl = post("https://user.auth.xboxlive.com/user/authenticate", Map.of(
                "Properties", Map.of(
                        "AuthMethod", "RPS",
                        "SiteName", "user.auth.xboxlive.com",
                        "RpsTicket", "d=" + microsoftToken),
                "RelyingParty", "http://auth.xboxlive.com",
                "TokenType", "JWT"), true);
        JsonObject xsts = post("https://xsts.auth.xboxlive.com/xsts/authorize", Map.of(
                "Properties", Map.of(
                        "SandboxId", "RETAIL",
                        "UserTokens", List.of(field(xbl, "Token"))),
                "RelyingParty", "rp://api.minecraftservices.com/",
                "TokenType", "JWT"), true);
        // The user hash comes from the first xui claim and is joined with the XSTS token as
        // "XBL3.0 x=<uhs>;<token>".
        JsonObject claims = xsts.getAsJsonObject("DisplayClaims").getAsJsonArray("xui").get(0).getAsJsonObject();
        JsonObject login = post(GAME + "launcher/login", Map.of(
                "xtoken", "XBL3.0 x=" + field(claims, "uhs") + ";" + field(xsts, "Token"),
                "platform", "PC_LAUNCHER"), false);
        String accessToken = field(login, "access_token");
        // Each entitlement check sends a fresh random requestId.
        JsonObject entitlements = get(GAME + "entitlements/license?requestId=" + UUID.randomUUID(), accessToken);
        JsonArray items = entitlements.getAsJsonArray("items");
        // A missing or empty items array means the account owns no license.
        if (items == null || items.isEmpty()) {
            throw new IOException("This Microsoft account has no Minecraft entitlement");
        }
        JsonObject profile = get(GAME + "minecraft/profile", accessToken);
        String uuid = field(profile, "id"), name = field(profile, "name");
        // The UUID must be 32 hex digits without dashes, and the name 1 to 16 letters, digits or
        // underscores.
        if (!uuid.matches("[0-9a-fA-F]{32}") || !name.matches("[A-Za-z0-9_]{1,16}")) {
            throw new IOException("Invalid Minecraft profile");
        }
        // xuid is empty when the claim is absent; the expiry follows the login expires_in, capped
        // at 86400 seconds (one day).
        return new Session(name, uuid, accessToken, clientId,
                claims.has("xid") ? field(claims, "xid") : "",
                Instant.now().plusSeconds(Math.min(86_400, login.get("expires_in").getAsInt())));
    }

    /**
     * Only a non-blank JSON string is accepted; numbers, objects, null or blanks raise
     * IOException.
     */
    private static String field(JsonObject json, String key) throws IOException {
        JsonElement value = json.get(key);
        if (value == null || !value.isJsonPrimitive()
                || !value.getAsJsonPrimitive().isString() || value.getAsString().isBlank()) {
            throw new IOException("Incomplete sign-in response");
        }
        return value.getAsString();
    }

    private static HttpRequest.Builder request(String url) {
        return HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(20))
                .header("Accept", "application/json");
    }

    private static JsonObject form(String path, Map<String, String> data)
            throws IOException, InterruptedException {
        // Keys are sent as they are and values are URL-encoded as UTF-8, joined with "&"; the
        // order from Map.of does not matter in a form body.
        String body = data.entrySet().stream()
                .map(entry -> entry.getKey() + "=" + URLEncoder.encode(
                        entry.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
        return send(request(OAUTH + path)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), true);
    }

    /**
     * The xbox flag adds the contract-version header used by the two Xbox Live calls; these calls
     * never allow a 400 status.
     */
    private static JsonObject post(String url, Map<String, ?> data, boolean xbox)
            throws IOException, InterruptedException {
        HttpRequest.Builder builder = request(url).header("Content-Type", "application/json");
        if (xbox) {
            builder.header("x-xbl-contract-version", "1");
        }
        return send(builder.POST(HttpRequest.BodyPublishers.ofString(JSON.toJson(data))).build(), false);
    }

    private static JsonObject get(String url, String accessToken)
            throws IOException, InterruptedException {
        return send(request(url)
                .header("Authorization", "Bearer " + accessToken)
                .build(), false);
    }

    /**
     * Accepts only HTTP 200, or 400 when allowPending is set for token polling. A 403 from the
     * Minecraft services host gets its own message.
     */
    private static JsonObject send(HttpRequest request, boolean allowPending)
            throws IOException, InterruptedException {
        HttpResponse<InputStream> response = HTTP.send(request,
                HttpResponse.BodyHandlers.ofInputStream());
        try (InputStream input = response.body()) {
            int status = response.statusCode();
            if (status != 200 && !(allowPending && status == 400)) {
                String diagnostic = status == 403
                        && request.uri().getHost().equals("api.minecraftservices.com")
                        ? "Mojang rejected API access for this launcher or account"
                        : "Sign-in service rejected the request (HTTP " + status + ")";
                throw new IOException(diagnostic);
            }
            // Reads one byte beyond 1 MiB to detect oversized bodies.
            byte[] bytes = input.readNBytes((1 << 20) + 1);
            if (bytes.length > 1 << 20) {
                throw new IOException("Sign-in response too large");
            }
            // A body that is valid JSON but not an object throws IllegalStateException, which
            // signIn's handler converts.
            return JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8))
                    .getAsJsonObject();
        } catch (JsonParseException ex) {
            throw new IOException("Invalid sign-in response");
        }
    }

    /**
     * Static helpers only; the class is never instantiated.
     */
    private MinecraftAccount() {
    }
}
