// Stand-in for the host's file service factory: one file service over a fresh folder java.io.tmpdir/hrbm-files* per JVM.
package kd.bos.fileservice;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class FileServiceFactory {
    private static final FileService ATTACHMENT_FILE_SERVICE = new FolderFileService(newRoot());

    /** A fresh folder per JVM under java.io.tmpdir, so stored files live as long as the JVM's other state. */
    private static Path newRoot() {
        try {
            return Files.createTempDirectory("hrbm-files");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private FileServiceFactory() {
    }

    public static FileService getAttachmentFileService() {
        return ATTACHMENT_FILE_SERVICE;
    }

    /** Paths are slash-separated and relative to the root folder; ".." segments are refused. */
    static final class FolderFileService implements FileService {
        private final Path root;

        FolderFileService(Path root) {
            this.root = root.toAbsolutePath().normalize();
        }

        private Path resolve(String path) {
            if (path == null || path.trim().isEmpty()) {
                throw new IllegalArgumentException("File path is empty");
            }
            String rel = path.replace('\\', '/');
            while (rel.startsWith("/")) {
                rel = rel.substring(1);
            }
            Path file = root.resolve(rel).normalize();
            if (!file.startsWith(root) || file.equals(root)) {
                throw new IllegalArgumentException("File path '" + path + "' is outside the file service");
            }
            return file;
        }

        private String toPath(Path file) {
            return "/" + root.relativize(file).toString().replace(File.separatorChar, '/');
        }

        @Override
        public synchronized String upload(FileItem item) {
            if (item.getInputStream() == null) {
                throw new IllegalArgumentException("File item '" + item.getPath() + "' has no stream");
            }
            Path file = resolve(item.getPath());
            if (Files.exists(file) && item.isCreateNewFileWhenExists()) {
                file = freePath(file);
            }
            try (InputStream in = item.getInputStream()) {
                Files.createDirectories(file.getParent());
                Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new UncheckedIOException("Upload to '" + item.getPath() + "' failed", e);
            }
            return toPath(file);
        }

        /** "a.xlsx" taken gives "a(1).xlsx", then "a(2).xlsx", ... */
        private static Path freePath(Path file) {
            String name = file.getFileName().toString();
            int dot = name.lastIndexOf('.');
            String base = dot > 0 ? name.substring(0, dot) : name;
            String ext = dot > 0 ? name.substring(dot) : "";
            for (int i = 1; ; i++) {
                Path candidate = file.resolveSibling(base + "(" + i + ")" + ext);
                if (!Files.exists(candidate)) {
                    return candidate;
                }
            }
        }

        @Override
        public InputStream getInputStream(String path) {
            Path file = resolve(path);
            if (!Files.isRegularFile(file)) {
                throw new IllegalStateException("No file stored under '" + path + "'");
            }
            try {
                return Files.newInputStream(file);
            } catch (IOException e) {
                throw new UncheckedIOException("Reading '" + path + "' failed", e);
            }
        }

        @Override
        public boolean exists(String path) {
            return Files.isRegularFile(resolve(path));
        }
    }
}
