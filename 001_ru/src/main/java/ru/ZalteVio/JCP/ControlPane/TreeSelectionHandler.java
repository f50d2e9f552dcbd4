/*
 * Reacts to tree selection in a CertificateViewDialog. When the newly selected node holds a
 * certificate, it shows that certificate and enables the chain-info button, unless the certificate
 * equals the first entry of the dialog's certificates array.
 */
package ru.ZalteVio.JCP.ControlPane;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

class TreeSelectionHandler
		implements TreeSelectionListener {
	private final CertificateViewDialog owner;

	TreeSelectionHandler(CertificateViewDialog theowner) {
		owner = theowner;
	}

	public void valueChanged(TreeSelectionEvent e) {
		TreePath path = e.getNewLeadSelectionPath();
		// The path is null when the selection is cleared, and nothing changes then.
		if (path == null) {
			return;
		}
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
		CertTreeItem item = (CertTreeItem) node.getUserObject();
		if (item.isCertificate()) {
			owner.showCertificateInfo(item.getCertificate());
			if (item.getCertificate().equals(owner.certificates[0])) {
				owner.chainInfoButton.setEnabled(false);
			} else {
				owner.chainInfoButton.setEnabled(true);
			}
		}
	}
}
