/*
 * Installs a pack into a per-profile game folder by filling a temporary workspace under ROOT and
 * moving it into place only after everything is in it. install fetches or opens the archive, and
 * unpack reads an optional index to download the listed files before copying the override entries.
 * Only then is a marker holding the profile name written and the workspace moved, so installed,
 * which checks that marker, never reports a half-finished install. Every entry path passes through
 * safeTarget, and one byte budget is shared by downloads and extraction. Remote files come only
 * over HTTPS from a fixed host set and are kept only when their size and SHA-512 hash match.
 */
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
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
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.Comparator;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Set;
import java.util.function.IntConsumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/** Installs modpack instances in a staging folder and moves them into place once complete. */
final class PackInstall {
    /**
     * Holds one folder per profile; its game files sit in a "game" subfolder, with the marker file
     * beside that subfolder.
     */
    static final Path ROOT = Path.of(System.getProperty("user.home"), ".minecrafter", "instances");
    /**
     * The marker's content must equal the profile name, and installed rejects a marker larger than
     * 100 bytes.
     */
    private static final String COMPLETE = ".pg-installed";
    /**
     * Total bytes allowed for one install across downloaded files and extracted entries, here 2
     * GiB.
     */
    private static final long MAX_CONTENT = 2L * 1024 * 1024 * 1024;
    /**
     * Caps both the archive's entry count and the length of the index's file list.
     */
    private static final int MAX_FILES = 12000;
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    /**
     * open checks the lowercased host of every request, including each redirect hop, against this
     * set.
     */
    private static final Set<String> FILE_HOSTS = Set.of("cdn.modrinth.com", "github.com",
            "raw.githubusercontent.com", "gitlab.com", "release-assets.githubusercontent.com",
            "objects.githubusercontent.com");

    private PackInstall() {}

    /**
     * With a platform the folder depends only on its id, and profile is ignored; otherwise it is
     * ROOT/profile/game.
     */
    static Path directory(String profile, ManagedBuild platform) {
        return platform != null ? ManagedBuild.ROOT.resolve(platform.id())
                : ROOT.resolve(profile).resolve("game");
    }

    static boolean installed(String profile, ManagedBuild platform) {
        Path game = directory(profile, platform);
        // A profile's marker sits beside its game folder, while a platform's marker sits inside
        // its folder; any I/O or security error counts as not installed.
        Path marker = (platform == null ? game.getParent() : game).resolve(COMPLETE);
        try {
            return Files.isDirectory(game, LinkOption.NOFOLLOW_LINKS)
                    && Files.isRegularFile(marker, LinkOption.NOFOLLOW_LINKS)
                    && Files.size(marker) <= 100 && profile.equals(Files.readString(marker));
        } catch (IOException | SecurityException e) {
            return false;
        }
    }

    static Path install(String profile, String url, String minecraft, ManagedBuild platform,
            IntConsumer progress) throws IOException, InterruptedException {
        // The platform path calls sync and rewrites the marker on every call, without checking
        // installed first.
        if (platform != null) {
            Path root = platform.sync(progress);
            Files.writeString(root.resolve(COMPLETE), profile, StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS);
            return root;
        }
        Path game = directory(profile, null);
        if (installed(profile, null)) return game;
        ManagedBuild.directories(ROOT);
        // Content never enters the user-visible profile tree until a complete instance exists.
        Path workspace = Files.createTempDirectory(ROOT, ".install-");
        try {
            Path staged = Files.createDirectory(workspace.resolve("game"));
            // A file: URL is used where it is; anything else is downloaded into the workspace,
            // with its progress scaled into 0 to 45 (60 becomes 27) and negative values passed
            // through unchanged.
            Path archive = url.startsWith("file:") ? Path.of(URI.create(url))
                    : PackDownload.fetch(url, workspace, profile, value ->
                            progress.accept(value < 0 ? value : value * 45 / 100));
            progress.accept(45);
            unpack(archive, staged, minecraft, progress);
            // Only a downloaded archive is deleted, so a local file: archive is never removed and
            // the download is not carried into the instance.
            if (archive.startsWith(workspace)) Files.delete(archive);
            // Written last, so the marker exists only once all content is in place; the move then
            // carries it to ROOT/profile.
            Files.writeString(workspace.resolve(COMPLETE), profile, StandardOpenOption.CREATE_NEW);
            try {
                // The workspace itself becomes ROOT/profile. If the move fails but the profile has
                // by now been installed completely, that install is accepted and the error is
                // dropped.
                Files.move(workspace, game.getParent());
            } catch (IOException e) {
                if (!installed(profile, null)) throw e;
            }
            progress.accept(100);
            return game;
        } finally {
            // Also runs after success, when the moved workspace no longer exists; reverse order
            // deletes children before their parents.
            if (Files.exists(workspace, LinkOption.NOFOLLOW_LINKS))
                try (var paths = Files.walk(workspace)) {
                    for (Path p : paths.sorted(Comparator.reverseOrder()).toList())
                        Files.deleteIfExists(p);
                }
        }
    }

    private static void unpack(Path archive, Path game, String minecraft, IntConsumer progress)
            throws IOException, InterruptedException {
        try (ZipFile zip = new ZipFile(archive.toFile())) {
            if (zip.size() < 1 || zip.size() > MAX_FILES) throw new IOException("Invalid pack archive");
            long budget = MAX_CONTENT;
            ZipEntry manifest = zip.getEntry("modrinth.index.json");
            // With an index, the listed files are downloaded first and use up budget, then
            // overrides/ and client-overrides/ are copied with what remains. Without an index,
            // every entry is extracted from the archive root.
            if (manifest != null) budget = downloadModrinth(zip, manifest, game, minecraft, budget, progress);
            long after = extract(zip, game, manifest == null ? "" : "overrides/", budget);
            // Each step keeps its own path set, so a client-overrides entry can overwrite a file
            // written by overrides or by the download step.
            if (manifest != null) extract(zip, game, "client-overrides/", after);
        } catch (ZipException e) {
            throw new PackDownload.NotArchive();
        } catch (JsonParseException | IllegalStateException | NullPointerException |
                 IllegalArgumentException | ClassCastException | UnsupportedOperationException e) {
            throw new IOException("Invalid pack metadata", e);
        }
    }

    private static long extract(ZipFile zip, Path game, String root, long budget)
            throws IOException, InterruptedException {
        // Rejects duplicate paths within this prefix only, compared case-insensitively by
        // safeTarget.
        Set<String> paths = new HashSet<>();
        var entries = zip.entries();
        while (entries.hasMoreElements()) {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
            ZipEntry entry = entries.nextElement();
            // Directory entries are skipped; folders are created from the parents of file entries.
            if (entry.isDirectory() || !entry.getName().startsWith(root)) continue;
            Path target = safeTarget(game, entry.getName().substring(root.length()), paths);
            Files.createDirectories(target.getParent());
            try (InputStream in = zip.getInputStream(entry); OutputStream out = Files.newOutputStream(target)) {
                // transfer throws once an entry goes past the remaining budget, so the budget
                // never drops below zero.
                budget -= transfer(in, out, budget);
            }
        }
        return budget;
    }

    private static long downloadModrinth(ZipFile zip, ZipEntry manifest, Path game,
            String minecraft, long budget, IntConsumer progress) throws IOException, InterruptedException {
        JsonObject index;
        try (InputStream in = zip.getInputStream(manifest)) {
            // Reading one byte past 4 MiB detects an oversized index without reading it all.
            byte[] raw = in.readNBytes((1 << 22) + 1);
            if (raw.length > 1 << 22) throw new IOException("Pack index too large");
            index = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        // A missing key yields null and a NullPointerException here, which unpack turns into the
        // metadata error.
        if (index.get("formatVersion").getAsInt() != 1 || !"minecraft".equals(index.get("game").getAsString()) ||
                !minecraft.equals(index.getAsJsonObject("dependencies").get("minecraft").getAsString()))
            throw new IOException("Pack Minecraft version does not match");
        Set<String> paths = new HashSet<>();
        JsonArray files = index.getAsJsonArray("files");
        if (files.size() > MAX_FILES) throw new IOException("Too many pack files");
        int done = 0;
        for (JsonElement value : files) {
            JsonObject file = value.getAsJsonObject();
            JsonObject env = file.getAsJsonObject("env");
            // Skip files the pack marks as unsupported on the client.
            if (env == null || !env.has("client") || !"unsupported".equals(env.get("client").getAsString())) {
                Path target = safeTarget(game, file.get("path").getAsString(), paths);
                long size = file.get("fileSize").getAsLong();
                String hash = file.getAsJsonObject("hashes").get("sha512").getAsString();
                // The declared size is checked against the budget before any download; the hash
                // must be exactly 128 hex digits.
                if (size < 0 || size > budget || !hash.matches("[0-9a-fA-F]{128}"))
                    throw new IOException("Invalid pack file size or hash");
                Files.createDirectories(target.getParent());
                download(file.getAsJsonArray("downloads"), target, size, hash);
                // Subtracting the declared size is exact, because download accepts a file only
                // when its byte count equals size.
                budget -= size;
            }
            // Maps progress into 45 to 95 and counts skipped files too; after 10 of 40 files it
            // reports 45 + 500 / 40 = 57.
            progress.accept(45 + 50 * ++done / files.size());
        }
        return budget;
    }

    private static Path safeTarget(Path game, String value, Set<String> paths) throws IOException {
        // The path is added to the set before the part checks, so a rejected path never gets a
        // second try.
        if (value.length() > 240 || !paths.add(value.toLowerCase(Locale.ROOT)))
            throw new IOException("Invalid or duplicate pack path");
        // With limit -1, split keeps trailing empty parts, so "mods/" or "a//b" fails the blank
        // check. Reserved device names, even with an extension, names ending in a dot or a space,
        // control characters and these punctuation characters are refused on every OS.
        for (String part : value.split("/", -1)) {
            if (part.isBlank() || part.equals(".") || part.equals("..") || part.endsWith(".") ||
                    part.endsWith(" ") || part.matches("(?i)(con|prn|aux|nul|com[0-9\u00b9\u00b2\u00b3]|" +
                            "lpt[0-9\u00b9\u00b2\u00b3])(\\..*)?") ||
                    part.codePoints().anyMatch(c -> c < 32 || c == 127 || "<>:\"|?*\\".indexOf(c) >= 0))
                throw new IOException("Unsafe pack path");
        }
        Path target = game.resolve(value).normalize();
        // Catches absolute paths and anything resolving outside game or to game itself after
        // normalization.
        if (!target.startsWith(game) || target.equals(game)) throw new IOException("Unsafe pack path");
        return target;
    }

    private static void download(JsonArray urls, Path target, long size, String sha512)
            throws IOException, InterruptedException {
        // Tries each URL in order; a failed request, a wrong length or a hash mismatch moves on to
        // the next URL, and newOutputStream truncates the target on each try.
        for (JsonElement value : urls) try {
            try (InputStream in = open(URI.create(value.getAsString()));
                 OutputStream out = Files.newOutputStream(target)) {
                MessageDigest digest = sha512();
                // With size as the limit, a longer body throws inside transfer and a shorter one
                // fails the equality.
                if (transfer(new DigestInputStream(in, digest), out, size) == size &&
                        sha512.equalsIgnoreCase(HexFormat.of().formatHex(digest.digest()))) return;
            }
        } catch (IOException | IllegalArgumentException ignored) {}
        throw new IOException("Could not verify a required pack file");
    }

    private static InputStream open(URI uri) throws IOException, InterruptedException {
        // Redirects are followed by hand so every hop is checked against the allowed hosts.
        for (int attempt = 0; attempt <= 5; attempt++) {
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getUserInfo() != null ||
                    uri.getHost() == null || !FILE_HOSTS.contains(uri.getHost().toLowerCase(Locale.ROOT)) ||
                    (uri.getPort() != -1 && uri.getPort() != 443)) throw new IOException("Invalid pack file URL");
            HttpResponse<InputStream> response = HTTP.send(HttpRequest.newBuilder(uri).timeout(Duration.ofMinutes(3)).build(),
                    HttpResponse.BodyHandlers.ofInputStream());
            // The caller closes the returned body through its try-with-resources in download.
            if (response.statusCode() == 200) return response.body();
            response.body().close();
            // Any status other than 200 or 3xx stops; at most six requests are made in all.
            if (response.statusCode() < 300 || response.statusCode() >= 400) break;
            // A relative Location is resolved against the URI just requested.
            uri = uri.resolve(response.headers().firstValue("Location")
                    .orElseThrow(() -> new IOException("Missing redirect location")));
        }
        throw new IOException("Pack file unavailable");
    }

    private static MessageDigest sha512() {
        try {
            return MessageDigest.getInstance("SHA-512");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the number of bytes copied; the limit is checked before each write, so nothing past
     * it is written, and interruption is checked between chunks.
     */
    private static long transfer(InputStream in, OutputStream out, long limit)
            throws IOException, InterruptedException {
        byte[] buffer = new byte[1 << 16];
        long copied = 0;
        int read;
        while ((read = in.read(buffer)) != -1) {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
            copied += read;
            if (copied > limit) throw new IOException("Pack file exceeded its size limit");
            out.write(buffer, 0, read);
        }
        return copied;
    }
}
