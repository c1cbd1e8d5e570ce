/*
 * Stand-in for the game's image class: a decoded PNG.
 */
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

/** A decoded image. */
public final class fev implements AutoCloseable {
    private BufferedImage pixels;

    private fev(BufferedImage pixels) {
        this.pixels = pixels;
    }

    /** Reads a PNG; fails when the stream holds no image. */
    public static fev a(InputStream input) throws IOException {
        BufferedImage pixels = ImageIO.read(input);
        if (pixels == null) {
            throw new IOException("Not an image");
        }
        return new fev(pixels);
    }

    int width() {
        return pixels.getWidth();
    }

    int height() {
        return pixels.getHeight();
    }

    @Override
    public void close() {
        pixels = null;
    }
}
