/*
 * Drives a line display of 2 rows by 20 columns through the JavaPOS LineDisplay service interface,
 * writing command bytes to a file, serial port or parallel port chosen from the registry entry
 * that open reads. Text is kept in Window objects, each a flat row-major grid of Position cells
 * with a viewport placed somewhere on the physical display. visableTable records which window owns
 * each of the 40 display cells, and windowOrderList holds the order in which windows are drawn.
 * displayText, clearText and the scroll methods change the current window's grid, and dumpToPort
 * then sends a window's viewport to the device, writing only the cells that window owns. open must
 * run before claim, which opens the output stream, and most output methods also require the device
 * to be enabled.
 */
package com.selmemex.jpos.linedisplay;

import com.selmemex.jpos.DeviceService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.comm.CommPort;
import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.UnsupportedCommOperationException;

import jpos.JposConst;
import jpos.JposException;
import jpos.LineDisplayConst;
import jpos.config.simple.SimpleEntryRegistry;
import jpos.config.simple.xml.SimpleXmlRegPopulator;
import jpos.services.EventCallbacks;
import jpos.services.LineDisplayService17;

/**
 * Per-device state lives in the fields below, and per-window state lives in Window objects held in
 * windowHash. Most window-level properties read or write the window named by currentWindow.
 */
public class LineDisplayService extends DeviceService implements LineDisplayService17 {
    File file;
    FileWriter filewriter;
    /**
     * Set in open to DISP_CB_BLINKALL when the registry marks the device as USB, and to
     * DISP_CB_BLINKEACH otherwise.
     */
    int capBlink;
    
    public int getDeviceServiceVersion () throws JposException
    {
        return 1007006;
    }
    
    public String getDeviceServiceDescription () throws JposException
    {
        return "PD 1100/1200 compatable LineDisplay driver 11314, (C) 2002, 2003 Sample Devices Inc.";
    }
    
    /**
     * Fixed capabilities reported by the getters below. Of the booleans only capBrightness starts
     * true, and open replaces capDescriptors with the USB flag.
     */
    boolean capBitmap = false;
    boolean capBlinkRate = false;
    boolean capBrightness = true;
    int capCharacterSet = LineDisplayConst.DISP_CCS_ASCII;
    int capCursorType = LineDisplayConst.DISP_CCT_NONE;
    boolean capCustomGlyph = false;
    boolean capDescriptors = false;
    boolean capHMarquee = false;
    boolean capICharWait = false;
    boolean capMapCharacterSet = false;
    int capReadBack = LineDisplayConst.DISP_CRB_SINGLE;
    int capReverse = LineDisplayConst.DISP_CR_NONE;
    boolean capScreenMode = false;
    boolean capVMarquee = false;
    int capPowerReporting = JposConst.JPOS_PR_NONE;
    /**
     * capBlink is assigned only in open, so before open this returns the int default of 0.
     */
    public int getCapBlink() throws JposException { return(capBlink);}
    public boolean getCapBitmap() throws JposException { return(capBitmap); }
    public boolean getCapBlinkRate() throws JposException { return(capBlinkRate); }
    public boolean getCapBrightness() throws JposException { return(capBrightness); }
    public int getCapCharacterSet() throws JposException { return(capCharacterSet); }
    public int getCapCursorType() throws JposException { return(capCursorType); }
    public boolean getCapCustomGlyph() throws JposException { return(capCustomGlyph); }
    public boolean getCapDescriptors() throws JposException { return(capDescriptors); }
    public boolean getCapHMarquee() throws JposException { return(capHMarquee); }
    public boolean getCapICharWait() throws JposException { return(capICharWait); }
    public boolean getCapMapCharacterSet() throws JposException { return(capMapCharacterSet); }
    public int getCapReadBack() throws JposException { return(capReadBack); }
    public int getCapReverse() throws JposException { return(capReverse); }
    public boolean getCapScreenMode() throws JposException { return(capScreenMode); }
    public boolean getCapVMarquee() throws JposException { return(capVMarquee); }
    public int getCapPowerReporting() throws JposException { return(capPowerReporting); }

    // class Window
    // A window object describes a viewport into a logical window.
    // windows have a physical height and width, if bigger then the viewport
    // the viewport can be moved around to view different parts of the window
    public class Window {
        public int number; //dd The window's number, also used as its hash code
        /**
         * Column where the next character goes, from 0 up to and including wWidth. wWidth means
         * the bottom row's last cell was just written, so the next character scrolls first.
         */
        public int cursorColumn;
        public int cursorRow;
        /**
         * Physical display row (0 or 1) of the viewport's top-left cell; vpCol is its display
         * column (0 to 19).
         */
        public int vpRow;
        public int vpCol;
        /**
         * Number of display rows and columns the viewport covers. createWindow keeps
         * vpRow+vpHeight within 2 and vpCol+vpWidth within 20.
         */
        public int vpHeight;
        public int vpWidth;
        /**
         * Size of the text grid. createWindow lets it exceed the viewport in one dimension only.
         */
        public int wHeight;
        public int wWidth;
        /**
         * When false, displayText restores the cursor after writing.
         */
        public boolean cursorUpdate;
        public int marqueeFormat;
        public int marqueeType;
        public int marqueeRepeatWait;
        public int marqueeUnitWait;
        public int interCharacterWait;
        /**
         * Offset of the viewport's top-left cell inside the window text. The scroll methods move
         * it, and dumpToPort adds it when choosing which text cells to send.
         */
        public int winvpMapRow;
        public int winvpMapCol;
        
        public Position[] text; //dd This is the array of Positions used to store the display

        
        /**
         * Allocates wWidth*wHeight cells, e.g. 40 for a 20 by 2 window, each a blank Position, and
         * starts the viewport at the text's top-left. The caller fills in viewport placement,
         * number and cursor.
         */
        public Window(int windowWidth, int windowHeight) {
            int totalSize = windowWidth * windowHeight;
            this.wWidth = windowWidth;
            this.wHeight = windowHeight;
            text = new Position[totalSize];
            for (int i = 0; i < totalSize; i++)
                text[i] = new Position();
            this.winvpMapRow = 0;
            this.winvpMapCol = 0;
        }
        
        /**
         * Returns the window number, so two Window objects with the same number hash alike.
         */
        public int hashCode() {
            return(number);
        }
    }
    
    // class Position
    private class Position {
        public char data;//dd A single allocated text or graphic position
        /**
         * Attribute stored by displayText (DISP_DT_NORMAL or DISP_DT_BLINK). Cleared or
         * scrolled-in cells hold 0.
         */
        public int attr;

        //dd Position constructor defaults 'data' to ' ' so we don't 
        //dd have to reinitialize the window when we create it.
        public Position() {
            data = ' ';
            attr = 0;
        }
    }
    
    /**
     * Only DISP_CS_ASCII is accepted by setCharacterSet, so this never changes from its initial
     * value.
     */
    int charSet = LineDisplayConst.DISP_CS_ASCII;
    String charSetList = "998";
    int currentWindow = 0;
    String customGlyphList;
    /**
     * Percentage last applied by DoDeviceBrightness. While it is 0, dumpToPort sends blanks
     * instead of window text.
     */
    int deviceBrightness = 100;
    /**
     * Physical size reported to callers. The drawing code uses 20 columns and 2 rows as literal
     * numbers rather than these fields.
     */
    int deviceColumns = 20;
    int deviceDescriptors;
    int deviceRows = 2;
    int deviceWindows;
    int glyphHeight = 7;
    int glyphWidth = 5;
    int maximumX = 0;
    int maximumY = 0;
    String screenModeList = "2x20";
    int powerNotify;
    int powerState;
    
    //dd PRIVATE FIELDS
    
    //dd Command byte buffers sent to the device.
    private byte[] command = new byte[1];
    /**
     * Buffers are reused for every command. dumpToPort relies on command2[0] keeping its value
     * between writes while it changes only command2[1].
     */
    private byte[] command2 = new byte[2];
    private byte[] command3 = new byte[3];
    private byte[] command4 = new byte[4];
    private byte[] command5 = new byte[5];
    private byte[] command7 = new byte[7];

    /**
     * Bus type read in open and compared ignoring case against "file", "RS232" and "parallel".
     * claim and release branch on it, so open must run first.
     */
    private String deviceBus;
    /**
     * Looked up in open for the serial and parallel buses, and opened in claim.
     */
    private CommPortIdentifier cpi;
    private String portName;
    private int baudRate;
    private int dataBits;
    private int stopBits;
    private int parity;
    private int flowControl;
    private File outfile;
    /**
     * Read from the registry's USB property in open. It selects how dumpToPort sends blink
     * commands and whether descriptors are offered.
     */
    private boolean isUSB;

    //dd We've added this for the 'windowHash' so windows can be
    //dd indexed by number.
    Hashtable windowHash = new Hashtable();
    /**
     * Number given to the next window made by createWindow. It starts at 1 because open builds
     * window 0, it only ever increases, and open does not reset it.
     */
    int nextWindow = 1;
    //dd The visableTable array is a flat matrix, [row][col],
    //dd containing an int of the current window each element
    //dd should be written from.
    int[] visableTable = new int[40];
    //dd windowOrderList contains the order that windows should
    //dd be written to the display.
    public LinkedList windowOrderList = new LinkedList();
    
    private EventCallbacks callbacks;
    /**
     * Stays null on the file bus. claim's failure path checks for null before closing it.
     */
    private CommPort commPort = null;
    private OutputStream outputStream;
    /**
     * Whether dumpToPort has most recently switched the device into flash mode. It is reset to
     * false at the start of each window dump.
     */
    private boolean blinking;

    
    /**
     * Blink rate is not supported, so both the getter and the setter throw.
     */
    public int getBlinkRate() throws JposException
    {
        throw new JposException(106, "capBlinkRate is false");
    }

    public void setBlinkRate(int blinkRate) throws JposException
    {
        throw new JposException(106, "capBlinkRate is false");
    }

    public int getCharacterSet() throws JposException
    {
        return(this.charSet);
    }

    /**
     * Accepts only DISP_CS_ASCII. Any other value throws and leaves charSet unchanged.
     */
    public void setCharacterSet(int charSet) throws JposException
    {
        if(charSet == LineDisplayConst.DISP_CS_ASCII){
            this.charSet = charSet;
        }
        else {
            throw new JposException(106, "Only DISP_CS_ASCII is supported");
        }
    }

    public String getCharacterSetList() throws JposException { return(this.charSetList);}

    /**
     * Reports the current window's text width, not the device's. A window created 40 wide reports
     * 40 even when its viewport is 20 columns.
     */
    public int getColumns() throws JposException
    {
        Integer key = new Integer(currentWindow);
        Window window = (Window)windowHash.get(key);
        return(window.wWidth);
    }

    public int getCurrentWindow() throws JposException { return(currentWindow);}

    /**
     * Accepts only numbers present in windowOrderList, so destroyed windows and numbers never
     * created are refused.
     */
    public void setCurrentWindow(int currentWindow) throws JposException
    {
        if(windowOrderList.contains(new Integer(currentWindow))){
            this.currentWindow = currentWindow;
        }
        else
            throw new JposException(106, "Invalid window passed to setCurrentWindow");
    }

    public int getCursorColumn() throws JposException
    {
        Integer key = new Integer(currentWindow);
        Window window = (Window)windowHash.get(key);
        return(window.cursorColumn);
    }

    /**
     * wWidth itself is accepted, matching the past-end column that displayText leaves after the
     * bottom-right cell. readCharacterAtCursor handles that value.
     */
    public void setCursorColumn(int cursorColumn) throws JposException
    {
        Integer key = new Integer(currentWindow);
        Window window = (Window)windowHash.get(key);
        if(cursorColumn > window.wWidth)
            throw new JposException(106, "cursorColumn > window Width");
        window.cursorColumn = cursorColumn;
    }

    public int getCursorRow() throws JposException
    {
        Integer key = new Integer(currentWindow);
        Window window = (Window)windowHash.get(key);
        return(window.cursorRow);
    }

    /**
     * Unlike the column, the row must stay strictly below wHeight, because the past-end state is
     * expressed only through the column.
     */
    public void setCursorRow(int cursorRow) throws JposException
    {
        Integer key = new Integer(currentWindow);
        Window window = (Window)windowHash.get(key);
        if(cursorRow >= window.wHeight)
            throw new JposException(106, "cursorRow >= window height");
        window.cursorRow = cursorRow;
    }

    public int getCursorType() throws JposException { return(LineDisplayConst.DISP_CT_NONE); }
    /**
     * Accepts DISP_CT_NONE only, matching capCursorType. Any other value throws.
     */
    public void setCursorType(int cursorType) throws JposException
    {
        if(cursorType != LineDisplayConst.DISP_CT_NONE)
            throw new JposException(106, "Only a cursor type of DISP_CT_NONE is supported");
    }

    public boolean getCursorUpdate() throws JposException
    {
        Integer key = new Integer(currentWindow);
        Window window = (Window)windowHash.get(key);
        return(window.cursorUpdate);
    }

    /**
     * Stored per window. displayText reads it after writing to decide whether the cursor moves or
     * returns to its starting cell.
     */
    public void setCursorUpdate(boolean cursorUpdate) throws JposException
    {
        Integer key = new Integer(currentWindow);
        Window window = (Window)windowHash.get(key);
        window.cursorUpdate = cursorUpdate;
    }

    public String getCustomGlyphList() throws JposException { return(this.customGlyphList); }
    public void setCustomGlyphList(String customGlyphList) throws JposException { this.customGlyphList = customGlyphList; }
    public int getDeviceBrightness() throws JposException { return(this.deviceBrightness); }
    /**
     * Requires an enabled device because DoDeviceBrightness writes to the output stream straight
     * away.
     */
    public void setDeviceBrightness(int deviceBrightness) throws JposException {
        if(!this.deviceEnabled){
            throw new JposException(106, "Device is not enabled");
        }
        DoDeviceBrightness(deviceBrightness);
    }
    
    public int getDeviceColumns() throws JposException { return(this.deviceColumns); }
    public int getDeviceDescriptors() throws JposException { return(this.deviceDescriptors); }
    public int getDeviceRows() throws JposException { return(this.deviceRows); }
    public int getDeviceWindows() throws JposException { return(this.deviceWindows); }
    public int getGlyphHeight() throws JposException { return(this.glyphHeight); }
    public int getGlyphWidth() throws JposException { return(this.glyphWidth); }
    /**
     * The intercharacter wait and marquee values below are stored per window. Each getter returns
     * what the matching setter stored on the current window, and createWindow starts them at 0.
     */
    public int getInterCharacterWait() throws JposException { 
        Integer key = new Integer(currentWindow);
        Window window = (Window)windowHash.get(key);
        return(window.interCharacterWait);
    }
    public void setInterCharacterWait(int interCharacterWait) throws JposException {
        Integer key = new Integer(currentWindow);
        Window window = (Window)windowHash.get(key);
        window.interCharacterWait = interCharacterWait;
    }

    public int getMarqueeFormat() throws JposException {
        Integer key = new Integer(currentWindow);
        Window window = (Window)windowHash.get(key);
        return(window.marqueeFormat);
    }
    public void setMarqueeFormat(int marqueeFormat) throws JposException {
        Integer key = new Integer(currentWindow);
        Window window = (Window)windowHash.get(key);
        window.marqueeFormat = marqueeFormat;
    }
    
    public int getMarqueeRepeatWait() throws JposException {
        Integer key = new Integer(currentWindow);
        Window window = (Window)windowHash.get(key);
        return(window.marqueeRepeatWait);
    }
    public void setMarqueeRepeatWait(int marqueeRepeatWait) throws JposException {
        Integer key = new Integer(currentWindow);
        Window window = (Window)windowHash.get(key);
        window.marqueeRepeatWait = marqueeRepeatWait;
    }
    
    public int getMarqueeType() throws JposException {
        Integer key = new Integer(currentWindow);
        Window window = (Window)windowHash.get(key);
        return(window.marqueeType);
    }
    public void setMarqueeType(int marqueeType) throws JposException {
        Integer key = new Integer(currentWindow);
        Window window = (Window)windowHash.get(key);
        window.marqueeType = marqueeType;
    }

    public int getMarqueeUnitWait() throws JposException {
        Integer key = new Integer(currentWindow);
        Window window = (Window)windowHash.get(key);
        return(window.marqueeUnitWait);
    }
    public void setMarqueeUnitWait(int marqueeUnitWait) throws JposException {
        Integer key = new Integer(currentWindow);
        Window window = (Window)windowHash.get(key);
        window.marqueeUnitWait = marqueeUnitWait;
    }

    /**
     * Reports the current window's text height rather than the device's row count.
     */
    public int getRows() throws JposException {
        Integer key = new Integer(currentWindow);
        Window window = (Window)windowHash.get(key);
        return(window.wHeight);
    }

    public int getPowerNotify() throws JposException { return(powerNotify); }
    public void setPowerNotify(int powerNotify) throws JposException {
        this.powerNotify = powerNotify;
    }
    
    public int getPowerState() throws JposException { return(powerState); }
    
    /**
     * The disabled check comes first, so a disabled device gets that error rather than the missing
     * custom glyph capability.
     */
    public void defineGlyph(int glyphCode, byte[] glyph) throws JposException
    {
        if (!this.deviceEnabled)
            throw new JposException(105, "LineDisplay not Enabled");
        else
        throw new JposException(106, "capCustomGlyph is false");  
    }
    
    /**
     * readBack must have at least one element; element 0 receives the character as an int.
     */
    public void readCharacterAtCursor(int[] readBack) throws JposException {
        if(!deviceEnabled)
            throw new JposException(105, "LineDisplay not Enabled");
        Integer key = new Integer(currentWindow);
        Window window = (Window)windowHash.get(key);
        // The offset is row*wWidth+column. For a 20 by 2 window with the cursor at row 1 column
        // 20, this gives 40, which the step below turns into 39, the bottom-right cell.
        int flatOffset = (window.cursorRow * window.wWidth) + window.cursorColumn;
        if(window.cursorColumn == window.wWidth){
            // the cursor is past the end of its row, read the last position
            // of that row
            flatOffset--;
        }
        readBack[0] = window.text[flatOffset].data;
    }
    
    /**
     * Character-set mapping is not supported, so the getter reports false and the setter throws.
     */
    public boolean getMapCharacterSet() throws JposException
    {
        return(false);
    }
    
    public void setMapCharacterSet(boolean mapCharacterSet) throws JposException
    {
        throw new JposException(106, "capMapCharacterSet is false");
    }
    
    public int getMaximumX() throws JposException { return maximumX; }
    public int getMaximumY() throws JposException { return maximumY; }
    
    /**
     * Screen modes are not supported. The getter returns 0, and the setter throws whatever value
     * is passed.
     */
    public int getScreenMode() throws JposException { return(0); }
    public void setScreenMode(int screenMode) throws JposException {
        throw new JposException(106, "capScreenMode is false");
    }

    public String getScreenModeList() throws JposException { return(this.screenModeList); }
    
    /**
     * open turns capDescriptors on only for a USB device, so on other devices this throws before
     * anything is written.
     */
    public void clearDescriptors() throws JposException
    {
        if (!this.deviceEnabled)
            throw new JposException(105, "LineDisplay not Enabled");
        else
            if (!this.capDescriptors)
            throw new JposException(106, "Descriptors are not supported");
        else
        {
            // The five bytes go out together in one write, exactly as set here.
            command5[0] = 0x07;
            command5[1] = 0x1F;
            command5[2] = 0x23;
            command5[3] = 0x00;
            command5[4] = 0x00;
            try { this.outputStream.write(command5);}
            catch (IOException e) { throw new JposException(111, "Failed to write to port"); }
        }
    }
    
    /**
     * Bitmaps are unsupported. Both bitmap methods report a disabled device first and otherwise
     * throw.
     */
    public void displayBitmap(String bitmap, int width, int alignHorizontal, int alignVertical) throws JposException
    {
        if (!this.deviceEnabled)
            throw new JposException(105, "LineDisplay not Enabled");
        else
            throw new JposException(106, "capBitmap is false");
    }
    
    public void setBitmap(int bitmapNumber, String bitmap, int width, int alignHorizontal, int alignVertical) throws JposException
    {
        if (!this.deviceEnabled)
            throw new JposException(105, "LineDisplay not Enabled");
        else
            throw new JposException(106, "capBitmap is false");
    }

    /**
     * Blanks the current window on the device, resets its text and cursor, then redraws every
     * window.
     */
    public void clearText() throws JposException
    {
        if (!this.deviceEnabled)
            throw new JposException(105, "LineDisplay not Enabled");
        try {
            // s ends up as wWidth spaces, e.g. 20 spaces for window 0, and is sent once per window
            // row.
            String s = "";
            Integer key = new Integer(currentWindow);
            Window window = (Window)windowHash.get(key);
            for(int i = 0; i < window.wWidth; i++){
                // window.text is storaged by all of it's rows, one after the other
                // so to write just the viewport, I need to create a string of just
                // the wWidth() for each new row of viewport, if it's a 20 char
                // window it's going to get sent to the display 2 times as each
                // row is a different Y position on the screen.
                s = s + ' ';
            }
            // For each row, the device is moved to the viewport's column on the display row.
            // Display row 0 starts at offset 0 and row 1 at offset 20, so a viewport at column 5
            // is positioned at 5 or 25.
            for (int i = 0; i < window.wHeight; i++){
                command2[0] = 0x10;
                if(i + window.vpRow == 0)
                    command2[1] = (byte) window.vpCol;
                else
                    command2[1] = (byte) (20 + window.vpCol);
                this.outputStream.write(command2);
                this.outputStream.write(s.getBytes());
            }
            // now reset our text Position array
            for(int i = 0; i < (window.wHeight * window.wWidth); i++){
                window.text[i].data = ' ';
                window.text[i].attr = 0;
            }
            window.cursorColumn = 0;
            window.cursorRow = 0;
            // Redrawing all windows in windowOrderList order restores the text of any other
            // windows whose cells the blank rows were written over.
            refreshDisplay();
        }
        catch (Exception e) {
            throw new JposException(111, "Caught exception in clearText(): " + e);
        } 
            
    }
    
    // the window may be bigger than its viewport in one direction only.
    public void createWindow(int viewportRow, int viewportColumn, int viewportHeight, int viewportWidth, int windowHeight, int windowWidth) throws JposException
    {
        if (!this.deviceEnabled)
            throw new JposException(105, "LineDisplay not Enabled");
        // Example: a viewport of 1x20 may have a 1x40 or 3x20 window but not 3x40.
        if((windowHeight > viewportHeight) && (windowWidth > viewportWidth))
            throw new JposException(106, "The window can only be bigger than the viewport in one direction.");
        if((viewportHeight > windowHeight) || (viewportWidth > windowWidth))
            throw new JposException(106, "you can not create a viewport larger then the window");
        // Example: viewportRow 1, height 1, column 10, width 10 passes because 1+1=2 and 10+10=20.
        // Column 11 with width 10 is refused.
        if(((viewportRow + viewportHeight) > 2) || ((viewportColumn + viewportWidth) > 20))
            throw new JposException(106, "you can not create a viewport that exceeds the physical size of the display" + viewportRow + "," + viewportHeight + "," + viewportColumn + "," + viewportWidth);
        Window w = new Window(windowWidth, windowHeight);
        w.cursorColumn = 0;
        w.cursorRow = 0;
        w.vpRow = viewportRow; //dd Where in the device does the window start
        w.vpCol = viewportColumn;
        w.vpHeight = viewportHeight; //dd How many rows in the device does this window use
        w.vpWidth = viewportWidth;
        // Window numbers come from nextWindow, so the first window created after open is 1.
        w.number = nextWindow;
        w.cursorUpdate = true;
        w.interCharacterWait = 0;
        w.marqueeFormat = 0;
        w.marqueeRepeatWait = 0;
        w.marqueeType = 0;
        w.marqueeUnitWait = 0;
        // The window is registered, made current, and later appended to windowOrderList, so it is
        // drawn after, and owns the cells it covers above, every older window.
        windowHash.put(new Integer(w.number), w);
        this.currentWindow = nextWindow;
        nextWindow++;
        // Marks every display cell under the new viewport as owned by this window. Example: vpRow
        // 1, vpCol 10 starts at index 20+10=30.
        for(int viewY = 0; viewY < w.vpHeight; viewY++){
            for(int viewX = 0; viewX < w.vpWidth; viewX++){
                visableTable[w.vpRow * 20 + (viewY * 20) + viewX + w.vpCol] = currentWindow;
            }
        }
        windowOrderList.add(new Integer(currentWindow));
    }
    
    /**
     * Removes the current window, makes window 0 current, recomputes cell ownership and redraws.
     * Window 0 itself cannot be removed.
     */
    public void destroyWindow() throws JposException
    {
        if (!deviceEnabled)
            throw new JposException(105, "LineDisplay not Enabled");
        if (currentWindow == 0)
            throw new JposException(106, "you can not destroy window 0");
        windowHash.remove(new Integer(currentWindow));
        windowOrderList.remove(new Integer(currentWindow));
        currentWindow = 0;
        // Recomputes ownership from the remaining windows before the redraw, so dumpToPort writes
        // cells only for windows still listed.
        updateVisableTable();
        refreshDisplay();
    }
    
    //dd Modifies visableTable so each element holds the number of the
    //dd window to 'paint' in that element. Windows are processed in
    //dd 'windowOrderList' order, so later windows cover earlier ones.
    void updateVisableTable() {

        int x,y;
        //dd Now we change the visable table to reflect any windows that are left.
        for(int i = 0; i < windowOrderList.size(); i++){
            // windowOrderList holds Integer keys, so get(i) can be used directly as the windowHash
            // key.
            Window window = (Window)windowHash.get(windowOrderList.get(i));
            for(y = 0; y < window.vpHeight; y++){
                for(x = 0; x < window.vpWidth; x++){
                    // The index is display row times 20 plus display column. Example: vpRow 0, y
                    // 1, x 3, vpCol 4 gives 0+20+3+4=27.
                    visableTable[window.vpRow * 20 + (y * 20) + x + window.vpCol] = window.number;
                }
            }
        }
    }
    
    //dd Resends all current data to the device
    void refreshDisplay() throws JposException {
        // An exception from any window stops the redraw of the windows after it and is passed to
        // the caller.
        try {
            Window window;
            int number;
            // Each dumpToPort call writes only the cells visableTable gives its window, so
            // together the calls repaint every cell owned by a listed window.
            int size = windowOrderList.size();
            for(int i = 0; i < size; i++){
                window = (Window)windowHash.get(windowOrderList.get(i));
                number = window.number;
                dumpToPort(number);
            }
        }
        catch (Exception e) {
            throw new JposException(111, "Cought Exception in refreshDisplay(): " + e);
        }
    }
    
    /**
     * Writes data into the current window starting at its cursor, wrapping at the right edge and
     * scrolling the window text up at the bottom, then sends the window to the device.
     */
    public void displayText(String data, int attribute) throws JposException 
    {
        int origCursorRow, origCursorCol;
        
        if (!this.deviceEnabled)
            throw new JposException(105, "LineDisplay not Enabled");
        // Only normal and blink attributes are accepted. The check comes before any cell is
        // changed.
        if((attribute != LineDisplayConst.DISP_DT_NORMAL) && (attribute != LineDisplayConst.DISP_DT_BLINK))
            throw new JposException(106, "unknown text attribute in displayText()");
        try {
            Integer key = new Integer(currentWindow);
            Window window = (Window)windowHash.get(key);
            // The starting cursor is saved so that it can be put back at the end when cursorUpdate
            // is false.
            origCursorRow = window.cursorRow;
            origCursorCol = window.cursorColumn;
            for(int i = 0; i < data.length(); i++){
                // A cursor column equal to wWidth means the last cell of the bottom row has been
                // written. The next character therefore scrolls the window text up one row and
                // starts again at column 0 of that same row. A newline does that scroll itself.
                if(window.cursorColumn == window.wWidth && data.charAt(i) != '\n'){
                    // Trace for a 20 by 2 window with the cursor at row 1 column 19 and data "AB":
                    // 'A' fills cell 39 and sets the column to 20. For 'B', this step shifts the
                    // rows up and blanks the bottom row, and 'B' then lands at row 1 column 0,
                    // cell 20.
                    ScrollUp(1, false);
                    window.cursorColumn = 0;
                    // The scrolled text is sent right away, so the device shows each scroll before
                    // later characters are written.
                    dumpToPort(currentWindow);
                }
                // Newlines are not stored as cells. They only move the cursor.
                if(data.charAt(i) == '\n'){
                    // A newline starts column 0 of the next row. On the bottom row the window
                    // text scrolls up one row first.
                    if(window.cursorRow == window.wHeight - 1){
                        // ScrollUp with false always shifts the text rather than moving the
                        // viewport, so the cursor row stays on the bottom row.
                        ScrollUp(1, false);
                        window.cursorColumn = 0;
                        dumpToPort(currentWindow);
                    }
                    else
                        window.cursorRow++;
                    window.cursorColumn = 0;
                }
                else {
                    // The cell index is row*wWidth+column. With wWidth 20, row 1 column 3 is cell
                    // 23.
                    window.text[window.cursorRow * window.wWidth + window.cursorColumn].data = data.charAt(i);
                    window.text[window.cursorRow * window.wWidth + window.cursorColumn].attr = attribute;
                    // At the last column the cursor wraps to the next row. On the bottom row it is
                    // parked at column wWidth, which the check at the top of the loop turns into a
                    // scroll when the next character arrives.
                    if(window.cursorColumn == (window.wWidth - 1)){
                        // we've hit the right side
                        if(window.cursorRow == (window.wHeight - 1)){
                            //we've hit the bottom
                            window.cursorColumn = window.wWidth;
                        }
                        else {
                            window.cursorColumn = 0;
                            window.cursorRow++;
                        }
                    }
                    else
                        window.cursorColumn++;
                }
            }
            // refreshWindow sends the whole current window once after all characters are stored.
            refreshWindow(currentWindow);
            // With cursorUpdate false the cursor returns to where this call began. Any scroll
            // during the write has still shifted the text.
            if(!window.cursorUpdate){
                window.cursorColumn = origCursorCol;
                window.cursorRow = origCursorRow;
            }
        }
        catch (Exception e){
            // Any failure, including an output write error, is reported as a JposException whose
            // message carries the original exception.
            throw new JposException(111, "Caught Exception in displayText: " + e);
        }
    }

    /**
     * Sends one window's viewport to the device. While the brightness is 0 it instead blanks the
     * whole display and ignores the window.
     */
    public void dumpToPort(int windowNumber) throws JposException {
        try {
            // The blank path writes position 0 and then 20 pairs of 0x20, 40 bytes in all, one for
            // each display cell.
            if(this.deviceBrightness == 0){
                // we need to send blank text to turn off the display
                command2[0] = 0x10;
                command2[1] = 0;
                this.outputStream.write(command2);
                command2[0] = 0x20;
                command2[1] = 0x20;
                for(int i = 0; i < 20; i++){
                    this.outputStream.write(command2);
                }
            }
            else {
                Integer key = new Integer(windowNumber);
                Window window = (Window)windowHash.get(key);
                // The initial position is the viewport's top-left display cell. For example, vpRow
                // 1 and vpCol 4 give 24.
                command2[0] = 0x10;
                if(window.vpRow == 0)
                    command2[1] = (byte)window.vpCol;
                else
                    command2[1] = (byte)(window.vpCol + 20);
                this.outputStream.write(command2);
                blinking = false;
                for(int y = 0; y < window.vpHeight; y++){
                    for(int x = 0; x < window.vpWidth; x++){
                        // vpOffset and flatOffset are the same display cell index, row*20+column.
                        // For a viewport at row 1 column 10 with y 0 and x 2, both are 32.
                        int vpOffset =  (20 * window.vpRow) + (20 * y) + (window.vpCol) + x;
                        int flatOffset = (20 * window.vpRow) + (20 * y) + (window.vpCol) + x;
                        // This keeps the index within the 40-entry ownership table.
                        if(flatOffset < 40) {
                            if(visableTable[flatOffset] == windowNumber) {
                                // Text index: (y+winvpMapRow)*wWidth + x + winvpMapCol. For a
                                // 40-wide window scrolled to column 5, y 1 and x 3 give 40+3+5=48.
                                int winvpOffset = (y * window.wWidth) + x + window.winvpMapCol + (window.winvpMapRow * window.wWidth);
                                // On serial and parallel buses the flash command is written before
                                // the character it applies to. On USB only the blinking flag
                                // changes here.
                                if(blinking == false && window.text[winvpOffset].attr == LineDisplayConst.DISP_DT_BLINK) {
                                    if(!this.isUSB) this.flashOn();
                                    blinking = true;
                                }
                                else{
                                    // if we were blinking, and this position is not blinking
                                    // then we need to stop blinking if serial or parallel.
                                    if((blinking == true) && (window.text[winvpOffset].attr == LineDisplayConst.DISP_DT_NORMAL) && (!this.isUSB)) {
                                        this.flashOff();
                                        blinking = false;
                                    }
                                }
                                // OutputStream.write(int) sends the low byte of the character.
                                this.outputStream.write(window.text[winvpOffset].data);
                            }
                            else{
                                // A cell owned by another window is skipped. The device position
                                // moves to the next cell, reusing the position command byte set
                                // earlier in command2[0].
                                command2[1] = (byte)(vpOffset + 1);
                                this.outputStream.write(command2);
                            }
                        }
                    }
                    // A viewport starting on display row 0 has just finished that row, so the
                    // device moves to the same viewport column on display row 1 (offset 20 plus
                    // vpCol).
                    if((window.vpRow + y) == 0){
                        // we are at the end of the first line of the display
                        // jump to the front of the second line
                        command2[1] = (byte)(window.vpCol + 20);
                        this.outputStream.write(command2);
                    }
                }
                // On USB the blink state is sent once after the whole window has been written, not
                // each time it changes, so that one state applies to the whole window. On serial and
                // parallel a run that lasts to the window's last cell ends here.
                if(this.isUSB) {
                    if(blinking)
                        flashOn();
                    else
                        flashOff();
                }
                else if(blinking)
                    flashOff();
            }
        } catch (Exception e) {
            throw new JposException(111, "dump to Port: " + e);
        }
                    
    }
    
    /**
     * Moves the current window's cursor to row and column, writes data through displayText, and
     * restores the previous cursor if the write throws.
     */
    public void displayTextAt(int row, int column, String data, int attribute) throws JposException
    {
        if (!this.deviceEnabled)
            throw new JposException(105, "LineDisplay not Enabled");
        int tmpRow, tmpCol;
        Integer key = new Integer(currentWindow);
        Window window = (Window)windowHash.get(key);
        // Row must be below wHeight and column below wWidth, so the past-end column that
        // setCursorColumn allows is refused here.
        if((row < window.wHeight) && (column < window.wWidth)){
            tmpRow = window.cursorRow;
            tmpCol = window.cursorColumn;
            window.cursorColumn = column;
            window.cursorRow = row;
            try {
                // With cursorUpdate false, displayText returns the cursor to (row, column) set
                // just above, not to the cursor held before this call.
                displayText(data, attribute);
            }
            catch (JposException e){
                window.cursorColumn = tmpCol;
                window.cursorRow = tmpRow;
                throw e;
            }
        }
        else
            throw new JposException(106, "displayTextAt() position out of the window");
    }
    
    /**
     * Besides sending the window, this makes it the current window, so later window-level calls
     * act on it.
     */
    public void refreshWindow(int window) throws JposException 
    {
        if (!deviceEnabled)
            throw new JposException(105, "LineDisplay not Enabled");
        if(windowOrderList.contains(new Integer(window))){
            currentWindow = window;
            dumpToPort(currentWindow);
        }
        else
            throw new JposException(106, "Invalid window number passed to refreshWindow()");
        
    }
    
    /**
     * Up moves the viewport down or shifts text up, down does the reverse, and left and right act
     * on columns the same way. Afterwards every window is redrawn.
     */
    public void scrollText(int direction, int units) throws JposException
    {
        if (!this.deviceEnabled)
            throw new JposException(105, "LineDisplay not Enabled");
        switch(direction) {
            case LineDisplayConst.DISP_ST_UP:
                // Passing true lets ScrollUp move the viewport when the window has rows below it,
                // instead of always shifting the text.
                ScrollUp(units, true); break;
            case LineDisplayConst.DISP_ST_DOWN:
                ScrollDown(units); break;
            case LineDisplayConst.DISP_ST_LEFT:
                ScrollLeft(units); break;
            case LineDisplayConst.DISP_ST_RIGHT:
                ScrollRight(units); break;
            default:
                throw new JposException(106, "Invalid direction passed to scrollText()");
        }
        refreshDisplay();  
    }
    
    
    //dd Sets the given descriptor on the device; an attribute of 0 turns it
    //dd off, 1 or 2 turns it on.
    public void setDescriptor(int descriptor, int descriptorOn) throws JposException
    {
        if (!this.deviceEnabled)
            throw new JposException(105, "LineDisplay not Enabled");
        else
            if (!this.capDescriptors)
            throw new JposException(106, "Descriptors are not supported");
        else
            if(descriptor < deviceDescriptors && (descriptorOn == 2 || descriptorOn == 1 || descriptorOn == 0)){
            // The descriptor index is sent one higher than the caller's value, so 0 to 19 goes
            // out as 1 to 20.
            descriptor++;
            // The request is valid only when descriptor is below deviceDescriptors (20 on USB, 0
            // otherwise) and descriptorOn is 0, 1 or 2.
            try {
                command7[0] = 0x07;
                command7[1] = 0x1F;
                command7[2] = 0x23;
                command7[3] = 0x07;
                // Values 1 and 2 both send 0x01, so they have the same effect. Only 0 sends 0x00.
                command7[4] = (byte)(descriptorOn == 0? 0x00 : 0x01);
                command7[5] = 0x07;
                // Example: descriptor 4 with descriptorOn 2 ends with the bytes 0x01, 0x07, 0x05.
                command7[6] = (byte)descriptor;
                this.outputStream.write(command7);
            }
            catch (IOException e) { throw new JposException(111, "Failed to write to port"); }
        }
        else throw new JposException(106, "Invalid parameter passed to setDescriptors");
    }
    
    /**
     * Reads the bus settings from the JavaPOS XML registry for logicalName, then resets window 0,
     * ownership and draw order. No port or file is opened until claim.
     */
    public void open (String logicalName, EventCallbacks ecb) throws JposException
    {
        super.open(logicalName, ecb);
        this.callbacks = ecb;
        // A fresh registry is loaded on each open, so registry edits take effect on the next open.
        SimpleEntryRegistry registry = new SimpleEntryRegistry(new SimpleXmlRegPopulator());
        registry.load();
        deviceBus = registry.getJposEntry(logicalName).getProp("deviceBus").getValueAsString();
        isUSB = false;
        if(deviceBus.compareToIgnoreCase("file") == 0){
            portName = registry.getJposEntry(logicalName).getProp("portName").getValueAsString();
            try {
                // The USB flag is true only when the USB property parses as the integer 1. A
                // missing or unparsable property leaves it false.
                String s = registry.getJposEntry(logicalName).getProp("USB").getValueAsString();
                isUSB = Integer.valueOf(s).intValue() == 1;
            }
            catch (Exception e) {
                isUSB = false;
            }
        }
        else
        // the device bus type is RS232 (serial)
        if(deviceBus.compareToIgnoreCase("RS232") == 0){
            portName = registry.getJposEntry(logicalName).getProp("portName").getValueAsString();
            try {
                String s = registry.getJposEntry(logicalName).getProp("USB").getValueAsString();
                isUSB = Integer.valueOf(s).intValue() == 1;
            }
            catch (Exception e) {
                isUSB = false;
            }
            String dataBitsString = registry.getJposEntry(logicalName).getProp("dataBits").getValueAsString();
            String stopBitsString = registry.getJposEntry(logicalName).getProp("stopBits").getValueAsString();
            String flowConString = registry.getJposEntry(logicalName).getProp("flowControl").getValueAsString();
            String parityString = registry.getJposEntry(logicalName).getProp("parity").getValueAsString();
            // The baud rate must parse as an integer and be one of the listed speeds. Otherwise
            // open throws before the port is looked up.
            baudRate = new Integer(registry.getJposEntry(logicalName).getProp("baudRate").getValueAsString()).intValue();
            if(baudRate != 300 &&
               baudRate != 600 &&
               baudRate != 900 &&
               baudRate != 1200 &&
               baudRate != 1800 &&
               baudRate != 2400 &&
               baudRate != 2880 &&
               baudRate != 3600 &&
               baudRate != 4800 &&
               baudRate != 6400 &&
               baudRate != 7200 &&
               baudRate != 9600 &&
               baudRate != 14400 &&
               baudRate != 19200 &&
               baudRate != 28800 &&
               baudRate != 57600) throw new JposException(106, baudRate + " is not a valid speed");
            // Registry text is mapped to the javax.comm SerialPort constants. Data bits are "5" to
            // "8", and stop bits are "1", "1.5" or "2".
            if(dataBitsString.equals("5"))
                dataBits = SerialPort.DATABITS_5;
            else
                if(dataBitsString.equals("6"))
                    dataBits = SerialPort.DATABITS_6;
                else
                    if(dataBitsString.equals("7"))
                        dataBits = SerialPort.DATABITS_7;
                    else
                        if(dataBitsString.equals("8"))
                            dataBits = SerialPort.DATABITS_8;
                        else
                            throw new JposException(106, dataBitsString + " is not a valid data bits setting");
            if(stopBitsString.equals("1"))
                stopBits = SerialPort.STOPBITS_1;
            else
                if(stopBitsString.equals("1.5"))
                    stopBits = SerialPort.STOPBITS_1_5;
                else
                    if(stopBitsString.equals("2"))
                        stopBits = SerialPort.STOPBITS_2;
                    else
                        throw new JposException(106, stopBitsString + " is not a valid stop bits setting");
            // Parity names are matched ignoring case: none, even, odd, mark or space.
            if(parityString.equalsIgnoreCase("none"))
                parity = SerialPort.PARITY_NONE;
            else
                if(parityString.equalsIgnoreCase("even"))
                    parity = SerialPort.PARITY_EVEN;
                else
                    if(parityString.equalsIgnoreCase("odd"))
                        parity = SerialPort.PARITY_ODD;
                    else
                        if(parityString.equalsIgnoreCase("mark"))
                            parity = SerialPort.PARITY_MARK;
                        else
                            if(parityString.equalsIgnoreCase("space"))
                                parity = SerialPort.PARITY_SPACE;
                            else
                                throw new JposException(106, parityString + " is not a valid parity setting");
            // "Xon/Xoff" and "Hardware" set both the in and out flow-control flags. "None" turns
            // flow control off.
            if(flowConString.equalsIgnoreCase("Xon/Xoff"))
                flowControl = SerialPort.FLOWCONTROL_XONXOFF_IN | SerialPort.FLOWCONTROL_XONXOFF_OUT;
            else
                if(flowConString.equalsIgnoreCase("None"))
                    flowControl = SerialPort.FLOWCONTROL_NONE;
                else
                    if(flowConString.equalsIgnoreCase("Hardware"))
                        flowControl = SerialPort.FLOWCONTROL_RTSCTS_IN | SerialPort.FLOWCONTROL_RTSCTS_OUT;
                    else
                        throw new JposException(106, flowConString + " is not a valid setting for FlowControl");
            // Only the identifier is looked up here. A missing port fails open, while a port in
            // use is detected later in claim.
            try { this.cpi = CommPortIdentifier.getPortIdentifier(portName);}
            catch(NoSuchPortException e) { throw new JposException(107, portName + " does not exist");}
        }
        else
            // the deviceBus type is parallel
            if(deviceBus.compareToIgnoreCase("parallel") == 0){
                portName = registry.getJposEntry(logicalName).getProp("portName").getValueAsString();
                try { this.cpi = CommPortIdentifier.getPortIdentifier(portName);}
                catch(NoSuchPortException e) { throw new JposException(107, portName + " does not exist");}
            }
            else
                // illegal device bus type
                throw new JposException(106, deviceBus + " is not a valid device bus type.");
        //dd Set up window 0, which covers the whole display.
        this.state = JposConst.JPOS_S_IDLE;
        // Window 0 covers the full 20 by 2 display with its viewport at the top-left, and it
        // cannot be destroyed.
        Window w;
        w = new Window(20, 2);
        w.cursorColumn = 0;
        w.cursorRow = 0;
        w.vpRow = 0;  //dd Where in the device does the window start
        w.vpCol = 0;
        w.vpHeight = 2;  //dd How many rows in the device does the window use
        w.vpWidth = 20;
        w.number = 0;
        w.cursorUpdate = true;
        // Clearing windowHash drops windows from an earlier open, but nextWindow keeps counting.
        windowHash.clear();
        windowHash.put(new Integer(w.number), w);
        this.currentWindow = 0;
        // Descriptors are offered only on USB, 20 of them, and capBlink is DISP_CB_BLINKALL on USB and
        // DISP_CB_BLINKEACH otherwise, matching how dumpToPort sends the blink commands.
        this.capDescriptors = isUSB;
        this.deviceDescriptors = isUSB ? 20 : 0;
        this.capBlink = isUSB ? LineDisplayConst.DISP_CB_BLINKALL : LineDisplayConst.DISP_CB_BLINKEACH;
        // Every display cell starts as owned by window 0, and window 0 is the only entry in the
        // draw order.
        for(int i = 0; i < 40; i++)  visableTable[i] = 0;
        windowOrderList.clear();
        windowOrderList.add(new Integer(0));

        blinking = false;
    }

    /**
     * Releases the device first if it is still claimed, which also disables it, then marks the
     * service closed.
     */
    public void close () throws JposException
    {
        if(this.claimed) release();
        this.state = JposConst.JPOS_S_CLOSED;
    }
    
    /**
     * Opens the output for the bus chosen in open, sends the 0x11 byte, marks the device claimed
     * and applies the stored brightness.
     */
    public void claim(int timeout) throws JposException {
        if(deviceBus.compareToIgnoreCase("file") == 0){
            try {
                outfile = new File(portName);
                // A file bus writes commands to the file named by portName, and FileOutputStream
                // replaces its existing contents.
                outputStream = new FileOutputStream(outfile);
            }
            catch (FileNotFoundException e){
                throw new JposException(109, "Failed to open output file: " + portName);
            }
        }
        else
        // the device bus type is RS232 (serial)
        if(deviceBus.compareToIgnoreCase("RS232") == 0) {
            // Opens the port under the owner name shown, with JPOS_FOREVER passed as the timeout.
            try {commPort = cpi.open("demoJavaPole", JposConst.JPOS_FOREVER);}
            catch (PortInUseException e){
                throw new JposException(102, portName + " could not be opened becuase it is already in use");}
            try {outputStream = commPort.getOutputStream();}
            catch (IOException e) { throw new JposException(111, "Failed to open an outputStream to the port.");}
            // The serial settings validated in open are applied here. On failure the port is
            // closed before throwing, so a later claim can open it again.
            try {((SerialPort)commPort).setSerialPortParams(this.baudRate, this.dataBits, this.stopBits, this.parity);}
            catch (UnsupportedCommOperationException e){
                commPort.close();
                throw new JposException(106, " Caught an exception trying to call setSerialPortParams(): " + e);}
            try {((SerialPort)commPort).setFlowControlMode(this.flowControl);}
            catch (UnsupportedCommOperationException e){
                commPort.close();
                throw new JposException(106, " Caught an exception trying to call setFlowControlMode(): " + e);}
        }
        else
        // the device bus type is parallel
        if(deviceBus.compareToIgnoreCase("parallel") == 0)
            try {
                commPort = cpi.open("demoJavaPole", JposConst.JPOS_FOREVER);
                outputStream = commPort.getOutputStream();
            }
            catch (PortInUseException e) {
                throw new JposException(102, portName + " could not be opened becuase it is already in use");
            }
            catch (IOException e) { 
                throw new JposException(111, "Failed to open an outputStream to the port."); 
            }
            catch (Exception e) {
                throw new JposException(111, "Exception: " + e);
            }                
        else {  // illegal bus type
            // An unrecognised bus type leaves the device unclaimed.
            claimed = false;
            throw new JposException(106, "Unknown device bus type");
        }
        // The 0x11 byte is the first thing written after the output opens. claimed is set only
        // after that write succeeds; if it fails, the output is closed again.
        try {
            command[0] = 0x11;
            outputStream.write(command);
        }
        catch (Exception e) {
            // Errors while closing are ignored so that the original write failure is what gets
            // reported.
            try { outputStream.close(); } catch (Exception e2) {}
            if(commPort != null) commPort.close();
            throw new JposException(106, "Failed to send data to the display: " + e);
        }
        claimed = true;

        // Sends the stored brightness so the device matches deviceBrightness right after claim. If
        // it is 0, the display stays blank until the brightness is raised.
        DoDeviceBrightness(deviceBrightness);
    }
    
    /**
     * Closes the output stream, and the port on the serial and parallel buses, only when claimed.
     * Disabling happens even when the device was not claimed.
     */
    public void release() throws JposException {
        if(this.claimed) {
            // Close errors are ignored so that release still clears claimed.
            try { outputStream.close(); } catch (Exception e) {}
            if(deviceBus.compareToIgnoreCase("RS232") == 0) {
                commPort.close();
            }
            else
            if(deviceBus.compareToIgnoreCase("parallel") == 0) {
                commPort.close();
            }
            this.claimed = false;
        }
        this.setDeviceEnabled(false);
    }
    
    /**
     * Each flash method writes a single command byte. dumpToPort places them between text bytes on
     * serial and parallel buses, and after the text on USB.
     */
    private void flashOn() throws IOException {
        this.outputStream.write(0x1C);
    }
    
    private void flashOff() throws IOException {
        this.outputStream.write(0x1D);
    }
    
    //dd Moves the viewport 'units' columns to the right in the window, or
    //dd shifts the window's text left when the viewport can't move further.
    private void ScrollLeft(int units) {
        Integer key = new Integer(currentWindow);
        Window window = (Window)windowHash.get(key);
        // If moving the viewport would run past the window's right edge, the text is shifted left
        // by units columns and blanks fill in on the right. The viewport offset stays the same.
        if((window.winvpMapCol + window.vpWidth + units) > window.wWidth) {
            // Cells are copied left to right, reading from x+units, so each source cell is read
            // before it is overwritten.
            for(int y = 0; y < window.wHeight; y++) {
                for(int x = 0; x < window.wWidth; x++){
                    // Example: wWidth 20 and units 3 copy columns 3 to 19 into 0 to 16 and blank
                    // columns 17 to 19. If units is at least wWidth, the whole row is blanked.
                    if(x < (window.wWidth - units)){
                        window.text[y * window.wWidth + x].data = window.text[y * window.wWidth + x + units].data;
                        window.text[y * window.wWidth + x].attr = window.text[y * window.wWidth + x + units].attr;
                    }
                    else {
                        window.text[y * window.wWidth + x].data = ' ';
                        window.text[y * window.wWidth + x].attr = 0;
                    }
                }
            }
        }
        else {
            // Example: a 40-wide window with a 20-wide viewport at offset 5 scrolled by 10 moves
            // to offset 15. From 15, another 10 would reach 45, past 40, so the text would shift
            // instead.
            window.winvpMapCol += units;
        }
    }

    //dd Moves the viewport 'units' columns to the left in the window, or
    //dd shifts the window's text right when the viewport can't move further.
    private void ScrollRight(int units) {
        Integer key = new Integer(currentWindow);
        Window window = (Window)windowHash.get(key);
        // The viewport moves left only while the offset stays at or above 0. Otherwise the text
        // shifts right by units and blanks fill the left columns.
        if((window.winvpMapCol - units) < 0) {
            for(int y = 0; y < window.wHeight; y++) {
                // Cells are copied right to left, reading from x-units, so sources are read before
                // being overwritten.
                for(int x = (window.wWidth - 1); x >= 0; x--){
                    if(x < units){
                        window.text[y * window.wWidth + x].data = ' ';
                        window.text[y * window.wWidth + x].attr = 0;
                    }
                    else {
                        window.text[y * window.wWidth + x].data = window.text[y * window.wWidth + x - units].data;
                        window.text[y * window.wWidth + x].attr = window.text[y * window.wWidth + x - units].attr;
                    }
                }
            }
        }
        else {
            window.winvpMapCol -= units;
        }
    }

    //dd Moves the viewport 'units' rows up in the window, or shifts the
    //dd window's text down when the viewport can't move further.
    private void ScrollDown(int units) {
        Integer key = new Integer(currentWindow);
        Window window = (Window)windowHash.get(key);
        // The viewport moves up only while the row offset stays at or above 0. Otherwise the text
        // shifts down by units rows and the top rows are blanked.
        if((window.winvpMapRow - units) < 0) {
            // Rows are copied bottom to top so that each source row is read before it is
            // overwritten.
            for(int y = window.wHeight - 1; y >= 0; y--) {
                for(int x = 0; x < window.wWidth; x++){
                    if((y - units) >= 0){
                        window.text[y * window.wWidth + x].data = window.text[(y - units) * window.wWidth + x].data;
                        window.text[y * window.wWidth + x].attr = window.text[(y - units) * window.wWidth + x].attr;
                    }
                    else {
                        window.text[y * window.wWidth + x].data = ' ';
                        window.text[y * window.wWidth + x].attr = 0;
                    }
                }
            }
        }
        else {
            window.winvpMapRow -= units;
        }
    }

    //dd Moves the viewport 'units' rows down in the window, or shifts the
    //dd window's text up when the viewport can't move further or when
    //dd 'scrollText' is false.
    private void ScrollUp(int units, boolean scrollText) {
        Integer key = new Integer(currentWindow);
        Window window = (Window)windowHash.get(key);
        // Example with scrollText true: a 4-row window with a 2-row viewport at offset 1 moves to
        // offset 2 for units 1 (1+2+1=4), but shifts its text for units 2 (5>4). displayText
        // passes false to force the text shift.
        if(!scrollText || ((window.winvpMapRow + window.vpHeight + units) > window.wHeight)){ 
            // Rows are copied top to bottom, reading row y+units, and the last units rows are
            // blanked.
            for(int y = 0; y < window.wHeight; y++) {
                for(int x = 0; x < window.wWidth; x++){
                    if((y + units) < window.wHeight) {
                        window.text[y * window.wWidth + x].data = window.text[(y + units) * window.wWidth + x].data;
                        window.text[y * window.wWidth + x].attr = window.text[(y + units) * window.wWidth + x].attr;
                    }
                    else {
                        window.text[y * window.wWidth + x].data = ' ';
                        window.text[y * window.wWidth + x].attr = 0;
                    }
                }
            }
        }
        else {
            window.winvpMapRow += units;
        }
    }
    
    /**
     * Maps a percentage to one of five device levels: 0 is off, 1 to 25 gives 0x20, 26 to 50 gives
     * 0x40, 51 to 75 gives 0x60, and anything higher gives 0xff. For example, 30 sends 0x40.
     */
    private void DoDeviceBrightness(int deviceBrightness)throws JposException
    {
        byte[] data = new byte[2];
        int level;
        if(deviceBrightness == 0){
            level = 0;
        }
        else if(deviceBrightness <= 25){
            level = 0x20;
        }
        else if(deviceBrightness <= 50){
            level = 0x40;
        }
        else if(deviceBrightness <= 75){
            level = 0x60;
        }
        else{
            level = 0xff;
        }
        // The level is sent as a two-byte command, with the level in the second byte.
        data[0] = 0x04;
        data[1] = (byte)level;
        try { outputStream.write(data); }
        catch (Exception e){
            throw new JposException(111, "Failed to write to device");
        }
        // Leaving brightness 0 needs a full redraw, because dumpToPort sent blanks while it was 0.
        // The field is updated before refreshDisplay so the redraw takes the text path.
        if(this.deviceBrightness == 0){
            this.deviceBrightness = deviceBrightness;
            refreshDisplay();
        }
        this.deviceBrightness = deviceBrightness;
    }
}
