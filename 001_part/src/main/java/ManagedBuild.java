/*
 * Fetches a catalog of Minecraft builds from a fixed launcher API, where each response is a
 * java.util.Properties XML document. It turns each catalog entry into a ManagedBuild and later
 * installs one build by downloading its manifest and every file the manifest lists into a per-user
 * folder. catalog() must run first, because sync() rechecks the manifest against the fields
 * catalog() stored. Every number, path and URL from the server is validated before it reaches the
 * file system, and every API read has a byte cap. Installation holds a file lock, skips files
 * whose size and SHA-256 already match, writes new files through a temporary file, and moves stray
 * mod jars to a backup folder.
 */
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.function.IntConsumer;

/** A versioned Minecraft installation delivered by the launcher service. */
record ManagedBuild(
        String id,
        String title,
        String version,
        String loader,
        String loaderVersion,
        String description,
        String badge,
        String server,
        int javaVersion,
        int ram,
        URI manifest
) {
    /**
     * Base of every API call: the catalog and manifest URIs are resolved against it, and
     * sameOrigin compares file URLs with its host.
     */
    private static final URI API = URI.create("https://launcher.example/api/launcher/");
    /**
     * Shared client with only a connect timeout; each request sets its own overall timeout.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(8)).build();
    /**
     * Builds install under the user's home directory in .minecrafter/builds/<id>.
     */
    static final Path ROOT = Path.of(System.getProperty("user.home"), ".minecrafter", "builds");

    /**
     * One manifest file: a path relative to the build folder, its source URL, a lowercase hex
     * SHA-256 and a byte count, all validated before an Entry is created.
     */
    private record Entry(String path, URI url, String hash, long size) {
    }

    /** Fetches the build catalog from the launcher API. */
    static List<ManagedBuild> catalog() throws IOException, InterruptedException {
        List<ManagedBuild> builds = new ArrayList<>();
        // Catalog responses are capped at 1 MiB (1 << 20 bytes).
        Properties catalog = request(API.resolve("builds"), 1 << 20);
        // A missing or non-numeric count, or one outside 0..500, rejects the whole catalog;
        // entries are then read as build.0. through build.(count-1).
        int count = integer(catalog.getProperty("build.count"), 0, 500);
        for (int index = 0; index < count; index++) {
            String prefix = "build." + index + ".";
            String id = catalog.getProperty(prefix + "build_id", "");
            // The ID becomes both a folder name under ROOT and a URL path segment, so it is
            // limited to one lowercase letter or digit followed by up to 63 of [a-z0-9_-].
            if (!id.matches("[a-z0-9][a-z0-9_-]{0,63}")) {
                throw new IOException("Invalid build ID");
            }
            // The manifest URI is derived from the ID rather than taken from the catalog; the
            // catalog's manifest_url must equal the derived string exactly, or the catalog is
            // rejected.
            URI manifest = API.resolve("builds/" + id + "/manifest");
            if (!manifest.toString().equals(catalog.getProperty(prefix + "manifest_url"))) {
                throw new IOException("Invalid manifest URL");
            }
            // Missing text fields default to empty strings, and the title defaults to the ID; a
            // Java version outside 8..21 or RAM outside 512..65536 MB rejects the catalog.
            builds.add(new ManagedBuild(id,
                    catalog.getProperty(prefix + "title", id),
                    catalog.getProperty(prefix + "mc_version", ""),
                    catalog.getProperty(prefix + "loader", ""),
                    catalog.getProperty(prefix + "loader_version", ""),
                    catalog.getProperty(prefix + "description", ""),
                    catalog.getProperty(prefix + "badge", ""),
                    catalog.getProperty(prefix + "default_server_ip", ""),
                    integer(catalog.getProperty(prefix + "java_version"), 8, 21),
                    integer(catalog.getProperty(prefix + "recommended_ram_mb"), 512, 65_536),
                    manifest));
        }
        return builds;
    }

    /** Downloads and verifies this build's files into its per-user directory. */
    Path sync(IntConsumer progress) throws IOException, InterruptedException {
        // Manifests are capped at 8 MiB.
        Properties manifest = request(this.manifest, 8 << 20);
        // Any difference from the catalog values this record holds stops the sync before anything
        // is written, so the caller must fetch the catalog again.
        if (!id.equals(manifest.getProperty("build_id"))
                || !version.equals(manifest.getProperty("mc_version"))
                || !loader.equals(manifest.getProperty("loader"))
                || !loaderVersion.equals(manifest.getProperty("loader_version"))
                || !String.valueOf(javaVersion).equals(manifest.getProperty("java_version"))) {
            throw new IOException("Manifest changed; refresh the catalog");
        }
        // At most 12001 file entries.
        int count = integer(manifest.getProperty("file.count"), 0, 12_001);
        List<Entry> entries = new ArrayList<>();
        // Paths are stored lowercased, so "mods/A.jar" and "mods/a.jar" count as duplicates and
        // would collide on case-insensitive file systems. The same set later tells
        // backUpObsoleteMods which jars to keep.
        Set<String> expected = new HashSet<>();
        for (int index = 0; index < count; index++) {
            String prefix = "file." + index + ".";
            String path = manifest.getProperty(prefix + "path", "");
            String hash = manifest.getProperty(prefix + "sha256", "");
            // The hash must be 64 lowercase hex digits, because it is compared with HexFormat
            // output, which is lowercase.
            if (!safePath(path) || !expected.add(path.toLowerCase(Locale.ROOT)) || !hash.matches("[0-9a-f]{64}")) {
                throw new IOException("Invalid file in manifest");
            }
            URI source = URI.create(manifest.getProperty(prefix + "url", ""));
            // The URL must be https on the API host with no explicit port, no user info, no query
            // and no fragment. Its path must match exactly: for build "pack" and file "mods/x.jar"
            // it must be /api/launcher/builds/pack/files/mods/x.jar.
            if (!sameOrigin(source)
                    || !source.getPath().equals("/api/launcher/builds/" + id + "/files/" + path)
                    || source.getRawQuery() != null || source.getRawFragment() != null) {
                throw new IOException("Invalid build file URL");
            }
            long size;
            try {
                size = Long.parseLong(manifest.getProperty(prefix + "size", ""));
            } catch (NumberFormatException nested) {
                throw new IOException("Invalid file size", nested);
            }
            // Sizes run from 0 to 2^31 bytes (2 GiB), and the declared size is later compared with
            // the bytes actually received.
            if (size < 0 || size > 2_147_483_648L) {
                throw new IOException("Build file too large");
            }
            entries.add(new Entry(path, source, hash, size));
        }

        // Nothing touches the disk until every manifest entry has passed validation.
        Path target = ROOT.resolve(id);
        directories(target);
        // The lock file is opened without following links, so a symlink at that name is not used.
        Path lockPath = target.resolve(".install.lock");
        try (FileChannel channel = FileChannel.open(lockPath,
                StandardOpenOption.CREATE, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS);
             FileLock lock = channel.tryLock()) {
            if (lock == null) throw new IOException("Build is in use");
            for (int index = 0; index < entries.size(); index++) {
                Entry entry = entries.get(index);
                Path destination = target.resolve(entry.path());
                // Parent folders go through directories(), which refuses any existing component
                // that is a symlink or a plain file.
                directories(destination.getParent());
                // An existing directory or symlink at the destination aborts the sync instead of
                // being replaced.
                if (Files.exists(destination, LinkOption.NOFOLLOW_LINKS)
                        && !Files.isRegularFile(destination, LinkOption.NOFOLLOW_LINKS)) {
                    throw new IOException("Unsafe destination file");
                }
                // Existing files are kept when both size and hash match; the size is checked
                // first, so a wrong-size file is never hashed.
                if (!Files.isRegularFile(destination, LinkOption.NOFOLLOW_LINKS)
                        || Files.size(destination) != entry.size()
                        || !hash(destination).equals(entry.hash())) {
                    download(entry, destination);
                }
                // Integer percent: for example, file 3 of 7 reports 300 / 7 = 42. With zero
                // entries the loop body never runs, so there is no division by zero.
                progress.accept((index + 1) * 100 / entries.size());
            }
            // Runs inside the lock and only after every listed file has been verified or
            // downloaded.
            backUpObsoleteMods(target, expected);
        } catch (OverlappingFileLockException busy) {
            throw new IOException("Build is in use", busy);
        }
        // Also reports completion when the manifest lists no files.
        progress.accept(100);
        return target;
    }

    /**
     * Moves each regular .jar under mods that is not in the manifest set into one new backup-*
     * folder per run.
     */
    private static void backUpObsoleteMods(Path target, Set<String> installed) throws IOException {
        Path mods = target.resolve("mods");
        // Does nothing when there is no mods folder; if one exists, directories() throws when it
        // is a symlink or a file, before it is walked.
        if (!Files.exists(mods, LinkOption.NOFOLLOW_LINKS)) return;
        directories(mods);
        try (var files = Files.walk(mods)) {
            Path backupDirectory = null;
            for (Path file : files.toList()) {
                // Builds the same key format as the manifest set, so on Windows "mods\Foo.JAR"
                // becomes "mods/foo.jar".
                String relative = target.relativize(file).toString()
                        .replace(File.separatorChar, '/').toLowerCase(Locale.ROOT);
                if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)
                        || !relative.endsWith(".jar") || installed.contains(relative)) {
                    continue;
                }
                // The backup folder is created only when the first obsolete jar is found, so runs
                // with nothing to move leave no empty folder.
                if (backupDirectory == null) {
                    Path backups = target.resolve(".mods-backup");
                    directories(backups);
                    backupDirectory = Files.createTempDirectory(backups, "backup-");
                }
                // Keeps the subfolder layout that the jar had under mods.
                Path backup = backupDirectory.resolve(mods.relativize(file));
                directories(backup.getParent());
                // No REPLACE_EXISTING is needed, because each run moves files into a newly created
                // temporary folder.
                Files.move(file, backup);
            }
        }
    }

    /**
     * Streams the body into a temporary file while hashing it, and moves it into place atomically
     * only after the size and hash match.
     */
    private static void download(Entry entry, Path destination) throws IOException, InterruptedException {
        HttpResponse<InputStream> response = HTTP.send(HttpRequest
                .newBuilder(entry.url()).timeout(Duration.ofMinutes(5)).build(),
                HttpResponse.BodyHandlers.ofInputStream());
        try (InputStream input = response.body()) {
            // The status is checked inside the try, so the body stream is closed on error too.
            if (response.statusCode() != 200) {
                throw new IOException("Build file unavailable (" + response.statusCode() + ")");
            }
            // The temporary file sits in the destination folder, so ATOMIC_MOVE stays on one file
            // system.
            Path temporary = Files.createTempFile(destination.getParent(), ".managed-", ".part");
            try {
                MessageDigest digest = sha256();
                long total = 0;
                try (OutputStream output = Files.newOutputStream(temporary)) {
                    byte[] buffer = new byte[1 << 16];
                    for (int read; (read = input.read(buffer)) != -1; ) {
                        total += read;
                        // Aborts as soon as more bytes arrive than declared, so an oversized body
                        // cannot keep filling the disk.
                        if (total > entry.size()) throw new IOException("Unexpected download size");
                        digest.update(buffer, 0, read);
                        output.write(buffer, 0, read);
                    }
                }
                // A short body fails here as well as a wrong hash.
                if (total != entry.size()
                        || !HexFormat.of().formatHex(digest.digest()).equals(entry.hash())) {
                    throw new IOException("The downloaded file failed its SHA-256 verification");
                }
                Files.move(temporary, destination, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } finally {
                // After a successful move the temporary path no longer exists and this does
                // nothing; on any failure it removes the partial file.
                Files.deleteIfExists(temporary);
            }
        }
    }

    /**
     * Reads at most maxBytes + 1 bytes, and that one extra byte signals an oversized body. With a
     * 1 MiB cap, receiving 1048577 bytes means rejection.
     */
    private static Properties request(URI uri, int maxBytes) throws IOException, InterruptedException {
        HttpResponse<InputStream> response = HTTP.send(HttpRequest.newBuilder(uri)
                .timeout(Duration.ofSeconds(20)).header("Accept", "application/xml").build(),
                HttpResponse.BodyHandlers.ofInputStream());
        try (InputStream input = response.body()) {
            if (response.statusCode() != 200) throw new IOException("Build API unavailable");
            byte[] bytes = input.readNBytes(maxBytes + 1);
            if (bytes.length > maxBytes) throw new IOException("Build response too large");
            Properties values = new Properties();
            // loadFromXML parses the java.util.Properties XML format.
            values.loadFromXML(new ByteArrayInputStream(bytes));
            return values;
        }
    }

    /**
     * A null, non-numeric or out-of-range value (both bounds inclusive) becomes an IOException.
     */
    private static int integer(String value, int minimum, int maximum) throws IOException {
        try {
            int result = Integer.parseInt(value);
            if (result >= minimum && result <= maximum) return result;
        } catch (NumberFormatException ignored) {
        }
        throw new IOException("Invalid number in build API");
    }

    /**
     * getPort() is -1 only when the URI names no port, so even an explicit ":443" is rejected.
     */
    private static boolean sameOrigin(URI uri) {
        return "https".equals(uri.getScheme()) && API.getHost().equals(uri.getHost())
                && uri.getPort() == -1 && uri.getUserInfo() == null;
    }

    /**
     * servers.dat is the only allowed top-level file; everything else must sit under mods/,
     * config/ or resourcepacks/ and be at most 230 characters.
     */
    private static boolean safePath(String path) {
        if (path.equals("servers.dat")) return true;
        if (path.length() > 230
                || !(path.startsWith("mods/") || path.startsWith("config/")
                || path.startsWith("resourcepacks/"))) return false;
        // The -1 limit keeps trailing empty segments, so "mods/" and "mods//a" fail as blank. The
        // checks also reject "." and "..", dot-prefixed names, names ending in a dot or space,
        // Windows device names such as "con" or "nul.txt", control characters and characters
        // Windows forbids, including backslash.
        for (String segment : path.split("/", -1)) {
            if (segment.isBlank() || segment.startsWith(".") || segment.endsWith(".")
                    || segment.endsWith(" ")
                    || segment.matches("(?i)(con|prn|aux|nul|com[1-9¹²³]|lpt[1-9¹²³])(\\..*)?")
                    || segment.codePoints().anyMatch(point -> point < 32 || point == 127
                    || "<>:\"|?*\\".indexOf(point) >= 0)) {
                return false;
            }
        }
        return true;
    }

    /** Creates a directory tree, refusing existing entries that are not real directories. */
    static void directories(Path directory) throws IOException {
        // Recursion stops at a null parent or at the filesystem root, so folders are created from
        // the top down.
        if (directory == null || directory.equals(directory.getRoot())) return;
        directories(directory.getParent());
        try {
            // Each folder is created one at a time so that every existing component is checked
            // without following links; a symlink to a folder is refused.
            Files.createDirectory(directory);
        } catch (FileAlreadyExistsException exists) {
            if (!Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)) {
                throw new IOException("Unsafe build directory", exists);
            }
        }
    }

    /**
     * Returns lowercase hex, the same format as the manifest hashes.
     */
    private static String hash(Path file) throws IOException {
        MessageDigest digest = sha256();
        try (DigestInputStream input = new DigestInputStream(
                Files.newInputStream(file, LinkOption.NOFOLLOW_LINKS), digest)) {
            input.transferTo(OutputStream.nullOutputStream());
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Every Java SE platform must support SHA-256, so the AssertionError is not expected to occur.
     */
    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException ex) {
            throw new AssertionError(ex);
        }
    }
}
