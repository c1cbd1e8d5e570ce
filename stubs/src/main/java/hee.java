/*
 * Stand-in for the game's texture base class.
 */

/** A texture. */
public abstract class hee implements AutoCloseable {
    @Override
    public abstract void close();
}
