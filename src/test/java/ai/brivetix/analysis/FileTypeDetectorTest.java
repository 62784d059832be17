package ai.brivetix.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvalor.diamondgc.parser.dotnet.DotNetLogs;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class FileTypeDetectorTest {

    private final FileTypeDetector detector = new FileTypeDetector();

    private FileAnalysisRequest detect(String name, byte[] content) {
        return detector.detectFileTypeAndCompression(name, content.length, content);
    }

    private FileAnalysisRequest detect(String name, String content) {
        return detect(name, content.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void classifiesADotNetGcLogByItsContent() {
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
        assertEquals(LogFileType.THREAD_DUMP, detect("threads.txt", dump).getLogType());
    }

    @Test
    void classifiesBinaryHprofByNameAndPlainTextAsUnknown() {
        byte[] hprof = new byte[2048];
        byte[] header = "JAVA PROFILE 1.0.2\0".getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(header, 0, hprof, 0, header.length);
        for (int i = header.length; i < hprof.length; i++) {
            hprof[i] = (byte) (i * 31);
        }
        assertEquals(LogFileType.HEAP_DUMP, detect("heap.hprof", hprof).getLogType());
        assertEquals(LogFileType.UNKNOWN, detect("notes.txt", "Shopping list: apples, pears.\n").getLogType());
    }

    @Test
    void takesCompressionFromTheExtension() {
        assertEquals(CompressionType.GZIP, detect("gc.log.gz", "x").getCompressionType());
        assertEquals(CompressionType.TAR_GZ, detect("logs.TAR.GZ", "x").getCompressionType());
        // a rotation suffix after the extension is cut off: gc.log-2 is a plain .log
        assertEquals(CompressionType.NONE, detect("gc.log-2", "x").getCompressionType());
    }
}
