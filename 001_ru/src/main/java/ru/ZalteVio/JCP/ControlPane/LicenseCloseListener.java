/*
 * Action listener that disposes the InputLicense dialog it was built with whenever an action it is
 * attached to fires.
 */
package ru.ZalteVio.JCP.ControlPane;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class LicenseCloseListener implements ActionListener {

	final InputLicense license;

	LicenseCloseListener(InputLicense dialog) {
		this.license = dialog;
	}

	public void actionPerformed(ActionEvent e) {
		license.dispose();
	}
}
