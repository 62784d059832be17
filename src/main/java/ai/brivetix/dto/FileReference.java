/*
 * Carries one uploaded file between the client and the chat. The servlet fills it by Gson from the
 * request's fileRefs array, so the JSON keys must match these public field names exactly as
 * spelled.
 */
package ai.brivetix.dto;

/**
 * One uploaded file as the chat refers to it: where the provider holds it (when it was sent there)
 * and where it is stored here.
 */
public class FileReference {
    public String provider;
    public String provideFileId;
    public String providerUri;
    public String httpUri;
    public String fileName;
    public String mime;
    public String state;
    public String filePath;
    public String sha256;
    public String ycStorageType;
    public long sizeBytes;
}
