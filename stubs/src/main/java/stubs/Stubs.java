/*
 * Starts every stand-in for the launcher's outside services on this machine: the HTTPS hosts on
 * 127.0.0.1:443 and the game servers on 127.0.0.1:25565 and :25566. Run on its own it prints what
 * it listens on and keeps running; the launcher's tests call start once in their own JVM.
 */
package stubs;

import java.nio.file.Path;

/** Entry point of the stand-ins. */
public final class Stubs {
    private static boolean started;

    private Stubs() {
    }

    public static void main(String[] arguments) throws Exception {
        start();
        System.out.println("HTTPS stand-ins on 127.0.0.1:443");
        System.out.println("Game servers on 127.0.0.1:25565 and 127.0.0.1:25566");
        Thread.currentThread().join();
    }

    /**
     * Starts all stand-ins once. The key store is stubs.p12 in the folder named by stubs.home
     * (default stubs), its password in stubs.password (default changeit).
     */
    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        Path home = Path.of(System.getProperty("stubs.home", "stubs"));
        Https.start(home.resolve("stubs.p12"), System.getProperty("stubs.password", "changeit").toCharArray());
        Mojang.register();
        Microsoft.register();
        Forum.register();
        PackHosts.register();
        LauncherApi.register();
        Feeds.register();
        GameServers.start();
        started = true;
    }
}
