/*
 * Downloads a pack archive from an https link into an install workspace. Redirects are followed by
 * hand so every hop must again be https with a host and no user info. The body is copied in
 * chunks under the same 2 GiB budget PackInstall uses, with progress from 0 to 100 while the
 * length is known and -1 while it is not, and interruption is checked between chunks. A body that
 * does not start like a ZIP archive, such as a web page, ends in NotArchive.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.IntConsumer;

/** Fetches a pack archive for PackInstall. */
final class PackDownload {
    /** The download is not a ZIP or MRPACK archive. */
    static final class NotArchive extends IOException {
        NotArchive() {
            super("Not a ZIP archive");
        }
    }

    /** The same budget PackInstall gives one install. */
    private static final long MAX_SIZE = 2L * 1024 * 1024 * 1024;
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    private PackDownload() {
    }

    static Path fetch(String url, Path workspace, String profile, IntConsumer progress)
            throws IOException, InterruptedException {
        URI uri;
        try {
            uri = URI.create(url.strip());
        } catch (IllegalArgumentException e) {
            throw new IOException("Invalid pack URL", e);
        }
        for (int attempt = 0; attempt <= 5; attempt++) {
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null) {
                throw new IOException("Invalid pack URL");
            }
            HttpResponse<InputStream> response = HTTP.send(HttpRequest.newBuilder(uri)
                    .timeout(Duration.ofMinutes(3)).build(), HttpResponse.BodyHandlers.ofInputStream());
            int status = response.statusCode();
            if (status >= 300 && status < 400) {
                response.body().close();
                uri = uri.resolve(response.headers().firstValue("Location")
                        .orElseThrow(() -> new IOException("Missing redirect location")));
                continue;
            }
            if (status != 200) {
                response.body().close();
                throw new IOException("Pack download failed with HTTP " + status);
            }
            long length = response.headers().firstValueAsLong("Content-Length").orElse(-1);
            if (length > MAX_SIZE) {
                response.body().close();
                throw new IOException("Pack archive too large");
            }
            Path target = workspace.resolve(profile + ".zip");
            try (InputStream in = response.body(); OutputStream out = Files.newOutputStream(target)) {
                byte[] head = in.readNBytes(4);
                // A ZIP starts with a local file header, or with the end record when it is empty.
                if (head.length < 4 || head[0] != 'P' || head[1] != 'K'
                        || !(head[2] == 3 && head[3] == 4 || head[2] == 5 && head[3] == 6)) {
                    throw new NotArchive();
                }
                out.write(head);
                long copied = head.length;
                byte[] buffer = new byte[1 << 16];
                int read;
                progress.accept(length > 0 ? (int) (copied * 100 / length) : -1);
                while ((read = in.read(buffer)) != -1) {
                    if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
                    copied += read;
                    if (copied > MAX_SIZE) throw new IOException("Pack archive too large");
                    out.write(buffer, 0, read);
                    progress.accept(length > 0 ? (int) (Math.min(copied, length) * 100 / length) : -1);
                }
            }
            return target;
        }
        throw new IOException("Too many redirects");
    }
}
