/*
 * Forwards every action event to its CertChooser owner's handleAction, ignoring the event's
 * contents.
 */
package ru.ZalteVio.JCP.ControlPane;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ActionHandler implements ActionListener {

final CertChooser owner;

ActionHandler(CertChooser owner) {
    this.owner = owner;
}

@Override
public void actionPerformed(ActionEvent e) {
    owner.handleAction();
    }
}
