/*
 * Asks a Minecraft Java server for its status with the server list ping: a handshake that asks for
 * the status state, a status request whose answer is one JSON document, then a ping whose pong
 * gives the round trip. check parses the address in the forms Add server accepts, can refuse
 * addresses that resolve inside the local network, and bounds the connect, the reads and the
 * answer's length, so a silent or hostile server ends in an IOException rather than a hang.
 */
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/** Server list ping for one server address. */
final class ServerStatus {
    /**
     * The status of one server. connected is -1 and slots 0 when the answer names no players;
     * version and description are empty and icon null when it names none.
     */
    record Result(int connected, int slots, long milliseconds, String version, String description,
            BufferedImage icon, List<String> sample) {
    }

    /** A bracketed IPv6 literal or a host name, optionally followed by a port. */
    private static final Pattern ADDRESS =
            Pattern.compile("(?i)(?:\\[([0-9a-f:.]+)\\]|([a-z0-9.-]{1,253}))(?::([0-9]{1,5}))?");
    private static final int DEFAULT_PORT = 25565;
    private static final int TIMEOUT_MILLIS = 4000;
    /** The status JSON may carry a favicon, so the cap is generous but still bounded. */
    private static final int MAX_RESPONSE = 1 << 20;
    private static final Pattern FORMATTING = Pattern.compile("§.");

    private ServerStatus() {
    }

    static Result check(String address, boolean publicOnly) throws IOException {
        Matcher matcher = ADDRESS.matcher(address.strip());
        if (!matcher.matches()) {
            throw new IOException("Invalid server address");
        }
        String host = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
        int port = matcher.group(3) == null ? DEFAULT_PORT : Integer.parseInt(matcher.group(3));
        if (port < 1 || port > 65535) {
            throw new IOException("Invalid server port");
        }
        InetAddress resolved = InetAddress.getByName(host);
        if (publicOnly && (resolved.isLoopbackAddress() || resolved.isAnyLocalAddress()
                || resolved.isLinkLocalAddress() || resolved.isSiteLocalAddress()
                || resolved.isMulticastAddress())) {
            throw new IOException("Server address is not public");
        }
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(resolved, port), TIMEOUT_MILLIS);
            socket.setSoTimeout(TIMEOUT_MILLIS);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            DataInputStream in = new DataInputStream(socket.getInputStream());

            // Handshake: protocol version -1 (any), the address as typed, the port, next state 1.
            ByteArrayOutputStream handshake = new ByteArrayOutputStream();
            writeVarInt(handshake, 0x00);
            writeVarInt(handshake, -1);
            byte[] hostBytes = host.getBytes(StandardCharsets.UTF_8);
            writeVarInt(handshake, hostBytes.length);
            handshake.write(hostBytes);
            handshake.write(port >> 8);
            handshake.write(port);
            writeVarInt(handshake, 1);
            writePacket(out, handshake.toByteArray());
            writePacket(out, new byte[] { 0x00 });

            DataInputStream status = new DataInputStream(new ByteArrayInputStream(readPacket(in)));
            if (readVarInt(status) != 0x00) {
                throw new IOException("Unexpected status packet");
            }
            int length = readVarInt(status);
            if (length < 0 || length > MAX_RESPONSE) {
                throw new IOException("Status response too long");
            }
            byte[] json = new byte[length];
            status.readFully(json);

            // Ping with the current time as payload; the pong must echo it.
            long payload = System.nanoTime();
            ByteArrayOutputStream ping = new ByteArrayOutputStream();
            DataOutputStream pingBody = new DataOutputStream(ping);
            pingBody.writeByte(0x01);
            pingBody.writeLong(payload);
            long sent = System.nanoTime();
            writePacket(out, ping.toByteArray());
            DataInputStream pong = new DataInputStream(new ByteArrayInputStream(readPacket(in)));
            if (readVarInt(pong) != 0x01 || pong.readLong() != payload) {
                throw new IOException("Unexpected pong packet");
            }
            long milliseconds = (System.nanoTime() - sent) / 1_000_000;
            return parse(new String(json, StandardCharsets.UTF_8), milliseconds);
        } catch (RuntimeException e) {
            throw new IOException("Invalid status response", e);
        }
    }

    private static Result parse(String json, long milliseconds) throws IOException {
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        int connected = -1;
        int slots = 0;
        List<String> sample = new ArrayList<>();
        if (root.get("players") instanceof JsonObject players) {
            if (players.has("online")) connected = players.get("online").getAsInt();
            if (players.has("max")) slots = players.get("max").getAsInt();
            if (players.get("sample") instanceof JsonArray names) {
                for (JsonElement name : names) {
                    if (name instanceof JsonObject entry && entry.has("name")) {
                        sample.add(entry.get("name").getAsString());
                    }
                }
            }
        }
        String version = root.get("version") instanceof JsonObject v && v.has("name")
                ? v.get("name").getAsString() : "";
        StringBuilder description = new StringBuilder();
        if (root.has("description")) {
            flatten(root.get("description"), description);
        }
        BufferedImage icon = null;
        if (root.has("favicon")) {
            icon = favicon(root.get("favicon").getAsString());
        }
        return new Result(connected, slots, milliseconds, version,
                FORMATTING.matcher(description).replaceAll("").strip(), icon, List.copyOf(sample));
    }

    /** Appends the text of a chat component: a plain string, or text followed by its extra parts. */
    private static void flatten(JsonElement component, StringBuilder text) {
        if (component.isJsonPrimitive()) {
            text.append(component.getAsString());
        } else if (component instanceof JsonArray parts) {
            for (JsonElement part : parts) flatten(part, text);
        } else if (component instanceof JsonObject object) {
            if (object.has("text")) text.append(object.get("text").getAsString());
            if (object.get("extra") instanceof JsonArray extra) {
                for (JsonElement part : extra) flatten(part, text);
            }
        }
    }

    /** Decodes a data:image/png;base64 URL; anything else or an unreadable image gives null. */
    private static BufferedImage favicon(String url) {
        String prefix = "data:image/png;base64,";
        if (!url.startsWith(prefix)) return null;
        try {
            return ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(url.substring(prefix.length()))));
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    private static void writePacket(OutputStream out, byte[] body) throws IOException {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        writeVarInt(packet, body.length);
        packet.write(body);
        out.write(packet.toByteArray());
        out.flush();
    }

    private static byte[] readPacket(DataInputStream in) throws IOException {
        int length = readVarInt(in);
        if (length < 1 || length > MAX_RESPONSE + 8) {
            throw new IOException("Invalid packet length");
        }
        byte[] body = new byte[length];
        in.readFully(body);
        return body;
    }

    private static void writeVarInt(OutputStream out, int value) throws IOException {
        while ((value & ~0x7F) != 0) {
            out.write((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write(value);
    }

    private static int readVarInt(InputStream in) throws IOException {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            int b = in.read();
            if (b < 0) throw new IOException("Connection closed");
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IOException("VarInt too long");
    }
}
