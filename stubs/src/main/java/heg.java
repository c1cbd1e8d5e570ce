/*
 * Stand-in for the game's texture built from an image it owns.
 */

/** A texture holding an image. */
public final class heg extends hee {
    final fev image;

    public heg(fev image) {
        this.image = image;
    }

    @Override
    public void close() {
        image.close();
    }
}
