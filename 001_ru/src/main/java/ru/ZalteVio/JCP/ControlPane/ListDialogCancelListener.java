/*
 * Action listener that calls cancel on the CertChooser it was built with whenever an action it is
 * attached to fires.
 */
package ru.ZalteVio.JCP.ControlPane;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ListDialogCancelListener implements ActionListener {

	final CertChooser owner;

	ListDialogCancelListener(CertChooser owner) {

		this.owner = owner;
	}

	public void actionPerformed(ActionEvent e) {

    owner.cancel();
	}
}
