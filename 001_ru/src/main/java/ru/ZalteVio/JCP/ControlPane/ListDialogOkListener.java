/*
 * Action listener that calls confirm on the CertChooser it was built with whenever its action
 * fires.
 */
package ru.ZalteVio.JCP.ControlPane;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ListDialogOkListener implements ActionListener {

	final CertChooser owner;

	ListDialogOkListener(CertChooser owner) {

		this.owner = owner;
	}

	public void actionPerformed(ActionEvent e) {

		owner.confirm();
	}
}
