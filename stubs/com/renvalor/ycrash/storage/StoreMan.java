// Stand-in for the maker's storage service com.renvalor.ycrash.storage.StoreMan (not available
// here): stored files live in one folder on disk. Setting: system property "yc.storage.dir" or
// environment variable YC_STORAGE_DIR, "<java.io.tmpdir>/yc-storage" by default. Paths are
// relative to that folder and may not leave it.
package com.renvalor.ycrash.storage;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public final class StoreMan {

    public static final String STORAGE_TYPE = "DISK";

    private final Path root;

    private StoreMan(Path root) {
        this.root = root;
    }

    public static StoreMan getInstance(HttpServletRequest request) {
        String dir = System.getProperty("yc.storage.dir", System.getenv("YC_STORAGE_DIR"));
        if (dir == null || dir.trim().isEmpty()) {
            dir = System.getProperty("java.io.tmpdir") + File.separator + "yc-storage";
        }
        return new StoreMan(Paths.get(dir).toAbsolutePath().normalize());
    }

    /**
     * The lines of a stored file, or null when it is absent, unreadable or outside the folder.
     */
    public List<String> read(String path) {
        try {
            Path file = resolve(path);
            return Files.isRegularFile(file) ? Files.readAllLines(file, StandardCharsets.UTF_8) : null;
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Copies a file into storage under path and returns that path.
     */
    public String store(String path, File source) throws IOException {
        Path target = resolve(path);
        Files.createDirectories(target.getParent());
        Files.copy(source.toPath(), target, StandardCopyOption.REPLACE_EXISTING);
        return path;
    }

    public String getStorageType() {
        return STORAGE_TYPE;
    }

    private Path resolve(String path) {
        Path file = root.resolve(path).normalize();
        if (!file.startsWith(root)) {
            throw new IllegalArgumentException("Path leaves the storage folder: " + path);
        }
        return file;
    }
}
