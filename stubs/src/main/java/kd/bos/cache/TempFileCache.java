// Stand-in for the host platform: keeps uploaded/exported bytes in a temp folder and hands out a URL with id=...
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.UUID;

public class TempFileCache {
    static final TempFileCache INSTANCE = new TempFileCache();
    private static Path folder;

    public static synchronized void reset() {
        if (folder != null) {
            try (var files = Files.walk(folder)) {
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            folder = null;
        }
    }

    private static synchronized Path folder() throws IOException {
        if (folder == null) {
            folder = Files.createTempDirectory("tempfile");
        }
        return folder;
    }

    /**
     * The timeout argument is ignored here, so saved files stay until reset(), unlike the
     * platform's cache, which drops them once the timeout passes.
     */
    public String saveAsUrl(String name, InputStream in, int timeout) {
        try {
            String id = UUID.randomUUID().toString().replace("-", "");
            Path dir = Files.createDirectories(folder().resolve(id));
            Files.copy(in, dir.resolve(name));
            return "tempfile/download.do?configKey=redis.serversForCache&id=" + id;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The bytes saved under the URL's id. */
    public InputStream getInputStream(String url) {
        try (var files = Files.list(folder().resolve(url.substring(url.indexOf("id=") + 3)))) {
            return Files.newInputStream(files.findFirst().orElseThrow());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
