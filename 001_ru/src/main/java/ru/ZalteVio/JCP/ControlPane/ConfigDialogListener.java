/*
 * Routes events of a KeyDialog: the ok and confirm buttons call confirm, the close and cancel
 * buttons call cancel, and closing the window also calls cancel before the default WindowAdapter
 * handling.
 */
package ru.ZalteVio.JCP.ControlPane;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class ConfigDialogListener extends WindowAdapter implements ActionListener {

  final KeyDialog owner;

  ConfigDialogListener(KeyDialog owner) {
    this.owner = owner;
  }

  public void actionPerformed(ActionEvent e) {
    if (e.getSource().equals(owner.okButton))
      owner.confirm();
    else if (e.getSource().equals(owner.closeButton))
      owner.cancel();
    else if (e.getSource().equals(owner.cancelButton))
      owner.cancel();
    else if (e.getSource().equals(owner.confirmButton))
      owner.confirm();
  }

  // Listener method for WindowEvents.
  public void windowClosing(WindowEvent e) {
    // Closing the window is handled the same way as the cancel button.
    owner.cancel();
    super.windowClosing(e);
  }
}
