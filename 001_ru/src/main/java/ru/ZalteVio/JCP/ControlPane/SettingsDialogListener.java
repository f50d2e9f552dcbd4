/*
 * Routes events of an InputPasswordDialog: the two radio buttons switch its password fields off or
 * on, and the ok button calls onOk. The cancel button, an action from mainPanel, or closing the
 * window calls onCancel.
 */
package ru.ZalteVio.JCP.ControlPane;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class SettingsDialogListener extends WindowAdapter implements ActionListener {

	final InputPasswordDialog owner;

	SettingsDialogListener(InputPasswordDialog owner) {

		this.owner = owner;
	}

	@Override
	public void actionPerformed(ActionEvent e) {

		if (e.getSource().equals(owner.dontSetPasswordRadio))
			owner.setFieldsEnabled(false);
		else if (e.getSource().equals(owner.setPasswordRadio))
			owner.setFieldsEnabled(true);
		else if (e.getSource().equals(owner.okButton))
			owner.onOk();
		else if (e.getSource().equals(owner.cancelButton))
			owner.onCancel();
		else if (e.getSource().equals(owner.mainPanel))
			owner.onCancel();
	}

	// Listener method for WindowEvents.
	public void windowClosing(WindowEvent e) {

		// onCancel runs before the default WindowAdapter handling.
		owner.onCancel();
		super.windowClosing(e);
	}
}
