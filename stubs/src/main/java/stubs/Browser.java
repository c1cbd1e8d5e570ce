/*
 * Stand-in for the user's web browser (a host program is not rebuilt), run by the stubs/browser
 * script that xdg-open starts through $BROWSER. It requests the URL the way a browser opens it,
 * following redirects, through the hosts file and trust store the script passes, so opening a
 * confirmation link confirms it at the stand-in. A file: URL is shown from the file system: 200
 * when the folder or file exists, 404 when it does not. Each visit is appended to the log named by
 * STUBS_BROWSER_LOG (default /tmp/stubs-browser.log) as "STATUS URL".
 */
package stubs;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;

/** Opens one URL and logs the answer's status. */
public final class Browser {
    private Browser() {
    }

    public static void main(String[] arguments) throws Exception {
        String log = System.getenv().getOrDefault("STUBS_BROWSER_LOG", "/tmp/stubs-browser.log");
        String line;
        int exit = 0;
        try {
            URI uri = URI.create(arguments[0]);
            int status;
            if ("file".equals(uri.getScheme())) {
                status = Files.exists(Path.of(uri)) ? 200 : 404;
                if (status == 404) exit = 1;
            } else {
                HttpClient client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL)
                        .connectTimeout(Duration.ofSeconds(5)).build();
                status = client.send(HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(10)).build(),
                        HttpResponse.BodyHandlers.discarding()).statusCode();
            }
            line = status + " " + arguments[0];
        } catch (IOException | IllegalArgumentException e) {
            line = "failed " + arguments[0] + " (" + e + ")";
            exit = 1;
        }
        Files.writeString(Path.of(log), line + System.lineSeparator(), StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        System.exit(exit);
    }
}
