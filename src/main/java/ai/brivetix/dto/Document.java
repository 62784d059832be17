/*
 * Records where persistUploadedFiles put an upload: the storage path, the content hash that is
 * part of that path, and the StoreMan storage type, all fixed at construction.
 */
package ai.brivetix.dto;

/**
 * A file kept in storage: its path there, its SHA-256 and the kind of storage holding it.
 */
public class Document {
    private final String docPath;
    private final String sha256;
    private final String storageType;

    public Document(String docPath, String sha256, String storageType) {
        this.docPath = docPath;
        this.sha256 = sha256;
        this.storageType = storageType;
    }

    public String getDocPath() {
        return docPath;
    }

    public String getSha256() {
        return sha256;
    }

    public String getStorageType() {
        return storageType;
    }
}
