package com.renvalor.diamondgc.entity;

/**
 * The timestamp formats UniversalTimestampParser reads.
 */
public enum TimestampType {
    /** ISO-8601 as .NET writes it: up to 7 fraction digits, with or without an offset. */
    DOTNET
}
