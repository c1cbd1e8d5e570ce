/*
 * Builds the stand-in game client jar (Minecraft is not rebuilt) from the client classes beside it:
 * the main class net.minecraft.client.main.Main, which writes the arguments it got and the local
 * player's skin and cape to <gameDir>/logs/latest.log and exits, and the game classes the
 * cosmetics agent reaches under their own names.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

final class GameClient {
    /** The client's main class, for the version JSON's mainClass. */
    static final String MAIN = "net.minecraft.client.main.Main";
    private static final String[] CLASSES = {"net/minecraft/client/main/Main", "flk", "flk$Textures", "gku", "gkx",
        "hfv", "hfv$a", "akv", "fev", "hee", "heg", "com/mojang/blaze3d/systems/RenderSystem"};

    private GameClient() {
    }

    /** The same bytes on every call: entries carry a fixed time. */
    static byte[] jar() throws Exception {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, MAIN);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream jar = new JarOutputStream(bytes)) {
            jar.putNextEntry(entry(JarFile.MANIFEST_NAME));
            manifest.write(jar);
            for (String name : CLASSES) {
                try (InputStream in = GameClient.class.getResourceAsStream("/" + name + ".class")) {
                    if (in == null) {
                        throw new IllegalStateException("Missing client class " + name);
                    }
                    jar.putNextEntry(entry(name + ".class"));
                    in.transferTo(jar);
                }
            }
        }
        return bytes.toByteArray();
    }

    private static ZipEntry entry(String name) {
        ZipEntry entry = new ZipEntry(name);
        entry.setTime(315532800000L);
        return entry;
    }
}
