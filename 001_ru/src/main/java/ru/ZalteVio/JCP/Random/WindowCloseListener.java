/*
 * On window closing, marks the BioRandomFrame closed and calls stopRuning before the default
 * adapter handling.
 */
package ru.ZalteVio.JCP.Random;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class WindowCloseListener extends WindowAdapter
{ final BioRandomFrame frame;
  
  WindowCloseListener( BioRandomFrame frame ){ this.frame = frame; }
  
  public void windowClosing( WindowEvent e )
  { frame.closed = true;
    frame.stopRuning();
    super.windowClosing(e);
  }
}
