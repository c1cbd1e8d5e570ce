/*
 * Stand-in for the game's player skin record: texture, texture URL, cape texture, elytra texture,
 * model and whether the skin is signed.
 */

/** A player's skin. */
public record hfv(akv a, String b, akv c, akv d, a e, boolean f) {
    /** The skin model: a slim, b wide. */
    public enum a {
        a, b
    }
}
