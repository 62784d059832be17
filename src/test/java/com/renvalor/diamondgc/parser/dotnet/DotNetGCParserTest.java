/*
 * Feeds .NET GC logs written by DotNetLogs through DotNetGCParser, one list element per line, and
 * checks the GCEvent values it derives. These are sizes in KB summed per generation, start sizes
 * carried over from the previous event, allocated sizes, the promoted size, the pause, event type
 * and cause, the log start time and the leak flag read through getOOMError. The tests also cover
 * the static isDotNetGCLog check on a log's first lines.
 */
package com.renvalor.diamondgc.parser.dotnet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.OtherParameters;

import java.time.Instant;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class DotNetGCParserTest {

    private static GCLog parse(String log) {
        // Splitting on newlines works because DotNetLogs.log writes each entry on its own line.
        return new DotNetGCParser().parse(Arrays.asList(log.split("\n")), new OtherParameters());
    }

    @Test
    void parsesEventsWithSizesPausesAndTypes() {
        // Sizes are given in bytes as KB × 1024, so the expected values read directly in KB: the
        // first event ends at 100 + 50 + 200 + 10 = 360 and the second at 20 + 0 + 300 + 10 = 330.
        GCLog gcLog = parse(DotNetLogs.log(
                DotNetLogs.entry(0, 0, 12, "AllocSmall", 100 * 1024, 50 * 1024, 200 * 1024, 10 * 1024),
                DotNetLogs.entry(2, 10, 30, "InducedLowMemory", 20 * 1024, 0, 300 * 1024, 10 * 1024)));

        List<GCEvent> events = gcLog.getGcEvents();
        assertEquals(2, events.size());
        GCEvent first = events.get(0);
        GCEvent second = events.get(1);
        // sizes in KB: overall = gen0 + gen1 + gen2 + LOH, young = gen0 + gen1, old = gen2
        assertEquals(360, first.getOverallSize().getEndHeapSize());
        assertEquals(150, first.getYoungGenSize().getEndHeapSize());
        assertEquals(200, first.getOldGenSize().getEndHeapSize());
        assertEquals(10, first.getHumongousSize().getEndHeapSize());
        // With no earlier event, the first start size is 0.
        assertEquals(0, first.getOverallSize().getStartHeapSize());
        // start sizes come from the previous event's end sizes
        assertEquals(330, second.getOverallSize().getEndHeapSize());
        assertEquals(360, second.getOverallSize().getStartHeapSize());
        assertEquals(150, second.getYoungGenSize().getStartHeapSize());
        assertEquals(200, second.getOldGenSize().getStartHeapSize());
        // allocated = |start - end| per generation, overall = young + old + LOH
        assertEquals(130, second.getYoungGenSize().getAllocatedSize());
        assertEquals(100, second.getOldGenSize().getAllocatedSize());
        assertEquals(0, second.getHumongousSize().getAllocatedSize());
        assertEquals(230, second.getOverallSize().getAllocatedSize());
        // each GC carries its own promoted size, not the total so far
        assertEquals(1024, second.getPromotedObjectsSize());
        // pause from GCStart to GCStop, in seconds
        assertEquals(0.012f, first.getGcTime().getDurationInSecs(), 1e-6);
        assertEquals(0.030f, second.getGcTime().getDurationInSecs(), 1e-6);
        // Generation 0 gives YOUNG and generation 2 gives FULL.
        assertEquals(GCEventType.YOUNG, first.getGcType());
        assertEquals(GCEventType.FULL, second.getGcType());
        assertEquals(List.of("InducedLowMemory"), second.getGCCauseTypes());
        // The first start time, 16:48:00.1234567, is compared at millisecond precision, as .123.
        assertEquals(Instant.parse("2026-01-06T16:48:00.123Z").toEpochMilli(),
                gcLog.getStartTimeStamp().getWhen().getTimeInMillis());
    }

    @Test
    void skipsAnEntryWithoutHeapStatsInsteadOfRewritingTheEventBeforeIt() {
        // Removes the GCHeapStats object and its trailing comma, leaving only GCStart and GCStop.
        String noHeapStats = DotNetLogs.entry(0, 5, 3, "Induced", 0, 0, 0, 0)
                .replaceAll("\\{\"EventType\":\"GCHeapStats\"[^}]*},", "");
        List<GCEvent> events = parse(DotNetLogs.log(
                DotNetLogs.entry(2, 0, 12, "AllocLarge", 0, 0, 200 * 1024, 0), noHeapStats)).getGcEvents();
        // Only the first event remains, and its type and cause still come from its own entry.
        assertEquals(1, events.size());
        assertEquals(GCEventType.FULL, events.get(0).getGcType());
        assertEquals(List.of("AllocLarge"), events.get(0).getGCCauseTypes());
    }

    @Test
    void flagsLeakOnlyWhenTheHeapNeverDrops() {
        // Ten after-GC heap sizes that rise every time flag a leak; a final drop to 60 MB clears
        // the flag.
        assertTrue(parse(DotNetLogs.heapLog(100, 110, 120, 130, 140, 150, 160, 170, 180, 190)).getOOMError());
        assertFalse(parse(DotNetLogs.heapLog(100, 110, 120, 130, 140, 150, 160, 170, 180, 60)).getOOMError());
    }

    @Test
    void recognisesOnlyLogsWithThePlatformMarkerInTheFirstLines() {
        // A byte-order mark before the marker on the first line still counts.
        assertTrue(DotNetGCParser.isDotNetGCLog(List.of("\ufeff{\"Platform\":\".Net\",\"GcData\":[")));
        // A marker that appears only on the fourth line is not found.
        assertFalse(DotNetGCParser.isDotNetGCLog(List.of("{", "\"a\":1,", "\"b\":2,", "\"Platform\":\".Net\"")));
    }
}
