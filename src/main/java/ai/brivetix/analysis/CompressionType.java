/*
 * Names each supported packing of an upload and pairs it with the Content-Encoding token it is
 * sent under. The tokens are fixed in the constants, and isCompressed treats every constant except
 * NONE as compressed.
 */
package ai.brivetix.analysis;

/**
 * How an upload is packed, as its extension tells, with the Content-Encoding token it is sent
 * under ("" for NONE).
 */
public enum CompressionType {
    NONE(""),
    ZIP("zip"),
    GZIP("gzip"),
    SEVEN_Z("7z"),
    XZ("xz"),
    Z("compress"),
    LZMA("lzma"),
    DEFLATE("deflate"),
    SZ("snappy"),
    LZ4("lz4"),
    ZSTD("zstd"),
    BZ2("bzip2"),
    TGZ("tgz"),
    TAR("tar"),
    /**
     * TGZ and TAR_GZ are separate constants with separate tokens, even though both name a gzipped
     * tar.
     */
    TAR_GZ("tar.gz");

    private final String contentEncoding;

    CompressionType(String contentEncoding) {
        this.contentEncoding = contentEncoding;
    }

    /**
     * Returns true for TAR as well, since only NONE counts as uncompressed.
     */
    public boolean isCompressed() {
        return this != NONE;
    }

    public String getContentEncoding() {
        return contentEncoding;
    }
}
