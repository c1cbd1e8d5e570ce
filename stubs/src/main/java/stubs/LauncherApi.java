/*
 * Stand-in for the launcher API on launcher.example (the launcher maker's server is not rebuilt):
 * the managed-build catalogue, manifests and files.
 */
package stubs;

final class LauncherApi {
    private LauncherApi() {
    }

    static void register() throws Exception {
    }
}
