package ru.ZalteVio.JCP.ControlPane;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

/**
 * Routes buttons, function keys and mouse clicks on the key and certificate trees to PageKeys
 * actions.
 */
class PageKeys$MyActionListener
    implements ActionListener, KeyListener, MouseListener
{

    public void actionPerformed(ActionEvent event)
    {
        Object obj = event.getSource();
        // Checked in order, so the first matching button wins; an unknown source is ignored.
        if(obj.equals(pageKeys.viewCertButton))
            pageKeys.viewCertificate();
        else
        if(obj.equals(pageKeys.deleteCertButton))
            pageKeys.deleteSelected();
        else
        if(obj.equals(pageKeys.changeStorePassButton) || obj.equals(pageKeys.changeContPassButton))
            pageKeys.changePassword();
        else
        if(obj.equals(pageKeys.renewButton))
            pageKeys.createRepository();
        else
        if(obj.equals(pageKeys.copyKeyButton) || obj.equals(pageKeys.copyCertButton))
            pageKeys.copySelected();
        else
        if(obj.equals(pageKeys.addCertButton))
            pageKeys.addContainerToStore();
        else
        if(obj.equals(pageKeys.openCertButton))
            pageKeys.openCertStore();
        else
        if(obj.equals(pageKeys.addStoreButton))
            pageKeys.invokeStoreAction();
        else
        if(obj.equals(pageKeys.showCertButton))
            pageKeys.viewCert();
        else
        if(obj.equals(pageKeys.buildChainButton))
            pageKeys.buildChain();
        else
        if(obj.equals(pageKeys.genRequestButton))
            pageKeys.removeContainer();
    }

    public void keyTyped(KeyEvent event)
    {
    }

    public void keyPressed(KeyEvent event)
    {
    }

    public void keyReleased(KeyEvent event)
    {
        // Tabs are refreshed on every key release before any shortcut runs, so actions see the
        // current selection.
        pageKeys.updateTabs();

        if (event.getKeyCode() == KeyEvent.VK_F5) {
            pageKeys.copySelected();
        }
        else if (event.getKeyCode() == KeyEvent.VK_F6) {
            pageKeys.createRepository();
        }
        else if(event.getKeyCode() == KeyEvent.VK_F8) {
            // F8 deletes the selection and then refreshes the certificate view.
            pageKeys.deleteSelected();
            pageKeys.viewCert();
        }
        else if(event.getKeyCode() == KeyEvent.VK_F2) {
            // F2 adds a container on the key tree and opens a certificate store on the certificate
            // tree.
            if(event.getSource().equals(pageKeys.keyTree))
               pageKeys.addContainerToStore();
            if(event.getSource().equals(pageKeys.certTree))
               pageKeys.openCertStore();
        }
        else if(event.getKeyCode() == KeyEvent.VK_F4)
            pageKeys.changePassword();
        else if(event.getKeyCode() == KeyEvent.VK_ENTER)
        {
            // Enter opens a node only when it cannot be expanded in place, the same rule as a
            // double click.
            if(event.getSource().equals(pageKeys.keyTree) && !pageKeys.canExpand(pageKeys.keyTree))
                pageKeys.openTree(pageKeys.keyTree);
            if(event.getSource().equals(pageKeys.certTree) && !pageKeys.canExpand(pageKeys.certTree))
                pageKeys.openTree(pageKeys.certTree);
        }
    }

    public void mouseClicked(MouseEvent event)
    {
        // Clicking one tree clears the other's selection so only one selection drives the tabs.
        if(event.getSource().equals(pageKeys.keyTree))
        {
            pageKeys.certTree.clearSelection();
            pageKeys.updateTabs();
        }
        if(event.getSource().equals(pageKeys.certTree))
        {
            pageKeys.keyTree.clearSelection();
            pageKeys.updateTabs();
        }
        if(event.getClickCount() == 2)
        {
            if(event.getSource().equals(pageKeys.keyTree) && !pageKeys.canExpand(pageKeys.keyTree))
                pageKeys.openTree(pageKeys.keyTree);
            if(event.getSource().equals(pageKeys.certTree) && !pageKeys.canExpand(pageKeys.certTree))
                pageKeys.openTree(pageKeys.certTree);
        }
    }

    public void mouseEntered(MouseEvent event)
    {
    }

    public void mouseExited(MouseEvent event)
    {
    }

    public void mousePressed(MouseEvent event)
    {
        pageKeys.updateTabs();
    }

    public void mouseReleased(MouseEvent event)
    {
    }

    final PageKeys pageKeys;

    PageKeys$MyActionListener(PageKeys keys)
    {
        super();
        pageKeys = keys;
    }
}
