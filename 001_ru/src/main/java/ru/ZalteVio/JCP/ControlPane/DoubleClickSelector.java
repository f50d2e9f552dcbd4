/*
 * On a double click, selects the CertChooser list entry under the pointer and then calls the
 * chooser's cancel method.
 */
package ru.ZalteVio.JCP.ControlPane;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class DoubleClickSelector extends MouseAdapter {

	final CertChooser owner;

	DoubleClickSelector(CertChooser owner) {

		this.owner = owner;
	}

	public void mouseClicked(MouseEvent e) {

		if (e.getClickCount() == 2) {
			owner.list.setSelectedIndex(owner.list.locationToIndex(e.getPoint()));
			owner.cancel();
		}
	}
}
