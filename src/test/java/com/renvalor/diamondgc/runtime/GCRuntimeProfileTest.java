/*
 * Checks that GCRuntimeProfile.of gives each Runtime its own labels: JVM wording with metaspace,
 * .NET generation wording without a metaspace label, and Python heap wording without a
 * young-generation label.
 */
package com.renvalor.diamondgc.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.framework.entity.Runtime;

import org.junit.jupiter.api.Test;

class GCRuntimeProfileTest {

    @Test
    void wordsEachRuntimeItsOwnWay() {
        GCRuntimeProfile jvm = GCRuntimeProfile.of(Runtime.JAVA);
        assertEquals("JVM", jvm.getDisplayText());
        assertEquals("Young GC", jvm.getYoungGcLabel());
        assertTrue(jvm.supportsMetaspace());

        GCRuntimeProfile dotNet = GCRuntimeProfile.of(Runtime.DOT_NET);
        assertEquals(".NET", dotNet.getDisplayText());
        assertEquals("Gen 2 GC", dotNet.getFullGcLabel());
        assertNull(dotNet.getMetaspaceLabel());
        assertFalse(dotNet.supportsMetaspace());

        GCRuntimeProfile python = GCRuntimeProfile.of(Runtime.PYTHON);
        assertEquals("Python memory usage", python.getHeapSectionTitleText());
        assertNull(python.getYoungGenLabel());
        // of hands back the same instance each time for the same runtime.
        assertSame(python, GCRuntimeProfile.of(Runtime.PYTHON));
    }

    @Test
    void refusesNull() {
        // A null runtime throws IllegalArgumentException instead of falling back to a default
        // profile.
        assertThrows(IllegalArgumentException.class, () -> GCRuntimeProfile.of(null));
    }
}
