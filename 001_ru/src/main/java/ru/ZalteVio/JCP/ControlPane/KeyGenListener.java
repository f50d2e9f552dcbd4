package ru.ZalteVio.JCP.ControlPane;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Routes the buttons of a KeyGenDialog to its handlers: generate confirms, cancel, Escape and
 * closing the window cancel, the password box switches the password field.
 */
class KeyGenListener extends WindowAdapter implements ActionListener {

	final KeyGenDialog owner;

	KeyGenListener(KeyGenDialog owner) {
		this.owner = owner;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		if (source == owner.generateButton)
			owner.confirm();
		else if (source == owner.passwordCheckBox)
			owner.passwordField.setEnabled(owner.passwordCheckBox.isSelected());
		else if (source == owner.cancelButton || source == owner.contentPanel)
			owner.cancel();
	}

	@Override
	public void windowClosing(WindowEvent e) {
		owner.cancel();
	}
}
