/*
 * Checks that VersionModel.compareToVersion returns -1, 0 or 1 when the local version is lower
 * than, equal to or higher than the other.
 */
package com.obririo.powerinlock.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VersionModelTest {
    private static int compare(String local, String other) {
        return new VersionModel(local).compareToVersion(new VersionModel(other));
    }

    /** Major, then minor, then patch decide, each as a number. */
    @Test
    public void comparesPartByPartAsNumbers() {
        assertEquals(0, compare("1.2.1", "1.2.1"));
        assertEquals(-1, compare("1.2.1", "1.2.2"));
        assertEquals(1, compare("1.2.3", "1.2.2"));
        // Minor 2 against 10 gives -1, so the parts compare as numbers, where text would order
        // "10" first.
        assertEquals(-1, compare("1.2.1", "1.10.0"));
        assertEquals(1, compare("1.3.0", "1.2.9"));
        assertEquals(-1, compare("1.9.9", "2.0.0"));
        assertEquals(1, compare("2.0.0", "1.9.9"));
    }
}
