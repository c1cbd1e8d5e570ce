/*
 * The rules of ServerStatus, the server list ping behind the server card and the Servers page: the
 * address forms and the default port, publicOnly refusing loopback addresses, a chat-component MOTD flattened without
 * its formatting codes, a favicon that is no PNG giving no icon, and a silent server failing
 * within the timeout instead of hanging.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

class ServerStatusTest {
    @Test
    void addressFormsAndTheDefaultPort() throws Exception {
        Ui.standIns();
        assertEquals("Paper 1.21.4", ServerStatus.check("play.blockyard.example", false).version());
        assertEquals("1.20.4", ServerStatus.check(" sky.blockyard.example:25566 ", false).version());
        assertEquals("1.20.4", ServerStatus.check("127.0.0.1:25566", false).version());
        for (String bad : new String[] { "host:70000", "host:0", "bad host", "host:", "[::1", "" }) {
            assertThrows(IOException.class, () -> ServerStatus.check(bad, false), bad);
        }
        for (String local : new String[] { "play.blockyard.example", "[::1]:25565", "10.0.0.7" }) {
            IOException refused = assertThrows(IOException.class, () -> ServerStatus.check(local, true), local);
            assertEquals("Server address is not public", refused.getMessage());
        }
    }

    @Test
    void chatComponentMotdIsFlattenedAndABadFaviconGivesNoIcon() throws Exception {
        int port = answerOnce("{\"version\":{\"name\":\"Paper 1.21.1\"},\"players\":{\"max\":20,\"online\":3},"
                + "\"description\":{\"text\":\"§6Gold \",\"extra\":[{\"text\":\"and \"},[\"§lbold\",{\"text\":\"!\"}]]},"
                + "\"favicon\":\"data:image/png;base64,bm90IGEgcG5n\"}");
        ServerStatus.Result result = ServerStatus.check("127.0.0.1:" + port, false);
        assertEquals("Gold and bold!", result.description());
        assertNull(result.icon());
        assertEquals(3, result.connected());
        assertEquals(20, result.slots());
        assertTrue(result.sample().isEmpty());
    }

    @Test
    void aSilentServerFailsWithinItsTimeout() throws Exception {
        // Connections queue in the backlog and are never answered.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            long start = System.nanoTime();
            assertThrows(IOException.class, () -> ServerStatus.check("127.0.0.1:" + silent.getLocalPort(), false));
            long millis = (System.nanoTime() - start) / 1_000_000;
            assertTrue(millis >= 3_000 && millis < 8_000, millis + " ms");
        }
    }

    /** Answers one server list ping with the JSON as a game server does, and returns its port. */
    private static int answerOnce(String json) throws IOException {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread.ofVirtual().start(() -> {
            try (server; Socket client = server.accept()) {
                DataInputStream in = new DataInputStream(client.getInputStream());
                in.readFully(new byte[in.read()]); // handshake and status request: one-byte lengths
                in.readFully(new byte[in.read()]);
                byte[] text = json.getBytes(StandardCharsets.UTF_8);
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                body.write(0x00);
                varInt(body, text.length);
                body.write(text);
                OutputStream out = client.getOutputStream();
                varInt(out, body.size());
                body.writeTo(out);
                byte[] ping = new byte[in.read()];
                in.readFully(ping);
                out.write(ping.length);
                out.write(ping);
            } catch (IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        });
        return server.getLocalPort();
    }

    private static void varInt(OutputStream out, int value) throws IOException {
        for (; (value & ~0x7F) != 0; value >>>= 7) out.write(value & 0x7F | 0x80);
        out.write(value);
    }
}
