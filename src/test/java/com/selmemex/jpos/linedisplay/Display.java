package com.selmemex.jpos.linedisplay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import jpos.JposException;

import org.junit.jupiter.api.function.Executable;

//dd Test helpers: the bytes the display received, and what it shows.
class Display {
    static byte[] bytes(String path) throws IOException
    {
        return Files.readAllBytes(Paths.get(path));
    }

    // The bytes as text, one char a byte, to look for a run of them.
    static String text(String path) throws IOException
    {
        // ISO-8859-1 maps each byte to the char of equal value, one to one.
        return new String(bytes(path), "ISO-8859-1");
    }

    // Replays the display's bytes into the 2 x 20 screen: row 0 is cells 0-19, row 1 cells 20-39.
    static String[] screen(String path) throws IOException
    {
        byte[] data = bytes(path);
        char[] cells = new char[40];
        Arrays.fill(cells, ' ');
        int position = 0;
        for(int i = 0; i < data.length; i++){
            int b = data[i] & 0xFF;
            // 0x10 moves to the cell named by the next byte, 0x04 skips its one argument byte, and
            // 0x11, 0x1C and 0x1D take no cell.
            if(b == 0x10)
                position = data[++i];
            else if(b == 0x04)
                i++;
            else if(b != 0x11 && b != 0x1C && b != 0x1D){
                // Bytes past cell 39 are dropped but still advance the position.
                if(position < 40)
                    cells[position] = (char)b;
                position++;
            }
        }
        String all = new String(cells);
        return new String[] { all.substring(0, 20), all.substring(20) };
    }

    static void refused(int errorCode, Executable call)
    {
        assertEquals(errorCode, assertThrows(JposException.class, call).getErrorCode());
    }
}
