/*
 * Stand-in for the game's entry point (Minecraft is not rebuilt): names its thread the render
 * thread, as the game does, and runs the stand-in game in flk.
 */
package net.minecraft.client.main;

/** The client jar's main class. */
public final class Main {
    private Main() {
    }

    public static void main(String[] arguments) throws Exception {
        Thread.currentThread().setName("Render thread");
        // The game classes live in the unnamed package, which a named package reaches only by reflection.
        Class.forName("flk").getMethod("run", String[].class).invoke(null, (Object) arguments);
    }
}
