/*
 * Dispatches the certificate view dialog's events. Button actions go to the dialog's save, chain
 * and close handlers. A double click or Enter on the chain tree opens the selected certificate,
 * but only when the tree has a lead selection.
 */
package ru.ZalteVio.JCP.ControlPane;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

/**
 * Обработчик кнопок и дерева цепочки окна просмотра сертификата: двойной щелчок или Enter на
 * дереве открывают выбранный сертификат.
 */
class ViewActionListener extends MouseAdapter implements ActionListener, KeyListener, MouseListener {

    final CertificateViewDialog owner;

    ViewActionListener(CertificateViewDialog owner) {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if (source == owner.exportButton) {
            owner.saveCertificate();
        } else if (source == owner.saveChainButton) {
            owner.saveChain();
        } else if (source == owner.chainInfoButton) {
            owner.showSelectedCertificate();
        } else if (source == owner.okButton
                || owner.okButton.getActionCommand().equals(e.getActionCommand())) {
            // Any event that carries the OK button's action command closes the dialog, not only an
            // event coming from the button itself.
            owner.closeDialog();
        }
    }

    public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() == 2 && owner.chainTree.getLeadSelectionPath() != null) {
            owner.showSelectedCertificate();
        }
    }

    public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER && owner.chainTree.getLeadSelectionPath() != null) {
            owner.showSelectedCertificate();
        }
    }

    /**
     * Only key presses are handled; KeyListener requires the released and typed methods, which do
     * nothing here.
     */
    public void keyReleased(KeyEvent e) {
    }

    public void keyTyped(KeyEvent e) {
    }
}
