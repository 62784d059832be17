/*
 * Stores an uploaded file in the caller's StoreMan under a path built from a SHA-256 of its
 * content and the uploaded file name, and returns a Document that records that path, the hash and
 * the storage type. persistUploadedFiles hashes the file first because the hash is part of the
 * path. The config and factory given to the constructor are kept but not read by these methods.
 */
package ai.brivetix;

import ai.brivetix.config.YCrashBuddyConfig;
import ai.brivetix.dto.Document;
import ai.brivetix.factory.YCrashBuddyServiceFactory;

import com.renvalor.ycrash.storage.StoreMan;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps the files users upload to the assistant.
 */
public class YCrashBuddyService {

    private static final Logger logger = LogManager.getLogger(YCrashBuddyService.class);

    private final YCrashBuddyConfig config;
    private final YCrashBuddyServiceFactory factory;

    public YCrashBuddyService(YCrashBuddyConfig config, YCrashBuddyServiceFactory factory) {
        this.config = config;
        this.factory = factory;
    }

    /**
     * Copies the file into storage under ai-uploads/<sha256>/<name> and returns where it went.
     */
    public Document persistUploadedFiles(File file, String uploadedFileName, long size, StoreMan storeMan) throws IOException {
        String sha256 = sha256(file);
        // FilenameUtils.getName keeps only what follows the last / or \, so "C:\logs\gc.log"
        // becomes "gc.log" and the path becomes ai-uploads/<hash>/gc.log; the same content under
        // the same name always maps to the same path.
        String docPath = "ai-uploads/" + sha256 + "/" + FilenameUtils.getName(uploadedFileName);
        storeMan.store(docPath, file);
        // size is the caller's figure and is only logged here, never checked against the file.
        logger.info("Stored upload " + uploadedFileName + " (" + size + " bytes) at " + docPath);
        return new Document(docPath, sha256, storeMan.getStorageType());
    }

    private static String sha256(File file) throws IOException {
        try (InputStream in = Files.newInputStream(file.toPath())) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Reads in 8 KB chunks, so a large upload is never held in memory whole.
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                digest.update(buf, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // Formats each byte as two lowercase hex digits, so the 32-byte digest becomes 64
                // characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must support SHA-256, so this is reached only on a broken
            // runtime.
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }
}
