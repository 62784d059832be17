/*
 * Drives the analysis endpoint end to end through TestServer: each file is posted to /ai/analyze
 * from a fresh client that first opens an app-log error context, and the JSON reply is checked. It
 * also covers an unknown file type, the upload size limit, LogAnalysisService.validateFileSize
 * called directly, and a GC log that no engine parser reads.
 */
package ai.brivetix.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.brivetix.TestServer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvalor.diamondgc.parser.dotnet.DotNetLogs;

import org.junit.jupiter.api.Test;

class LogAnalysisServiceTest {

    private static JsonObject analyze(String name, Object content) throws Exception {
        TestServer.Client browser = new TestServer.Client();
        // The context points at error 42 of the analysis TestServer stores under logs/run1/, and
        // the page yields the CSRF token the upload needs.
        String token = browser.openPage("ctxType=APP_LOG_ERROR&appName=shop&filePath=logs/run1/&applogErrorId=42");
        return JsonParser.parseString(browser.postFiles("/ai/analyze", token, "file", name, content).body()).getAsJsonObject();
    }

    @Test
    void analysesALeakingDotNetGcLogAndAThreadDumpThroughTheServersEngines() throws Exception {
        // Ten heap values rising by 10 each are expected to be reported as a memory leak on the
        // .NET runtime.
        JsonObject gc = analyze("gc.json", DotNetLogs.heapLog(100, 110, 120, 130, 140, 150, 160, 170, 180, 190));
        assertEquals("SUCCESS", gc.get("status").getAsString(), gc.toString());
        assertEquals("GC_LOG", gc.get("logType").getAsString());
        assertEquals("Problem found", gc.get("severity").getAsString());
        assertTrue(gc.get("recommendations").getAsString().contains("memory leak"), gc.toString());
        assertEquals(".NET", gc.getAsJsonObject("response").get("runtime").getAsString());

        JsonObject ft = analyze("threads.txt", TestServer.THREAD_DUMP);
        assertEquals("SUCCESS", ft.get("status").getAsString(), ft.toString());
        assertEquals("THREAD_DUMP", ft.get("logType").getAsString());
        assertEquals("No problem found", ft.get("severity").getAsString());
        // TestServer.THREAD_DUMP holds two threads, hence a threadCount of 2 for the first dump.
        assertEquals(2, ft.getAsJsonObject("response").getAsJsonArray("dumps").get(0).getAsJsonObject().get("threadCount").getAsInt());
    }

    @Test
    void plainTextIsUnknownAndAFileOverThePermittedSizeIsAnError() throws Exception {
        JsonObject text = analyze("notes.txt", "Shopping list: apples, pears.\n");
        assertEquals("UNKNOWN", text.get("status").getAsString());
        assertEquals("File type not supported for analysis", text.get("message").getAsString());

        String line = "2026-01-06T16:48:00.123+0000: [GC (Allocation Failure) 512M->128M(1024M), 12 ms]\n";
        // The repeat count is 11 MB divided by the line length, rounded down, so the body is less
        // than one line short of 11 MB and still over the 10 MB limit.
        JsonObject big = analyze("gc.log", line.repeat(11 * 1024 * 1024 / line.length()));
        assertEquals("ERROR", big.get("status").getAsString());
        assertTrue(big.get("message").getAsString().contains("exceeds the allowed limit of 10 MB"), big.toString());

        // a 60 MB heap dump is within the 100 MB limit when uncompressed, over the 50 MB one when compressed
        LogAnalysisService service = new LogAnalysisService();
        // 60L << 20 is 62914560 bytes, or 60 MB; the request is built with null content, and
        // validateFileSize gets null as its second argument.
        assertTrue(service.validateFileSize(new FileAnalysisRequest(null, "heap.hprof", 60L << 20,
                LogFileType.HEAP_DUMP, CompressionType.NONE), null).isValid());
        assertFalse(service.validateFileSize(new FileAnalysisRequest(null, "heap.hprof.gz", 60L << 20,
                LogFileType.HEAP_DUMP, CompressionType.GZIP), null).isValid());
    }

    @Test
    void aLogNoEngineParserKnowsComesBackAsTheEnginesFault() throws Exception {
        // The line is a JVM-style GC record rather than a .NET one, and the reply is expected to
        // carry the fault reason "Unsupported GC log format".
        JsonObject jvmLog = analyze("gc.log", "2026-01-06T16:48:00.123+0000: [GC (Allocation Failure) 512M->128M(1024M), 12 ms]\n");
        assertEquals("ERROR", jvmLog.get("status").getAsString(), jvmLog.toString());
        assertEquals("Unsupported GC log format", jvmLog.getAsJsonObject("fault").get("reason").getAsString());
    }
}
