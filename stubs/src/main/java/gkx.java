/*
 * Stand-in for the game's local player class, the class the cosmetics agent rewrites as it loads.
 */

/** The local player. */
public class gkx extends gku {
}
