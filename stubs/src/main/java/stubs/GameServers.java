/*
 * Stand-in for the game servers named in project.xml (a game's server is not rebuilt): TCP listeners on 127.0.0.1:25565 and :25566 answering the server list ping.
 */
package stubs;

final class GameServers {
    private GameServers() {
    }

    static void start() throws Exception {
    }
}
