/*
 * Stand-in for the game's render system: tells whether the caller is the render thread.
 */
package com.mojang.blaze3d.systems;

/** The render thread check the cosmetics agent calls. */
public final class RenderSystem {
    private RenderSystem() {
    }

    /** Main names the game's main thread "Render thread" before the game starts. */
    public static boolean isOnRenderThread() {
        return "Render thread".equals(Thread.currentThread().getName());
    }
}
