/*
 * Stand-in for the game's player class: its skin getter d gives the default skin of a player
 * without profile textures.
 */

/** A player. */
public abstract class gku {
    public hfv d() {
        return new hfv(akv.a("minecraft", "textures/entity/player/wide/steve.png"), null, null, null, hfv.a.b, false);
    }
}
