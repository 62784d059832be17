/*
 * Holds, for each supported runtime, the labels, section titles, help text and feature flags that
 * GC report and chart code reads, so that wording and section choice follow the runtime being
 * analysed. A static initializer builds one immutable profile each for JAVA, DOT_NET and PYTHON
 * through the nested Builder and stores it in an EnumMap keyed by runtime. Callers fetch a profile
 * with of and then read its getters. The map is filled once during class initialization and not
 * changed afterwards, so repeated calls to of for one runtime return the same instance. Text a
 * runtime does not use is left null and its flags false, so anything rendering those pieces gets
 * null back.
 */
package com.renvalor.diamondgc.runtime;

import com.renvalor.util.AppOffering;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

/**
 * Runtime identity and runtime-specific text for GC report sections and charts.
 *
 * <p>One profile is registered per supported runtime; the flags tell which
 * runtime-specific sections apply.</p>
 */
public final class GCRuntimeProfile {
    /**
     * Lookup table from runtime to its single profile. Only register writes to it, and register is
     * called only from the static initializer below, so the map's contents are fixed once the
     * class has been initialized. The language's class-initialization rules make those writes
     * visible to any thread that later calls of. EnumMap orders and indexes entries by the enum
     * constant rather than by hashing.
     */
    private static final Map<com.renvalor.framework.entity.Runtime, GCRuntimeProfile> PROFILES = new EnumMap<>(com.renvalor.framework.entity.Runtime.class);

    /**
     * Key under which register stores this profile. Because the key is read from the profile
     * itself, the order of the register calls does not decide which slot a profile lands in.
     */
    private final com.renvalor.framework.entity.Runtime runtime;
    /**
     * Short runtime name shown in report text: "JVM" for JAVA, ".NET" for DOT_NET and "Python" for
     * PYTHON.
     */
    private final String displayText;
    /**
     * Generation and GC-kind labels. DOT_NET groups Gen 0 and Gen 1 under the young label and uses
     * Gen 2 as the old and full-GC label, while PYTHON sets every one of these to null.
     */
    private final String youngGenLabel;
    private final String oldGenLabel;
    private final String youngGcLabel;
    private final String fullGcLabel;
    private final String minorGcLabel;
    private final String youngGenGraphLabel;
    private final String oldGenGraphLabel;
    /**
     * Heap label is the one memory label all three profiles set. The three that follow are
     * non-null only for JAVA.
     */
    private final String heapLabel;
    private final String metaspaceLabel;
    private final String permGenLabel;
    private final String tenuringLabel;
    /**
     * Heap, KPI and chart texts. Several JAVA and DOT_NET values here hold HTML markup such as
     * anchor and underline tags, so escaping them on output would print the tags as literal text.
     */
    private final String heapSectionTitleText;
    private final String heapSectionDescriptionText;
    private final String heapChartTitleText;
    private final String allocatedTooltipText;
    private final String peakTooltipText;
    private final String kpiSectionTitleText;
    private final String kpiSectionDescriptionText;
    /**
     * Labels for the young/old graph tabs, graph titles and the promotion graph. JAVA and DOT_NET
     * set them all, and PYTHON sets them all to null.
     */
    private final String graphsTabYoungLabel;
    private final String graphsTabOldLabel;
    private final String graphsTitleYoungLabel;
    private final String graphsTitleOldLabel;
    private final String graphsPromotionLabel;
    private final String gcStatsSectionTitleText;
    private final String objectStatsSectionTitleText;
    private final String objectStatsSectionHelpText;
    private final String cpuStatsSectionTitleText;
    private final String cpuStatsSectionHelpText;
    private final String cpuStatsSectionLearnMoreText;
    /**
     * Title, help and learn-more text for the section that lists arguments passed to the runtime.
     * The title reads "JVM Arguments", ".NET GC Arguments" or "Python GC Arguments" depending on
     * the profile.
     */
    private final String runtimeArgumentsSectionTitleText;
    private final String runtimeArgumentsSectionHelpText;
    private final String runtimeArgumentsSectionLearnMoreText;
    private final String gcCausesSectionTitleText;
    private final String gcCausesSectionHelpText;
    private final String gcCausesSectionDescriptionText;
    /**
     * Tenuring summary title is set only in the JAVA block. DOT_NET and PYTHON pass null
     * explicitly. The help text below is set only for JAVA; the other two blocks never call its
     * setter, so it keeps the builder default of null.
     */
    private final String tenuringSummarySectionTitleText;
    private final String tenuringSummarySectionHelpText;
    /**
     * String-deduplication title, set to null for DOT_NET and PYTHON. It pairs with
     * supportsStringDedup, which is true only for JAVA.
     */
    private final String stringDedupSectionTitleText;
    private final String allocationStallSectionTitleText;
    private final String allocationStallSectionHelpText;
    private final String allocationStallSectionLearnMoreText;
    private final String memoryLeakSectionTitleText;
    private final String memoryLeakSectionHelpText;
    /**
     * Texts for the memory-leak outcome: an intro and a note when no leak is found, plus oomText
     * and oomMetaspaceText for leak findings. All three profiles set every one of these, and the
     * wording changes by runtime name.
     */
    private final String noMemoryLeakIntroText;
    private final String noMemoryLeakNoteText;
    private final String oomText;
    private final String oomMetaspaceText;
    private final String consecutiveFullGCSectionTitleText;
    private final String consecutiveFullGCSectionHelpText;
    private final String longPauseSectionTitleText;
    private final String longPauseSectionHelpText;
    private final String safePointDurationSectionTitleText;
    private final String safePointDurationSectionHelpText;
    private final String safePointDurationSectionLearnMoreText;
    /**
     * Plural noun for the kind of application being analysed: "JVMs", ".NET applications" or
     * "Python applications".
     */
    private final String devOpsChampionAppsText;
    /**
     * Feature flags deciding which runtime-specific sections apply. JAVA sets the first eight to
     * true, and DOT_NET and PYTHON set all nine to false.
     */
    private final boolean supportsMetaspace;
    private final boolean supportsPermGen;
    private final boolean supportsTenuring;
    private final boolean supportsSafePoints;
    private final boolean supportsG1Phases;
    private final boolean supportsStringDedup;
    private final boolean supportsAllocationStall;
    private final boolean supportsCPUsectionKPI;
    /**
     * For JAVA this is the result of AppOffering.isEnterprise(), evaluated once when the static
     * initializer runs. Later changes in what that call would return are not reflected in the
     * stored profile.
     */
    private final boolean supportsExportData;

    static {
        // JAVA profile: sets every text field, including the tenuring help text that the other
        // profiles leave unset, and turns on all section flags except export. Export follows the
        // offering check. Setter order inside the chain does not matter, because each setter only
        // assigns its own field.
        register(builder(com.renvalor.framework.entity.Runtime.JAVA)
                .displayText("JVM")
                .youngGenLabel("Young Generation")
                .oldGenLabel("Old Generation")
                .youngGcLabel("Young GC")
                .fullGcLabel("Full GC")
                .minorGcLabel("Minor GC")
                .youngGenGraphLabel("Young Gen")
                .oldGenGraphLabel("Old Gen")
                .heapLabel("Heap size")
                .metaspaceLabel("Meta Space")
                .permGenLabel("PermGen")
                .tenuringLabel("Tenuring Summary")
                .heapSectionTitleText("JVM Memory Size")
                .heapSectionDescriptionText("(To learn about JVM Memory, <a class=\"popup-youtube\" href=\"https://www.youtube.com/watch?v=uJLOlCuOR4k\"><u>click here</u></a>)")
                .heapChartTitleText("JVM Memory Size - Allocated vs Peak")
                .allocatedTooltipText("Indicates the allocated size for each generation. This data point is gathered from the GC log, thus It may or may not match with the size that is specified by the JVM system properties (i.e. \u2013Xmx, -Xms,\u2026). Say you have configured total heap size (i.e. \u2013Xmx) as 2gb, whereas at runtime if JVM has allocated only 1gb, then in this report you are going to see the allocated size as 1gb only.")
                .peakTooltipText("Peak memory utilization of each generation. Typically it won't exceed the allocated size. However in few cases, we have seen peak utilization go beyond allocated size as well, especially in G1 GC.")
                .kpiSectionTitleText("Key Performance Indicators")
                .kpiSectionDescriptionText("(Important section of the report. To learn more about KPIs, <a href=\"https://blog.product.example/2016/10/01/garbage-collection-kpi/\" target=\"_blank\"><u>click here</u></a>)")
                .graphsTabYoungLabel("Young Gen")
                .graphsTabOldLabel("Old Gen")
                .graphsTitleYoungLabel("Young Gen")
                .graphsTitleOldLabel("Old Gen")
                .graphsPromotionLabel("Young -> Old")
                .gcStatsSectionTitleText("GC Statistics")
                .objectStatsSectionTitleText("Object Stats")
                .objectStatsSectionHelpText("Amount of objects created in the application is reported in this section")
                .cpuStatsSectionTitleText("CPU Stats")
                .cpuStatsSectionHelpText("Amount of CPU time consumed due to Garbage Collection is reported in this section")
                .cpuStatsSectionLearnMoreText("(To learn more about CPU stats, <a href=\"https://blog.product.example/2022/08/05/garbage-collection-cpu-statistics/\" target=\"_blank\"><u>click here</u></a>)")
                .runtimeArgumentsSectionTitleText("JVM Arguments")
                .runtimeArgumentsSectionHelpText("JVM arguments that were passed to the application.")
                .runtimeArgumentsSectionLearnMoreText("(To learn about JVM Arguments,<a href=\"https://blog.product.example/2020/03/18/7-jvm-arguments-of-highly-effective-applications/\" target=\"_blank\"><u> click here</u></a>)")
                .gcCausesSectionTitleText("GC Causes")
                .gcCausesSectionHelpText("Reports reasons which triggered GCs")
                .gcCausesSectionDescriptionText("What events caused GCs & how much time they consumed?")
                .tenuringSummarySectionTitleText("Tenuring Summary")
                .tenuringSummarySectionHelpText("Reports object aging summary in Young generation")
                .stringDedupSectionTitleText("String Deduplication Metrics")
                .allocationStallSectionTitleText("Threads Affected By Allocation Stalls")
                .allocationStallSectionHelpText("Threads that were affected by allocation stalls")
                .allocationStallSectionLearnMoreText("To learn more about Allocation Stall")
                .memoryLeakSectionTitleText("Memory Leak")
                .memoryLeakSectionHelpText("Indicates whether application is suffering from memory leak")
                .consecutiveFullGCSectionTitleText("Consecutive Full GC")
                .consecutiveFullGCSectionHelpText("Indicates whether application is suffering from consecutive full GCs. When full gcs run consecutively, application wouldn't be able to perform any acitivity during that window")
                .longPauseSectionTitleText("Long Pause")
                .longPauseSectionHelpText("Indicates whether application is suffering from long GC pauses. Long GC pauses are unfavourable for application's performance.")
                .safePointDurationSectionTitleText("Safe Point Duration")
                .safePointDurationSectionHelpText("Total amount of time Application threads are stopped in safe point")
                .safePointDurationSectionLearnMoreText("To learn more about SafePoint duration")
                .devOpsChampionAppsText("JVMs")
                .noMemoryLeakIntroText("No major memory leaks.")
                .noMemoryLeakNoteText("(<b>Note:</b> there are <a target=\"_blank\" href=\"https://files.product.example/2014/12/outofmemoryerror2.pdf\"><u>8 flavours of OutOfMemoryErrors</u></a>. With GC Logs you can diagnose only 5 flavours of them(Java heap space, GC overhead limit exceeded, Requested array size exceeds VM limit, Permgen space, Metaspace). So in other words, your application could be still suffering from memory leaks, but need other tools to diagnose them, not just GC Logs.)")
                .oomText("Our analysis tells that your application is suffering from memory leak. It can cause OutOfMemoryError, JVM to freeze, poor response time and high CPU consumption.")
                .oomMetaspaceText("Our analysis tells that your application is suffering from memory leak in metaspace region. It can cause OutOfMemoryError, JVM to freeze, poor response time and high CPU consumption.")
                .supportsMetaspace(true)
                .supportsPermGen(true)
                .supportsTenuring(true)
                .supportsSafePoints(true)
                .supportsG1Phases(true)
                .supportsStringDedup(true)
                .supportsAllocationStall(true)
                .supportsCPUsectionKPI(true)
                .supportsExportData(AppOffering.isEnterprise())
                .build());

        // DOT_NET profile: maps young to "Gen 0 + Gen 1" and old/full to "Gen 2", nulls the
        // metaspace, permgen and tenuring labels, and sets all nine flags to false. Sections that
        // still have text here, such as safe point duration and allocation stall, are switched off
        // by their false flags, so a caller that checks the flags first never shows them.
        register(builder(com.renvalor.framework.entity.Runtime.DOT_NET)
                .displayText(".NET")
                .youngGenLabel("Gen 0 + Gen 1")
                .oldGenLabel("Gen 2")
                .youngGcLabel("Gen 0 + Gen 1 GC")
                .fullGcLabel("Gen 2 GC")
                .minorGcLabel("Gen 0 + Gen 1 GC")
                .youngGenGraphLabel("Gen 0 + Gen 1")
                .oldGenGraphLabel("Gen 2")
                .heapLabel("Managed heap size")
                .metaspaceLabel(null)
                .permGenLabel(null)
                .tenuringLabel(null)
                .heapSectionTitleText(".NET Heap Size")
                .heapSectionDescriptionText("(To learn about .NET managed memory, <a class=\"popup-youtube\" href=\"https://www.youtube.com/watch?v=uJLOlCuOR4k\"><u>click here</u></a>)")
                .heapChartTitleText(".NET Heap Size - Allocated vs Peak")
                .allocatedTooltipText("Indicates the allocated size for each generation. This data point is gathered from the GC log, thus It may or may not match with the size that is configured by .NET GC settings (i.e. GCHeapHardLimit, GCHeapAffinitizeMask, etc.). Say you have configured a heap limit as 2gb, whereas at runtime if .NET GC has allocated only 1gb, then in this report you are going to see the allocated size as 1gb only.")
                .peakTooltipText("Peak memory utilization of each generation. Typically it won't exceed the allocated size. However in few cases, peak utilization may go beyond allocated size as well.")
                .kpiSectionTitleText("Key Performance Indicators")
                .kpiSectionDescriptionText("(Important section of the report. To learn more about .NET GC KPIs, <a href=\"https://blog.product.example/2016/10/01/garbage-collection-kpi/\" target=\"_blank\"><u>click here</u></a>)")
                .graphsTabYoungLabel("Gen 0 + Gen 1")
                .graphsTabOldLabel("Gen 2")
                .graphsTitleYoungLabel("Gen 0 + Gen 1")
                .graphsTitleOldLabel("Gen 2")
                .graphsPromotionLabel("Gen0 + Gen1 -> Gen2")
                .gcStatsSectionTitleText("GC Statistics")
                .objectStatsSectionTitleText("Object Stats")
                .objectStatsSectionHelpText("Amount of objects created in the application is reported in this section")
                .cpuStatsSectionTitleText("CPU Stats")
                .cpuStatsSectionHelpText("Amount of CPU time consumed due to Garbage Collection is reported in this section")
                .cpuStatsSectionLearnMoreText("(To learn more about CPU stats, <a href=\"https://blog.product.example/2022/08/05/garbage-collection-cpu-statistics/\" target=\"_blank\"><u>click here</u></a>)")
                .runtimeArgumentsSectionTitleText(".NET GC Arguments")
                .runtimeArgumentsSectionHelpText(".NET GC arguments that were passed to the application.")
                .runtimeArgumentsSectionLearnMoreText("(To learn about .NET Arguments,<a href=\"https://blog.product.example/2020/03/18/7-jvm-arguments-of-highly-effective-applications/\" target=\"_blank\"><u> click here</u></a>)")
                .gcCausesSectionTitleText("GC Causes")
                .gcCausesSectionHelpText("Reports reasons which triggered GCs")
                .gcCausesSectionDescriptionText("What events caused GCs & how much time they consumed?")
                .tenuringSummarySectionTitleText(null)
                .stringDedupSectionTitleText(null)
                .allocationStallSectionTitleText("Threads Affected By Allocation Stalls")
                .allocationStallSectionHelpText("Threads that were affected by allocation stalls")
                .allocationStallSectionLearnMoreText("To learn more about Allocation Stall")
                .memoryLeakSectionTitleText("Memory Leak")
                .memoryLeakSectionHelpText("Indicates whether application is suffering from memory leak")
                .consecutiveFullGCSectionTitleText("Consecutive Gen 2 GC")
                .consecutiveFullGCSectionHelpText("Indicates whether application is suffering from consecutive Gen 2 GCs. When Gen 2 gcs run consecutively, application wouldn't be able to perform any acitivity during that window")
                .longPauseSectionTitleText("Long Pause")
                .longPauseSectionHelpText("Indicates whether application is suffering from long GC pauses. Long GC pauses are unfavourable for application's performance.")
                .safePointDurationSectionTitleText("Safe Point Duration")
                .safePointDurationSectionHelpText("Total amount of time Application threads are stopped in safe point")
                .safePointDurationSectionLearnMoreText("To learn more about SafePoint duration")
                .devOpsChampionAppsText(".NET applications")
                .noMemoryLeakIntroText("No major memory leaks.")
                .noMemoryLeakNoteText("(<b>Note:</b> .NET applications can experience <a target=\"_blank\" href=\"https://learn.microsoft.com/en-us/dotnet/api/system.outofmemoryexception\"><u>OutOfMemoryException</u></a> for various reasons. With .NET GC Logs you can diagnose memory issues related to the managed heap (Gen 0, Gen 1, Gen 2, and Large Object Heap). However, your application could still be suffering from memory leaks or other memory-related issues that require additional diagnostic tools like heap dumps or performance profilers to fully diagnose, not just GC Logs.)")
                .oomText("Our analysis tells that your application is suffering from memory leak. It can cause OutOfMemoryError, .NET to freeze, poor response time and high CPU consumption.")
                .oomMetaspaceText("Our analysis tells that your application is suffering from memory leak in metaspace region. It can cause OutOfMemoryError, .NET to freeze, poor response time and high CPU consumption.")
                .supportsMetaspace(false)
                .supportsPermGen(false)
                .supportsTenuring(false)
                .supportsSafePoints(false)
                .supportsG1Phases(false)
                .supportsStringDedup(false)
                .supportsAllocationStall(false)
                .supportsCPUsectionKPI(false)
                .supportsExportData(false)
                .build());

        // PYTHON profile: every generation, GC-kind and graph label is null, while heap, KPI,
        // statistics and leak texts are filled in with Python wording. All flags are false, the
        // same as DOT_NET. heapLabel is set before the young/old graph labels here, which changes
        // nothing because the setters are independent.
        register(builder(com.renvalor.framework.entity.Runtime.PYTHON)
                .displayText("Python")
                .youngGenLabel(null)
                .oldGenLabel(null)
                .youngGcLabel(null)
                .fullGcLabel(null)
                .minorGcLabel(null)
                .heapLabel("Heap size")
                .youngGenGraphLabel(null)
                .oldGenGraphLabel(null)
                .metaspaceLabel(null)
                .permGenLabel(null)
                .tenuringLabel(null)
                .heapSectionTitleText("Python memory usage")
                .heapSectionDescriptionText("(To learn about Python memory management, click here)")
                .heapChartTitleText("Python memory usage - Allocated vs Peak")
                .allocatedTooltipText("Indicates the allocated size for each generation. This data point is gathered from the GC log, thus It may or may not match with the configured memory settings.")
                .peakTooltipText("Peak memory utilization of each generation. Typically it won't exceed the allocated size.")
                .kpiSectionTitleText("Python GC performance indicators")
                .kpiSectionDescriptionText("(Important section of the report. To learn more about Python GC KPIs, click here)")
                .graphsTabYoungLabel(null)
                .graphsTabOldLabel(null)
                .graphsTitleYoungLabel(null)
                .graphsTitleOldLabel(null)
                .graphsPromotionLabel(null)
                .gcStatsSectionTitleText("Python GC Statistics")
                .objectStatsSectionTitleText("Object Stats")
                .objectStatsSectionHelpText("Amount of objects created in the application is reported in this section")
                .cpuStatsSectionTitleText("CPU Stats")
                .cpuStatsSectionHelpText("Amount of CPU time consumed due to Garbage Collection is reported in this section")
                .cpuStatsSectionLearnMoreText("(To learn more about CPU stats, click here)")
                .runtimeArgumentsSectionTitleText("Python GC Arguments")
                .runtimeArgumentsSectionHelpText("Python GC arguments that were passed to the application.")
                .runtimeArgumentsSectionLearnMoreText("(To learn about Python GC arguments, click here)")
                .gcCausesSectionTitleText("GC Causes")
                .gcCausesSectionHelpText("Reports reasons which triggered GCs")
                .gcCausesSectionDescriptionText("What events caused GCs & how much time they consumed?")
                .tenuringSummarySectionTitleText(null)
                .stringDedupSectionTitleText(null)
                .allocationStallSectionTitleText("Threads Affected By Allocation Stalls")
                .allocationStallSectionHelpText("Threads that were affected by allocation stalls")
                .allocationStallSectionLearnMoreText("To learn more about Allocation Stall")
                .memoryLeakSectionTitleText("Memory Leak")
                .memoryLeakSectionHelpText("Indicates whether application is suffering from memory leak")
                .consecutiveFullGCSectionTitleText("Consecutive Full GC")
                .consecutiveFullGCSectionHelpText("Indicates whether application is suffering from consecutive full GCs. When full gcs run consecutively, application wouldn't be able to perform any acitivity during that window")
                .longPauseSectionTitleText("Long Pause")
                .longPauseSectionHelpText("Indicates whether application is suffering from long GC pauses. Long GC pauses are unfavourable for application's performance.")
                .safePointDurationSectionTitleText("Safe Point Duration")
                .safePointDurationSectionHelpText("Total amount of time Application threads are stopped in safe point")
                .safePointDurationSectionLearnMoreText("To learn more about SafePoint duration")
                .devOpsChampionAppsText("Python applications")
                .noMemoryLeakIntroText("No major memory leaks.")
                .noMemoryLeakNoteText("(<b>Note:</b> your application could still be suffering from memory leaks, but may need other tools to diagnose them, not just GC Logs.)")
                .oomText("Our analysis tells that your application is suffering from memory leak. It can cause OutOfMemoryError, Python to freeze, poor response time and high CPU consumption.")
                .oomMetaspaceText("Our analysis tells that your application is suffering from memory leak in metaspace region. It can cause OutOfMemoryError, Python to freeze, poor response time and high CPU consumption.")
                .supportsMetaspace(false)
                .supportsPermGen(false)
                .supportsTenuring(false)
                .supportsSafePoints(false)
                .supportsG1Phases(false)
                .supportsStringDedup(false)
                .supportsAllocationStall(false)
                .supportsCPUsectionKPI(false)
                .supportsExportData(false)
                .build());
    }

    /**
     * Copies every builder field into the matching final field. It is private and reached only
     * through Builder.build. Because the fields are final and hold strings and booleans, a profile
     * cannot change after construction, and later setter calls on the same builder do not reach
     * it.
     */
    private GCRuntimeProfile(Builder builder) {
        this.runtime = builder.runtime;
        this.displayText = builder.displayText;
        this.youngGenLabel = builder.youngGenLabel;
        this.oldGenLabel = builder.oldGenLabel;
        this.youngGenGraphLabel = builder.youngGenGraphLabel;
        this.oldGenGraphLabel = builder.oldGenGraphLabel;
        this.youngGcLabel = builder.youngGcLabel;
        this.fullGcLabel = builder.fullGcLabel;
        this.minorGcLabel = builder.minorGcLabel;
        this.heapLabel = builder.heapLabel;
        this.metaspaceLabel = builder.metaspaceLabel;
        this.permGenLabel = builder.permGenLabel;
        this.tenuringLabel = builder.tenuringLabel;
        this.heapSectionTitleText = builder.heapSectionTitleText;
        this.heapSectionDescriptionText = builder.heapSectionDescriptionText;
        this.heapChartTitleText = builder.heapChartTitleText;
        this.allocatedTooltipText = builder.allocatedTooltipText;
        this.peakTooltipText = builder.peakTooltipText;
        this.kpiSectionTitleText = builder.kpiSectionTitleText;
        this.kpiSectionDescriptionText = builder.kpiSectionDescriptionText;
        this.graphsTabYoungLabel = builder.graphsTabYoungLabel;
        this.graphsTabOldLabel = builder.graphsTabOldLabel;
        this.graphsTitleYoungLabel = builder.graphsTitleYoungLabel;
        this.graphsTitleOldLabel = builder.graphsTitleOldLabel;
        this.graphsPromotionLabel = builder.graphsPromotionLabel;
        this.gcStatsSectionTitleText = builder.gcStatsSectionTitleText;
        this.objectStatsSectionTitleText = builder.objectStatsSectionTitleText;
        this.objectStatsSectionHelpText = builder.objectStatsSectionHelpText;
        this.cpuStatsSectionTitleText = builder.cpuStatsSectionTitleText;
        this.cpuStatsSectionHelpText = builder.cpuStatsSectionHelpText;
        this.cpuStatsSectionLearnMoreText = builder.cpuStatsSectionLearnMoreText;
        this.runtimeArgumentsSectionTitleText = builder.runtimeArgumentsSectionTitleText;
        this.runtimeArgumentsSectionHelpText = builder.runtimeArgumentsSectionHelpText;
        this.runtimeArgumentsSectionLearnMoreText = builder.runtimeArgumentsSectionLearnMoreText;
        this.gcCausesSectionTitleText = builder.gcCausesSectionTitleText;
        this.gcCausesSectionHelpText = builder.gcCausesSectionHelpText;
        this.gcCausesSectionDescriptionText = builder.gcCausesSectionDescriptionText;
        this.tenuringSummarySectionTitleText = builder.tenuringSummarySectionTitleText;
        this.tenuringSummarySectionHelpText = builder.tenuringSummarySectionHelpText;
        this.stringDedupSectionTitleText = builder.stringDedupSectionTitleText;
        this.allocationStallSectionTitleText = builder.allocationStallSectionTitleText;
        this.allocationStallSectionHelpText = builder.allocationStallSectionHelpText;
        this.allocationStallSectionLearnMoreText = builder.allocationStallSectionLearnMoreText;
        this.memoryLeakSectionTitleText = builder.memoryLeakSectionTitleText;
        this.memoryLeakSectionHelpText = builder.memoryLeakSectionHelpText;
        this.noMemoryLeakIntroText = builder.noMemoryLeakIntroText;
        this.noMemoryLeakNoteText = builder.noMemoryLeakNoteText;
        this.oomText = builder.oomText;
        this.oomMetaspaceText = builder.oomMetaspaceText;
        this.consecutiveFullGCSectionTitleText = builder.consecutiveFullGCSectionTitleText;
        this.consecutiveFullGCSectionHelpText = builder.consecutiveFullGCSectionHelpText;
        this.longPauseSectionTitleText = builder.longPauseSectionTitleText;
        this.longPauseSectionHelpText = builder.longPauseSectionHelpText;
        this.safePointDurationSectionTitleText = builder.safePointDurationSectionTitleText;
        this.safePointDurationSectionHelpText = builder.safePointDurationSectionHelpText;
        this.safePointDurationSectionLearnMoreText = builder.safePointDurationSectionLearnMoreText;
        this.devOpsChampionAppsText = builder.devOpsChampionAppsText;
        // Flags the builder never set arrive here as false, the boolean default. A profile built
        // without calling a flag setter therefore hides that section.
        this.supportsMetaspace = builder.supportsMetaspace;
        this.supportsPermGen = builder.supportsPermGen;
        this.supportsTenuring = builder.supportsTenuring;
        this.supportsSafePoints = builder.supportsSafePoints;
        this.supportsG1Phases = builder.supportsG1Phases;
        this.supportsStringDedup = builder.supportsStringDedup;
        this.supportsAllocationStall = builder.supportsAllocationStall;
        this.supportsCPUsectionKPI = builder.supportsCPUsectionKPI;
        this.supportsExportData = builder.supportsExportData;
    }

    /**
     * Returns the registered profile for a runtime by direct map lookup. For example, of(DOT_NET)
     * returns the instance built in the second register block, and every call returns that same
     * instance. A runtime with no registered profile, including a null argument (EnumMap.get
     * yields null for a null key), ends in the exception below.
     */
    public static GCRuntimeProfile of(com.renvalor.framework.entity.Runtime runtime) {
        GCRuntimeProfile p = PROFILES.get(runtime);
        // A null result means no profile was registered for this runtime. Throwing here means
        // callers never receive a null profile and never need to check for one.
        if (p == null) {
            // String concatenation prints the enum constant's name, or "null" when the argument
            // was null.
            throw new IllegalArgumentException("No profile registered for runtime: " + runtime);
        }
        return p;
    }

    /**
     * Stores the profile under its own runtime. Map.put replaces any earlier entry, so registering
     * a second profile for the same runtime would silently overwrite the first. A null key cannot
     * occur, because the Builder constructor already rejects a null runtime.
     */
    private static void register(GCRuntimeProfile profile) {
        PROFILES.put(profile.runtime, profile);
    }

    /**
     * Only factory for Builder. It is private and used only by the static initializer, so no code
     * outside this class can create or register profiles.
     */
    private static Builder builder(com.renvalor.framework.entity.Runtime runtime) {
        return new Builder(runtime);
    }

    /**
     * The getters return stored values as-is, with no defaults or fallbacks. A field set to null,
     * or never set, comes back as null.
     */
    public com.renvalor.framework.entity.Runtime getRuntime() { return runtime; }
    public String getDisplayText() { return displayText; }
    /**
     * For example, this returns "Young Generation" for JAVA, "Gen 0 + Gen 1" for DOT_NET and null
     * for PYTHON.
     */
    public String getYoungGenLabel() { return youngGenLabel; }
    public String getOldGenLabel() { return oldGenLabel; }
    public String getYoungGcLabel() { return youngGcLabel; }
    public String getFullGcLabel() { return fullGcLabel; }
    public String getMinorGcLabel() { return minorGcLabel; }
    public String getYoungGenGraphLabel() { return youngGenGraphLabel; }
    public String getOldGenGraphLabel() { return oldGenGraphLabel; }
    public String getHeapLabel() { return heapLabel; }
    /**
     * Non-null only for JAVA, which is also the only profile where supportsMetaspace is true. The
     * same pairing holds for the PermGen label and supportsPermGen.
     */
    public String getMetaspaceLabel() { return metaspaceLabel; }
    public String getPermGenLabel() { return permGenLabel; }
    public String getTenuringLabel() { return tenuringLabel; }
    public String getHeapSectionTitleText() { return heapSectionTitleText; }
    public String getHeapSectionDescriptionText() { return heapSectionDescriptionText; }
    public String getHeapChartTitleText() { return heapChartTitleText; }
    public String getAllocatedTooltipText() { return allocatedTooltipText; }
    public String getPeakTooltipText() { return peakTooltipText; }
    public String getKpiSectionTitleText() { return kpiSectionTitleText; }
    public String getKpiSectionDescriptionText() { return kpiSectionDescriptionText; }
    public String getGraphsTabYoungLabel() { return graphsTabYoungLabel; }
    public String getGraphsTabOldLabel() { return graphsTabOldLabel; }
    public String getGraphsTitleYoungLabel() { return graphsTitleYoungLabel; }
    public String getGraphsTitleOldLabel() { return graphsTitleOldLabel; }
    public String getGraphsPromotionLabel() { return graphsPromotionLabel; }
    public String getGcStatsSectionTitleText() { return gcStatsSectionTitleText; }
    public String getObjectStatsSectionTitleText() { return objectStatsSectionTitleText; }
    public String getObjectStatsSectionHelpText() { return objectStatsSectionHelpText; }
    public String getCpuStatsSectionTitleText() { return cpuStatsSectionTitleText; }
    public String getCpuStatsSectionHelpText() { return cpuStatsSectionHelpText; }
    public String getCpuStatsSectionLearnMoreText() { return cpuStatsSectionLearnMoreText; }
    public String getRuntimeArgumentsSectionTitleText() { return runtimeArgumentsSectionTitleText; }
    public String getRuntimeArgumentsSectionHelpText() { return runtimeArgumentsSectionHelpText; }
    public String getRuntimeArgumentsSectionLearnMoreText() { return runtimeArgumentsSectionLearnMoreText; }
    public String getGcCausesSectionTitleText() { return gcCausesSectionTitleText; }
    public String getGcCausesSectionHelpText() { return gcCausesSectionHelpText; }
    public String getGcCausesSectionDescriptionText() { return gcCausesSectionDescriptionText; }
    /**
     * Title and help text are both non-null only for JAVA, matching supportsTenuring, which is
     * true only there.
     */
    public String getTenuringSummarySectionTitleText() { return tenuringSummarySectionTitleText; }
    public String getTenuringSummarySectionHelpText() { return tenuringSummarySectionHelpText; }
    public String getStringDedupSectionTitleText() { return stringDedupSectionTitleText; }
    public String getAllocationStallSectionTitleText() { return allocationStallSectionTitleText; }
    public String getAllocationStallSectionHelpText() { return allocationStallSectionHelpText; }
    public String getAllocationStallSectionLearnMoreText() { return allocationStallSectionLearnMoreText; }
    public String getMemoryLeakSectionTitleText() { return memoryLeakSectionTitleText; }
    public String getMemoryLeakSectionHelpText() { return memoryLeakSectionHelpText; }
    public String getNoMemoryLeakIntroText() { return noMemoryLeakIntroText; }
    /**
     * Returns runtime-specific wording with embedded HTML for JAVA and DOT_NET. PYTHON returns
     * plain text with only a bold tag.
     */
    public String getNoMemoryLeakNoteText() { return noMemoryLeakNoteText; }
    public String getOomText() { return oomText; }
    public String getOomMetaspaceText() { return oomMetaspaceText; }
    public String getConsecutiveFullGCSectionTitleText() { return consecutiveFullGCSectionTitleText; }
    public String getConsecutiveFullGCSectionHelpText() { return consecutiveFullGCSectionHelpText; }
    public String getLongPauseSectionTitleText() { return longPauseSectionTitleText; }
    public String getLongPauseSectionHelpText() { return longPauseSectionHelpText; }
    public String getSafePointDurationSectionTitleText() { return safePointDurationSectionTitleText; }
    public String getSafePointDurationSectionHelpText() { return safePointDurationSectionHelpText; }
    public String getSafePointDurationSectionLearnMoreText() { return safePointDurationSectionLearnMoreText; }
    public String getDevOpsChampionAppsText() { return devOpsChampionAppsText; }
    /**
     * Each flag getter returns the value fixed at construction. With the current registrations,
     * the first eight are true for JAVA and false for DOT_NET and PYTHON.
     */
    public boolean supportsMetaspace() { return supportsMetaspace; }
    public boolean supportsPermGen() { return supportsPermGen; }
    public boolean supportsTenuring() { return supportsTenuring; }
    public boolean supportsSafePoints() { return supportsSafePoints; }
    public boolean supportsG1Phases() { return supportsG1Phases; }
    public boolean supportsStringDedup() { return supportsStringDedup; }
    public boolean supportsAllocationStall() { return supportsAllocationStall; }
    /**
     * The getter is spelled supportsCPUSectionKPI, while the field and builder setter use
     * supportsCPUsectionKPI. Searching for either spelling alone misses the other.
     */
    public boolean supportsCPUSectionKPI() { return supportsCPUsectionKPI; }
    /**
     * Always false for DOT_NET and PYTHON. For JAVA it is the offering check captured at class
     * initialization.
     */
    public boolean supportsExportData() { return supportsExportData; }

    /**
     * Mutable collector for profile values. Every setter assigns one field and returns this so
     * calls can be chained, and build turns the current values into a profile. The class is
     * public, but its constructor is private and only the private builder method calls it, so no
     * code outside GCRuntimeProfile can obtain an instance.
     */
    public static final class Builder {
        /**
         * The only value the builder requires. It is fixed at construction and becomes the map key
         * when the profile is registered.
         */
        private final com.renvalor.framework.entity.Runtime runtime;
        /**
         * Text fields start as null. Any setter the chain skips leaves its field null in the built
         * profile, as happens with the tenuring help text for DOT_NET and PYTHON.
         */
        private String displayText;
        private String youngGenLabel;
        private String oldGenLabel;
        private String fullGcLabel;
        private String youngGcLabel;
        private String minorGcLabel;
        private String youngGenGraphLabel;
        private String oldGenGraphLabel;
        private String heapLabel;
        private String metaspaceLabel;
        private String permGenLabel;
        private String tenuringLabel;
        private String heapSectionTitleText;
        private String heapSectionDescriptionText;
        private String heapChartTitleText;
        private String allocatedTooltipText;
        private String peakTooltipText;
        private String kpiSectionTitleText;
        private String kpiSectionDescriptionText;
        private String graphsTabYoungLabel;
        private String graphsTabOldLabel;
        private String graphsTitleYoungLabel;
        private String graphsTitleOldLabel;
        private String graphsPromotionLabel;
        private String gcStatsSectionTitleText;
        private String objectStatsSectionTitleText;
        private String objectStatsSectionHelpText;
        private String cpuStatsSectionTitleText;
        private String cpuStatsSectionHelpText;
        private String cpuStatsSectionLearnMoreText;
        private String runtimeArgumentsSectionTitleText;
        private String runtimeArgumentsSectionHelpText;
        private String runtimeArgumentsSectionLearnMoreText;
        private String gcCausesSectionTitleText;
        private String gcCausesSectionHelpText;
        private String gcCausesSectionDescriptionText;
        private String tenuringSummarySectionTitleText;
        private String tenuringSummarySectionHelpText;
        private String stringDedupSectionTitleText;
        private String allocationStallSectionTitleText;
        private String allocationStallSectionHelpText;
        private String allocationStallSectionLearnMoreText;
        private String memoryLeakSectionTitleText;
        private String memoryLeakSectionHelpText;
        private String noMemoryLeakIntroText;
        private String noMemoryLeakNoteText;
        private String oomText;
        private String oomMetaspaceText;
        private String consecutiveFullGCSectionTitleText;
        private String consecutiveFullGCSectionHelpText;
        private String longPauseSectionTitleText;
        private String longPauseSectionHelpText;
        private String safePointDurationSectionTitleText;
        private String safePointDurationSectionHelpText;
        private String safePointDurationSectionLearnMoreText;
        private String devOpsChampionAppsText;
        /**
         * Flags start as false, so a section stays off unless its setter is called with true.
         */
        private boolean supportsMetaspace;
        private boolean supportsPermGen;
        private boolean supportsTenuring;
        private boolean supportsSafePoints;
        private boolean supportsG1Phases;
        private boolean supportsStringDedup;
        private boolean supportsAllocationStall;
        private boolean supportsCPUsectionKPI;
        private boolean supportsExportData;

        private Builder(com.renvalor.framework.entity.Runtime runtime) {
            // Rejects a null runtime with a NullPointerException whose message is "runtime". The
            // failure happens when the builder is created, before any values are set or anything
            // is registered.
            this.runtime = Objects.requireNonNull(runtime, "runtime");
        }

        /**
         * Setters accept null and store it unchanged. Calling one setter twice keeps the last
         * value, because each call simply overwrites the field.
         */
        public Builder displayText(String text) { this.displayText = text; return this; }
        public Builder youngGenLabel(String text) { this.youngGenLabel = text; return this; }
        public Builder oldGenLabel(String text) { this.oldGenLabel = text; return this; }
        public Builder youngGenGraphLabel(String text) { this.youngGenGraphLabel = text; return this; }
        public Builder oldGenGraphLabel(String text) { this.oldGenGraphLabel = text; return this; }
        public Builder youngGcLabel(String text) { this.youngGcLabel = text; return this; }
        public Builder fullGcLabel(String text) { this.fullGcLabel = text; return this; }
        public Builder minorGcLabel(String text) { this.minorGcLabel = text; return this; }
        public Builder heapLabel(String text) { this.heapLabel = text; return this; }
        /**
         * DOT_NET and PYTHON pass null here. The result is the same as never calling the setter,
         * since the field already starts as null.
         */
        public Builder metaspaceLabel(String text) { this.metaspaceLabel = text; return this; }
        public Builder permGenLabel(String text) { this.permGenLabel = text; return this; }
        public Builder tenuringLabel(String text) { this.tenuringLabel = text; return this; }
        public Builder heapSectionTitleText(String text) { this.heapSectionTitleText = text; return this; }
        public Builder heapSectionDescriptionText(String text) { this.heapSectionDescriptionText = text; return this; }
        public Builder heapChartTitleText(String text) { this.heapChartTitleText = text; return this; }
        public Builder allocatedTooltipText(String text) { this.allocatedTooltipText = text; return this; }
        public Builder peakTooltipText(String text) { this.peakTooltipText = text; return this; }
        public Builder kpiSectionTitleText(String text) { this.kpiSectionTitleText = text; return this; }
        public Builder kpiSectionDescriptionText(String text) { this.kpiSectionDescriptionText = text; return this; }
        public Builder graphsTabYoungLabel(String text) { this.graphsTabYoungLabel = text; return this; }
        public Builder graphsTabOldLabel(String text) { this.graphsTabOldLabel = text; return this; }
        public Builder graphsTitleYoungLabel(String text) { this.graphsTitleYoungLabel = text; return this; }
        public Builder graphsTitleOldLabel(String text) { this.graphsTitleOldLabel = text; return this; }
        public Builder graphsPromotionLabel(String text) { this.graphsPromotionLabel = text; return this; }
        public Builder gcStatsSectionTitleText(String text) { this.gcStatsSectionTitleText = text; return this; }
        public Builder objectStatsSectionTitleText(String text) { this.objectStatsSectionTitleText = text; return this; }
        public Builder objectStatsSectionHelpText(String text) { this.objectStatsSectionHelpText = text; return this; }
        public Builder cpuStatsSectionTitleText(String text) { this.cpuStatsSectionTitleText = text; return this; }
        public Builder cpuStatsSectionHelpText(String text) { this.cpuStatsSectionHelpText = text; return this; }
        public Builder cpuStatsSectionLearnMoreText(String text) { this.cpuStatsSectionLearnMoreText = text; return this; }
        public Builder runtimeArgumentsSectionTitleText(String text) { this.runtimeArgumentsSectionTitleText = text; return this; }
        public Builder runtimeArgumentsSectionHelpText(String text) { this.runtimeArgumentsSectionHelpText = text; return this; }
        public Builder runtimeArgumentsSectionLearnMoreText(String text) { this.runtimeArgumentsSectionLearnMoreText = text; return this; }
        public Builder gcCausesSectionTitleText(String text) { this.gcCausesSectionTitleText = text; return this; }
        public Builder gcCausesSectionHelpText(String text) { this.gcCausesSectionHelpText = text; return this; }
        public Builder gcCausesSectionDescriptionText(String text) { this.gcCausesSectionDescriptionText = text; return this; }
        public Builder tenuringSummarySectionTitleText(String text) { this.tenuringSummarySectionTitleText = text; return this; }
        public Builder tenuringSummarySectionHelpText(String text) { this.tenuringSummarySectionHelpText = text; return this; }
        public Builder stringDedupSectionTitleText(String text) { this.stringDedupSectionTitleText = text; return this; }
        public Builder allocationStallSectionTitleText(String text) { this.allocationStallSectionTitleText = text; return this; }
        public Builder allocationStallSectionHelpText(String text) { this.allocationStallSectionHelpText = text; return this; }
        public Builder allocationStallSectionLearnMoreText(String text) { this.allocationStallSectionLearnMoreText = text; return this; }
        public Builder memoryLeakSectionTitleText(String text) { this.memoryLeakSectionTitleText = text; return this; }
        public Builder memoryLeakSectionHelpText(String text) { this.memoryLeakSectionHelpText = text; return this; }
        public Builder noMemoryLeakIntroText(String text) { this.noMemoryLeakIntroText = text; return this; }
        public Builder noMemoryLeakNoteText(String text) { this.noMemoryLeakNoteText = text; return this; }
        public Builder oomText(String text) { this.oomText = text; return this; }
        public Builder oomMetaspaceText(String text) { this.oomMetaspaceText = text; return this; }
        public Builder consecutiveFullGCSectionTitleText(String text) { this.consecutiveFullGCSectionTitleText = text; return this; }
        public Builder consecutiveFullGCSectionHelpText(String text) { this.consecutiveFullGCSectionHelpText = text; return this; }
        public Builder longPauseSectionTitleText(String text) { this.longPauseSectionTitleText = text; return this; }
        public Builder longPauseSectionHelpText(String text) { this.longPauseSectionHelpText = text; return this; }
        public Builder safePointDurationSectionTitleText(String text) { this.safePointDurationSectionTitleText = text; return this; }
        public Builder safePointDurationSectionHelpText(String text) { this.safePointDurationSectionHelpText = text; return this; }
        public Builder safePointDurationSectionLearnMoreText(String text) { this.safePointDurationSectionLearnMoreText = text; return this; }
        public Builder devOpsChampionAppsText(String text) { this.devOpsChampionAppsText = text; return this; }
        /**
         * Flag setters. Each stores its argument as-is, and the last call wins if one is repeated.
         */
        public Builder supportsMetaspace(boolean flag) { this.supportsMetaspace = flag; return this; }
        public Builder supportsPermGen(boolean flag) { this.supportsPermGen = flag; return this; }
        public Builder supportsTenuring(boolean flag) { this.supportsTenuring = flag; return this; }
        public Builder supportsSafePoints(boolean flag) { this.supportsSafePoints = flag; return this; }
        public Builder supportsG1Phases(boolean flag) { this.supportsG1Phases = flag; return this; }
        public Builder supportsStringDedup(boolean flag) { this.supportsStringDedup = flag; return this; }
        public Builder supportsAllocationStall(boolean flag) { this.supportsAllocationStall = flag; return this; }
        public Builder supportsExportData(boolean flag) { this.supportsExportData = flag; return this; }
        /**
         * Named supportsCPUsectionKPI to match the field. The public getter on the profile is
         * supportsCPUSectionKPI.
         */
        public Builder supportsCPUsectionKPI(boolean supportsCPUsectionKPI) { this.supportsCPUsectionKPI = supportsCPUsectionKPI; return this; }
        /**
         * Each call creates a new profile from the builder's current values. It does not register
         * the profile; the static initializer passes the result to register itself.
         */
        public GCRuntimeProfile build() { return new GCRuntimeProfile(this); }
    }
}
