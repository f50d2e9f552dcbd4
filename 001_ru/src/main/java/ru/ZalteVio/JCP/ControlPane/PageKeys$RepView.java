package ru.ZalteVio.JCP.ControlPane;

import java.security.KeyStoreException;
import java.security.NoSuchProviderException;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import ru.ZalteVio.JCP.KeyStore.KeyStoreConfig;

/**
 * Root view listing every configured key store.
 */
class PageKeys$RepView extends PageKeys$OutView
{
    final PageKeys pageKeys;

    PageKeys$RepView(PageKeys keys)
    {
        super(keys, PageKeys.REPOSITORY_NAME, PageKeys.REPOSITORY_ICON, null);
        pageKeys = keys;
    }

    private PageKeys$StoreView createStore(String s)
    {
        PageKeys$StoreView storeView = null;
        try
        {
            storeView = new PageKeys$StoreView(pageKeys, s);
        }
        catch(NoSuchProviderException e)
        {
            pageKeys.showErrorDialog(PageKeys.ERROR_TITLE, new String[] {
                PageKeys.STORE_OPEN_ERROR, e.getMessage()
            });
        }
        catch(KeyStoreException e)
        {
            pageKeys.showErrorDialog(PageKeys.ERROR_TITLE, new String[] {
                PageKeys.STORE_OPEN_ERROR, e.getMessage()
            });
        }
        return storeView;
    }

    void loadStores()
    {
        PageKeys$StoreView storeView = null;
        // Stores are listed only after this view is attached to the tree.
        if(getNode() != null)
        {
            Vector names = KeyStoreConfig.getNames();
            for(int i = 0; i < names.size(); i++)
            {
                String s = (String)names.elementAt(i);
                storeView = createStore(s);
                // a store that failed to open has already been reported
                if(storeView != null)
                    storeView.attachTo(getNode(), pageKeys.keyTreeModel);
            }

        }
        // Scrolls to the last store in the list; if that last one failed to open, nothing is
        // scrolled even when earlier stores were attached.
        if(storeView != null)
            pageKeys.keyTree.scrollPathToVisible(new TreePath(storeView.getNode().getPath()));
    }

    /**
     * Every child of the root must be a StoreView, in tree order; the view must already be
     * attached.
     */
    PageKeys$StoreView[] getStoreViews()
    {
        PageKeys$StoreView views[] = new PageKeys$StoreView[getNode().getChildCount()];
        for(int i = 0; i < views.length; i++)
            views[i] = (PageKeys$StoreView)((DefaultMutableTreeNode)getNode().getChildAt(i)).getUserObject();

        return views;
    }
}
