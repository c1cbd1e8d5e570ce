/*
 * Stand-in for the game servers named in project.xml (a game's server is not rebuilt): TCP
 * listeners on 127.0.0.1:25565 (play.blockyard.example) and :25566 (sky.blockyard.example)
 * answering the server list ping as the game does. After a handshake that asks for the status
 * state, a status request gets one JSON document built from that server's own settings (version,
 * players with a sample, a chat-component MOTD and a 64x64 favicon PNG drawn at start), and a ping
 * gets a pong echoing its payload. Any other state or packet closes the connection.
 */
package stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import javax.imageio.ImageIO;

final class GameServers {
    /** One server's settings; motd is a chat component's parts, each a colour and a text. */
    private record Settings(int port, String version, int protocol, int online, int max, List<String> sample,
            String[][] motd, Color ground, Color top) {
    }

    private GameServers() {
    }

    static void start() throws Exception {
        listen(new Settings(25565, "Paper 1.21.4", 769, 12, 100, List.of("Mira", "Taras", "Olena"),
                new String[][] { { "gold", "Blockyard " }, { "green", "Survival" }, { "gray", " · economy, quests, §lPvP" } },
                new Color(134, 96, 67), new Color(95, 159, 53)));
        listen(new Settings(25566, "1.20.4", 765, 5, 40, List.of("Bohdan", "Iryna"),
                new String[][] { { "aqua", "Blockyard " }, { "white", "SkyBlock" }, { "gray", " · islands and a weekly leaderboard" } },
                new Color(70, 130, 200), new Color(230, 240, 250)));
    }

    private static void listen(Settings settings) throws IOException {
        byte[] status = statusJson(settings).getBytes(StandardCharsets.UTF_8);
        ServerSocket server = new ServerSocket(settings.port(), 50, InetAddress.getByName("127.0.0.1"));
        daemon(() -> {
            while (true) {
                try {
                    Socket client = server.accept();
                    daemon(() -> answer(client, status), "stand-in game server " + settings.port());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, "stand-in game server " + settings.port());
    }

    private static void daemon(Runnable body, String name) {
        Thread thread = new Thread(body, name);
        thread.setDaemon(true);
        thread.start();
    }

    /** Handshake (next state 1), status request, then ping; each packet is a VarInt length and an id. */
    private static void answer(Socket client, byte[] status) {
        try (client) {
            client.setSoTimeout(10_000);
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            DataInputStream handshake = packet(in);
            if (readVarInt(handshake) != 0x00) return;
            readVarInt(handshake); // protocol version the client speaks
            handshake.skipNBytes(readVarInt(handshake)); // address as the client typed it
            handshake.readUnsignedShort();
            if (readVarInt(handshake) != 1) return;
            if (readVarInt(packet(in)) != 0x00) return;
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            writeVarInt(response, 0x00);
            writeVarInt(response, status.length);
            response.write(status);
            send(out, response.toByteArray());
            DataInputStream ping = packet(in);
            if (readVarInt(ping) != 0x01) return;
            ByteArrayOutputStream pong = new ByteArrayOutputStream();
            writeVarInt(pong, 0x01);
            new DataOutputStream(pong).writeLong(ping.readLong());
            send(out, pong.toByteArray());
        } catch (IOException e) {
            // The client went away or sent something else; the connection is simply closed.
        }
    }

    private static String statusJson(Settings settings) throws IOException {
        StringBuilder sample = new StringBuilder();
        for (String name : settings.sample()) {
            // Offline-mode servers derive a player's id from the name in this way.
            UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
            sample.append(sample.isEmpty() ? "" : ",").append("{\"name\":").append(quote(name))
                    .append(",\"id\":").append(quote(id.toString())).append('}');
        }
        StringBuilder extra = new StringBuilder();
        for (String[] part : settings.motd()) {
            extra.append(extra.isEmpty() ? "" : ",").append("{\"color\":").append(quote(part[0]))
                    .append(",\"text\":").append(quote(part[1])).append('}');
        }
        return "{\"version\":{\"name\":" + quote(settings.version()) + ",\"protocol\":" + settings.protocol() + "},"
                + "\"players\":{\"max\":" + settings.max() + ",\"online\":" + settings.online() + ",\"sample\":[" + sample + "]},"
                + "\"description\":{\"text\":\"\",\"extra\":[" + extra + "]},"
                + "\"favicon\":" + quote("data:image/png;base64," + Base64.getEncoder().encodeToString(favicon(settings)))
                + ",\"enforcesSecureChat\":false}";
    }

    /** A 64x64 block: ground below a top layer, with a darker edge. */
    private static byte[] favicon(Settings settings) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(settings.ground());
        g.fillRect(0, 0, 64, 64);
        g.setColor(settings.top());
        g.fillRect(0, 0, 64, 20);
        g.setColor(settings.ground().darker());
        g.drawRect(0, 0, 63, 63);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static String quote(String text) {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    private static DataInputStream packet(DataInputStream in) throws IOException {
        int length = readVarInt(in);
        if (length < 1 || length > 1024) throw new IOException("Unexpected packet length " + length);
        byte[] body = new byte[length];
        in.readFully(body);
        return new DataInputStream(new ByteArrayInputStream(body));
    }

    private static void send(OutputStream out, byte[] body) throws IOException {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        writeVarInt(packet, body.length);
        packet.write(body);
        out.write(packet.toByteArray());
        out.flush();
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
