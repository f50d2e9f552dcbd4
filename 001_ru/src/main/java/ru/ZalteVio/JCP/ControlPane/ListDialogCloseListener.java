package ru.ZalteVio.JCP.ControlPane;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class ListDialogCloseListener extends WindowAdapter {

	final CertChooser owner;

	ListDialogCloseListener(CertChooser owner) {

		this.owner = owner;
	}

	public void windowClosing(WindowEvent e) {

		// Closing the window cancels, as the cancel button does, so no selection is applied.
		owner.cancel();
	}
}
