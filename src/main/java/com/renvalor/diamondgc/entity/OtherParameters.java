package com.renvalor.diamondgc.entity;

/**
 * Caller-supplied options that travel with a parsed log. The .NET parser takes none.
 */
public class OtherParameters {
}
