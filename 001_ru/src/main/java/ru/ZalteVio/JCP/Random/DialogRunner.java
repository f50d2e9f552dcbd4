/*
 * Makes a dialog visible on the running thread, then clears running once setVisible returns, so
 * other threads can poll it.
 */
package ru.ZalteVio.JCP.Random;

import javax.swing.JDialog;

public class DialogRunner implements Runnable
{ public boolean running = true;
  public final JDialog dialog;

  DialogRunner( JDialog dialog ){ this.dialog = dialog; }
  
  public void run()
  { dialog.setVisible(true);
    running = false;
  }
}
