/*
 * Decides how an uploaded byte array should be analysed. The name's extension, after any '-' or
 * '_' suffix is cut, fixes the compression type. Up to 50KB of text, decompressed for gzip or a
 * zip's first entry, then goes through a GC-log test, a thread-dump test and finally a heap-dump
 * extension check. The content tests try a parser-based check before regex and substring
 * fallbacks, and failures are logged rather than thrown. The result is a FileAnalysisRequest
 * wrapping a fresh stream over the same bytes.
 */
package ai.brivetix.analysis;

import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.parser.DiamondGCParserOrchestrator;
import com.renvalor.fastthread.parser.NewThreadDumpParser;
import com.renvalor.util.ExceptionUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import javax.servlet.http.Part;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileTypeDetector {
    private static final Logger logger = LogManager.getLogger(FileTypeDetector.class);

    /**
     * A GC keyword and a later whole number directly before ms must sit on one line, since '.'
     * does not cross line breaks. In "GC(0) Pause Young (Normal) 24M->4M(256M) 5.123ms" the
     * keyword GC matches, and 123ms satisfies the time part because the dot before it gives a word
     * boundary.
     */
    private static final Pattern GC_LOG_PATTERN = Pattern.compile(
            "\\b(GC|Full GC|ParNew|ConcurrentMarkSweep|G1|ZGC|Shenandoah|GC\\(|Full GC\\(|GC\\(Allocation Failure\\))\\b.*\\b\\d+\\s*ms\\b",
            Pattern.CASE_INSENSITIVE
    );
    /**
     * One keyword anywhere is enough, and matching ignores case, so plain text such as "waiting
     * for input" already matches.
     */
    private static final Pattern THREAD_DUMP_PATTERN = Pattern.compile(
            "\\b(Full thread dump|Thread dump|Deadlock|BLOCKED|WAITING|TIMED_WAITING|java\\.lang\\.Thread\\.State|Thread-\\d+|\\\"main\\\"|\\\"Reference Handler\\\")\\b",
            Pattern.CASE_INSENSITIVE
    );

    /**
     * Detects file type and compression type for a given file.
     *
     * @param uploadedFileName the name of the file to analyze
     * @param fileSize         the size of the file in bytes
     * @param fileContent      the content of the file as a byte array
     * @return FileAnalysisRequest containing the detection results
     */
    public FileAnalysisRequest detectFileTypeAndCompression(String uploadedFileName, long fileSize, byte[] fileContent) {
        try {
            // A null or empty name gives an empty extension, which maps to NONE and leaves typing
            // to the content tests.
            String extension = getFileExtension(uploadedFileName).toLowerCase();
            CompressionType compression = detectCompressionType(extension);
            InputStream detectionStream = new ByteArrayInputStream(fileContent);
            LogFileType logType = detectLogFileType(extension, compression, detectionStream);
            logger.info("File type detection completed: fileName='" + uploadedFileName +
                    "', extension='" + extension + "', logType=" + logType +
                    ", compression=" + compression);
            // A second stream over the same bytes is needed because extractFileLines reads and
            // closes the detection stream.
            InputStream requestStream = new ByteArrayInputStream(fileContent);
            return new FileAnalysisRequest(requestStream, uploadedFileName, fileSize, logType, compression);

        } catch (Exception e) {
            logger.error("Failed to detect file type and compression - " + ExceptionUtil.getBriefDetails(e));
            InputStream fallbackStream = new ByteArrayInputStream(fileContent);
            return new FileAnalysisRequest(fallbackStream, uploadedFileName, fileSize,
                    LogFileType.UNKNOWN, CompressionType.NONE);
        }
    }

    /**
     * Matches the whole extension string, so only the last suffix counts: heap.hprof.gz yields .gz
     * and GZIP. The .tar.gz case is reached only because getFileExtension returns it as one unit.
     */
    private CompressionType detectCompressionType(String extension) {
        // Check file extension for compression type
        switch (extension) {
            case ".zip":
                return CompressionType.ZIP;
            case ".gz":
            case ".pigz":
                return CompressionType.GZIP;
            case ".7z":
                return CompressionType.SEVEN_Z;
            case ".xz":
                return CompressionType.XZ;
            case ".z":
                return CompressionType.Z;
            case ".lzma":
                return CompressionType.LZMA;
            case ".deflate":
                return CompressionType.DEFLATE;
            case ".sz":
                return CompressionType.SZ;
            case ".lz4":
                return CompressionType.LZ4;
            case ".zstd":
                return CompressionType.ZSTD;
            case ".bz2":
                return CompressionType.BZ2;
            case ".tgz":
                return CompressionType.TGZ;
            case ".tar":
                return CompressionType.TAR;
            case ".tar.gz":
                return CompressionType.TAR_GZ;
            default:
                return CompressionType.NONE;
        }
    }


    /**
     * The GC test runs first and the heap-dump extension check last, so a .hprof, .bin or .phd
     * file is typed as a heap dump only when its text passes neither content test. A compressed
     * heap dump such as dump.hprof.gz has extension .gz and never reaches that check.
     */
    private LogFileType detectLogFileType(String extension, CompressionType compression, InputStream is) {
        try {
            // The content checks read a gzip file, or a zip file's first entry, uncompressed.
            if (compression == CompressionType.GZIP) {
                is = new GZIPInputStream(is);
            } else if (compression == CompressionType.ZIP) {
                ZipInputStream zipStream = new ZipInputStream(is);
                // Positions the stream at the first entry. For an archive with no entries this
                // returns null, reads then yield nothing, and no lines are found.
                zipStream.getNextEntry();
                is = zipStream;
            }
            // Only gzip and zip are unpacked; other compression types are tested as their raw
            // bytes decoded as UTF-8.
            List<String> content = extractFileLines(is);
            if (isGCLog(content)) {
                return LogFileType.GC_LOG;
            }
            if (isThreadDump(content)) {
                return LogFileType.THREAD_DUMP;
            }
            if (extension.equals(".hprof") ||
                    extension.equals(".bin") ||
                    extension.equals(".phd")) {
                return LogFileType.HEAP_DUMP;
            }
        } catch (Exception e) {
            // Read or decompression errors, such as a .gz name over bytes that are not gzip data,
            // end here with UNKNOWN.
            logger.error("Failed to detect log file - " + ExceptionUtil.getDetails(e));
        }
        return LogFileType.UNKNOWN;
    }

    /**
     * True if the GC parser finds any event. Otherwise false for a thread dump, and true if the
     * case-insensitive pattern matches, or if the text merely contains both "GC" and "ms"
     * (case-sensitive). Parser failures are swallowed so the text tests still run.
     */
    private boolean isGCLog(List<String> lines) {
        try {
            DiamondGCParserOrchestrator orchestrator = new DiamondGCParserOrchestrator();
            GCLog gcLog = null;
            try {
                gcLog = orchestrator.parse(lines, null, null);
            } catch (Exception e) {
                // ignore
            }
            if (gcLog != null && gcLog.getGcEvents() != null && !gcLog.getGcEvents().isEmpty()) {
                return true;
            }
            String content = String.join(System.lineSeparator(), lines);
            // A thread dump lists GC threads and CPU times in ms, which the tests below would match.
            if (NewThreadDumpParser.isNewThreadDumpStart(content)) {
                return false;
            }
            if (GC_LOG_PATTERN.matcher(content).find()) {
                return true;
            }
            if (content.contains("GC") && content.contains("ms")) {
                return true;
            }
        } catch (Exception e) {
            logger.error("Failed to detect GC log file");
        }
        return false;
    }

    /**
     * Reached only after isGCLog returns false. A failure of the start check is swallowed so the
     * pattern and the case-sensitive Thread-and-State test still run.
     */
    private boolean isThreadDump(List<String> lines) {
        try {
            // Try NewThreadDumpParser first
            String content = String.join(System.lineSeparator(), lines);
            boolean startsThreadDump = false;
            try {
                startsThreadDump = NewThreadDumpParser.isNewThreadDumpStart(content);
            } catch (Exception e) {
                // ignore
            }
            if (startsThreadDump) {
                return true;
            }
            if (THREAD_DUMP_PATTERN.matcher(content).find()) {
                return true;
            }
            if (content.contains("Thread") && content.contains("State")) {
                return true;
            }
        } catch (Exception e) {
            logger.error("Failed to detect thread dump file");
        }
        return false;
    }

    /**
     * Applies the text tests of isGCLog and isThreadDump without either parser and in a different
     * order. Both patterns come before either substring check, so a text holding GC and ms but
     * also BLOCKED is a thread dump here.
     */
    private LogFileType detectByContentPatterns(String content) {
        try {
            // GC log patterns
            if (GC_LOG_PATTERN.matcher(content).find()) {
                logger.info("Detected GC log by content patterns");
                return LogFileType.GC_LOG;
            }

            // Thread dump patterns
            if (THREAD_DUMP_PATTERN.matcher(content).find()) {
                logger.info("Detected thread dump by content patterns");
                return LogFileType.THREAD_DUMP;
            }

            // Additional heuristics for GC logs
            if (content.contains("GC") && content.contains("ms")) {
                logger.info("Detected GC log by heuristics");
                return LogFileType.GC_LOG;
            }

            // Additional heuristics for thread dumps
            if (content.contains("Thread") && content.contains("State")) {
                logger.info("Detected thread dump by heuristics");
                return LogFileType.THREAD_DUMP;
            }

            logger.info("Could not determine file type by content patterns");
            return LogFileType.UNKNOWN;

        } catch (Exception e) {
            logger.error("Failed to detect file type by content patterns - " + ExceptionUtil.getDetails(e));
            return LogFileType.UNKNOWN;
        }
    }

    /**
     * Checks the cap only between reads, and it counts chars, so the total may pass 50KB by up to
     * one buffer. With full 8192-char reads, six reads reach 49,152, still under 51,200, so a
     * seventh brings the total to 57,344.
     */
    private String extractFileContent(Part filePart) throws IOException {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(filePart.getInputStream(), StandardCharsets.UTF_8))) {

            StringBuilder content = new StringBuilder();
            char[] buffer = new char[8192];
            int bytesRead;
            int totalBytesRead = 0;
            final int MAX_CONTENT_SIZE = 50 * 1024; // 50KB limit

            while ((bytesRead = reader.read(buffer)) != -1 && totalBytesRead < MAX_CONTENT_SIZE) {
                content.append(buffer, 0, bytesRead);
                totalBytesRead += bytesRead;
            }

            return content.toString();
        }
    }

    /**
     * Counts each line's UTF-8 bytes plus the platform separator and stops before the line that
     * would pass 51,200, so the kept text never exceeds the cap. With a one-byte separator,
     * 99-character ASCII lines cost 100 each, so 512 lines fill the cap exactly. A first line over
     * the cap yields an empty list. The try also closes the stream passed in.
     */
    private List<String> extractFileLines(InputStream is) throws IOException {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(is, StandardCharsets.UTF_8))) {

            List<String> lines = new ArrayList<>();
            String line;
            int totalBytesRead = 0;
            final int MAX_CONTENT_SIZE = 50 * 1024; // 50KB limit

            while ((line = reader.readLine()) != null && totalBytesRead < MAX_CONTENT_SIZE) {
                int lineSize = line.getBytes(StandardCharsets.UTF_8).length + System.lineSeparator().getBytes().length; // plus line separator

                if (totalBytesRead + lineSize > MAX_CONTENT_SIZE) {
                    break;
                }

                lines.add(line);
                totalBytesRead += lineSize;
            }
            return lines;
        }
    }

    /**
     * Cuts the name at the first '-' after its last dot, or failing that the first '_', then takes
     * the last dot-suffix. gc.log-1 gives .log, and my-gc.log keeps .log because the dash comes
     * before the dot. gc.log_a-b is cut at the dash, giving .log_a. With no dot the search starts
     * at the beginning, so my-file becomes my and gives an empty extension.
     */
    private String getFileExtension(String fileName) {
        if (fileName == null || fileName.isEmpty()) {
            return "";
        }

        String lowerCaseFileName = fileName.toLowerCase(Locale.ROOT);

        // Strip any suffix starting with '-' or '_' after the last dot
        int suffixIndex = lowerCaseFileName.indexOf('-', lowerCaseFileName.lastIndexOf('.'));
        if (suffixIndex == -1) {
            suffixIndex = lowerCaseFileName.indexOf('_', lowerCaseFileName.lastIndexOf('.'));
        }
        if (suffixIndex != -1) {
            lowerCaseFileName = lowerCaseFileName.substring(0, suffixIndex);
        }

        // Check for multi-part extensions
        if (lowerCaseFileName.endsWith(".tar.gz")) {
            return ".tar.gz";
        }

        // Single-part extensions
        int dotIndex = lowerCaseFileName.lastIndexOf('.');
        if (dotIndex == -1) {
            return "";
        }
        return lowerCaseFileName.substring(dotIndex);
    }

    /**
     * Any parameter beginning with filename matches, including filename*, so
     * filename*=UTF-8''gc.log returns UTF-8''gc.log. A quoted name containing ';' is cut at that
     * semicolon by the split.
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
}
