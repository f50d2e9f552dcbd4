/*
 * Window listener that disposes the InputLicense dialog it was built with when that window starts
 * closing.
 */
package ru.ZalteVio.JCP.ControlPane;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class LicenseWindowCloser extends WindowAdapter {

	final InputLicense license;

	LicenseWindowCloser(InputLicense dialog) {
		this.license = dialog;
	}

	public void windowClosing(WindowEvent e) {
		license.dispose();
	}
}
