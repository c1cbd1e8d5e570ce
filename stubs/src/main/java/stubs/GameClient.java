/*
 * Builds the stand-in game client jar (Minecraft is not rebuilt) from the client classes beside it.
 */
package stubs;

final class GameClient {
    private GameClient() {
    }

    static byte[] jar() throws Exception {
        return new byte[0];
    }
}
