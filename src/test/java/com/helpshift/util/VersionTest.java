/*
 * Checks that Version compares dotted numbers part by part, with a missing part counting as zero,
 * and that an empty part fails parsing.
 */
package com.helpshift.util;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class VersionTest {
    @Test
    public void comparesPartByPartWithMissingPartsAsZero() {
        // Here the text after the dash plays no part, so 7.1.0-beta and 7.1 both compare as 7, 1,
        // 0 and come out equal.
        assertEquals(0, new Version("7.1.0-beta").compare(new Version("7.1")));
        assertEquals(0, new Version("1.2").compareTo(new Version("1.2.0")));
        // Parts compare as numbers, not text: 2 is below 10, so 1.2 is below 1.10.
        assertEquals(-1, new Version("1.2").compare(new Version("1.10")));
        assertEquals(1, new Version("2.0.1").compare(new Version("2")));
        assertTrue(new Version("3.0").isAtLeast(new Version("2.9.9")));
        assertTrue(new Version("3.0").isAtLeast(new Version("3")));
        assertFalse(new Version("3.0").isAtLeast(new Version("3.0.1")));
    }

    @Test(expected = NumberFormatException.class)
    public void rejectsAnEmptyPart() {
        // The empty part between the two dots makes the constructor throw.
        new Version("1..2");
    }
}
