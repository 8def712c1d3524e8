/*
 * Runs a scripted demo on a JavaPOS LineDisplay opened under the logical name "linedisplay": it
 * prints service details, sweeps a marker around the screen by scrolling, fills several windows
 * one character at a time, destroys them in turn, and shows a spinner and a countdown. The device
 * must be opened, claimed and enabled before any output, and released before it is closed. Any
 * exception ends the run at the catch, so release and close are then skipped.
 */
package com.selmemex.jpos.linedisplay;

import jpos.LineDisplay;
import jpos.LineDisplayConst;

public class LineDisplayTest {

  public static void main(String[] args) {

    try {

      // constructor 
      System.out.println("1 - creating LineDisplay Object");
      LineDisplay disp = new LineDisplay();
    
      // open 
      System.out.println("2 - opening logical name \"linedisplay\"");
      disp.open("linedisplay");

      // claim 
      System.out.println("3 - claiming");
      disp.claim(0);

      // setDeviceEnabled 
      System.out.println("4 - enabeling");
      disp.setDeviceEnabled(true);
      
      // Get Information & Status 
      // getDeviceServiceDescription       
      System.out.println("Driver Description: " + disp.getDeviceServiceDescription());
      // getDeviceServiceVersion (printed as major.minor.build)
      String version = new Integer(disp.getDeviceServiceVersion()).toString();
      // The version integer is cut by digit position, so it must have seven digits; for example
      // 1013005 prints as v1.13.5.
      System.out.println("Service Version: v" + new Integer(version.substring(0,1)) + "." + 
                                                new Integer(version.substring(1,4)) + "." +
                                                new Integer(version.substring(4,7)) );

      // -------------------- Scroll test ------------------- 
      disp.clearText();
      disp.displayTextAt(0,4,"Scroll Test", 0);
      Thread.sleep(1500);
      disp.clearText();
      disp.displayText("*", 0);
      // Each pass scrolls the single asterisk 19 steps right, one row down, 19 steps left and one
      // row up, and the outer loop runs two passes.
      for (int j=0; j<2; j++){
        for (int i=0;i<19;i++){
          disp.scrollText(LineDisplayConst.DISP_ST_RIGHT,1);
          Thread.sleep(50);        
        }
        disp.scrollText(LineDisplayConst.DISP_ST_DOWN,1);
        Thread.sleep(50);
        for (int i=0;i<19;i++){
          disp.scrollText(LineDisplayConst.DISP_ST_LEFT,1);
          Thread.sleep(50);        
        }
        disp.scrollText(LineDisplayConst.DISP_ST_UP,1);
        Thread.sleep(50);
      }     

      // -------------------- Test Windows ------------------- 
      
      disp.clearText();
      disp.displayTextAt(0,1,"Create Window Test", 0);
      Thread.sleep(2000);      
      disp.clearText();
      disp.displayText("********************", 0);
      disp.displayText("********************", 0);
      
      int windowCount = 3;
      // Arguments are viewport row, column, height and width, then window height and width; the
      // third window has three rows behind a two-row viewport. The loop below addresses these
      // windows as numbers 1 to 3.
      disp.createWindow(0,2,2,9,2,9);
      disp.createWindow(0,5,1,4,1,4);
      disp.createWindow(0,8,2,5,3,5);      
      
      // Single-character buffer used to write one character at a time
      byte[] textByte = { 0x00 };
      // Codes 48 to 122 ('0' through 'z') go round-robin, one character per window, so each window
      // gets 75 characters.
      for (int i=48; i<123;i++){
        textByte[0] = (byte)i;
        for (int j=1;j<=windowCount;j++){
          disp.setCurrentWindow(j);
          disp.displayText(new String(textByte),0);
          Thread.sleep(50);
        }        
      }
      // Window 0 is the whole display, and attribute 1 makes the counter blink. destroyWindow acts
      // on the current window, so each window is selected before it is removed, from 3 down to 1.
      disp.setCurrentWindow(0);
      disp.displayTextAt(0,13," Del ", 0);
      disp.displayText("3 ", 1);
      Thread.sleep(2000);
      disp.setCurrentWindow(3);
      disp.destroyWindow();
      disp.setCurrentWindow(0);
      disp.displayTextAt(0,13," Del ", 0);
      disp.displayText("2 ", 1);
      Thread.sleep(2000);
      disp.setCurrentWindow(2);
      disp.destroyWindow();
      disp.setCurrentWindow(0);
      disp.displayTextAt(0,13," Del ", 0);
      disp.displayText("1 ", 1);
      Thread.sleep(2000);
      disp.setCurrentWindow(1);
      disp.destroyWindow();
      disp.setCurrentWindow(0);
      disp.displayTextAt(0,13,"*******", 0);

      // Four rows of text behind a two-row viewport let the 21-character string overflow, so that
      // scrolling up and down has hidden rows to reveal.
      disp.createWindow(0,5,2,5,4,5);            
      disp.displayText("1234567890abcdefghijk",0);
      Thread.sleep(500);
      disp.scrollText(LineDisplayConst.DISP_ST_UP,1);
      Thread.sleep(500);
      disp.scrollText(LineDisplayConst.DISP_ST_DOWN,1);
      Thread.sleep(500);
      disp.destroyWindow();
      disp.createWindow(0,5,2,10,2,10);
      
      // The window just created is current, and its number is saved so it can be reselected after
      // switching to window 0 and creating another window.
      int rootWindow = disp.getCurrentWindow();
      disp.clearText();
      disp.displayText("   This",0);
      Thread.sleep(1000);      
      disp.displayText("\n   is a",0);
      Thread.sleep(1000);
      disp.displayText("\n   Test",0);
      // Fifteen cycles of four frames at 50 ms each turn both spinners for about three seconds.
      for (int i=0; i<15;i++){
        disp.displayTextAt(0,1,"|", 0);
        disp.displayTextAt(0,8,"|", 0);
        Thread.sleep(50);
        disp.displayTextAt(0,1,"/", 0);
        disp.displayTextAt(0,8,"\\", 0);
        Thread.sleep(50);
        disp.displayTextAt(0,1,"-", 0);
        disp.displayTextAt(0,8,"-", 0);
        Thread.sleep(50);
        disp.displayTextAt(0,1,"\\", 0);
        disp.displayTextAt(0,8,"/", 0);
        Thread.sleep(50);
      }
      disp.setCurrentWindow(0);
      disp.displayText("Hello World",1);
      disp.createWindow(0,7,2,4,2,4);
      int reverseWindow = disp.getCurrentWindow();
      disp.displayText("22222222",  0);

      disp.setCurrentWindow(rootWindow);
      
      disp.displayTextAt(0,0,"5", 0);
      Thread.sleep(500);
      disp.displayTextAt(0,0,"4", 0);
      Thread.sleep(500);
      disp.displayTextAt(0,0,"3", 0);
      Thread.sleep(500);
      disp.displayTextAt(0,0,"2", 0);
      Thread.sleep(500);
      disp.displayTextAt(0,0,"1", 0);
      Thread.sleep(500);

      // Codes 33 to 126 are the printable ASCII characters, written one at a time after the
      // countdown.
      for (int i=33; i<127;i++){
        textByte[0] = (byte)i;
        disp.displayText(new String(textByte),0);
        Thread.sleep(50);
      }
      // This removes the window saved in rootWindow, because it was reselected before the
      // countdown.
      disp.destroyWindow();

      disp.setCurrentWindow(reverseWindow);
      disp.destroyWindow();
      disp.clearText();
      disp.displayTextAt(0,3,"Test Complete", 0);
      
      // release 
      System.out.println("5 - Releasing");
      // release gives up the claim from the start, and it comes before close as the lifecycle
      // requires.
      disp.release();

      // close 
      System.out.println("6 - Closing");
      disp.close();

      System.out.println("7 - Exiting");
      
    }
    catch ( Exception e )
    {
      System.out.println( e );
    }
  
  }  
}
