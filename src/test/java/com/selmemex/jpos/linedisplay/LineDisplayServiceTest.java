package com.selmemex.jpos.linedisplay;

import static com.selmemex.jpos.linedisplay.Display.bytes;
import static com.selmemex.jpos.linedisplay.Display.refused;
import static com.selmemex.jpos.linedisplay.Display.screen;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;

import jpos.JposConst;
import jpos.JposException;
import jpos.LineDisplay;
import jpos.LineDisplayConst;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class LineDisplayServiceTest {
    static final String OUT = "target/file.out";
    static final String USB = "target/usb.out";
    static final String PIPE = "target/display.pipe";
    LineDisplay disp = new LineDisplay();

    void ready(String logicalName) throws JposException
    {
        disp.open(logicalName);
        disp.claim(0);
        disp.setDeviceEnabled(true);
    }

    @AfterEach
    void close() throws JposException
    {
        if(disp.getState() != JposConst.JPOS_S_CLOSED)
            disp.close();
    }

    @Test
    void claimSendsResetAndBrightness() throws Exception
    {
        ready("file");
        assertArrayEquals(new byte[] { 0x11, 0x04, (byte)0xFF }, bytes(OUT));
        assertEquals(JposConst.JPOS_S_IDLE, disp.getState());
        disp.release();
        disp.close();
        assertEquals(JposConst.JPOS_S_CLOSED, disp.getState());
    }

    @Test
    void lifeCycleErrors() throws Exception
    {
        refused(109, () -> disp.open("noSuchName"));
        refused(106, () -> disp.open("noBus"));
        disp.open("noFile");
        refused(109, () -> disp.claim(0));
        disp.close();
        disp.open("file");
        refused(103, () -> disp.setDeviceEnabled(true));
        disp.claim(0);
        refused(105, () -> disp.displayText("x", 0));
    }

    @Test
    void newlineStartsTheNextRow() throws Exception
    {
        ready("file");
        disp.createWindow(0, 5, 2, 10, 2, 10);
        disp.clearText();
        disp.displayText("   This", 0);
        disp.displayText("\n   is a", 0);
        disp.displayText("\n   Test", 0);
        assertArrayEquals(new String[] { "        is a        ", "        Test        " }, screen(OUT));
    }

    @Test
    void unknownAttributeIsRefusedAndTheCursorStays() throws Exception
    {
        ready("file");
        disp.displayText("ab", 0);
        refused(106, () -> disp.displayText("x", 2));
        refused(106, () -> disp.displayTextAt(1, 3, "x", 2));
        assertEquals(0, disp.getCursorRow());
        assertEquals(2, disp.getCursorColumn());
    }

    @Test
    void failedWriteIsRefusedAndTheCursorStays() throws Exception
    {
        Files.deleteIfExists(Paths.get(PIPE));
        assertEquals(0, new ProcessBuilder("mkfifo", PIPE).start().waitFor());
        // Opened for reading and writing, so claim's open does not wait for a reader.
        RandomAccessFile reader = new RandomAccessFile(PIPE, "rw");
        ready("pipe");
        reader.close();
        refused(111, () -> disp.displayTextAt(1, 3, "x", 0));
        assertEquals(0, disp.getCursorRow());
        assertEquals(0, disp.getCursorColumn());
    }

    @Test
    void textWrapsAndScrollsUpAfterTheBottomRow() throws Exception
    {
        ready("file");
        disp.displayText("ABCDEFGHIJKLMNOPQRSTabcdefghijklmnopqrstC", 0);
        assertArrayEquals(new String[] { "abcdefghijklmnopqrst", "C                   " }, screen(OUT));
        // The newline after the last cell scrolls once, as a character there would.
        disp.displayText("defghijklmnopqrstuv\nx", 0);
        assertArrayEquals(new String[] { "Cdefghijklmnopqrstuv", "x                   " }, screen(OUT));
    }

    @Test
    void blinkingRunIsMarkedInline() throws Exception
    {
        ready("file");
        disp.displayText("ab", 0);
        disp.displayText("cd", 1);
        disp.displayText("ef", 0);
        assertTrue(Display.text(OUT).endsWith("b\u001Ccd\u001Def" + "              \u0010\u0014" + "                    "));
        // A run that lasts to the window's last cell ends there too.
        disp.displayTextAt(1, 18, "gh", 1);
        assertTrue(Display.text(OUT).endsWith("\u001Cgh\u001D"));
    }

    @Test
    void cursorReadBackAndClear() throws Exception
    {
        ready("file");
        disp.displayText("hello", 0);
        disp.setCursorUpdate(false);
        disp.displayText("XY", 0);
        assertEquals(5, disp.getCursorColumn());
        disp.setCursorColumn(0);
        int[] read = new int[1];
        disp.readCharacterAtCursor(read);
        assertEquals('h', read[0]);
        disp.setCursorUpdate(true);
        disp.displayTextAt(1, 19, "Z", 0);
        disp.readCharacterAtCursor(read);
        assertEquals('Z', read[0]);
        assertArrayEquals(new String[] { "helloXY             ", "                   Z" }, screen(OUT));
        disp.clearText();
        assertArrayEquals(new String[] { "                    ", "                    " }, screen(OUT));
        refused(106, () -> disp.setCursorRow(2));
        refused(106, () -> disp.setCursorColumn(21));
    }

    @Test
    void scrollMovesTheViewportOrShiftsTheText() throws Exception
    {
        ready("file");
        disp.displayText("*", 0);
        disp.scrollText(LineDisplayConst.DISP_ST_RIGHT, 3);
        disp.createWindow(1, 0, 1, 5, 1, 10);
        disp.displayText("0123456789", 0);
        disp.scrollText(LineDisplayConst.DISP_ST_LEFT, 2);
        assertArrayEquals(new String[] { "   *                ", "23456               " }, screen(OUT));
        refused(106, () -> disp.scrollText(9, 1));
    }

    @Test
    void laterWindowCoversTheEarlierOne() throws Exception
    {
        ready("file");
        disp.displayText("abcdefghij", 0);
        disp.createWindow(0, 2, 1, 3, 1, 3);
        disp.displayText("XYZ", 0);
        assertEquals("abXYZfghij          ", screen(OUT)[0]);
        disp.destroyWindow();
        assertEquals("abcdefghij          ", screen(OUT)[0]);
        refused(106, () -> disp.destroyWindow());
        refused(106, () -> disp.setCurrentWindow(1));
        refused(106, () -> disp.refreshWindow(1));
        refused(106, () -> disp.createWindow(1, 18, 1, 5, 1, 5));
        refused(106, () -> disp.createWindow(0, 0, 1, 5, 2, 6));
    }

    @Test
    void brightnessLevelsAndBlankDisplay() throws Exception
    {
        ready("file");
        disp.displayText("lit", 0);
        disp.setDeviceBrightness(30);
        assertTrue(Display.text(OUT).endsWith("\u0004\u0040"));
        disp.setDeviceBrightness(0);
        disp.displayText("x", 0);
        assertArrayEquals(new String[] { "                    ", "                    " }, screen(OUT));
        disp.setDeviceBrightness(100);
        assertEquals("litx                ", screen(OUT)[0]);
        disp.setDeviceEnabled(false);
        refused(106, () -> disp.setDeviceBrightness(50));
    }

    @Test
    void usbDescriptorsAndBlinkOncePerWindow() throws Exception
    {
        ready("usb");
        assertTrue(disp.getCapDescriptors());
        assertEquals(20, disp.getDeviceDescriptors());
        String sent = Display.text(USB);
        disp.setDescriptor(3, LineDisplayConst.DISP_SD_ON);
        assertEquals(sent + "\u0007\u001F\u0023\u0007\u0001\u0007\u0004", Display.text(USB));
        disp.clearDescriptors();
        assertTrue(Display.text(USB).endsWith("\u0007\u001F\u0023\u0000\u0000"));
        disp.displayText("ab", 1);
        assertTrue(Display.text(USB).endsWith("\u0010\u0000ab" + "                  \u0010\u0014" + "                    \u001C"));
    }

    @Test
    void propertiesAndWhatTheDisplayCannotDo() throws Exception
    {
        ready("file");
        assertEquals(2, disp.getDeviceRows());
        assertEquals(20, disp.getDeviceColumns());
        disp.createWindow(0, 0, 1, 5, 1, 8);
        disp.setMarqueeType(LineDisplayConst.DISP_MT_LEFT);
        assertEquals(1, disp.getRows());
        assertEquals(8, disp.getColumns());
        disp.setCurrentWindow(0);
        assertEquals(2, disp.getRows());
        assertEquals(LineDisplayConst.DISP_MT_NONE, disp.getMarqueeType());
        refused(106, () -> disp.setCharacterSet(LineDisplayConst.DISP_CS_ANSI));
        refused(106, () -> disp.setCursorType(LineDisplayConst.DISP_CT_BLOCK));
        refused(106, () -> disp.displayBitmap("logo.bmp", 0, 0, 0));
        refused(106, () -> disp.defineGlyph(0x80, new byte[5]));
        refused(106, () -> disp.setBlinkRate(500));
        refused(106, () -> disp.setMapCharacterSet(true));
        refused(106, () -> disp.setScreenMode(1));
        refused(106, () -> disp.setDescriptor(0, LineDisplayConst.DISP_SD_ON));
    }
}
