/*
 * Turns a timestamp string of a supported TimestampType into a GCEventCalendar through java.time,
 * keeping the offset the text gives, or UTC when it gives none.
 */
package com.renvalor.diamondgc.parser;

import com.renvalor.diamondgc.entity.GCEventCalendar;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.TimestampType;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.TemporalAccessor;
import java.util.GregorianCalendar;

/**
 * Reads the timestamps of GC logs into calendars.
 */
public final class UniversalTimestampParser {

    /**
     * ISO-8601 date and time with 0 to 9 fraction digits (.NET writes up to 7) and an optional
     * offset ("Z", "+05:30").
     */
    private static final DateTimeFormatter DOTNET_FORMAT = new DateTimeFormatterBuilder()
            .append(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
            .optionalStart().appendOffsetId().optionalEnd()
            .toFormatter();

    /**
     * Only static methods; no instance is made.
     */
    private UniversalTimestampParser() {
    }

    /**
     * A time without an offset is taken as UTC. Text that is not such a timestamp throws
     * DateTimeParseException. The log is accepted so formats that record details on it can.
     */
    public static GCEventCalendar parse(TimestampType type, String time, GCLog gcLog) {
        if (type != TimestampType.DOTNET) {
            throw new IllegalArgumentException("Unsupported timestamp type: " + type);
        }
        // parseBest tries OffsetDateTime first, so text with an offset keeps it, and falls back to
        // LocalDateTime when the offset is absent; a null time fails here with a
        // NullPointerException from trim.
        TemporalAccessor parsed = DOTNET_FORMAT.parseBest(time.trim(), OffsetDateTime::from, LocalDateTime::from);
        ZonedDateTime when = parsed instanceof OffsetDateTime
                ? ((OffsetDateTime) parsed).toZonedDateTime()
                : ((LocalDateTime) parsed).atZone(ZoneOffset.UTC);
        // The calendar holds milliseconds, so fraction digits past the third are dropped, and it
        // keeps the zone of the parsed time.
        return new GCEventCalendar(GregorianCalendar.from(when));
    }
}
