/*
 * Checks FileTypeDetector.detectFileTypeAndCompression on in-memory files. A .NET GC log is
 * recognised by its content whether plain, gzipped or zipped, and thread dumps are recognised even
 * when they contain GC-like text. A binary heap profile gets HEAP_DUMP, unrelated text gets
 * UNKNOWN, and the compression type follows the file name.
 */
package ai.brivetix.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvalor.diamondgc.parser.dotnet.DotNetLogs;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

class FileTypeDetectorTest {

    private final FileTypeDetector detector = new FileTypeDetector();

    private FileAnalysisRequest detect(String name, byte[] content) {
        // The declared size passed is always the content's real length.
        return detector.detectFileTypeAndCompression(name, content.length, content);
    }

    private FileAnalysisRequest detect(String name, String content) {
        return detect(name, content.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void classifiesADotNetGcLogByItsContent() {
        // The expected type comes from the content built by DotNetLogs.heapLog, and the file name
        // is returned unchanged.
        String log = DotNetLogs.heapLog(100, 120);
        FileAnalysisRequest r = detect("gc.json", log);
        assertEquals(LogFileType.GC_LOG, r.getLogType());
        assertEquals(CompressionType.NONE, r.getCompressionType());
        assertEquals("gc.json", r.getFileName());
    }

    @Test
    void classifiesAThreadDump() {
        String dump = "2026-01-06 16:48:00\nFull thread dump OpenJDK 64-Bit Server VM (17.0.15+6 mixed mode):\n\n"
                + "\"main\" #1 prio=5 tid=0x1 nid=0x2 waiting on condition\n"
                + "   java.lang.Thread.State: TIMED_WAITING (sleeping)\n\tat java.lang.Thread.sleep(Native Method)\n";
        // The first dump has a timestamp line before the header, so detection does not need the
        // header on the first line.
        assertEquals(LogFileType.THREAD_DUMP, detect("threads.txt", dump).getLogType());
        // a recent JVM lists GC threads and CPU times in ms, which the GC text tests also match
        String recent = "Full thread dump OpenJDK 64-Bit Server VM (21.0.5+11 mixed mode):\n\n"
                + "\"GC Thread#0\" os_prio=0 cpu=1.52ms elapsed=3.20s tid=0x2 nid=1235 runnable\n";
        assertEquals(LogFileType.THREAD_DUMP, detect("threads.txt", recent).getLogType());
    }

    @Test
    void classifiesBinaryHprofByNameAndPlainTextAsUnknown() {
        byte[] hprof = new byte[2048];
        // The header is ASCII with a trailing NUL byte, and the rest is filled with (i * 31)
        // bytes, which gives non-text content.
        byte[] header = "JAVA PROFILE 1.0.2\0".getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(header, 0, hprof, 0, header.length);
        for (int i = header.length; i < hprof.length; i++) {
            hprof[i] = (byte) (i * 31);
        }
        assertEquals(LogFileType.HEAP_DUMP, detect("heap.hprof", hprof).getLogType());
        // Ordinary prose in a .txt file matches no known type.
        assertEquals(LogFileType.UNKNOWN, detect("notes.txt", "Shopping list: apples, pears.\n").getLogType());
    }

    @Test
    void classifiesACompressedGcLogByItsUncompressedContent() throws Exception {
        byte[] log = DotNetLogs.heapLog(100, 120).getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        // Try-with-resources closes each stream before toByteArray is read, so the gzip trailer
        // and the zip central directory are already written.
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write(log);
        }
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("gc.json"));
            out.write(log);
        }
        // Both archives carry the same log, and both are expected to come back as GC_LOG, which
        // needs the detector to look inside them.
        assertEquals(LogFileType.GC_LOG, detect("gc.json.gz", gz.toByteArray()).getLogType());
        assertEquals(LogFileType.GC_LOG, detect("gc.zip", zip.toByteArray()).getLogType());
    }

    @Test
    void takesCompressionFromTheExtension() {
        // The content "x" is not compressed at all, so these cases show the type comes from the
        // name alone, case-insensitively for the TAR.GZ suffix.
        assertEquals(CompressionType.GZIP, detect("gc.log.gz", "x").getCompressionType());
        assertEquals(CompressionType.TAR_GZ, detect("logs.TAR.GZ", "x").getCompressionType());
        // a rotation suffix after the extension is cut off: gc.log-2 is a plain .log
        assertEquals(CompressionType.NONE, detect("gc.log-2", "x").getCompressionType());
    }
}
