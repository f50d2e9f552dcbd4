/*
 * Shows, in the owner dialog's properties pane, the description of the selected row in its
 * properties table, reading column 1 of the lowest selected row as a CertificateTreeItem; events
 * still adjusting and empty selections are ignored.
 */
package ru.ZalteVio.JCP.ControlPane;

import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class ListSelectionHandler implements ListSelectionListener {

final CertificateViewDialog owner;

ListSelectionHandler(CertificateViewDialog owner) {
    this.owner = owner;
}

@Override
public void valueChanged(ListSelectionEvent e) {
    if (e.getValueIsAdjusting()) return;
    ListSelectionModel lsm = (ListSelectionModel)e.getSource();
    if (!lsm.isSelectionEmpty()) {
        owner.propertiesPane.setText(((CertificateTreeItem)(owner.propertiesTable.getModel().getValueAt(lsm.getMinSelectionIndex(), 1))).getDescription());
	}
    }
}
