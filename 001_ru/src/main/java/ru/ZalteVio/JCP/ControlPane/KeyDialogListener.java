/*
 * Routes StoreDialog events: the no-password radio disables the password field, and the password
 * radio enables it and gives it focus. The ok button calls confirm, and the cancel and close
 * buttons or closing the window call cancel.
 */
package ru.ZalteVio.JCP.ControlPane;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class KeyDialogListener extends WindowAdapter implements ActionListener {

  final StoreDialog owner;

  KeyDialogListener(StoreDialog owner) {

    this.owner = owner;
  }

  public void actionPerformed(ActionEvent e) {

    if (e.getSource().equals(owner.noPasswordRadio))
      owner.passwordField.setEnabled(false);
    else if (e.getSource().equals(owner.passwordRadio)) {
      owner.passwordField.setEnabled(true);
      // Focus moves to the field so the user can type the password right away.
      owner.passwordField.grabFocus();
    }
    else if (e.getSource().equals(owner.okButton))
      owner.confirm();
    else if (e.getSource().equals(owner.cancelButton))
      owner.cancel();
    else if (e.getSource().equals(owner.closeButton))
      owner.cancel();
  }

  // Listener method for WindowEvents.
  public void windowClosing(WindowEvent e) {

    owner.cancel();
    super.windowClosing(e);
  }
}
