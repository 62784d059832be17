/*
 * Carries one upload through analysis: its content stream, name and size, plus the log type and
 * compression type chosen for it. The detector fills it through the full constructor, and the
 * analysis service reads it to decide validity, the size limit, the endpoint and the
 * Content-Encoding header.
 */
package ai.brivetix.analysis;

import java.io.InputStream;

import javax.servlet.http.Part;

public class FileAnalysisRequest {
    private InputStream is;
    private String fileName;
    private LogFileType logType;
    private CompressionType compressionType;
    private long fileSize;

    public FileAnalysisRequest() {
    }

    public FileAnalysisRequest(InputStream is, String fileName, long fileSize, LogFileType logType, CompressionType compressionType) {
        this.is = is;
        this.fileName = fileName;
        this.logType = logType;
        this.compressionType = compressionType;
        this.fileSize = fileSize;
    }


    // Getters
    public InputStream getInputStream() {
        return is;
    }
    public String getFileName() {
        return fileName;
    }
    public LogFileType getLogType() {
        return logType;
    }
    public CompressionType getCompressionType() {
        return compressionType;
    }
    public long getFileSize() {
        return fileSize;
    }
    public boolean isCompressed() {
        // Needs compressionType to be set. After the no-argument constructor, without a call to
        // setCompressionType, it is null and this call throws NullPointerException.
        return compressionType.isCompressed();
    }
    public boolean isValidForAnalysis() {
        // Only UNKNOWN is rejected, so a log type left null still counts as valid.
        return logType != LogFileType.UNKNOWN;
    }

    // Setters
    public void setInputStream(InputStream is) {
        this.is = is;
    }
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
    public void setLogType(LogFileType logType) {
        this.logType = logType;
    }
    public void setCompressionType(CompressionType compressionType) {
        this.compressionType = compressionType;
    }
    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * Splits the Content-Disposition header on ';' and takes the first parameter starting with
     * filename, keeping what follows its first '=' with all double quotes removed;
     * filename="gc.log" gives gc.log. A missing header or parameter gives unknown.
     */
    private String getSubmittedFileName(Part part) {
        String header = part.getHeader("content-disposition");
        if (header == null) return "unknown";
        for (String headerPart : header.split(";")) {
            headerPart = headerPart.trim();
            if (headerPart.startsWith("filename")) {
                return headerPart.substring(headerPart.indexOf('=') + 1).replace("\"", "");
            }
        }
        return "unknown";
    }

    @Override
    public String toString() {
        return String.format("FileAnalysisRequest{fileName='%s', logType=%s, compressionType=%s, fileSize=%d}",
                fileName, logType, compressionType, fileSize);
    }
}
