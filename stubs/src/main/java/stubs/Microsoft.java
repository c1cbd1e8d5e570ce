/*
 * Stand-in for the Microsoft, Xbox and Minecraft services sign-in (a sign-in service is not rebuilt): device code, token, Xbox tokens, launcher login, entitlements (always unpaid) and profile.
 */
package stubs;

final class Microsoft {
    private Microsoft() {
    }

    static void register() throws Exception {
    }
}
