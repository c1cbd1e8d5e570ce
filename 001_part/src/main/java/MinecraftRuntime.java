/*
 * Finds or installs a Java runtime with the major version a game version descriptor asks for, and
 * returns the path of its java executable. When the running JVM already has that major version it
 * is reused. Otherwise the platform's runtime catalog is fetched, and the first listed build's
 * manifest is downloaded and checked against its SHA-1. Every directory, file and link the
 * manifest lists is then created under the shared install root through MinecraftVersions. A marker
 * file written last lets later calls go straight to the executable, and cancellation and thread
 * interruption are polled between entries.
 */
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

final class MinecraftRuntime {
    private static final URI CATALOG = URI.create("https://piston-meta.mojang.com/v1/products/java-runtime/2ec0cc96c44e5a76b9c8b7c39df7210883d12871/all.json");

    /**
     * Calls the full form with a cancellation check that never fires, so only thread interruption
     * can stop it.
     */
    static Path prepare(JsonObject version) throws IOException, InterruptedException {
        return prepare(version, () -> false);
    }

    static Path prepare(JsonObject version, BooleanSupplier cancelled) throws IOException, InterruptedException {
        checkCancelled(cancelled);
        JsonObject information = version.getAsJsonObject("javaVersion");
        // A descriptor without javaVersion falls back to major 8 and, below, to the jre-legacy
        // component.
        int requiredMajor = information == null ? 8 : information.get("majorVersion").getAsInt();
        // If the running JVM's feature version equals the requirement, for example 17 and 17,
        // nothing is downloaded and its own executable is returned without checking that the file
        // exists.
        if (Runtime.version().feature() == requiredMajor) return executable(Path.of(System.getProperty("java.home")), false);
        String component = information == null ? "jre-legacy" : information.get("component").getAsString();
        // The component becomes part of a directory name, so it is limited to 1 to 45 lowercase
        // letters, digits and hyphens.
        if (!component.matches("[a-z0-9-]{1,45}")) throw new IOException("Invalid Java runtime component");
        String platform = platform();
        // 4 << 20 caps the catalog at 4,194,304 bytes.
        JsonObject catalog = object(MinecraftVersions.read(CATALOG, 4 << 20));
        JsonObject platformRuntimes = catalog.getAsJsonObject(platform);
        JsonArray runtimeChoices = platformRuntimes == null ? null : platformRuntimes.getAsJsonArray(component);
        if (runtimeChoices == null || runtimeChoices.isEmpty()) throw new IOException("Mojang has no Java " + requiredMajor + " runtime for " + platform);
        // Only the first listed build for this platform and component is used.
        JsonObject entry = runtimeChoices.get(0).getAsJsonObject();
        JsonObject manifestInfo = entry.getAsJsonObject("manifest");
        String manifestHash = manifestInfo.get("sha1").getAsString();
        if (!manifestHash.matches("[a-f0-9]{40}")) throw new IOException("Invalid Java runtime manifest");
        // Putting the manifest hash in the directory name gives each manifest build its own
        // folder, so a changed manifest installs afresh instead of mixing with older files.
        String runtimeRelative = "runtime/" + platform + "/" + component + "-" + manifestHash;
        Path runtimeRoot = MinecraftVersions.safeTarget(runtimeRelative);
        // On macOS the runtime home sits inside jre.bundle, so the executable is looked up there.
        Path runtimeHome = platform.startsWith("mac-") ? runtimeRoot.resolve("jre.bundle/Contents/Home") : runtimeRoot;
        Path readyMarker = runtimeRoot.resolve(".pg-ready");
        // The marker is written only after every entry is in place, so the marker plus the
        // executable means a finished install. An interrupted install lacks the marker and is
        // redone, and files already verified are reused by the download step.
        if (Files.isRegularFile(readyMarker) && Files.isRegularFile(executable(runtimeHome, false))) return executable(runtimeHome, false);
        byte[] manifestBytes = MinecraftVersions.read(URI.create(manifestInfo.get("url").getAsString()), 8 << 20);
        // The manifest is used only after its SHA-1 matches the hash given in the catalog.
        if (!manifestHash.equals(sha1(manifestBytes))) throw new IOException("Java runtime manifest failed verification");
        JsonObject files = object(manifestBytes).getAsJsonObject("files");
        if (files.size() > 12_000) throw new IOException("Invalid Java runtime manifest size");
        Map<Path, Path> links = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> file : files.entrySet()) {
            checkCancelled(cancelled);
            // Each key is a path relative to the runtime root. safeTarget and the next check keep
            // it inside the root and off both the root itself and the marker.
            Path target = MinecraftVersions.safeTarget(runtimeRelative + "/" + file.getKey());
            if (!target.startsWith(runtimeRoot) || target.equals(runtimeRoot) || target.equals(readyMarker)) throw new IOException("Invalid Java runtime path");
            JsonObject item = file.getValue().getAsJsonObject();
            switch (item.get("type").getAsString()) {
                case "directory" -> Files.createDirectories(target);
                case "file" -> {
                    MinecraftVersions.downloadVerified(item.getAsJsonObject("downloads").getAsJsonObject("raw"), runtimeRelative + "/" + file.getKey());
                    // Executable bits are set only outside Windows, where POSIX permissions apply,
                    // and they become rwxr-xr-x.
                    if (item.has("executable") && item.get("executable").getAsBoolean() && !platform.startsWith("windows")) {
                        Files.setPosixFilePermissions(target, PosixFilePermissions.fromString("rwxr-xr-x"));
                    }
                }
                case "link" -> {
                    // Links are only recorded here. A target must be relative, and when resolved
                    // from the link's own directory and normalized it must stay under the runtime
                    // root.
                    Path linkTarget = Path.of(item.get("target").getAsString());
                    if (linkTarget.isAbsolute() || !target.getParent().resolve(linkTarget).normalize().startsWith(runtimeRoot)) throw new IOException("Invalid Java runtime link");
                    links.put(target, linkTarget);
                }
                default -> throw new IOException("Unknown Java runtime entry");
            }
        }
        // Symbolic links are only created after every file has been downloaded, verified and
        // moved into place by MinecraftVersions.downloadVerified.
        for (Map.Entry<Path, Path> link : links.entrySet()) {
            checkCancelled(cancelled);
            Files.createDirectories(link.getKey().getParent());
            // An existing link is kept when it already points at the same target, which lets a
            // repeated install pass; a link pointing elsewhere aborts the install.
            if (!Files.isSymbolicLink(link.getKey())) Files.createSymbolicLink(link.getKey(), link.getValue());
            else if (!Files.readSymbolicLink(link.getKey()).equals(link.getValue())) throw new IOException("Changed Java runtime link");
        }
        // The executable is checked before the marker is written, so a manifest without one never
        // produces a ready marker.
        Path result = executable(runtimeHome, true);
        Files.writeString(readyMarker, manifestHash);
        return result;
    }

    /**
     * On Windows javaw.exe is preferred and java.exe is the fallback. With validate false the path
     * is returned even when no file exists there.
     */
    private static Path executable(Path runtimeHome, boolean validate) throws IOException {
        boolean windows = MinecraftLaunch.os().equals("windows");
        Path java = runtimeHome.resolve(windows ? "bin/javaw.exe" : "bin/java");
        if (windows && !Files.isRegularFile(java)) java = runtimeHome.resolve("bin/java.exe");
        if (validate && !Files.isRegularFile(java)) throw new IOException("Missing Java executable");
        return java;
    }

    private static void checkCancelled(BooleanSupplier cancelled) throws InterruptedException {
        // Cancellation is raised as InterruptedException, so callers handle a user cancel and a
        // thread interrupt the same way.
        if (cancelled.getAsBoolean() || Thread.currentThread().isInterrupted()) throw new InterruptedException();
    }

    /**
     * Maps OS and CPU to catalog keys, for example osx on aarch64 to mac-os-arm64 and Windows on
     * amd64 to windows-x64. Windows on any other non-ARM architecture falls to windows-x86.
     */
    private static String platform() throws IOException {
        String architecture = System.getProperty("os.arch");
        boolean arm = architecture.equals("aarch64") || architecture.equals("arm64");
        boolean amd64 = architecture.equals("amd64") || architecture.equals("x86_64");
        boolean x86 = architecture.matches("i[3-6]86|x86");
        return switch (MinecraftLaunch.os()) {
            case "windows" -> arm ? "windows-arm64" : amd64 ? "windows-x64" : "windows-x86";
            case "osx" -> arm ? "mac-os-arm64" : "mac-os";
            default -> {
                // Linux on ARM, or on any architecture other than amd64 or x86, has no key here
                // and fails.
                if (!amd64 && !x86) throw new IOException("Mojang has no bundled Java for this Linux architecture");
                yield amd64 ? "linux" : "linux-i386";
            }
        };
    }

    private static JsonObject object(byte[] bytes) {
        return JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /**
     * Returns the SHA-1 as lowercase hex, the same form the catalog uses. Java platforms are
     * required to provide SHA-1, so the catch is not expected to run.
     */
    static String sha1(byte[] data) {
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(data)); }
        catch (NoSuchAlgorithmException failure) { throw new IllegalStateException(failure); }
    }

    private MinecraftRuntime() {}
}
