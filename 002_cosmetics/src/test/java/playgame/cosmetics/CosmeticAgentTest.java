/*
 * The agent rewrites the stand-in client's gkx so that the local player's skin and cape come
 * from the files named by playgame.cosmetics.skin and .cape, and a file that is no image leaves
 * the game's own skin in place.
 */
package playgame.cosmetics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

class CosmeticAgentTest {
    @TempDir
    Path folder;

    @AfterEach
    void clear() {
        System.clearProperty("playgame.cosmetics.skin");
        System.clearProperty("playgame.cosmetics.cape");
    }

    @Test
    void transformPlayerAddsTheSkinGetterOnce() throws Exception {
        byte[] player;
        try (var in = CosmeticAgentTest.class.getResourceAsStream("/gkx.class")) {
            player = in.readAllBytes();
        }
        byte[] rewritten = CosmeticAgent.transformPlayer(player);
        assertNotNull(rewritten);
        List<String> methods = new ArrayList<>();
        // Collects each declared method as name plus descriptor; returning null skips the method
        // bodies, which this check never needs.
        new ClassReader(rewritten).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature,
                    String[] exceptions) {
                methods.add(name + descriptor);
                return null;
            }
        }, 0);
        // Before the rewrite, gkx inherits d from gku and declares no methods of its own besides
        // its constructor.
        assertTrue(methods.contains("d()Lhfv;"), methods.toString());
        // A gkx that already declares d is left as it is.
        assertNull(CosmeticAgent.transformPlayer(rewritten));
    }

    @Test
    void theLocalPlayerWearsTheNamedFiles() throws Exception {
        // The two images get different sizes so the log shows which file each texture came from;
        // describe prints the registered image's width and height.
        System.setProperty("playgame.cosmetics.skin", png(64, 64).toString());
        System.setProperty("playgame.cosmetics.cape", png(64, 32).toString());
        String log = play();
        assertTrue(log.contains("Skin: playgame:skin 64x64, model b"), log);
        assertTrue(log.contains("Cape: playgame:cape 64x32"), log);
    }

    @Test
    void aFileThatIsNoImageLeavesTheGameSkin() throws Exception {
        // The file has a .png name but holds only text. No cape property is set, so the expected
        // cape is none.
        Path broken = Files.writeString(folder.resolve("skin.png"), "not a picture");
        System.setProperty("playgame.cosmetics.skin", broken.toString());
        String log = play();
        // The skin and model b here are the default from gku.d.
        assertTrue(log.contains("Skin: minecraft:textures/entity/player/wide/steve.png, model b"), log);
        assertTrue(log.contains("Cape: none"), log);
    }

    private Path png(int width, int height) throws Exception {
        // Naming each file by its size keeps the skin and cape images apart in the same folder.
        Path file = folder.resolve(width + "x" + height + ".png");
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", file.toFile());
        return file;
    }

    // Runs the stand-in client's Main with a fresh copy of the agent, its gkx rewritten at load as
    // premain's transformer does, and returns the client's log.
    private String play() throws Exception {
        // The parent is the platform loader, not the application loader, so the agent, ASM and the
        // stubs load afresh here instead of reusing the unmodified gkx already loaded by this
        // test.
        URL[] path = {location(CosmeticAgent.class), location(ClassReader.class), location(Class.forName("gkx"))};
        try (var game = new URLClassLoader(path, ClassLoader.getPlatformClassLoader()) {
            @Override
            protected Class<?> findClass(String name) throws ClassNotFoundException {
                // findClass runs only after the platform parent fails, which it does for these
                // classes; only gkx is rewritten before it is defined.
                if (!name.equals("gkx")) {
                    return super.findClass(name);
                }
                try (var in = getResourceAsStream("gkx.class")) {
                    byte[] player = CosmeticAgent.transformPlayer(in.readAllBytes());
                    return defineClass(name, player, 0, player.length);
                } catch (java.io.IOException exception) {
                    throw new ClassNotFoundException(name, exception);
                }
            }
        }) {
            // Loading Main through this loader makes flk, and through it gkx, resolve from this
            // loader too.
            var main = game.loadClass("net.minecraft.client.main.Main").getMethod("main", String[].class);
            // A one-element array lets the lambda report a failure, since captured locals must be
            // effectively final.
            Throwable[] failure = new Throwable[1];
            // Main names its own thread the render thread, so it runs on a thread of its own.
            var thread = new Thread(() -> {
                try {
                    // The cast passes the array as one argument instead of spreading it as
                    // varargs.
                    main.invoke(null, (Object) new String[] {"--gameDir", folder.toString()});
                } catch (ReflectiveOperationException exception) {
                    // An exception thrown inside main arrives wrapped in
                    // InvocationTargetException, which is caught here.
                    failure[0] = exception;
                }
            });
            thread.start();
            // Waiting for the thread ensures flk.run has written the log before it is read.
            thread.join();
            assertEquals(null, failure[0]);
        }
        return Files.readString(folder.resolve("logs/latest.log"));
    }

    private static URL location(Class<?> type) {
        // This is the jar or classes folder each type was loaded from.
        return type.getProtectionDomain().getCodeSource().getLocation();
    }
}
