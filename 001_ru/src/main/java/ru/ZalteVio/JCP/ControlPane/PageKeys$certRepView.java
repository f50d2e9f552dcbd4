package ru.ZalteVio.JCP.ControlPane;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;

import javax.swing.JFileChooser;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import ru.ZalteVio.JCP.pref.JCPPref;

class PageKeys$certRepView extends PageKeys$OutView {

    private JCPPref prefs = JCPPref.getUser(PageKeys$CertStoreView.class);

    private PageKeys$certRepView$StoreActionListener storeListener = new PageKeys$certRepView$StoreActionListener(this);
    final PageKeys keys;

    PageKeys$certRepView(PageKeys keys){
        super(keys, PageKeys.CERT_REP_TITLE, PageKeys.CERT_REP_CAPTION, PageKeys.CERT_REP_INFO);
        this.keys = keys;
        keys.browseStoreButton.addActionListener(storeListener);
        keys.removeStoreCertButton.addActionListener(storeListener);
    }

    /**
     * Returns null when the store cannot be opened, after the error has been shown to the user.
     * Callers get no other signal.
     */
    private PageKeys$CertStoreView createView(String fileName) {
        PageKeys$CertStoreView outView = null;
        try {
            outView = new PageKeys$CertStoreView(this.keys, fileName);
        } catch (NoSuchProviderException e) {
            PageKeys.access$4400(this.keys, PageKeys.ERROR_TITLE, new String[] {
                PageKeys.STORE_OPEN_ERROR, e.getMessage()
            });
        } catch (KeyStoreException e) {
            PageKeys.access$4400(this.keys, PageKeys.ERROR_TITLE, new String[] {
                PageKeys.STORE_OPEN_ERROR, e.getMessage()
            });
        }
        return outView;
    }

    /**
     * Builds one child node per saved store path. Loading the list also drops paths whose files no
     * longer exist.
     */
    void markLoaded() {
        PageKeys$CertStoreView tmpView = null;
        String stores[];
        if(getNode() != null && (stores = loadTrusts()) != null) {
            for(int i = 0; i < stores.length; i++) {
                tmpView = createView(stores[i]);
                // Each store is attached in the saved order, so tmpView ends up as the last store
                // added.
                tmpView.attachTo(getNode(), this.keys.certTreeModel);
            }
        }
        // The placeholder node is used only when no store was loaded and no default node exists
        // yet.
        if(tmpView == null && hasNoDefaultNode() && getDescription() != null)
            defaultNode = new DefaultMutableTreeNode(new PageKeys$DefaultView(this.keys, getDescription()));
        // The tree scrolls to the last store loaded, so the list of stores is shown expanded.
        if(tmpView != null)
            this.keys.certTree.scrollPathToVisible(new TreePath(tmpView.getNode().getPath()));
    }

    /**
     * Expects every child of this node to hold a PageKeys$CertStoreView. Any other user object
     * makes the cast fail.
     */
    PageKeys$CertStoreView[] getViews() {
        PageKeys$CertStoreView views[] = new PageKeys$CertStoreView[getNode().getChildCount()];
        for(int i = 0; i < views.length; i++)
            views[i] = (PageKeys$CertStoreView)((DefaultMutableTreeNode)getNode().getChildAt(i)).getUserObject();

        return views;
    }

    /**
     * Removes the path from the saved list first, then detaches the matching tree node. Selections
     * that are not a store node are ignored.
     */
    final void removeSelected() {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)this.keys.certTree.getLastSelectedPathComponent();
        if(node != null && (node.getUserObject() instanceof PageKeys$CertStoreView)) {
            removeTrust(((PageKeys$CertStoreView)node.getUserObject()).getName2());
            activate(((PageKeys$CertStoreView)node.getUserObject()).getName2());
        }
    }

    /**
     * Matches children by getName2(). If several children share the name, the last one is
     * detached.
     */
    void activate(String name) {
        PageKeys$OutView obj = null;
        for(int i = 0; i < getNode().getChildCount(); i++)
            if(((PageKeys$OutView)((DefaultMutableTreeNode)getNode().getChildAt(i)).getUserObject()).getName2().equals(name))
                obj = (PageKeys$OutView)((DefaultMutableTreeNode)getNode().getChildAt(i)).getUserObject();

        if(name != null && obj != null)
            obj.detach(getNode(), this.keys.certTreeModel);
    }

    /**
     * Mode 0 lets the user pick files only. A result of 0 from showOpenDialog means the user
     * approved the choice.
     */
    final boolean chooseCertStore() {
        boolean result = false;
        JFileChooser fileDialog = new JFileChooser();
        fileDialog.setFileSelectionMode(0);
        fileDialog.setMultiSelectionEnabled(false);
        if(fileDialog.showOpenDialog(this.keys.panel) == 0) {
            File file = fileDialog.getSelectedFile();
            String fileName = null;
            if(file.toString().length() != 0)
                fileName = file.toString();
            result = addStore(fileName);
        }
        return result;
    }

    /**
     * A path that does not exist is created only if the user agrees. An existing path is added to
     * the saved list and shown at once.
     */
    private boolean addStore(String fileName) {
        boolean result = false;
        if(fileName != null && !(new File(fileName)).exists()) {
            if(PageKeys.access$5500(this.keys, new String[] {
                    PageKeys.STORE_MISSING, PageKeys.ASK_CREATE_STORE
                }))
                result = createStore(fileName);
        } else {
            addTrust(fileName);
            // The tree scrolls only when the root has no children yet. Otherwise the new node is
            // just attached.
            if(getNode().getRoot().getChildCount() != 0) {
                createView(fileName).attachTo(getNode(), this.keys.certTreeModel);
            } else {
                PageKeys$CertStoreView view = createView(fileName);
                view.attachTo(getNode(), this.keys.certTreeModel);
                this.keys.certTree.scrollPathToVisible(new TreePath(view.getNode().getPath()));
            }
            result = true;
        }
        return result;
    }

    private boolean createStore(String path) {
        boolean result = false;
        char[] password = null;
        File nf = null;
        FileOutputStream fos = null;
        try {
            try {
                // The new file gets an empty store of type "CertStore" from the "JCP" provider,
                // protected by a password the user chooses.
                KeyStore store = KeyStore.getInstance("CertStore", "JCP");
                nf = new File(path);
                // createNewFile returns false if the file already exists. An existing file is
                // never overwritten here.
                if(nf.createNewFile()) {
                    fos = new FileOutputStream(nf);
                    // Loading from a null stream sets up an empty store, which must happen before
                    // store() can be called.
                    store.load(null, null);
                    PasswordResult pwRet = this.keys.getStoreDialog().askPassword(PageKeys.STORE_PASSWORD_PROMPT, true);
                    password = pwRet.password;
                    // A cancelled dialog or a missing password leaves password null, and the
                    // finally block then deletes the file.
                    if(pwRet.confirmed && password != null) {
                        store.store(fos, password);
                        addTrust(path);
                        if(getNode().getRoot().getChildCount() != 0) {
                            createView(path).attachTo(getNode(), this.keys.certTreeModel);
                        } else {
                            PageKeys$CertStoreView view = createView(path);
                            view.attachTo(getNode(), this.keys.certTreeModel);
                            this.keys.certTree.scrollPathToVisible(new TreePath(view.getNode().getPath()));
                        }
                        result = true;
                    } else {
                        PageKeys.access$4400(this.keys, PageKeys.ERROR_TITLE, new String[] {
                            PageKeys.STORE_CREATE_ERROR, PageKeys.PASSWORD_NOT_SET
                        });
                    }
                } else {
                    this.keys.showInfoDialog(PageKeys.INFO_TITLE, new String[] {
                        PageKeys.STORE_CREATE_ERROR
                    });
                }
            } finally {
                // The stream is closed before the delete below, so the file handle is released
                // first.
                if(fos != null) {
                    fos.close();
                }
                // a store file left without a password is removed again
                if(password == null && nf != null) {
                    nf.delete();
                }
            }
        } catch(IOException e) {
            PageKeys.access$4400(this.keys, PageKeys.ERROR_TITLE, new String[] {
                PageKeys.STORE_CREATE_ERROR, PageKeys.IO_ERROR, e.getMessage()
            });
        } catch(NoSuchAlgorithmException e) {
            PageKeys.access$4400(this.keys, PageKeys.ERROR_TITLE, new String[] {
                PageKeys.STORE_CREATE_ERROR, e.getMessage()
            });
        } catch(CertificateException e) {
            PageKeys.access$4400(this.keys, PageKeys.ERROR_TITLE, new String[] {
                PageKeys.STORE_CREATE_ERROR, e.getMessage()
            });
        } catch(KeyStoreException e) {
            PageKeys.access$4400(this.keys, PageKeys.ERROR_TITLE, new String[] {
                PageKeys.STORE_CREATE_ERROR, e.getMessage()
            });
        } catch(NoSuchProviderException e) {
            PageKeys.access$4400(this.keys, PageKeys.ERROR_TITLE, new String[] {
                PageKeys.STORE_CREATE_ERROR, e.getMessage()
            });
        }
        return result;
    }

    /**
     * Unhooks the shared button listeners so that this view no longer reacts to those buttons.
     */
    @Override
    public void finalize()
        throws Throwable
    {
        this.keys.browseStoreButton.removeActionListener(storeListener);
        this.keys.removeStoreCertButton.removeActionListener(storeListener);
        super.finalize();
    }

    /**
     * Reads the "trusts" preference, a list of paths each followed by ';'. It keeps only paths
     * whose files exist and writes the pruned list back. For example, "a;gone;b;" becomes "a;b;"
     * and the method returns [a, b]. It returns null when no path is left.
     */
    String[] loadTrusts() {
        String trusts = prefs.get("trusts", null);
        String tmp[] = null;
        if(trusts != null)
            tmp = trusts.split(";");
        trusts = "";
        if(tmp != null) {
            for(int i = 0; i < tmp.length; i++)
                if(this.keys.isExistingFile(tmp[i]))
                    trusts = (new StringBuilder()).append(trusts).append(tmp[i]).append(";").toString();

        }
        prefs.put("trusts", trusts);
        if(!trusts.equals(""))
            return trusts.split(";");
        else
            return null;
    }

    void saveTrusts(String trusts) {
        prefs.put("trusts", trusts);
    }

    /**
     * Adds the path only if the file exists and it is not already listed. The duplicate check
     * ignores case.
     */
    void addTrust(String trust) {
        int i = 0;
        if(this.keys.isExistingFile(trust)) {
            // This is read before loadTrusts, which may rewrite the preference. The new path is
            // appended to the value as read here.
            String trusts = prefs.get("trusts", null);
            String tmp[];
            if((tmp = loadTrusts()) != null) {
                for(int j = 0; j < tmp.length; j++)
                    if(tmp[j].equalsIgnoreCase(trust))
                        i++;

            }
            if(i == 0)
                trusts = (new StringBuilder()).append(trusts).append(";").append(trust).toString();
            saveTrusts(trusts);
        }
    }

    /**
     * Drops every entry that equals the path, ignoring case, from the pruned list and saves the
     * rest.
     */
    void removeTrust(String trust) {
        String tmp[] = loadTrusts();
        String trusts = "";
        if(tmp != null) {
            for(int i = 0; i < tmp.length; i++)
                if(!trust.equalsIgnoreCase(tmp[i]))
                    trusts = (new StringBuilder()).append(trusts).append(tmp[i]).append(";").toString();
        }

        saveTrusts(trusts);
    }
}
