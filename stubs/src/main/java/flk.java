/*
 * Stand-in for the game's client class (Minecraft is not rebuilt): holds the local player and the
 * texture manager. run creates the local player, asks it for its skin on the render thread and
 * writes the JVM and game arguments and that skin and cape to <gameDir>/logs/latest.log.
 */
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The running game. */
public final class flk {
    private static flk instance;

    /** The local player. */
    public gkx t;
    private final Textures textures = new Textures();

    private flk() {
    }

    /** The running game, or null before run. */
    public static flk Q() {
        return instance;
    }

    /** The texture manager. */
    public Textures aa() {
        return textures;
    }

    /** Registered textures by identifier. */
    public static final class Textures {
        private final Map<akv, hee> registered = new HashMap<>();

        public void a(akv identifier, hee texture) {
            hee previous = registered.put(identifier, texture);
            if (previous != null) {
                previous.close();
            }
        }
    }

    /** Called by Main on the render thread with the game arguments. */
    public static void run(String[] arguments) throws IOException {
        instance = new flk();
        instance.t = new gkx();
        hfv skin = instance.t.d();
        List<String> log = new ArrayList<>();
        for (String argument : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            log.add("JVM argument: " + argument);
        }
        log.add("Class path: " + System.getProperty("java.class.path"));
        String gameDir = ".";
        for (int i = 0; i < arguments.length; i++) {
            log.add("Game argument: " + arguments[i]);
            if (arguments[i].equals("--gameDir") && i + 1 < arguments.length) {
                gameDir = arguments[i + 1];
            }
        }
        log.add("Skin: " + instance.describe(skin.a()) + ", model " + skin.e());
        log.add("Cape: " + instance.describe(skin.c()));
        Path logs = Path.of(gameDir, "logs");
        Files.createDirectories(logs);
        Files.write(logs.resolve("latest.log"), log);
    }

    // The identifier, with the size of its image when a texture was registered under it.
    private String describe(akv identifier) {
        if (identifier == null) {
            return "none";
        }
        return textures.registered.get(identifier) instanceof heg texture
                ? identifier + " " + texture.image.width() + "x" + texture.image.height() : identifier.toString();
    }
}
