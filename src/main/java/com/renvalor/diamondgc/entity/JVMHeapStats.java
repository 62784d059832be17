package com.renvalor.diamondgc.entity;

/**
 * Heap statistics of an analysis run, handed to each per-event check; the .NET leak check records
 * nothing in it.
 */
public class JVMHeapStats {
}
