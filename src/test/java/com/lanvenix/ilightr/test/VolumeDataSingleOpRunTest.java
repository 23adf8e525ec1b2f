/*
 * Runs VolumeDataSingleOpTest through JUnitCore while capturing System.out. It then checks that
 * the run passed and printed eight lines, comparing the first and last verbatim.
 */
package com.lanvenix.ilightr.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.JUnitCore;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** The author's colour check, run by JUnit's runner as a user runs it. */
public class VolumeDataSingleOpRunTest {

    @Test
    public void printsOneColourLinePerInput() {
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Restoring System.out in finally keeps a failed run from leaving later output captured.
        System.setOut(new PrintStream(out, true));
        try {
            assertTrue(JUnitCore.runClasses(VolumeDataSingleOpTest.class).wasSuccessful());
        } finally {
            System.setOut(console);
        }
        // \R splits on any line break, so the count of 8 holds for any line ending.
        String[] lines = out.toString().trim().split("\\R");
        assertEquals(8, lines.length);
        assertEquals("p = 1000.0 r = 52 g = 30 b = 11", lines[0]);
        assertEquals("p = 10553.76 r = 255 g = 255 b = 255", lines[7]);
    }
}
