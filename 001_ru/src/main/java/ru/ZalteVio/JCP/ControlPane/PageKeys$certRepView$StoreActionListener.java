package ru.ZalteVio.JCP.ControlPane;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Handles the browse and remove buttons of a certificate store view; other sources are ignored.
 */
class PageKeys$certRepView$StoreActionListener
    implements ActionListener
{

    public void actionPerformed(ActionEvent event)
    {
        Object obj = event.getSource();
        if(obj.equals(view.keys.browseStoreButton))
            view.chooseCertStore();
        else
        if(obj.equals(view.keys.removeStoreCertButton))
            view.removeSelected();
    }

    final PageKeys$certRepView view;

    PageKeys$certRepView$StoreActionListener(PageKeys$certRepView certRepView)
    {
        super();
        view = certRepView;
    }
}
