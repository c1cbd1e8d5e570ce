/*
 * Stand-in for the forum on forum.example (a sign-in service is not rebuilt): browser confirmation, launcher profile, nickname, skin, cape, sign-out and the forum pages.
 */
package stubs;

final class Forum {
    private Forum() {
    }

    static void register() throws Exception {
    }
}
