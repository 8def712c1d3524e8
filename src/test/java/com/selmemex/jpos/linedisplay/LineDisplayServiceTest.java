package com.selmemex.jpos.linedisplay;

import static com.selmemex.jpos.linedisplay.Display.bytes;
import static com.selmemex.jpos.linedisplay.Display.refused;
import static com.selmemex.jpos.linedisplay.Display.screen;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import jpos.JposConst;
import jpos.JposException;
import jpos.LineDisplay;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class LineDisplayServiceTest {
    static final String OUT = "target/file.out";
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
}
