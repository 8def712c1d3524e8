/*
 * Runs the LineDisplayTest demo's main with System.out captured, then checks the printed service
 * version, that "7 - Exiting" is the last line, and that the display ends showing Test Complete on
 * its top row.
 */
package com.selmemex.jpos.linedisplay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class LineDisplayProgramTest {
    @Test
    void programRunsItsDemoToTestComplete() throws Exception
    {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(printed, true));
        try {
            LineDisplayTest.main(new String[0]);
        }
        finally {
            // Restored in finally so that a failing main doesn't leave later tests printing into
            // the buffer.
            System.setOut(out);
        }
        String text = printed.toString();
        assertTrue(text.contains("Service Version: v1.7.6"), text);
        assertTrue(text.endsWith("7 - Exiting" + System.lineSeparator()), text);
        // screen replays every byte the demo sent, so this is the top row's final 20 cells.
        assertEquals("   Test Complete    ", Display.screen("target/linedisplay.out")[0]);
    }
}
