/*
 * Opens a URI in a browser or a folder in the platform's file handler. On macOS every request goes
 * to /usr/bin/open. Elsewhere the AWT Desktop API is tried first, and on Linux "gio open" and then
 * xdg-open follow, with each failure attached to the first exception. run launches all commands
 * and counts a process still running after a second as launched.
 */
import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/** Opens URIs and folders with the desktop handler, falling back to system commands. */
final class SystemOpen {
    private SystemOpen() {}

    static void browse(URI uri) throws IOException { open(uri, Desktop.Action.BROWSE); }
    static void folder(Path path) throws IOException {
        open(path.toAbsolutePath().toUri(), Desktop.Action.OPEN);
    }

    static boolean isMac() {
        // A missing os.name counts as not macOS.
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        return os.startsWith("mac") || os.startsWith("darwin");
    }

    static void macApp(Path app) throws IOException {
        run(List.of("/usr/bin/open", app.toAbsolutePath().toString()));
    }

    private static void open(URI uri, Desktop.Action action) throws IOException {
        if (isMac()) {
            // OPEN passes a filesystem path and BROWSE passes the URI string.
            run(List.of("/usr/bin/open", action == Desktop.Action.OPEN ? Path.of(uri).toString()
                    : uri.toASCIIString()));
            return;
        }
        // Stays the thrown error when Desktop cannot handle the action; an IOException from
        // Desktop replaces it, while an UnsupportedOperationException is attached to it.
        IOException first = new IOException("No desktop handler for " + action);
        if (Desktop.isDesktopSupported()) {
            Desktop desktop = Desktop.getDesktop();
            if (desktop.isSupported(action)) {
                try {
                    if (action == Desktop.Action.OPEN) desktop.open(new File(uri));
                    else desktop.browse(uri);
                    return;
                } catch (IOException e) {
                    first = e;
                } catch (UnsupportedOperationException e) {
                    first.addSuppressed(e);
                }
            }
        }
        // Only Linux falls back to commands.
        if (!System.getProperty("os.name").toLowerCase(Locale.ROOT).startsWith("linux")) throw first;
        String target = uri.toASCIIString();
        for (List<String> command : List.of(List.of("gio", "open", target), List.of("xdg-open", target))) {
            try {
                run(command);
                return;
            } catch (IOException e) {
                // run sets the interrupt flag, so an interrupted launch stops the remaining
                // attempts.
                if (Thread.currentThread().isInterrupted()) throw e;
                first.addSuppressed(e);
            }
        }
        throw first;
    }

    private static void run(List<String> command) throws IOException {
        Process process = new ProcessBuilder(command)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
        try {
            // A process still running after a second is treated as a successful launch.
            if (process.waitFor(1, TimeUnit.SECONDS) && process.exitValue() != 0)
                throw new IOException("System opener exited with " + process.exitValue());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while opening a system resource", e);
        }
    }
}
