package ru.ZalteVio.JCP.ControlPane;

import java.security.Key;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import ru.ZalteVio.JCP.KeyStore.OldKeyException;

/**
 * Tree node for one key container; loads its key and certificate chain lazily, on first expand,
 * copy or password change, using a password held by the base class.
 */
class PageKeys$ContView extends PageKeys$OutViewWithPassword implements PageKeys$IsAbleToCopy, PageKeys$IsAbleToDelete, PageKeys$IsAbleToExpand
{
    PageKeys$ContView$ContRead reader = null;
    final PageKeys pageKeys;

    PageKeys$ContView(PageKeys keys, String s)
    {
        super(keys , s, PageKeys.CONTAINER_ICON, PageKeys.CONTAINER_NOT_READ);
        pageKeys = keys;
    }

    protected PageKeys$StoreView getStoreView()
    {
        // Assumes the container node sits directly under a store node whose user object is a
        // StoreView; any other parent throws ClassCastException.
        return (PageKeys$StoreView)((DefaultMutableTreeNode)getNode().getParent()).getUserObject();
    }

    void addChildViews(boolean flag)
    {
        boolean loaded = true;
        // A non-null reader means the container was already read, so no password prompt is
        // repeated.
        if(reader == null)
            loaded = loadKeys();
        if(!loaded)
            return;
        Key key = reader.getKey2();
        X509Certificate certificates[] = reader.getChain();
        if(key != null)
            (new PageKeys$KeyView(pageKeys, PageKeys.KEY_NODE_NAME, this)).attachTo(getNode(), pageKeys.keyTreeModel);
        if(certificates != null)
        {
            PageKeys$CerView cerView;
            // A chain of more than one certificate gets the chain label, a single certificate the
            // certificate label; an empty array also takes the single-certificate label.
            if(certificates.length > 1)
                cerView = new PageKeys$CerView(pageKeys, PageKeys.CHAIN_NODE_NAME, certificates, this);
            else
                cerView = new PageKeys$CerView(pageKeys, PageKeys.CERT_NODE_NAME, certificates, this);
            cerView.attachTo(getNode(), pageKeys.keyTreeModel);
        }
        // Scrolls only when the caller asks and the container has at least one real child and no
        // placeholder node is left.
        if(flag && pageKeys.keyTreeModel.getChildCount(getNode()) > 0 && hasNoDefaultNode())
        {
            DefaultMutableTreeNode firstChild = (DefaultMutableTreeNode)pageKeys.keyTreeModel.getChild(getNode(), 0);
            pageKeys.keyTree.scrollPathToVisible(new TreePath(firstChild.getPath()));
        }
    }

    PasswordResult askPassword(boolean flag)
    {
        // With flag false the stored password is returned as confirmed without prompting, even if
        // it is null.
        if(!flag)
            return new PasswordResult(true, getPassword());
        if(!isPasswordSet())
            return pageKeys.getPasswordDialog().askPassword(PageKeys.CONTAINER_PASSWORD_PROMPT, flag);
        else
            return new PasswordResult(true, getPassword());
    }

    /**
     * Returns true only when the password was confirmed and the container loaded; every read
     * failure is shown to the user and yields false.
     */
    final boolean loadKeys()
    {
        boolean flag = false;
        try
        {
            PasswordResult result = askPassword(true);
            char password[] = result.password;
            if(result.confirmed)
            {
                PageKeys$ContView$ContRead contRead = new PageKeys$ContView$ContRead(this);
                contRead.load(password);
                // The password and reader are stored only after load succeeds, so a wrong password
                // leaves the view unread and the next attempt prompts again.
                setPassword(password);
                setPasswordSet(true);
                reader = contRead;
                flag = true;
            }
        }
        catch(KeyStoreException e)
        {
            flag = false;
            pageKeys.showErrorDialog(PageKeys.ERROR_TITLE, new String[] {
                PageKeys.CONTAINER_READ_ERROR, e.getMessage()
            });
        }
        catch(NoSuchAlgorithmException e)
        {
            flag = false;
            pageKeys.showErrorDialog(PageKeys.ERROR_TITLE, new String[] {
                PageKeys.CONTAINER_READ_ERROR, e.getMessage()
            });
        }
        catch(OldKeyException e)
        {
            flag = false;
            pageKeys.showErrorDialog(PageKeys.ERROR_TITLE, new String[] {
                PageKeys.CONTAINER_READ_ERROR, PageKeys.OLD_KEY_MESSAGE
            });
        }
        catch(UnrecoverableKeyException e)
        {
            flag = false;
            pageKeys.showErrorDialog(PageKeys.ERROR_TITLE, new String[] {
                PageKeys.CONTAINER_READ_ERROR, e.getMessage()
            });
        }
        return flag;
    }

    public boolean delete()
    {
        boolean flag = false;
        String s = PageKeys.DELETE_CONTAINER_QUESTION;
        StringBuffer buffer = new StringBuffer(getName2());
        switch(pageKeys.showRemoveWarning(new String[] {
            s, buffer.append("?").toString()
        }))
        {
        // Only the first answer of the warning dialog (index 0) proceeds with deletion.
        case 0:
            PasswordResult result = askPassword(true);
            char password[] = result.password;
            if(result.confirmed)
                flag = getStoreView().deleteContainer(getNode(), password);
            break;
        }
        return flag;
    }

    public boolean expand()
    {
        // Children are built only while the placeholder node is still present, so repeated expands
        // do not add duplicate key or certificate nodes.
        if(!hasNoDefaultNode())
            addChildViews(true);
        return true;
    }

    boolean changePassword()
    {
        boolean flag = true;
        boolean done = false;
        if(reader == null)
            flag = loadKeys();
        if(flag)
        {
            NewPasswordDialog dialog = pageKeys.getNewPasswordDialog();
            char password[] = dialog.askPassword(PageKeys.NEW_PASSWORD_PROMPT, true);
            // The dialog's cancel state is checked before the new password is used; the method
            // reports done even when writing the new password fails.
            if(!dialog.isCancelled() && reader.addTo(getStoreView(), getName2(), password, false))
            {
                pageKeys.showOkDialog(PageKeys.SUCCESS_TITLE, new String[] {
                    PageKeys.PASSWORD_CHANGED_MESSAGE
                });
            }
            done = true;
        }
        return done;
    }

    public boolean copy()
    {
        boolean flag = false;
        boolean loaded = true;
        if(reader == null)
            loaded = loadKeys();
        if(loaded)
        {
            StoreChooser chooser = new StoreChooser(pageKeys.getControlPane().getFrame(), pageKeys.repView);
            chooser.pack();
            chooser.show();
            PageKeys$StoreView storeView = (PageKeys$StoreView)chooser.getSelected();
            if(storeView != null)
            {
                String alias = pageKeys.getAliasDialog().askAlias(PageKeys.NEW_ALIAS_PROMPT, getName2());
                // A null alias is reported as an empty alias and nothing is copied.
                if(alias == null)
                    pageKeys.showErrorDialog(PageKeys.ERROR_TITLE, new String[] {
                        PageKeys.ALIAS_EMPTY_MESSAGE
                    });
                else
                {
                    NewPasswordDialog dialog = pageKeys.getNewPasswordDialog();
                    String prompt = PageKeys.COPY_PASSWORD_PROMPT;
                    char password[] = dialog.askPassword(prompt, true);
                    // Unlike changePassword, the dialog's cancel state is not checked here;
                    // whatever array askPassword returned is passed on.
                    flag = reader.addTo(storeView, alias, password, true);
                    if(flag)
                    {
                        pageKeys.showOkDialog(PageKeys.SUCCESS_TITLE, new String[] {
                            PageKeys.CONTAINER_COPIED_MESSAGE
                        });
                    }
                }
            } else
            if(!chooser.isCancelled())
            {
                pageKeys.showInfoDialog(PageKeys.INFO_TITLE, new String[] {
                    PageKeys.STORE_NOT_SELECTED_MESSAGE
                });
            }
        }
        return flag;
    }
}
