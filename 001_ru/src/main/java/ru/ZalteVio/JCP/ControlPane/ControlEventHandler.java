/*
 * Routes button clicks and the window-close event of a CertRequestDialog to that dialog's close,
 * file-choice and cancel handlers. It reads the dialog's button fields directly, so those fields
 * must be set before any events arrive.
 */
package ru.ZalteVio.JCP.ControlPane;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

// for closing of dialog
class ControlEventHandler
		extends WindowAdapter
		implements ActionListener {
	private final CertRequestDialog owner;

	ControlEventHandler(CertRequestDialog theowner) {
		super();
		owner = theowner;
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource().equals(owner.sendButton)) {
			owner.onClose();
		} else if (e.getSource().equals(owner.saveButton)) {
			System.out.println(e.getActionCommand());
			owner.chooseOutputFile();
		} else if (e.getSource().equals(owner.cancelButton)) {
			owner.onCancel();
		} else if (e.getSource().equals(owner.contentPanel)) {
			owner.onCancel();
		}
	}

	/**
	 * Closing the window counts as a cancel.
	 */
	public void windowClosing(WindowEvent e) {
		owner.onCancel();
		super.windowClosing(e);
	}
}
