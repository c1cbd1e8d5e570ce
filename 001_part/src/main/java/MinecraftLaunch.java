/*
 * Builds and starts the game process for an installed version. start requires a current session,
 * checks the version metadata against its stored SHA-1, prepares a Java runtime, and asks command
 * for the full command line. command walks the manifest's libraries through allowed, builds the
 * class path, unpacks native libraries into a fresh temporary directory, then fills a table of
 * placeholder values that resolve substitutes into each argument. Optional Appearance arguments
 * are spliced in right after the Java executable. The launch owns the temporary directory: it is
 * deleted when the process exits, or at once if the process never starts.
 */
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

/** Launches an installed Minecraft version. */
final class MinecraftLaunch {
  /**
   * Matches ${name} tokens; group 1 is the key looked up in the values table, so ${version_name}
   * looks up version_name.
   */
  private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)}");

  // Optional cosmetic selections. An unsupported version or a missing
  // resource leaves the launch unchanged.
  record Appearance(String skin, String cape) {
    /**
     * Cosmetic arguments are produced only for this exact version id; any other id yields none.
     */
    private static final String SUPPORTED = "1.21.4";

    /**
     * Copies the chosen textures into the temporary directory and returns JVM arguments that point
     * to them, led by a -javaagent option for the bundled agent JAR. Returns an empty list when
     * the version differs, when neither texture resource exists, or when the agent resource is
     * absent, so texture properties are never returned without the agent.
     */
    private List<String> arguments(String version, Path temporary) throws IOException {
      if (!SUPPORTED.equals(version)) return List.of();
      final List<String> arguments = new ArrayList<>(2);
      copyTexture(arguments, temporary, "skin", skin);
      copyTexture(arguments, temporary, "cape", cape);
      if (arguments.isEmpty()) return List.of();
      
      try (var stream = MinecraftLaunch.class.getResourceAsStream("/minecraft-cosmetics.jar")) {
        if (stream == null) return List.of();
        final Path agent = temporary.resolve("minecraft-cosmetics.jar");
        Files.copy(stream, agent);
        // Index 0 puts the agent option ahead of the texture properties, giving for example
        // -javaagent:..., -Dplaygame.cosmetics.skin=..., -Dplaygame.cosmetics.cape=....
        arguments.add(0, "-javaagent:" + agent);
        return arguments;
      }
    }
    private static void copyTexture(List<String> arguments, Path temporary, String kind,
        String identifier) throws IOException {
      // Identifiers are limited to 1 to 48 lowercase letters, digits or hyphens, so the resource
      // name cannot contain slashes or dots; null or anything else is skipped without error.
      if (identifier == null || !identifier.matches("[a-z0-9-]{1,48}")) return;
      try (var stream = MinecraftLaunch.class.getResourceAsStream("/" + kind + '-' + identifier + ".image")) {
        if (stream == null) return;
        final Path texture = temporary.resolve(kind + ".png");
        // Files.copy without options throws if the file already exists; start catches that
        // IOException and launches with no cosmetics at all.
        Files.copy(stream, texture);
        arguments.add("-Dplaygame.cosmetics." + kind + '=' + texture);
      }
    }
  }

  private MinecraftLaunch() {}

  static Process start(MinecraftVersions.Version version, MinecraftAccount.Session session)
      throws IOException, InterruptedException {
    return start(version, session, null);
  }

  /**
   * The metadata bytes are re-hashed and must equal the hash recorded in version, so a manifest
   * edited after install is refused before any of its contents are used.
   */
  static Process start(MinecraftVersions.Version version, MinecraftAccount.Session session,
      Appearance appearance) throws IOException, InterruptedException {
    if (session == null || !session.current()) throw new IOException("A verified Minecraft session is required");
    final String id = version.id();
    final var metadata = Files.readAllBytes(
        MinecraftVersions.safeTarget("versions/" + id + '/' + id + ".json"));
    if (!version.hash().equals(MinecraftRuntime.sha1(metadata)))
      throw new IOException("Version metadata changed; reinstall the version");
    final JsonObject manifest = JsonParser.parseString(new String(metadata, StandardCharsets.UTF_8)).getAsJsonObject();
    final Path javaExecutable = MinecraftRuntime.prepare(manifest);
    // Runtime preparation can take a while; an interrupt during it ends the launch here, before
    // any directory is created.
    if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
    final Path directory = MinecraftVersions.safeTarget("game");
    Files.createDirectories(directory);
    // A new directory for every launch, so concurrent launches do not share native files; the
    // cosmetic files are written here as well.
    final var natives = Files.createTempDirectory("play-game-minecraft-");
    // Stays false until the process has started, so the finally block deletes the temporary
    // directory on any exception; after a successful start, deletion is left to the exit hook.
    var spawned = false;
    try {
      final List<String> command = command(javaExecutable, manifest, id, directory, natives, session);
      if (appearance != null) {
        try {
          // Inserted at index 1, right after the Java executable, so the agent and properties
          // reach the JVM instead of being passed to the game.
          command.addAll(1, appearance.arguments(id, natives));
        } catch (IOException ignored) {
          // An invalid optional cosmetic must not make Minecraft unplayable.
        }
      }
      // Output and error are discarded, so nothing has to read the child's streams for it to keep
      // running.
      final Process process = new ProcessBuilder(command).directory(directory.toFile())
          .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
      spawned = true;
      process.onExit().thenRun(() -> removeNatives(natives));
      return process;
    } finally {
      if (!spawned) removeNatives(natives);
    }
  }

  /**
   * Assembles, in order: Java executable, JVM arguments, -Xmx2G, the optional logging argument,
   * the main class, then the game arguments. Manifests with an arguments object supply their own
   * jvm and game arrays; manifests with only minecraftArguments get a fixed library-path and -cp
   * pair plus a split argument string. Throws when a library or the version JAR is missing or when
   * an argument names an unknown placeholder.
   */
  static List<String> command(Path javaExecutable, JsonObject manifest, String id, Path directory,
      Path natives, MinecraftAccount.Session session)
      throws IOException {
    final List<String> classPath = new ArrayList<>();
    for (var element : manifest.getAsJsonArray("libraries")) {
      final JsonObject library = element.getAsJsonObject();
      // Libraries excluded by OS rules, or without download information, add nothing to the class
      // path or the natives.
      if (!allowed(library)) continue;
      final JsonObject downloads = library.getAsJsonObject("downloads");
      if (downloads == null) continue;
      if (downloads.has("artifact")) classPath.add(libraryPath(downloads.getAsJsonObject("artifact")).toString());
      final JsonObject nativeKeys = library.getAsJsonObject("natives");
      // Natives apply only when the library names a classifier for this OS and the download lists
      // classifiers; for example, natives-windows-${arch} becomes natives-windows-64 when os.arch
      // is amd64.
      if (nativeKeys != null && nativeKeys.has(os()) && downloads.has("classifiers")) {
        final String bits = System.getProperty("os.arch").contains("64") ? "64" : "32";
        final String classifier = nativeKeys.get(os()).getAsString().replace("${arch}", bits);
        final JsonObject nativeArtifact = downloads.getAsJsonObject("classifiers").getAsJsonObject(classifier);
        if (nativeArtifact != null) extractNatives(libraryPath(nativeArtifact), natives);
      }
    }
    // The version JAR goes last on the class path, after all libraries.
    final Path jar = MinecraftVersions.safeTarget("versions/" + id + '/' + id + ".jar");
    if (!Files.isRegularFile(jar)) throw new IOException("Minecraft version JAR is missing");
    classPath.add(jar.toString());
    final Path assets = MinecraftVersions.safeTarget("assets");
    // An empty index name makes legacyAssets return the assets root unchanged.
    final String assetIndex = manifest.has("assetIndex") ? manifest.getAsJsonObject("assetIndex").get("id").getAsString() : "";
    final Path legacyAssets = legacyAssets(assetIndex, directory, assets);
    final Map<String, String> values = new HashMap<>();
    values.put("auth_player_name", session.name());
    values.put("auth_uuid", session.uuid());
    values.put("auth_access_token", session.token());
    // Joins the token and the UUID as token:<token>:<uuid> for arguments that expect a single
    // session string.
    values.put("auth_session", "token:" + session.token() + ':' + session.uuid());
    values.put("auth_xuid", session.xuid());
    values.put("clientid", session.clientId());
    values.put("user_type", "msa");
    values.put("user_properties", "{}");
    values.put("version_name", id);
    values.put("version_type", manifest.has("type") ? manifest.get("type").getAsString() : "release");
    values.put("game_directory", directory.toString());
    values.put("assets_root", assets.toString());
    values.put("assets_index_name", assetIndex);
    values.put("game_assets", legacyAssets.toString());
    values.put("natives_directory", natives.toString());
    values.put("launcher_name", "Play-Game");
    values.put("launcher_version", "1");
    values.put("classpath", String.join(File.pathSeparator, classPath));
    values.put("classpath_separator", File.pathSeparator);
    values.put("library_directory", MinecraftVersions.safeTarget("libraries").toString());

    final List<String> command = new ArrayList<>();
    command.add(javaExecutable.toString());
    final JsonObject arguments = manifest.getAsJsonObject("arguments");
    // Without an arguments object the JVM options are fixed: the library path points to the
    // extracted natives and -cp gets the class path built above.
    if (arguments == null) {
      command.add("-Djava.library.path=" + natives);
      command.add("-cp");
      command.add(values.get("classpath"));
    } else {
      append(command, arguments.getAsJsonArray("jvm"), values);
      append(command, arguments.getAsJsonArray("default-user-jvm"), values);
    }
    command.add("-Xmx2G");
    final JsonObject logging = manifest.getAsJsonObject("logging");
    if (logging != null && logging.has("client")) {
      final JsonObject client = logging.getAsJsonObject("client");
      final Path config = MinecraftVersions.safeTarget("assets/log_configs/"
          + client.getAsJsonObject("file").get("id").getAsString());
      // The logging argument is added only if the config file exists locally, with ${path}
      // replaced by its location; it bypasses resolve, so other tokens in it stay as written.
      if (Files.isRegularFile(config)) command.add(client.get("argument").getAsString()
          .replace("${path}", config.toString()));
    }
    command.add(manifest.get("mainClass").getAsString());
    // For the legacy string, splitting on whitespace happens before substitution, so a value that
    // contains spaces still stays one argument.
    if (arguments != null) append(command, arguments.getAsJsonArray("game"), values);
    else
      for (var argument : manifest.get("minecraftArguments").getAsString().trim().split("\\s+"))
        command.add(resolve(argument, values));
    return command;
  }

  /**
   * Resolves a download entry's path under libraries and requires the file to exist, so a partial
   * install fails the launch instead of starting with a short class path.
   */
  private static Path libraryPath(JsonObject artifact) throws IOException {
    final Path file = MinecraftVersions.safeTarget("libraries/" + artifact.get("path").getAsString());
    if (!Files.isRegularFile(file)) throw new IOException("A Minecraft library is missing");
    return file;
  }

  /**
   * Returns the directory used for game_assets. Ordinary indexes use the assets root; indexes
   * marked virtual or map_to_resources get a tree of named files copied from the hash-named object
   * store, under assets/virtual/<index> or under the game directory's resources folder
   * respectively. Files that already exist are kept, so repeated launches copy only what is
   * missing.
   */
  private static Path legacyAssets(String assetIndex, Path directory, Path assets) throws IOException {
    if (assetIndex.isEmpty()) return assets;
    final Path indexPath = MinecraftVersions.safeTarget("assets/indexes/" + assetIndex + ".json");
    if (!Files.isRegularFile(indexPath)) return assets;
    final JsonObject index = JsonParser.parseString(new String(Files.readAllBytes(indexPath), StandardCharsets.UTF_8)).getAsJsonObject();
    final boolean virtual = index.has("virtual") && index.get("virtual").getAsBoolean();
    final boolean mapResources = index.has("map_to_resources") && index.get("map_to_resources").getAsBoolean();
    if (!virtual && !mapResources) return assets;
    final Path legacy = virtual ? MinecraftVersions.safeTarget("assets/virtual/" + assetIndex) : directory.resolve("resources");
    for (var entry : index.getAsJsonObject("objects").entrySet()) {
      final String hash = entry.getValue().getAsJsonObject().get("hash").getAsString();
      // The hash must be 40 lowercase hex characters before it becomes part of a path, and the key
      // must normalise to a path strictly inside the legacy directory, so a key such as ../x is
      // rejected.
      if (!hash.matches("[a-f0-9]{40}")) throw new IOException("Invalid legacy asset checksum");
      final Path target = legacy.resolve(entry.getKey()).normalize();
      if (!target.startsWith(legacy) || target.equals(legacy)) throw new IOException("Invalid legacy asset path");
      // Objects are stored in a folder named by the first two hash characters; for example, hash
      // ab12... is read from objects/ab/ab12....
      final Path source = assets.resolve("objects").resolve(hash.substring(0, 2)).resolve(hash);
      if (!Files.exists(target)) {
        Files.createDirectories(target.getParent());
        try {
          Files.copy(source, target);
        } catch (FileAlreadyExistsException ignored) {
          // The asset was copied in the meantime.
        }
      }
    }
    return legacy;
  }

  /**
   * Unpacks every file entry except those under META-INF into directory, keeping each entry's
   * relative path; an entry that would land outside the directory, or on it, aborts the launch.
   * REPLACE_EXISTING lets a later native JAR overwrite a same-named file from an earlier one.
   */
  private static void extractNatives(Path jar, Path directory) throws IOException {
    try (var archive = new ZipFile(jar.toFile())) {
      final var entries = archive.entries();
      while (entries.hasMoreElements()) {
        final var entry = entries.nextElement();
        if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
        final Path target = directory.resolve(entry.getName()).normalize();
        if (!target.startsWith(directory) || target.equals(directory))
          throw new IOException("Unsafe native library path");
        Files.createDirectories(target.getParent());
        try (var input = archive.getInputStream(entry)) {
          Files.copy(input, target, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
  }

  /**
   * Walked paths sorted in reverse put children before their parents, so each directory is already
   * empty when it is deleted; failures are ignored.
   */
  private static void removeNatives(Path directory) {
    try (var paths = Files.walk(directory)) {
      for (var path : paths.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(path);
    } catch (IOException ignored) {
      // Temporary native files are recreated for every launch.
    }
  }

  /**
   * Maps os.name to the manifest's OS names; for example, Mac OS X gives osx, and anything that is
   * neither Windows nor Mac, including an empty name, gives linux.
   */
  static String os() {
    final String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
    return name.startsWith("windows") ? "windows" : name.contains("mac") || name.contains("darwin")
        ? "osx" : "linux";
  }

  /**
   * With no rules the item is allowed; otherwise it starts disallowed, and each rule whose
   * conditions match sets the result from its action, so the last matching rule decides. An os
   * condition fails if the name differs from os(), or if the arch or version regex finds no match
   * in the system property. Rules that require any feature to be true are skipped, since no
   * features are turned on.
   */
  static boolean allowed(JsonObject object) {
    final JsonArray rules = object.getAsJsonArray("rules");
    if (rules == null) return true;
    var allowed = false;
    for (var element : rules) {
      final JsonObject rule = element.getAsJsonObject();
      final JsonObject matcher = rule.getAsJsonObject("os");
      if (matcher != null && ((matcher.has("name") && !os().equals(matcher.get("name").getAsString()))
          || (matcher.has("arch") && !Pattern.compile(matcher.get("arch").getAsString())
              .matcher(System.getProperty("os.arch")).find())
          || (matcher.has("version") && !Pattern.compile(matcher.get("version").getAsString())
              .matcher(System.getProperty("os.version")).find()))) continue;
      final JsonObject features = rule.getAsJsonObject("features");
      if (features != null && features.entrySet().stream().anyMatch(entry -> entry.getValue().getAsBoolean())) continue;
      // A later match overrides an earlier one; for example, allow followed by a disallow for osx
      // gives false only on osx.
      allowed = "allow".equals(rule.get("action").getAsString());
    }
    return allowed;
  }

  /**
   * Plain strings are appended after substitution; objects are guarded by their rules, and their
   * value is either one string or a nested array that is appended recursively. A null array adds
   * nothing.
   */
  private static void append(List<String> output, JsonArray arguments, Map<String, String> values)
      throws IOException {
    if (arguments == null) return;
    for (var argument : arguments) {
      if (argument.isJsonPrimitive()) {
        output.add(resolve(argument.getAsString(), values));
        continue;
      }
      final JsonObject rule = argument.getAsJsonObject();
      if (!allowed(rule)) continue;
      final JsonElement value = rule.get("value");
      if (value.isJsonArray()) append(output, value.getAsJsonArray(), values);
      else output.add(resolve(value.getAsString(), values));
    }
  }

  /**
   * Replaces every ${name} with its value; for example, -Djava.library.path=${natives_directory}
   * gets the natives path. An unknown name aborts the launch instead of leaving the token in the
   * argument, and quoteReplacement keeps any $ or \ in a value literal.
   */
  private static String resolve(String value, Map<String, String> values) throws IOException {
    final Matcher matcher = PLACEHOLDER.matcher(value);
    final StringBuilder resolved = new StringBuilder();
    while (matcher.find()) {
      final String replacement = values.get(matcher.group(1));
      if (replacement == null)
        throw new IOException("Unsupported launch argument: " + matcher.group(1));
      matcher.appendReplacement(resolved, Matcher.quoteReplacement(replacement));
    }
    return matcher.appendTail(resolved).toString();
  }
}
