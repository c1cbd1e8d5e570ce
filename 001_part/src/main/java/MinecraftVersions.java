/*
 * Downloads game versions into a fixed directory under the user's home. catalog lists release
 * versions from the remote version manifest. install fetches one version's descriptor and checks
 * it against the manifest's SHA-1. It then gathers the client jar, applicable libraries and
 * natives, the logging config and every asset object as FileTasks, and downloads each with size
 * and hash checks. It prepares a matching Java runtime and only then writes the descriptor, which
 * isInstalled looks for; every path passes safeTarget, every request passes open's origin check,
 * and files land through a temporary file and an atomic move.
 */
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

final class MinecraftVersions {
    private static final URI MANIFEST = URI.create("https://piston-meta.mojang.com/mc/game/version_manifest_v2.json");
    /**
     * The client is shared, with a 12-second connect timeout; open adds a 25-second timeout to
     * each request.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(12)).build();
    /**
     * All installed files live under this root, and safeTarget refuses anything outside it.
     */
    static final Path ROOT = Path.of(System.getProperty("user.home"), ".minecrafter", "minecraft");

    /**
     * toString returns only the id, so a Version can be shown directly as text.
     */
    record Version(String id, URI metadata, String hash) {
        @Override public String toString() { return id; }
    }
    /**
     * As a record it compares by all four fields, which install relies on to drop duplicate
     * downloads.
     */
    private record FileTask(URI url, Path target, String hash, long size) {}

    static List<Version> catalog() throws IOException, InterruptedException {
        List<Version> versions = new ArrayList<>();
        for (JsonElement item : json(read(MANIFEST, 4 << 20)).getAsJsonArray("versions")) {
            JsonObject version = item.getAsJsonObject();
            String id = version.get("id").getAsString();
            // Only releases whose id is safe to use as a file name are offered.
            if ("release".equals(version.get("type").getAsString()) && id.matches("[0-9A-Za-z][0-9A-Za-z._+-]{0,63}"))
                versions.add(new Version(id, URI.create(version.get("url").getAsString()), version.get("sha1").getAsString()));
        }
        return versions;
    }

    static boolean isInstalled(String id) {
        // The same id pattern as catalog: any other id is reported as not installed before it is
        // used in a path.
        if (!id.matches("[0-9A-Za-z][0-9A-Za-z._+-]{0,63}")) return false;
        Path directory = ROOT.resolve("versions").resolve(id);
        // Both files are required. install writes the descriptor last, so an interrupted install
        // normally lacks it.
        return Files.isRegularFile(directory.resolve(id + ".json")) && Files.isRegularFile(directory.resolve(id + ".jar"));
    }

    static void install(Version version, IntConsumer progress, BooleanSupplier cancelled)
            throws IOException, InterruptedException {
        // The version descriptor controls every downloaded file below, so its own server checksum must
        // be checked before any of its URLs is trusted.
        byte[] metadata = read(version.metadata(), 4 << 20);
        // The descriptor's SHA-1 is compared as lowercase hex with the manifest's value.
        if (!version.hash().equals(HexFormat.of().formatHex(hash().digest(metadata)))) throw new IOException("Invalid Minecraft version metadata");
        JsonObject info = json(metadata);
        // The descriptor must name the same id, so one version's metadata cannot be stored in
        // another version's folder.
        if (!version.id().equals(info.get("id").getAsString())) throw new IOException("Unexpected Minecraft version");
        String base = "versions/" + version.id() + "/" + version.id();
        List<FileTask> files = new ArrayList<>();
        files.add(task(info.getAsJsonObject("downloads").getAsJsonObject("client"), base + ".jar"));
        for (JsonElement item : info.getAsJsonArray("libraries")) {
            JsonObject library = item.getAsJsonObject();
            // Libraries for which MinecraftLaunch.allowed returns false are skipped entirely,
            // natives included.
            if (!MinecraftLaunch.allowed(library)) continue;
            JsonObject downloads = library.getAsJsonObject("downloads");
            if (downloads == null) continue;
            if (downloads.getAsJsonObject("artifact") != null) {
                JsonObject artifact = downloads.getAsJsonObject("artifact");
                files.add(task(artifact, "libraries/" + artifact.get("path").getAsString()));
            }
            JsonObject classifiers = downloads.getAsJsonObject("classifiers"), natives = library.getAsJsonObject("natives");
            String name = System.getProperty("os.name").toLowerCase(Locale.ROOT);
            String current = name.contains("win") ? "windows" : name.contains("mac") ? "osx" : "linux";
            if (classifiers != null && natives != null && natives.has(current)) {
                // ${arch} becomes 64 when os.arch contains 64, as amd64 does, and 32 otherwise, as
                // for x86.
                String classifier = natives.get(current).getAsString().replace("${arch}", System.getProperty("os.arch").contains("64") ? "64" : "32");
                JsonObject nativeArtifact = classifiers.getAsJsonObject(classifier);
                if (nativeArtifact != null) files.add(task(nativeArtifact, "libraries/" + nativeArtifact.get("path").getAsString()));
            }
        }
        // Optional client logging configuration.
        if (info.getAsJsonObject("logging") != null && info.getAsJsonObject("logging").has("client")) {
            JsonObject logging = info.getAsJsonObject("logging").getAsJsonObject("client").getAsJsonObject("file");
            // The log config id becomes a file name, so safeTarget limits it to its allowed
            // characters.
            files.add(task(logging, "assets/log_configs/" + logging.get("id").getAsString()));
        }
        if (info.getAsJsonObject("assetIndex") != null) {
            JsonObject index = info.getAsJsonObject("assetIndex");
            String indexName = index.get("id").getAsString();
            if (!indexName.matches("[a-zA-Z0-9._-]{1,80}")) throw new IOException("Invalid asset index");
            FileTask indexTask = task(index, "assets/indexes/" + indexName + ".json");
            // The index is downloaded at once, ahead of the other files, because its contents
            // decide which asset objects are needed.
            download(indexTask);
            // Limit the size of the downloaded index before reading it into memory.
            if (Files.size(indexTask.target()) > 16 << 20) throw new IOException("Asset index too large");
            for (Map.Entry<String, JsonElement> object : json(Files.readAllBytes(indexTask.target())).getAsJsonObject("objects").entrySet()) {
                JsonObject asset = object.getValue().getAsJsonObject();
                String hash = asset.get("hash").getAsString();
                if (!hash.matches("[a-f0-9]{40}")) throw new IOException("Invalid asset hash");
                // Assets are stored by hash in a folder named after the first two characters, so a
                // hash starting ab goes under ab/ followed by the full hash.
                String path = hash.substring(0, 2) + "/" + hash;
                files.add(new FileTask(URI.create("https://resources.download.minecraft.net/" + path), safeTarget("assets/objects/" + path), hash, asset.get("size").getAsLong()));
            }
        }
        // Duplicate tasks collapse while first-seen order is kept, so each file is fetched and
        // counted once.
        LinkedHashSet<FileTask> unique = new LinkedHashSet<>(files);
        int finished = 0;
        for (FileTask file : unique) {
            if (cancelled.getAsBoolean() || Thread.currentThread().isInterrupted()) throw new InterruptedException();
            download(file);
            // Downloads fill 0 to 90 percent, for example 3 of 10 files gives 27. The last 10
            // percent is left for the runtime and the descriptor.
            progress.accept(90 * ++finished / unique.size());
        }
        if (cancelled.getAsBoolean()) throw new InterruptedException();
        // The runtime is prepared before the descriptor is written, so a failed runtime install
        // leaves the version not installed.
        MinecraftRuntime.prepare(info, cancelled);
        if (cancelled.getAsBoolean()) throw new InterruptedException();
        Path descriptor = safeTarget(base + ".json");
        Files.createDirectories(descriptor.getParent());
        // Writing to a temporary file in the same directory lets the move be atomic, so readers
        // never see a partial descriptor. The finally removes the temporary file when writing or
        // moving fails.
        Path temporary = Files.createTempFile(descriptor.getParent(), "version-", ".part");
        try { Files.write(temporary, metadata); Files.move(temporary, descriptor, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
        finally { Files.deleteIfExists(temporary); }
        progress.accept(100);
    }

    private static FileTask task(JsonObject object, String relative) throws IOException {
        // Reads url, sha1 and size from a download entry and resolves the relative path through
        // safeTarget.
        return new FileTask(URI.create(object.get("url").getAsString()), safeTarget(relative), object.get("sha1").getAsString(), object.get("size").getAsLong());
    }

    /**
     * Gives MinecraftRuntime the same verified, atomically placed download that game files use.
     */
    static void downloadVerified(JsonObject object, String relative) throws IOException, InterruptedException {
        download(task(object, relative));
    }

    static Path safeTarget(String relative) throws IOException {
        // Reject paths from remote metadata that would leave the root. Embedded URLs and other
        // reserved filesystem forms fail this deliberately narrow character allowlist.
        if (!relative.matches("[a-zA-Z0-9_.+/-]+")) throw new IOException("Invalid Minecraft file path");
        // Normalizing collapses dot segments before the prefix check, so a path such as a/../../x
        // resolves outside ROOT and is refused.
        Path target = ROOT.resolve(relative).normalize();
        if (!target.startsWith(ROOT) || target.equals(ROOT)) throw new IOException("Invalid Minecraft file path");
        return target;
    }

    private static void download(FileTask file) throws IOException, InterruptedException {
        // Hashes must be 40 lowercase hex characters, and sizes must be between 0 and 512L << 20,
        // which is 536,870,912 bytes.
        if (!file.hash().matches("[0-9a-f]{40}") || file.size() < 0 || file.size() > 512L << 20)
            throw new IOException("Invalid Minecraft file metadata");
        if (Files.isRegularFile(file.target()) && Files.size(file.target()) == file.size()) {
            // A verified cache entry is reused without downloading again.
            try (InputStream existing = Files.newInputStream(file.target())) {
                if (file.hash().equals(digest(existing, OutputStream.nullOutputStream(), file.size()))) return;
            }
        }
        Files.createDirectories(file.target().getParent());
        // A new temporary file beside the target keeps the final move on one filesystem, so it can
        // be atomic and a partial download never sits at the target path.
        Path temporary = Files.createTempFile(file.target().getParent(), "minecraft-", ".part");
        try {
            try (InputStream input = open(file.url()); OutputStream output = Files.newOutputStream(temporary)) {
                // digest rejects more bytes than declared, and the file size check catches a
                // response that ends early.
                if (!file.hash().equals(digest(input, output, file.size())) || Files.size(temporary) != file.size())
                    throw new IOException("Minecraft file failed checksum verification");
            }
            Files.move(temporary, file.target(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            Files.deleteIfExists(temporary);
        }
    }

    /**
     * Streams input through SHA-1 into output in 32 KiB chunks, checks for interruption between
     * reads and returns lowercase hex.
     */
    private static String digest(InputStream input, OutputStream output, long expectedSize) throws IOException, InterruptedException {
        MessageDigest digest = hash();
        byte[] buffer = new byte[32 << 10];
        long remaining = expectedSize;
        for (int read; (read = input.read(buffer)) != -1; ) {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
            // The descriptor size bounds remote content. An oversized response is rejected before it
            // can hash or persist unbounded bytes.
            remaining -= read;
            if (remaining < 0) throw new IOException("Minecraft file exceeded declared size");
            digest.update(buffer, 0, read); output.write(buffer, 0, read);
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    private static MessageDigest hash() {
        try { return MessageDigest.getInstance("SHA-1"); } catch (NoSuchAlgorithmException exception) { throw new IllegalStateException(exception); }
    }

    private static InputStream open(URI url) throws IOException, InterruptedException {
        // Only https on the default port, with no user info and to one of the listed hosts, is
        // fetched.
        if (!"https".equals(url.getScheme()) || url.getUserInfo() != null || url.getPort() != -1
                || !Set.of("piston-meta.mojang.com","piston-data.mojang.com","libraries.minecraft.net","resources.download.minecraft.net","launchermeta.mojang.com","launcher.mojang.com").contains(url.getHost()))
            throw new IOException("Unexpected Minecraft download origin");
        HttpResponse<InputStream> response = HTTP.send(HttpRequest.newBuilder(url).timeout(Duration.ofSeconds(25)).build(), HttpResponse.BodyHandlers.ofInputStream());
        if (response.statusCode() == 200) return response.body();
        // The body is closed before failing so the unread response does not keep its connection.
        response.body().close();
        throw new IOException("Minecraft download returned HTTP " + response.statusCode());
    }

    static byte[] read(URI url, int limit) throws IOException, InterruptedException {
        try (InputStream input = open(url)) {
            // Reading one byte past the limit tells an exactly sized body apart from an oversized
            // one without reading the rest.
            byte[] bytes = input.readNBytes(limit + 1);
            if (bytes.length > limit) throw new IOException("Minecraft metadata too large");
            return bytes;
        }
    }

    /**
     * Decodes the bytes as UTF-8 and requires a top-level JSON object; any other shape throws.
     */
    private static JsonObject json(byte[] bytes) { return JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject(); }
}
