/*
 * Stand-in for the game's download servers (piston-meta, piston-data, libraries, resources, launchermeta and the Minecraft site): version catalogue, version files, libraries, assets and the Java runtime.
 */
package stubs;

final class Mojang {
    private Mojang() {
    }

    static void register() throws Exception {
    }
}
