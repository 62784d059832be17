/*
 * Turns a .NET GC log, a JSON object whose GcData array holds one entry per collection, into a
 * GCLog of GCEvents. isDotNetGCLog recognises the format from the first few lines. parse joins the
 * lines into one JSON string and takes the log's start and end from the first entry. It then
 * builds at most one event per entry that holds a GCHeapStats event, taking sizes from the
 * parse*Size helpers, duration from GCStart/GCStop and the cause from Reason. A second pass links
 * each event's start sizes to the previous event's end sizes, and MemoryLeakAnalyzer results then
 * decide the OOM flag.
 */
package com.renvalor.diamondgc.parser.dotnet;

import com.renvalor.diamondgc.analyzer.MemoryLeakAnalyzer;
import com.renvalor.diamondgc.entity.EventHeapSize;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventCalendar;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCTime;
import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.diamondgc.entity.OtherParameters;
import com.renvalor.diamondgc.entity.TimeUnitType;
import com.renvalor.diamondgc.entity.TimestampType;
import com.renvalor.diamondgc.parser.GCParserType;
import com.renvalor.diamondgc.parser.UniversalTimestampParser;
import com.renvalor.diamondgc.reporter.BytesFormatter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class DotNetGCParser {
	private static final Logger s_logger = LogManager.getLogger(DotNetGCParser.class);
	public static final String YOUNG = "Generation: 0";
	public static final String TIMESTAMP = "Timestamp";
	public static final String EVENTS = "Events";
	public static final String GCDATA = "GcData";
	public static final String EVENTTYPE = "EventType";
	public static final String GCPERHEAPHISTORY = "GCPerHeapHistory";
	public static final String GCHEAPSTATS = "GCHeapStats";

	public static final String GEN0SIZE = "Gen0Size";
	public static final String GEN1SIZE = "Gen1Size";
	public static final String GEN2SIZE = "Gen2Size";
	public static final String LOHSIZE = "LOHSize";

	public static final String GCSTART = "GCStart";
	public static final String GCSTOP = "GCStop";

	public static final String REASON = "Reason";
	public static final String TYPE = "Type";

	public static final String STARTTIME = "StartTime";
	public static final String STOPTIME = "StopTime";

	public static final String PLATFORM = "\"Platform\":\".Net\"";
	public static final String NET = ".Net";
	public static final String GENERATION = "Generation";

	public static final int ZERO = 0;
	public static final int ONE = 1;

	public static final String BOM="\ufeff";
	public static final String TOTALPROMOTEDSIZE0="TotalPromotedSize0";
	public static final String TOTALPROMOTEDSIZE1="TotalPromotedSize1";
	public static final String TOTALPROMOTEDSIZE2="TotalPromotedSize2";
	public static final String INDUCEDLOWMEMORY="InducedLowMemory";

	/**
	 * Number of non-null lines isDotNetGCLog reads before giving up; null lines do not count
	 * toward it.
	 */
	private static final int MAX_LINES_TO_CHECK = 3;

	/**
	 * Checks if the given content is a .NET GC log by looking for the "Platform":".Net" pattern.
	 * Only the first few non-null lines are examined.
	 *
	 * @param gcLines List of lines
	 * @return true if the content contains the .NET platform marker, false otherwise
	 */
	public static boolean isDotNetGCLog(List<String> gcLines) {
		int checked = 0;
        for (String line : gcLines) {
            if (line == null) {
                continue;
            }
            // The counter rises before the check, so a marker on the third non-null line still
            // returns true, while reaching a fourth non-null line returns false without reading
            // it.
            if (++checked > MAX_LINES_TO_CHECK) {
                return false;
            }
            if (line.startsWith(BOM)) {
                line = line.substring(1);
            }
            if (line.contains(PLATFORM)) {
                return true;
            }
        }
		return false;
	}

	/**
	 * Reads a log file from a fixed local path and parses it with default OtherParameters; the
	 * resulting GCLog is discarded.
	 */
	public static void main(String[] args) throws IOException {
		DotNetGCParser parser = new DotNetGCParser();
		List<String> gcLines = Files.readAllLines(Paths.get("D:\\dotnet_experiment\\dotnet-yc-360\\yc-360-script\\cmd\\yc\\yc-2026-01-06T16-48-39\\yc-2026-01-06T16-48-39\\gc.log"));
		OtherParameters oParams = new OtherParameters();
		parser.parse(gcLines, oParams);
	}
	public enum LogLineType {
		WORKSTATION_GC, SERVER_GC, NONCUNCURRENT_GC, OTHER
	}

	public GCLog parse(List<String> gcLines, OtherParameters oParams) {

		// Null or empty input yields null rather than an empty GCLog, so callers must check for
		// null.
		if (gcLines == null || gcLines.size() == 0) {
			return null;
		}
		String jsonString = toJSONString(gcLines);
		GCLog gcLog = new GCLog();
		gcLog.setOParams(oParams);
		JSONObject root;
		gcLog.setParserType(GCParserType.DotNetGCParser);

		// The joined text must be one JSON object with a GcData array; otherwise the org.json
		// constructor or getJSONArray throws JSONException.
		root = new JSONObject(jsonString);
		JSONArray gcData = root.getJSONArray(GCDATA);
		long prevEndHeapSize = 0;
		long prevStartHeapSize = 0;
		long heapRegionSize = 0;
		long lohSize = 0;
		long prevLohSize = 0;
		long prevStartLohSize = 0;
		long prevEndLohSize = 0;
		long prevStartOldSize = 0;
		long prevEndOldSize = 0;
		long prevStartYoungSize = 0;
		long prevEndYoungSize = 0;
		// The log's overall start and end come from the first GcData entry only, so the array
		// needs at least one entry with StartTime and StopTime strings.
		setGCEventTime(gcData.getJSONObject(0).getString(STARTTIME), gcData.getJSONObject(0).getString(STOPTIME), gcLog);
		for (int i = 0; i < gcData.length(); i++) {
			JSONObject gcObj = gcData.getJSONObject(i);

			JSONArray events = gcObj.getJSONArray(EVENTS);
			JSONObject startEvent = null;
			JSONObject endEvent = null;
			JSONObject heapStats = null;
			String startTimeStr = null;
			String stopTimeStr = null;
			long totalOldSize = 0;
			// Per entry, so an entry with no GCHeapStats event adds no event, and each event gets
			// its own promoted size.
			GCEvent gcEvent = null;
			long totalPromotedSize = 0;
			for (int j = 0; j < events.length(); j++) {
				JSONObject evt = events.getJSONObject(j);

				String eventType = evt.optString(EVENTTYPE);

				if (GCPERHEAPHISTORY.equals(eventType)) {
					startEvent = evt;
				} else if (GCHEAPSTATS.equals(eventType)) {
					endEvent = evt;
					// Each GCHeapStats event starts a fresh GCEvent, so when an entry holds
					// several only the last is kept, while the size and promoted totals below keep
					// adding across all of them.
					gcEvent = new GCEvent();
					if(evt.has(TIMESTAMP)) {
						String time = evt.getString(TIMESTAMP);
						GCEventCalendar when = UniversalTimestampParser.parse(TimestampType.DOTNET, time, gcLog);
						gcEvent.setWhen(when);
					}
					heapStats = evt;
					// heapRegionSize is never reset between entries, so it ends as the sum of all
					// four sizes over every GCHeapStats event in the log, e.g. events totalling
					// 100 and 150 give 250.
					heapRegionSize += evt.getLong(GEN0SIZE) + evt.getLong(GEN1SIZE) + evt.getLong(GEN2SIZE) + evt.getLong(LOHSIZE);
					lohSize += evt.getLong(LOHSIZE);
					totalOldSize += evt.getLong(GEN2SIZE);
					if(evt.has(TOTALPROMOTEDSIZE0)) {
						// The three promoted sizes are added only when TotalPromotedSize0 is
						// present; otherwise the event's promoted size stays 0.
						totalPromotedSize += evt.getLong(TOTALPROMOTEDSIZE0)+evt.getLong(TOTALPROMOTEDSIZE1)+evt.getLong(TOTALPROMOTEDSIZE2);
					}
				}

				// If an entry has several GCStart or GCStop events, the last timestamp of each
				// kind wins.
				if (GCSTART.equals(eventType)) {
					startTimeStr = evt.optString(TIMESTAMP);
				} else if (GCSTOP.equals(eventType)) {
					stopTimeStr = evt.optString(TIMESTAMP);
				}
			}

			EventHeapSize eventSize = null;
			GCTime gcTime = null;
			// Parse heap sizes
			if (heapStats != null) {
				// The prev* arguments keep their initial value of 0 throughout this loop; the
				// start sizes set here are overwritten by the linking loop for every event but the
				// first.
				eventSize = parseGenSize(heapStats, prevEndHeapSize, prevStartHeapSize);
				if (gcEvent != null) {
					gcEvent.setOverallSize(eventSize);
					EventHeapSize lohEventSize = parseLOHSize(heapStats, prevEndLohSize, prevStartLohSize);
					gcEvent.setHumongousSize(lohEventSize);
					gcEvent.setOldGenSize(parseOldSize(heapStats, prevEndOldSize, prevStartOldSize));
					gcEvent.setYoungGenSize(parseYoungSize(heapStats, prevEndYoungSize, prevStartYoungSize));
					gcEvent.setPromotedObjectsSize(totalPromotedSize);
					gcEvent.setMetaSpaceSize(lohEventSize);
				}
            }

			// Parse GCDuration
            if (startTimeStr != null && stopTimeStr != null) {
            	gcTime = parseGCDuration(startTimeStr, stopTimeStr, gcLog);
				if (gcEvent != null) {
					gcEvent.setGcTime(gcTime);
				}
            }
			List<String> gcCauseTypes = parseGCCauseType(gcObj);
			if (gcEvent != null) {
				gcEvent.setGCCauseTypes(gcCauseTypes);
			}
			if (gcEvent != null) {
				// Generation 0 or 1 maps to YOUNG and any other number to FULL; a missing
				// Generation key makes getInt throw, but only for entries that produced an event.
				gcEvent.setGcType((gcObj.getInt(GENERATION) == ZERO) || (gcObj.getInt(GENERATION) == ONE) ? GCEventType.YOUNG : GCEventType.FULL);
				// Events failing GCEvent.isValidEvent are dropped, so the event list can be
				// shorter than GcData.
				if (GCEvent.isValidEvent(gcEvent)) {
					gcLog.addGCEvent(gcEvent);
				}
			}
		}
		gcLog.setHeapRegionSize(heapRegionSize);
		int size = gcLog.getGcEvents()==null ? 0 : gcLog.getGcEvents().size();
		// Starts at 1 because each event takes its start sizes from the one before it; the first
		// event keeps the starts set during parsing.
		for( int i=1; i<size; i++) {
			GCEvent curr = gcLog.getGcEvents().get(i);
			GCEvent prev = gcLog.getGcEvents().get(i-1);
			long prevYoungHeap = prev.getYoungGenSize().getEndHeapSize();
			long prevEndHeap = prev.getOverallSize().getEndHeapSize();
			long prevEndLohHeap = prev.getHumongousSize().getEndHeapSize();
			long prevEndOldHeap = prev.getOldGenSize().getEndHeapSize();
			long prevEndMetaHeap = prev.getMetaSpaceSize().getEndHeapSize();
			curr.getYoungGenSize().setStartHeapSize(prevYoungHeap);
			curr.getOverallSize().setStartHeapSize(prevEndHeap);
			curr.getHumongousSize().setStartHeapSize(prevEndLohHeap);
			curr.getOldGenSize().setStartHeapSize(prevEndOldHeap);
			curr.getMetaSpaceSize().setStartHeapSize(prevEndMetaHeap);
			// Each allocated size is the difference between the current event's start and end, for
			// example a start of 40 and an end of 10 give 30.
			long youngAllocatedSize = Math.abs(curr.getYoungGenSize().getStartHeapSize() - curr.getYoungGenSize().getEndHeapSize());
			long oldAllocatedSize = Math.abs(curr.getOldGenSize().getEndHeapSize() - curr.getOldGenSize().getStartHeapSize());
			long lohAllocatedSize = Math.abs(curr.getHumongousSize().getStartHeapSize() - curr.getHumongousSize().getEndHeapSize());
			long overallAllocatedSize = Math.abs(curr.getOverallSize().getStartHeapSize() - curr.getOverallSize().getEndHeapSize());
			curr.getYoungGenSize().setAllocatedSize(youngAllocatedSize);
			curr.getOldGenSize().setAllocatedSize(oldAllocatedSize);
			curr.getHumongousSize().setAllocatedSize(lohAllocatedSize);
			// The overall allocation computed from start and end is replaced by the sum of the
			// three parts, e.g. young 30, old 5 and LOH 0 give 35.
			overallAllocatedSize = youngAllocatedSize + oldAllocatedSize + lohAllocatedSize;
			curr.getOverallSize().setAllocatedSize(overallAllocatedSize);
			gcLog.getGcEvents().set(i, curr);
		}
		int oomCnt = 0;
		for(GCEvent gc : gcLog.getGcEvents()) {
			if(gc.getGCCauseTypes().contains(INDUCEDLOWMEMORY)) {
				oomCnt++;
			}
		}
		// Sets the OOM flag only when the leak check holds; otherwise the flag is left as GCLog
		// already has it.
		if(isThereMemoyLeak(gcLog)) {
			gcLog.setOOMError(Boolean.TRUE);
		}
		return gcLog;
	}

	/**
	 * End size is Gen0 + Gen1 + Gen2 + LOH, each 0 when missing, and start is the given previous
	 * end; e.g. previous end 500, previous start 200 and sizes 10, 20, 30, 40 give start 500, end
	 * 100 and allocation 300 before formatting. Assigning to the parameters changes only local
	 * copies.
	 */
	public static EventHeapSize parseGenSize(JSONObject heapStats, long prevEndHeapSize, long prevStartHeapSize) {

		// JSON extraction
		long gen0 = heapStats.optLong(GEN0SIZE, 0);
		long gen1 = heapStats.optLong(GEN1SIZE, 0);
		long gen2 = heapStats.optLong(GEN2SIZE, 0);
		long loh = heapStats.optLong(LOHSIZE, 0);

		// Compute startHeapSize and endHeapSize
		long endHeapSize = gen0 + gen1 + gen2 + loh;
		long startHeapSize = prevEndHeapSize;
		// Allocation is the growth between the two previous values and is never negative: a
		// previous start above the previous end gives 0.
		long allocationSize = Math.max(0, startHeapSize - prevStartHeapSize);
		prevStartHeapSize = startHeapSize;
		prevEndHeapSize = endHeapSize;

		// Construct EventSize using (start, end, allocated)
		EventHeapSize eventSize = new EventHeapSize(applyFormat(prevStartHeapSize), applyFormat(prevEndHeapSize),
				applyFormat(allocationSize));

		return eventSize;
	}

	/**
	 * Passes the value as a decimal string to BytesFormatter.convertToKB with the format parsed
	 * from "B", and truncates the result to long.
	 */
	private static long applyFormat(long data) {
		// currently set to bytes
		BytesFormatter.Format format = BytesFormatter.Format.fromString("B");
		return (long)BytesFormatter.convertToKB(data + "", format);
	}

	protected static GCTime parseGCDuration(String startTimeStr, String endTimeStr, GCLog gcLog) {
		if (startTimeStr == null || endTimeStr == null) {
			return null;
		}
		GCEventCalendar start = UniversalTimestampParser.parse(TimestampType.DOTNET, startTimeStr, gcLog);
		GCEventCalendar end = UniversalTimestampParser.parse(TimestampType.DOTNET, endTimeStr, gcLog);
		// The difference between the two parsed instants in milliseconds is normalized with the
		// unit that TimeUnitType.parse reads from the start string.
		float duration = end.getWhen().getTimeInMillis() - start.getWhen().getTimeInMillis();
		TimeUnitType tu = TimeUnitType.parse(startTimeStr);
		float durationInSecs = TimeUnitType.normalizeSeconds(duration, tu);
		return new GCTime(durationInSecs);
	}

	/**
	 * Returns a one-element list holding Reason when present and an empty list otherwise, never
	 * null.
	 */
	protected static List<String> parseGCCauseType(JSONObject gcObj) {
		List<String> list = new ArrayList<>();
		if (gcObj.has(REASON)) {
			String reason = gcObj.getString(REASON);
			list.add(reason);
		}
		return list;
	}

	/**
	 * Parses both strings as DOTNET timestamps and stores them as the log's overall start and end.
	 */
	protected static void setGCEventTime(String startTimeStr, String endTimeStr, GCLog gcLog) {
		GCEventCalendar start = UniversalTimestampParser.parse(TimestampType.DOTNET, startTimeStr, gcLog);
		GCEventCalendar end = UniversalTimestampParser.parse(TimestampType.DOTNET, endTimeStr, gcLog);
		gcLog.setStartTimeStamp(start);
		gcLog.setEndTimeStamp(end);
	}

	/**
	 * Same scheme as parseGenSize, but with the LOH size alone as the end size; null stats yield
	 * null.
	 */
	protected static EventHeapSize parseLOHSize(JSONObject heapStats, long prevLOHEndHeapSize, long prevLOHStartHeapSize) {
		if (heapStats == null) {
			return null;
		}
		// JSON extraction
		long loh = heapStats.optLong(LOHSIZE, 0);

		// Compute startHeapSize and endHeapSize
		long endHeapSize = loh;
		long startHeapSize = prevLOHEndHeapSize;
		long allocationSize = Math.max(0, startHeapSize - prevLOHStartHeapSize);
		prevLOHStartHeapSize = startHeapSize;
		prevLOHEndHeapSize = endHeapSize;

		// Construct EventSize using (start, end, allocated)
		EventHeapSize eventSize = new EventHeapSize(applyFormat(prevLOHStartHeapSize), applyFormat(prevLOHEndHeapSize),
				applyFormat(allocationSize));

		return eventSize;
	}

	/**
	 * Same scheme with the Gen2 size as the end size; there is no null check here, so heapStats
	 * must be non-null.
	 */
	protected static EventHeapSize parseOldSize(JSONObject heapStats, long prevOldEndHeapSize, long prevOldStartHeapSize) {
		// JSON extraction
		long old = heapStats.optLong(GEN2SIZE, 0);

		// Compute startHeapSize and endHeapSize
		long endHeapSize = old;
		long startHeapSize = prevOldEndHeapSize;
		long allocationSize = Math.max(0, startHeapSize - prevOldStartHeapSize);
		prevOldStartHeapSize = startHeapSize;
		prevOldEndHeapSize = endHeapSize;

		// Construct EventSize using (start, end, allocated)
		EventHeapSize eventSize = new EventHeapSize(applyFormat(prevOldStartHeapSize), applyFormat(prevOldEndHeapSize),
				applyFormat(allocationSize));

		return eventSize;
	}

	/**
	 * Young size is Gen0 plus Gen1, with optLong giving 0 for a missing key, e.g. 64 and 16 give
	 * an end size of 80.
	 */
	protected static EventHeapSize parseYoungSize(JSONObject heapStats, long prevYoungEndHeapSize, long prevYoungStartHeapSize) {
		// JSON extraction
		long young = heapStats.optLong(GEN0SIZE) + heapStats.optLong(GEN1SIZE);

		// Compute startHeapSize and endHeapSize
		long endHeapSize = young;
		long startHeapSize = prevYoungEndHeapSize;
		long allocationSize = Math.max(0, startHeapSize - prevYoungStartHeapSize);
		prevYoungStartHeapSize = startHeapSize;
		prevYoungEndHeapSize = endHeapSize;

		// Construct EventSize using (start, end, allocated)
		EventHeapSize eventSize = new EventHeapSize(applyFormat(prevYoungStartHeapSize), applyFormat(prevYoungEndHeapSize),
				applyFormat(allocationSize));

		return eventSize;
	}

	public static String toJSONString(List<String> gcLines) {
		StringBuilder sb = new StringBuilder();
		for (String line : gcLines) {
			sb.append(line).append("\n");
		}
		String jsonString = sb.toString();
		// Every BOM character is removed, not only a leading one, so the JSON parser never sees
		// it.
		jsonString = jsonString.replace(BOM,"");
		return jsonString;
	}
	/**
	 * Reports a leak when more than 80 percent of the events from lastGCEvents pass
	 * reclaimedBytesLessThanThreshold with 3 and isDipAtEnd, run over the last-minutes events with
	 * 10.0, is false; e.g. 5 of 5 gives 100 and counts, while 4 of 5 is exactly 80 and does not.
	 */
	public Boolean isThereMemoyLeak(GCLog gcLog) {
		List<GCEvent> lastEvents = MemoryLeakAnalyzer.lastFewMinutesEvents(gcLog.getGcEvents());
		Boolean isDipAtEnd = MemoryLeakAnalyzer.isDipAtEnd(lastEvents, 10.0);
		List<GCEvent> lastGCEvents = MemoryLeakAnalyzer.lastGCEvents(gcLog.getGcEvents());
		JVMHeapStats jvmHeapStats = new JVMHeapStats();
		int validatedDataPointsCount=0;
		int consecutiveFullGC = 0;
		// Runs newest to oldest but counts every match, so the order does not change the result;
		// validatedDataPointsCount ends equal to the list size.
		for(int counter=lastGCEvents.size()-1; counter>=0; counter--) {
			boolean status = MemoryLeakAnalyzer.reclaimedBytesLessThanThreshold(lastGCEvents.get(counter), 3, jvmHeapStats);
			if(status) {
				consecutiveFullGC++;
			}
			validatedDataPointsCount++;
		}
		// With no events, 0/0 in float is NaN, NaN > 80 is false, and the method returns false.
		float fullGC = (((float)consecutiveFullGC/validatedDataPointsCount)*100);
		if((fullGC > 80) && !isDipAtEnd) {
			return true;
		}
		return false;
	}
}
