// Stand-in for the host's temp-file cache: saves a stream under java.io.tmpdir/hrbm-tempfiles and hands out a URL that reads it back until it expires.
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TempFileCache {
    private static final String URL_PREFIX = "/tempfile/download?id=";

    private final Path root = Paths.get(System.getProperty("java.io.tmpdir"), "hrbm-tempfiles");
    private final Map<String, Entry> entries = new ConcurrentHashMap<>();

    TempFileCache() {
    }

    /**
     * Copies the stream (and closes it) into the cache and returns a URL of the form
     * "/tempfile/download?id=...&name=..." that {@link #getInputStream(String)} reads for timeoutSeconds.
     */
    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        if (in == null) {
            throw new IllegalArgumentException("Temp file '" + name + "' has no stream");
        }
        if (timeoutSeconds <= 0) {
            throw new IllegalArgumentException("Temp file '" + name + "' needs a positive timeout, got " + timeoutSeconds);
        }
        String id = UUID.randomUUID().toString().replace("-", "");
        Path file = root.resolve(id);
        try (InputStream source = in) {
            Files.createDirectories(root);
            Files.copy(source, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException("Saving temp file '" + name + "' failed", e);
        }
        entries.put(id, new Entry(file, System.currentTimeMillis() + timeoutSeconds * 1000L));
        return URL_PREFIX + id + "&name=" + encode(name == null ? "" : name);
    }

    /** Opens the file behind a URL from {@link #saveAsUrl}; fails when the URL is unknown or expired. */
    public InputStream getInputStream(String url) {
        Entry entry = entry(url);
        try {
            return Files.newInputStream(entry.file);
        } catch (IOException e) {
            throw new UncheckedIOException("Reading temp file '" + url + "' failed", e);
        }
    }

    /** Whether the URL still reads a file. */
    public boolean exists(String url) {
        String id = idOf(url);
        Entry entry = id == null ? null : entries.get(id);
        return entry != null && !entry.expired();
    }

    private Entry entry(String url) {
        String id = idOf(url);
        Entry entry = id == null ? null : entries.get(id);
        if (entry == null) {
            throw new IllegalStateException("Unknown temp file URL '" + url + "'");
        }
        if (entry.expired()) {
            entries.remove(id);
            try {
                Files.deleteIfExists(entry.file);
            } catch (IOException ignored) {
                // the entry is gone either way
            }
            throw new IllegalStateException("Temp file URL '" + url + "' has expired");
        }
        return entry;
    }

    private static String idOf(String url) {
        if (url == null) {
            return null;
        }
        int at = url.indexOf(URL_PREFIX);
        if (at < 0) {
            return null;
        }
        String rest = url.substring(at + URL_PREFIX.length());
        int amp = rest.indexOf('&');
        return amp < 0 ? rest : rest.substring(0, amp);
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final class Entry {
        private final Path file;
        private final long expiresAt;

        private Entry(Path file, long expiresAt) {
            this.file = file;
            this.expiresAt = expiresAt;
        }

        private boolean expired() {
            return System.currentTimeMillis() > expiresAt;
        }
    }
}
