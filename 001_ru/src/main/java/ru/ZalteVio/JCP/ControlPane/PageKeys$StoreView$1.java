package ru.ZalteVio.JCP.ControlPane;

import java.util.Properties;

/**
 * Runnable that starts key generation for one store with the given settings.
 */
class PageKeys$StoreView$1
    implements Runnable
{

    public void run()
    {
        storeView.startKeyGeneration(properties);
    }

    final Properties properties;

    final PageKeys$StoreView storeView;
    
    PageKeys$StoreView$1(PageKeys$StoreView view, Properties properties)
    {
        super();
        storeView = view;
        this.properties = properties;

    }
}
