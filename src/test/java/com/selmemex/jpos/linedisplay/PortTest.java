package com.selmemex.jpos.linedisplay;

import static com.selmemex.jpos.linedisplay.Display.refused;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Scanner;

import jpos.JposConst;
import jpos.LineDisplay;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class PortTest {
    LineDisplay disp = new LineDisplay();
    LineDisplay other = new LineDisplay();
    Process socat;

    @AfterEach
    void close() throws Exception
    {
        for(LineDisplay d : new LineDisplay[] { disp, other })
            if(d.getState() != JposConst.JPOS_S_CLOSED)
                d.close();
        if(socat != null)
            socat.destroy();
    }

    // socat joins two pseudo terminals: the service writes to ttyDisplay, the test reads ttyHost.
    @Test
    @Timeout(30)
    void serialLineCarriesTheBytes() throws Exception
    {
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=target/ttyDisplay",
                                "pty,raw,echo=0,link=target/ttyHost").start();
        while(!new File("target/ttyDisplay").exists() || !new File("target/ttyHost").exists())
            Thread.sleep(50);
        refused(106, () -> other.open("rs232BadParity"));
        refused(107, () -> other.open("rs232NoPort"));
        String received = "";
        try (InputStream in = new FileInputStream("target/ttyHost")) {
            disp.open("rs232");
            disp.claim(0);
            Process stty = new ProcessBuilder("stty", "-F", "target/ttyDisplay").start();
            String settings = new Scanner(stty.getInputStream()).useDelimiter("\\A").next();
            assertTrue(settings.contains("speed 19200"), settings);
            other.open("rs232");
            refused(102, () -> other.claim(0));
            disp.setDeviceEnabled(true);
            disp.displayText("Hi", 0);
            byte[] buffer = new byte[64];
            while(!received.contains("Hi")){
                int n = in.read(buffer);
                received += new String(buffer, 0, n, "ISO-8859-1");
            }
        }
        assertTrue(received.startsWith("\u0011\u0004\u00ff"), received);
    }

    // A parallel port such as /dev/lp0 is written as a file; a plain file stands in for it.
    @Test
    void parallelPortGetsTheBytes() throws Exception
    {
        Files.write(Paths.get("target/lp0"), new byte[0]);
        refused(107, () -> disp.open("parallelNoPort"));
        disp.open("parallel");
        disp.claim(0);
        disp.close();
        assertArrayEquals(new byte[] { 0x11, 0x04, (byte)0xFF }, Display.bytes("target/lp0"));
    }
}
