/*
 * Stand-in for the pack file hosts (github.com, objects.githubusercontent.com, cdn.modrinth.com and the others PackInstall allows): a .mrpack, a plain .zip pack and a page that is no archive.
 */
package stubs;

final class PackHosts {
    private PackHosts() {
    }

    static void register() throws Exception {
    }
}
