/*
 * Stand-in for the game's resource identifier: a namespace and a path.
 */

/** A resource identifier. */
public record akv(String namespace, String path) {
    public static akv a(String namespace, String path) {
        return new akv(namespace, path);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
