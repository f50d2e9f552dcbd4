/*
 * Builds a settings page that manages two trees beside a tab pane. The first tree holds the
 * configured key stores with their containers, keys and certificates; the second holds
 * certificate-store files whose paths are kept in user preferences. Each tree node holds an
 * OutView subclass as its user object. The page's actions look at the selected node's type, or at
 * the IsAbleTo interfaces it implements, and hand the work to that view. Store and container views
 * read their contents lazily: a placeholder child makes the node expandable, and expansion or
 * first use replaces it with entries read from a KeyStore. Key generation runs on a thread named
 * "genKey" and returns to the event thread for its dialog, its tree update and its result message.
 */
package ru.ZalteVio.JCP.ControlPane;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Vector;
import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;
import ru.ZalteVio.JCP.Key.GostPrivateKey;
import ru.ZalteVio.JCP.Key.GostPublicKey;
import ru.ZalteVio.JCP.Key.PrivateKeyInterface;
import ru.ZalteVio.JCP.Key.PublicKeyInterface;
import ru.ZalteVio.JCP.KeyStore.KeyStoreConfig;
import ru.ZalteVio.JCP.KeyStore.OldKeyException;
import ru.ZalteVio.JCP.pref.JCPPref;
import ru.ZalteVio.JCP.tools.Array;
import ru.ZalteVio.JCP.tools.LicenseException;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.io.File;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeSelectionModel;

import ru.ZalteVio.JCP.ControlPane.images.IconsChooser;
import ru.ZalteVio.JCP.pref.BundleLoader;
import ru.ZalteVio.JCP.tools.CertChainParser;
import ru.ZalteVio.JCP.tools.ChainParserException;
import ru.ZalteVio.JCP.tools.JCPLogger;

/**
 * <p/>
 * ќбщий класс, описывающий единый интерфейс дл€ работы с хранилищами
 * сертификатов и закрытых ключей.
 * – этого класса начинаетс€ описание интерфейса.
 */

public class PageKeys implements PageInterface {
    /**
     * Root panel built by buildUi. getPage and getComponent return it, and it is the parent of the
     * confirmation, message and file dialogs shown by the views.
     */
    protected JPanel panel;
    /**
     * Set by setMaster. Only its frame is read in this class.
     */
    private MainControlPane master;
    /**
     * buildUi first creates a placeholder tree here, and initTrees then replaces it with a tree on
     * keyTreeModel. Listeners and the scroll-pane viewport are attached to the replacement in the
     * constructor.
     */
    JTree keyTree;
    /**
     * Replaced by initTrees in the same way as keyTree, so the constructor attaches listeners only
     * to the tree built on certTreeModel.
     */
    JTree certTree;
    JButton copyKeyButton;
    JButton addStoreButton;
    JButton deleteKeyButton;
    JButton viewCertButton;
    JButton openCertButton;
    JButton changeStorePassButton;
    JButton renewButton;
    private JScrollPane keyTreeScroll;
    private JScrollPane certTreeScroll;
    JButton browseStoreButton;
    JButton deleteCertButton;
    private JTabbedPane tabs;
    JButton addCertButton;
    JButton changeContPassButton;
    private JTextPane startText;
    private JTextPane storeContText;
    private JTextPane storeCertText;
    private JTextPane contText;
    private JTextPane contCertText;
    private JTextPane certTabText;
    private JTextPane keyText;
    private JTextPane contPassText;
    private JPanel storeContPanel;
    private JPanel storeCertPanel;
    private JTextPane certStorePassText;
    private JPanel certStorePanel;
    private JTextPane trustStoreText;
    private JTextPane certStoreRemText;
    JButton removeStoreCertButton;
    private JTextPane certTabText1;
    JButton copyCertButton;
    private JTextPane certChainText;
    JButton buildChainButton;
    JButton genRequestButton;
    private JTextPane certStoreGenReqText;
    /**
     * Owner passed to every dialog. It stays null until setMaster runs, and the cached dialogs
     * (store, password, key) keep whatever owner they were first built with.
     */
    Frame frame;

    /**
     * Both models are created by the first initRepModel or initCertRepModel call. Later rebuilds
     * only call setRoot, so each JTree keeps the same model object across refreshes.
     */
    DefaultTreeModel keyTreeModel = null;
    DefaultTreeModel certTreeModel = null;

    /**
     * These are lazily built dialogs. The store, password and key dialogs are created once and
     * reused. The two KeyGenDialog fields only remember the dialog that newContDialog created
     * last.
     */
    private StoreDialog storeDialog = null;
    private InputPasswordDialog certDialog = null;
    private KeyDialog keyDialog = null;
    private KeyGenDialog contDialog = null;
    private KeyGenDialog propsContDialog = null;

    protected static char[] chars;

    //ѕеременна€ задаетс€ динамически, еслт доступен класс создани€ запросов
    Class certChainLoaderClass;

    /**
     * ‘ункци€ установки парамторв панели
     *
     * @param master - элемент Ц панель
     */
    @Override
    public void setMaster(MainControlPane master) {
        this.master = master;
        // The frame is taken from the master here, so dialogs first created after this call are
        // owned by the master's window.
        frame = this.master.getFrame();
    }

    @Override
    public JPanel getPage() {
        // Returns the same panel as getComponent.
        return panel;
    }

    /**
     * ‘ункци€ применени€ настроек интерфейса
     */
    @Override
    public boolean apply() {
        // Applying does nothing here, because each action on this page takes effect as soon as it
        // runs.
        return true;
    }

    @Override
    public boolean isModified() {
        // Always reports no pending changes, since nothing is buffered until apply.
        return false;
    }

    public static void main(final String[] argv) {
        // Standalone launcher: wraps a fresh JFrame in MainControlPane, applies its style and
        // starts it with a new page.
        MainControlPane pane = new MainControlPane(new JFrame());
        pane.setStyle();
        pane.start(new PageKeys());
    }

    /**
     * A single listener instance serves every button and the key and mouse events of both trees.
     * It tells the sources apart by comparing the event source with each field.
     */
    private PageKeys.MyActionListener actionListener = new PageKeys.MyActionListener(this);
    private PageKeys.MyWillExpandListener keyTreeExpandListener = null;
    private PageKeys.MyWillExpandListener certTreeExpandListener = null;

    /**
     * Works on the key tree only; certificate-tree deletions go through viewCert. A selected node
     * whose view does not implement IsAbleToDelete is ignored without a message.
     */
    final void deleteSelected() {
        final DefaultMutableTreeNode lastSelectedPathComponent =
                (DefaultMutableTreeNode) keyTree.getLastSelectedPathComponent();

        if (lastSelectedPathComponent != null) {
            if (lastSelectedPathComponent.getUserObject() instanceof PageKeys.IsAbleToDelete) {
                ((PageKeys.IsAbleToDelete) lastSelectedPathComponent.getUserObject()).delete();
            }
        }
    }

    /**
     * Reached from addStoreButton. When a StoreView is selected in the key tree, it opens that
     * store's key-generation dialog.
     */
    final void invokeStoreAction() {
        final DefaultMutableTreeNode lastSelectedPathComponent =
                (DefaultMutableTreeNode) keyTree.getLastSelectedPathComponent();

        if (lastSelectedPathComponent != null) {
            if (lastSelectedPathComponent.getUserObject()
                    instanceof PageKeys.StoreView) {
                ((PageKeys.StoreView) lastSelectedPathComponent.getUserObject()).generateKeys();
            }
        }
    }

    /**
     * The key-tree selection wins. Because a mouse click in one tree clears the other tree's
     * selection, normally only one of the two selections is set.
     */
    final void copySelected() {
        final DefaultMutableTreeNode lastSelectedPathComponent1 =
                (DefaultMutableTreeNode) keyTree.getLastSelectedPathComponent();

        final DefaultMutableTreeNode lastSelectedPathComponent2 =
                (DefaultMutableTreeNode) certTree.getLastSelectedPathComponent();

        if (lastSelectedPathComponent1 != null
                && lastSelectedPathComponent1.getUserObject() instanceof PageKeys.IsAbleToCopy) {
            ((PageKeys.IsAbleToCopy) lastSelectedPathComponent1.getUserObject()).copy();
        } else if (lastSelectedPathComponent2 != null
                && lastSelectedPathComponent2.getUserObject() instanceof PageKeys.IsAbleToCopy) {
            ((PageKeys.IsAbleToCopy) lastSelectedPathComponent2.getUserObject()).copy();
        }
    }

    /**
     * Reached from addCertButton and from F2 in the key tree. It asks the selected container's
     * parent StoreView to import a certificate file into that container's entry.
     */
    final void addContainerToStore() {
        final DefaultMutableTreeNode lastSelectedPathComponent =
                (DefaultMutableTreeNode) keyTree.getLastSelectedPathComponent();

        if (lastSelectedPathComponent != null) {
            if (lastSelectedPathComponent.getUserObject() instanceof PageKeys.ContView) {
                final PageKeys.ContView contView =
                        (PageKeys.ContView) lastSelectedPathComponent.getUserObject();

                final PageKeys.StoreView storeView = contView.getStoreView();

                storeView.importCertificate(contView);
            }
        }
    }

    /**
     * Reached from genRequestButton. It passes the selected container to StoreView.saveKey, which
     * builds a certificate for the container's existing key through the CertGen class.
     */
    final void removeContainer() {
        final DefaultMutableTreeNode lastSelectedPathComponent =
                (DefaultMutableTreeNode) keyTree.getLastSelectedPathComponent();

        if (lastSelectedPathComponent != null) {
            if (lastSelectedPathComponent.getUserObject() instanceof PageKeys.ContView) {
                final PageKeys.ContView contView =
                        (PageKeys.ContView) lastSelectedPathComponent.getUserObject();

                final PageKeys.StoreView storeView = contView.getStoreView();

                storeView.saveKey(contView);
            }
        }
    }

    /**
     * Reached from openCertButton and from F2 in the certificate tree. It imports certificate
     * files into the selected certificate store.
     */
    final void openCertStore() {
        final DefaultMutableTreeNode lastSelectedPathComponent =
                (DefaultMutableTreeNode) certTree.getLastSelectedPathComponent();

        if (lastSelectedPathComponent != null) {
            if (lastSelectedPathComponent.getUserObject()
                    instanceof PageKeys.CertStoreView) {
                ((PageKeys.CertStoreView) lastSelectedPathComponent.getUserObject()).importFromFiles();
            }
        }
    }

    /**
     * Deletes the selected certificate view in the certificate tree only.
     */
    final void viewCert() {
        final DefaultMutableTreeNode lastSelectedPathComponent =
                (DefaultMutableTreeNode) certTree.getLastSelectedPathComponent();

        if (lastSelectedPathComponent != null) {
            if (lastSelectedPathComponent.getUserObject()
                    instanceof PageKeys.CerView) {
                ((PageKeys.CerView) lastSelectedPathComponent.getUserObject()).delete();
            }
        }
    }

    /**
     * Both password buttons land here. The type of the selected node decides whether
     * ContView.changePassword or CertStoreView.changePassword runs.
     */
    final void changePassword() {
        final DefaultMutableTreeNode lastSelectedPathComponent1 =
                (DefaultMutableTreeNode) keyTree.getLastSelectedPathComponent();

        final DefaultMutableTreeNode lastSelectedPathComponent2 =
                (DefaultMutableTreeNode) certTree.getLastSelectedPathComponent();

        if (lastSelectedPathComponent1 != null
                && lastSelectedPathComponent1.getUserObject() instanceof PageKeys.OutViewWithPassword) {
            ((PageKeys.OutViewWithPassword) lastSelectedPathComponent1.getUserObject())
                    .changePassword();
        } else if (lastSelectedPathComponent2 != null
                && lastSelectedPathComponent2.getUserObject() instanceof PageKeys.OutViewWithPassword) {
            ((PageKeys.OutViewWithPassword) lastSelectedPathComponent2.getUserObject())
                    .changePassword();
        }
    }

    final void createRepository() {
        // YES_OPTION rebuilds both tree roots from scratch, re-reading the store names and the
        // preferences list. Any other answer, including closing the dialog, leaves the trees as
        // they are.
        switch (confirmRemove(new String[]{QUESTION_RENEW_STORES_LIST})) {
            case JOptionPane.YES_OPTION:
                initRepModel();
                initCertRepModel();
                break;
            case JOptionPane.NO_OPTION:
            default:
        }
    }

    final void viewCertificate() {
        // Opens the certificate viewer for a CerView selected in either tree, checking the key
        // tree first.
        final DefaultMutableTreeNode lastSelectedPathComponent1 =
                (DefaultMutableTreeNode) keyTree.getLastSelectedPathComponent();

        final DefaultMutableTreeNode lastSelectedPathComponent2 =
                (DefaultMutableTreeNode) certTree.getLastSelectedPathComponent();

        if (lastSelectedPathComponent1 != null
                && lastSelectedPathComponent1.getUserObject() instanceof PageKeys.CerView) {
            ((PageKeys.CerView) lastSelectedPathComponent1.getUserObject()).showCertificate();
        } else if (lastSelectedPathComponent2 != null
                && lastSelectedPathComponent2.getUserObject() instanceof PageKeys.CerView) {
            ((PageKeys.CerView) lastSelectedPathComponent2.getUserObject()).showCertificate();
        }
    }

    final void buildChain() {
        // Takes the certificates of the CerView selected in either tree and hands them to
        // buildChainFromStores.
        final DefaultMutableTreeNode lastSelectedPathComponent1 =
                (DefaultMutableTreeNode) keyTree.getLastSelectedPathComponent();

        final DefaultMutableTreeNode lastSelectedPathComponent2 =
                (DefaultMutableTreeNode) certTree.getLastSelectedPathComponent();

        if (lastSelectedPathComponent1 != null
                && lastSelectedPathComponent1.getUserObject() instanceof PageKeys.CerView) {
            buildChainFromStores(((PageKeys.CerView) lastSelectedPathComponent1.getUserObject())
                    .getCertificates());
        } else if (lastSelectedPathComponent2 != null
                && lastSelectedPathComponent2.getUserObject() instanceof PageKeys.CerView) {
            buildChainFromStores(((PageKeys.CerView) lastSelectedPathComponent2.getUserObject())
                    .getCertificates());
        }
    }

    /**
     * Lets the user pick a certificate store and reads all of its certificates. These are appended
     * after the given ones, and CertChainParser then builds a chain that starts at certs[0] and
     * draws on that pool. certs must hold at least one element.
     */
    @SuppressWarnings("unchecked")
    private void buildChainFromStores(final X509Certificate[] certs) {
        try {
            final CertChooser cc = new CertChooser(new Vector(Arrays.asList(getCertRepView().getViews())), frame);

            cc.pack();
            cc.show();

            final PageKeys.CertStoreView selectedView = (PageKeys.CertStoreView) cc.getSelectedView();

            if (selectedView != null) {
                // An unexpanded store has not read its file yet, so ensureLoaded is called before
                // its KeyStore aliases are enumerated.
                selectedView.ensureLoaded();

                final KeyStore storeView = selectedView.getKeyStore();

                final Enumeration storeAliases = storeView.aliases();

                // The array grows by one on each alias: with three aliases its length goes 0, 1,
                // 2, 3, and the certificates are kept in enumeration order.
                X509Certificate[] readCerts = new X509Certificate[0];

                while (storeAliases.hasMoreElements()) {
                    final X509Certificate[] temp = new X509Certificate[readCerts.length];
                    System.arraycopy(readCerts, 0, temp, 0, readCerts.length);
                    final X509Certificate x509Certificate = (X509Certificate) storeView.getCertificate((String) storeAliases.nextElement());
                    readCerts = new X509Certificate[temp.length + 1];
                    System.arraycopy(temp, 0, readCerts, 0, temp.length);
                    readCerts[readCerts.length - 1] = x509Certificate;
                }

                // Worked example: one given certificate and three from the store give a pool of
                // four, with the given one at index 0 and the store's at indexes 1 to 3.
                final X509Certificate[] allCerts =
                        new X509Certificate[certs.length + readCerts.length];

                System.arraycopy(certs, 0, allCerts, 0, certs.length);
                System.arraycopy(readCerts, 0, allCerts, certs.length, readCerts.length);

                // The first given certificate is the starting point that the parser builds the
                // chain from.
                X509Certificate userCert = certs[0];

                final CertChainParser chainParser = new CertChainParser(allCerts, userCert);
                chainParser.parse();
                final X509Certificate[] chain = chainParser.getX509Chain();

                final CertificateViewDialog cvd = new CertificateViewDialog(chain, frame);
                cvd.pack();
                cvd.show();
            } else if (!cc.isCancelled()) {
                showInfoDialog(CANT_DO_THIS, new String[]{STORE_WASNT_CHOSSE});
            }

        } catch (KeyStoreException e) {
            showErrorDialog(ERROR_TITLE, new String[]{e.toString()});
        } catch (ChainParserException e) {
            // ChainParserException means no chain could be built from the pool, so only the
            // not-found message is shown.
            showInfoDialog(ERROR_DOING_TITLE, new String[]{CHAIN_NOT_FOUND});
        }
    }

    /**
     * Created on first use with the current frame and reused afterwards.
     */
    protected StoreDialog getStoreDialog() {
        if (storeDialog == null) {
            storeDialog = new StoreDialog(frame);
        }

        return storeDialog;
    }

    /**
     * Unlike the getters, this builds a new dialog on every call and keeps only the latest one in
     * contDialog.
     */
    protected KeyGenDialog newContDialog() {
        contDialog = new KeyGenDialog(frame);
        return contDialog;
    }

    protected KeyGenDialog newContDialog(final Properties props) {
        // This variant seeds the new dialog with the given properties and keeps it in
        // propsContDialog.
        propsContDialog = new KeyGenDialog(frame, props);
        return propsContDialog;
    }

    protected InputPasswordDialog getCertDialog() {
        if (certDialog == null) {
            certDialog = new InputPasswordDialog(frame);
        }
        return certDialog;
    }

    protected KeyDialog getKeyDialog() {
        if (keyDialog == null) {
            keyDialog = new KeyDialog(frame);
        }
        return keyDialog;
    }

    /**
     * Shared icons. The views pick them for tree nodes, and OutNamesView draws them.
     */
    public static final ImageIcon containerIcon = IconsChooser.CONTAINER_ICON;
    public static final ImageIcon rootIcon = IconsChooser.ROOT_ICON;
    public static final ImageIcon storeIcon = IconsChooser.SOME_STORE_ICON;
    public static final ImageIcon hdStoreIcon = IconsChooser.HDIMAGE_STORE_ICON;
    public static final ImageIcon fat12StoreIcon = IconsChooser.FAT12_STORE_ICON;
    public static final ImageIcon goodCertIcon = IconsChooser.GOOD_CER_ICON;
    public static final ImageIcon badCertIcon = IconsChooser.BAD_CER_ICON;
    public static final ImageIcon csIcon = IconsChooser.CS_ICON;
    public static final ImageIcon certificatesIcon = IconsChooser.CERTIFICATES_ICON;

    /**
     * The bundle and every constant below are read once, when the class is initialized. A missing
     * key makes ResourceBundle.getString throw MissingResourceException, which fails class
     * initialization.
     */
    private static final ResourceBundle bundle =
            BundleLoader.loadBundle("ru.ZalteVio.JCP.pref.resources.panelres");

    /**
     * Labels of the two tree roots, used by RepView and certRepView.
     */
    static final String TOP_KS_LEAF_NAME =
            bundle.getString("top.ks.leaf.name");

    static final String TOP_CS_LEAF_NAME =
            bundle.getString("top.cs.leaf.name");

    static final String ERROR_TITLE =
            bundle.getString("error.title");

    static final String ERROR_DOING_TITLE =
            bundle.getString("error.doing.title");

    static final String CANT_OPEN_STORE =
            bundle.getString("cant.open.store");
    static final String CANT_OPEN_STORE_1 =
            bundle.getString("cant.open.store.1");
    static final String INPUT_OUTPUT_ERROR =
            bundle.getString("input.output.error");
    static final String CANT_READ_STORE =
            bundle.getString("cant.read.store");
    static final String CANT_WRITE_STORE =
            bundle.getString("cant.write.store");
    static final String CANT_READ_CERTIFICATE_ERROR =
            bundle.getString("cant.read.certificate.error");
    static final String CANT_READ_CHAIN_ERROR =
            bundle.getString("cant.read.chain.error");
    static final String CANT_CREATE_CERTIFICATE_ERROR =
            bundle.getString("cant.create.certificate.error");
    static final String DONE_DOING_MESSAGE =
            bundle.getString("done.doing.message");
    static final String CANT_DO_THIS =
            bundle.getString("cant.do.this");
    static final String CANT_READ_CONTAINER =
            bundle.getString("cant.read.container");
    static final String THIS_CERTIFICATE_ISNOT_X509 =
            bundle.getString("this.certificate.isnot.x509");
    private static final String REMOVING =
            bundle.getString("removing");
    private static final String CREATION_STRING =
            bundle.getString("creation.string");
    static final String KEY_STORE_NOT_EXIST_1 =
            bundle.getString("key.store.not.exist.1");
    static final String KEY_STORE_NOT_EXIST_2 =
            bundle.getString("key.store.not.exist.2");
    static final String OBJECT_ALREADY_EXIST_2 =
            bundle.getString("object.already.exist.2");
    static final String OBJECT_ALREADY_EXIST_1 =
            bundle.getString("object.already.exist.1");
    static final String REPLACE_CHAIN_EXIST =
            bundle.getString("replace.chain.exist");
    static final String REPLACE_CHAIN_CERT =
            bundle.getString("replace.chain.cert");
    static final String REPLACE_CHAIN_CHAIN =
            bundle.getString("replace.chain.chain");
    static final String REPLACE_CERT_EXIST =
            bundle.getString("replace.cert.exist");
    static final String REPLACE_CERT_REQUEST =
            bundle.getString("replace.cert.request");
    static final String REPLACE_CERT_CERT =
            bundle.getString("replace.cert.cert");
    static final String REPLACE_CERT_CHAIN =
            bundle.getString("replace.cert.chain");
    static final String PASSWORD_CANT_BE_NULL =
            bundle.getString("password.cant.be.null");
    static final String FILE_NOT_FOUND =
            bundle.getString("file.not.found");
    static final String STORE_HASNT_BEEN_OPENED =
            bundle.getString("store.hasnt.been.opened");
    static final String CANT_WRITE_CERTIFICATE_TO_STORE =
            bundle.getString("cant.write.certificate.to.store");
    static final String CHAIN_NOT_FOUND =
            bundle.getString("chain.not.found");
    private static final String KEYS_AND_CERS_STORES =
            bundle.getString("keys.and.cers.stores");
    private static final String QUESTION_RENEW_STORES_LIST =
            bundle.getString("question.renew.stores.list");
    static final String WRONG_TREE_CONSTRUCTION_EXCEPTION =
            bundle.getString("wrong.tree.construction.exception");
    static final String STORES_WAS_NOT_CH =
            bundle.getString("stores.was.not.ch");
    static final String STORE_WASNT_CHOSSE =
            bundle.getString("store.wasnt.chosse");
    static final String ENTER_PASSWORD_FOR_STORE =
            bundle.getString("enter.password.for.store");
    static final String ENTER_CERTS_NAME =
            bundle.getString("enter.certs.name");
    static final String WRONG_FORMAT =
            bundle.getString("wrong.format");
    static final String DO_YOU_WANT_TO_REWRITE_IT_1 =
            bundle.getString("do.you.want.to.rewrite.it.1");
    static final String CANT_WRITE_CERTIFICATE_TOSTORE =
            bundle.getString("cant.write.certificate.tostore");
    static final String KEY_NO_REQUEST =
            bundle.getString("key.no.request");
    static final String KEY_NO_CRYPTO =
            bundle.getString("key.no.crypto");
    static final String KEY_NO_KEY =
            bundle.getString("key.no.key");
    static final String KEY_OLD =
            bundle.getString("key.old");
    static final String KEY_PASSWORD_WRONG =
            bundle.getString("key.password.wrong");
    static final String KEY_GEN_OK =
            bundle.getString("key.gen.ok");
    static final String KEY_NO_PASSWORD =
            bundle.getString("key.no.password");
    static final String DO_YOU_WANT_TO_REPLACE_IT_WITH_ALIAS_CER =
            bundle.getString("do.you.want.to.replace.it.with.alias.cer");
    static final String ENTER_NEW_PASSWROD_ON_STORE =
            bundle.getString("enter.new.passwrod.on.store");
    static final String CANT_CHANGE_PASSWORD =
            bundle.getString("cant.change.password");
    static final String CANT_SET_EMPTY_PASS =
            bundle.getString("cant.set.empty.pass");
    static final String PASSWORD_CHANGED =
            bundle.getString("password.changed");
    static final String CANT_COPY_OBJECT_FROM_STORE =
            bundle.getString("cant.copy.object.from.store");

    /**
     * Tab titles passed to selectTab. selectTab does not use them; buildUi reads the same keys
     * again for the visible tab labels.
     */
    private static final String START_TAB_NAME =
            bundle.getString("panel.PageKeys.startTab.name");
    private static final String STORE_TAB_NAME =
            bundle.getString("panel.PageKeys.storeTab.name");
    private static final String CONT_TAB_NAME =
            bundle.getString("panel.PageKeys.contTab.name");
    private static final String KEY_TAB_NAME =
            bundle.getString("panel.PageKeys.keyTab.name");
    private static final String CERT_TAB_NAME =
            bundle.getString("panel.PageKeys.certTab.name");
    private static final String CERT_ST_TAB_NAME =
            bundle.getString("panel.PageKeys.certStTab.name");

    /**
     * Prefixes that updateTabs writes into keyText for signature (GOST3410) and key-exchange
     * (GOST3410DH) keys.
     */
    private static final String KEY_SIGN =
            bundle.getString("key.sign");
    private static final String KEY_DH =
            bundle.getString("key.dh");

    static final String CONTAINER_HASNT_BEEN_OPENED =
            bundle.getString("container.hasnt.been.opened");
    static final String KEY_KEY =
            bundle.getString("key.key");
    static final String CERTIFICATES =
            bundle.getString("certificates");
    static final String CERTIFICATE =
            bundle.getString("certificate");
    static final String ENTER_PASSWORD_FOR_CONTAINER =
            bundle.getString("enter.password.for.container");
    static final String DO_YOU_WANT_TO_REMOVE_CONT =
            bundle.getString("do.you.want.to.remove.cont");
    static final String ENTER_NEW_PASSWORD_ON_CONTAINER =
            bundle.getString("enter.new.password.on.container");
    static final String PASSWORD_WAS_CHANGE_SUCCESSFULLY =
            bundle.getString("password.was.change.successfully");
    static final String ENTER_NEW_CONTAINER_NAME =
            bundle.getString("enter.new.container.name");
    static final String ENTER_PASSWORD_FOR_NEW_CONTAINER =
            bundle.getString("enter.password.for.new.container");
    static final String NEW_NAME_IS_INCORRECT =
            bundle.getString("new.name.is.incorrect");
    static final String CONTAINER_WAS_COPYING_SUCCESSFULLY =
            bundle.getString("container.was.copying.successfully");
    static final String CANT_REMOVE_CERT_FROM_STORE =
            bundle.getString("cant.remove.cert.from.store");
    static final String DO_YO_WANT_TO_REMOVE_CERT_FROM_STORE_1 =
            bundle.getString("do.yo.want.to.remove.cert.from.store.1");
    static final String DO_YO_WANT_TO_REMOVE_CERT_FROM_STORE_2 =
            bundle.getString("do.yo.want.to.remove.cert.from.store.2");
    static final String ENTER_CER_NUMBER =
            bundle.getString("enter.cer.number");
    static final String NUMBER_OF_CERTIFICATE_IS_INCORRECT =
            bundle.getString("number.of.certificate.is.incorrect");
    static final String ENTER_CERTIFICATE_NAME =
            bundle.getString("enter.certificate.name");
    static final String CERTIFICATE_NAME_IS_INCORRECT =
            bundle.getString("certificate.name.is.incorrect");
    static final String CERTIFICATE_COPIED_SUCCESSFULLY =
            bundle.getString("certificate.copied.successfully");
    static final String TRUST_LOAD_WITH_NULL =
            bundle.getString("trust.load.with.null");
    static final String CANT_REMOVE_CONTAINER_CERT =
            bundle.getString("cant.remove.container.cert");
    static final String CANT_REMOVE_OBJECT_FROM_STORE =
            bundle.getString("cant.remove.object.from.store");

    public PageKeys() {


        // buildUi must run first. It creates the panel, the text panes and the buttons, and
        // certRepView's constructor (reached through initTrees) adds listeners to
        // browseStoreButton and removeStoreCertButton.
        buildUi();

        // Starts with no certificate root view, so the first initCertRepModel has nothing earlier
        // to finalize.
        certReport = null;
        panel.setName(KEYS_AND_CERS_STORES);

        // Construct the key tree model
        initTrees();

        // The panel's background is copied so that the read-only text panes look like labels on
        // the panel.
        storeContText.setBackground(panel.getBackground());
        storeCertText.setBackground(panel.getBackground());
        contText.setBackground(panel.getBackground());
        contCertText.setBackground(panel.getBackground());
        contPassText.setBackground(panel.getBackground());
        certTabText.setBackground(panel.getBackground());
        certTabText1.setBackground(panel.getBackground());
        startText.setBackground(panel.getBackground());
        keyText.setBackground(panel.getBackground());
        certStorePassText.setBackground(panel.getBackground());
        certChainText.setBackground(panel.getBackground());
        trustStoreText.setBackground(panel.getBackground());
        certStoreRemText.setBackground(panel.getBackground());
        certStoreGenReqText.setBackground(panel.getBackground());


        // initTrees replaced the tree that buildUi put in this viewport, so the scroll pane is
        // pointed at the new tree. Without this the page would show the empty tree from buildUi.
        keyTreeScroll.setViewportView(keyTree);
        // Key releases drive the function-key shortcuts, and mouse clicks keep only one tree
        // selected and switch tabs.
        keyTree.addKeyListener(actionListener);
        keyTree.addMouseListener(actionListener);

        certTreeScroll.setViewportView(certTree);
        certTree.addKeyListener(actionListener);
        certTree.addMouseListener(actionListener);

        viewCertButton.addActionListener(actionListener);
        openCertButton.addActionListener(actionListener);
        addCertButton.addActionListener(actionListener);
        deleteKeyButton.addActionListener(actionListener);
        changeStorePassButton.addActionListener(actionListener);
        changeContPassButton.addActionListener(actionListener);
        renewButton.addActionListener(actionListener);
        copyKeyButton.addActionListener(actionListener);
        addStoreButton.addActionListener(actionListener);
        deleteCertButton.addActionListener(actionListener);
        copyCertButton.addActionListener(actionListener);
        buildChainButton.addActionListener(actionListener);
        genRequestButton.addActionListener(actionListener);

        // Assigns the Alt-key mnemonics from the bundle to seven of the buttons.
        setMnemonics();

        // At start only the first tab is enabled, because nothing is selected yet.
        selectTab(0, START_TAB_NAME);

        //ѕровер€м доступность класса построени€ цепочек сертификатов
        try {
            //ќбеспечить доступ к классу CertChainLoader из JCPRequest
            certChainLoaderClass =
                    Class.forName("ru.ZalteVio.JCPRequest.CertChainLoader");
            // The loader class is optional. If it cannot be loaded, any exception disables the
            // chain button and p7b import.
            buildChainButton.setEnabled(true);

        } catch (Exception e) {
            certChainLoaderClass = null;
            buildChainButton.setEnabled(false);
        }
    }

    private void setMnemonics() {
        // Each key names a bundle entry that MainControlPane.setMnemonic applies to the matching
        // button.
        MainControlPane.setMnemonic(bundle, "panel.PageKeys.copy.accelerator",
                copyKeyButton);
        MainControlPane.setMnemonic(bundle, "panel.PageKeys.delete.accelerator",
                deleteKeyButton);
        MainControlPane.setMnemonic(bundle, "panel.PageKeys.cerview.accelerator",
                viewCertButton);
        MainControlPane.setMnemonic(bundle, "panel.PageKeys.changepass.accelerator",
                changeStorePassButton);
        MainControlPane.setMnemonic(bundle, "panel.PageKeys.renew.accelerator",
                renewButton);
        MainControlPane.setMnemonic(bundle, "panel.PageKeys.find.accelerator",
                browseStoreButton);
        MainControlPane.setMnemonic(bundle, "panel.PageKeys.opencer.accelerator",
                openCertButton);
    }

    /**
     * Lays out a 2x2 grid: trees and the renew button on the left, tabs on the right, and a spacer
     * row below. The order in which tabs are added fixes the indices that updateTabs uses: 0
     * start, 1 store, 2 container, 3 key, 4 certificate, 5 trust store, 6 certificate store.
     */
    private void buildUi() {
        panel = new JPanel();
        panel.setLayout(new GridLayoutManager(2, 2, new Insets(9, 9, 9, 9), -1, -1));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1));
        panel.add(panel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        // The key tree takes row 0 of the left column, the certificate tree row 1, and the renew
        // button row 2.
        keyTreeScroll = new JScrollPane();
        panel1.add(keyTreeScroll, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(200, -1), null, 0, false));
        // Placeholder tree; initTrees replaces it with one built on keyTreeModel.
        keyTree = new JTree();
        keyTree.setEditable(false);
        keyTree.setEnabled(true);
        keyTreeScroll.setViewportView(keyTree);
        renewButton = new JButton();
        // setButtonText removes the ampersand marker from the bundle text and turns the marked
        // character into the button's mnemonic.
        setButtonText(renewButton, ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("panel.PageKeys.renew.text"));
        renewButton.setToolTipText(ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("panel.PageKeys.renew.toolTip"));
        renewButton.putClientProperty("hideActionText", Boolean.FALSE);
        panel1.add(renewButton, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        certTreeScroll = new JScrollPane();
        panel1.add(certTreeScroll, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(200, -1), null, 0, false));
        certTree = new JTree();
        certTree.setEditable(false);
        certTree.setEnabled(true);
        certTree.setExpandsSelectedPaths(true);
        certTreeScroll.setViewportView(certTree);
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        panel.add(panel2, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        tabs = new JTabbedPane();
        tabs.setEnabled(true);
        // 1 is JTabbedPane.SCROLL_TAB_LAYOUT and, as a placement, SwingConstants.TOP, so the tabs
        // scroll in a single row across the top.
        tabs.setTabLayoutPolicy(1);
        tabs.setTabPlacement(1);
        panel2.add(tabs, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final JPanel panel3 = new JPanel();
        panel3.setLayout(new GridLayoutManager(1, 1, new Insets(6, 6, 6, 6), -1, -1));
        panel3.setEnabled(true);
        // Tab 0, shown when nothing, the root or a placeholder is selected.
        tabs.addTab(ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("panel.PageKeys.startTab.name"), panel3);
        startText = new JTextPane();
        startText.setEditable(false);
        startText.setText(ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("panel.PageKeys.startTab.text"));
        panel3.add(startText, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_WANT_GROW,
                GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(150, -1), null, 0, false));
        final JPanel panel4 = new JPanel();
        panel4.setLayout(new GridLayoutManager(2, 1, new Insets(6, 6, 6, 6), -1, -1));
        // Tab 1, for a selected key store. It holds the button that starts key generation.
        tabs.addTab(ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("panel.PageKeys.storeTab.name"), panel4);
        panel4.add(new Spacer(), new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        storeContPanel = new JPanel();
        storeContPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 3, 3, 3), -1, -1));
        panel4.add(storeContPanel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        storeContPanel.setBorder(BorderFactory.createTitledBorder(ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("pagekeys.cont.title")));
        storeContText = new JTextPane();
        storeContText.setEditable(false);
        storeContText.setEnabled(true);
        storeContText.setText(ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("panel.PageKeys.storeTab.cont.text"));
        storeContPanel.add(storeContText, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_WANT_GROW,
                GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(150, -1), null, 0, false));
        addStoreButton = new JButton();
        setButtonText(addStoreButton, ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("addButtonText"));
        storeContPanel.add(addStoreButton, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel5 = new JPanel();
        panel5.setLayout(new GridLayoutManager(3, 1, new Insets(6, 6, 6, 6), -1, -1));
        // Tab 2, for a selected container. It holds the copy, delete, password, certificate-import
        // and request buttons.
        tabs.addTab(ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("panel.PageKeys.contTab.name"), panel5);
        final JPanel panel6 = new JPanel();
        panel6.setLayout(new GridLayoutManager(4, 1, new Insets(0, 3, 3, 3), -1, -1));
        panel5.add(panel6, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        panel6.setBorder(BorderFactory.createTitledBorder(ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("pagekeys.cont.title")));
        final JPanel panel7 = new JPanel();
        panel7.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        panel6.add(panel7, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        copyKeyButton = new JButton();
        setButtonText(copyKeyButton, ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("panel.PageKeys.copy.text"));
        copyKeyButton.setToolTipText(ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("panel.PageKeys.copy.toolTip"));
        panel7.add(copyKeyButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        deleteKeyButton = new JButton();
        setButtonText(deleteKeyButton, ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("delete"));
        deleteKeyButton.setToolTipText(ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("panel.PageKeys.delete.toolTip"));
        panel7.add(deleteKeyButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        contText = new JTextPane();
        contText.setEditable(false);
        contText.setEnabled(true);
        contText.setText(ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("panel.PageKeys.contTab.cont.text"));
        panel6.add(contText, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_WANT_GROW,
                GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(150, -1), null, 0, false));
        contPassText = new JTextPane();
        contPassText.setEditable(false);
        contPassText.setEnabled(true);
        contPassText.setText(ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("panel.PageKeys.contTab.pass.text"));
        panel6.add(contPassText, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_WANT_GROW,
                GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(150, -1), null, 0, false));
        changeContPassButton = new JButton();
        setButtonText(changeContPassButton, ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("panel.PageKeys.changePass.text"));
        changeContPassButton.setToolTipText(ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("panel.PageKeys.changePass.toolTip"));
        panel6.add(changeContPassButton, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel8 = new JPanel();
        panel8.setLayout(new GridLayoutManager(4, 1, new Insets(0, 3, 3, 3), -1, -1));
        panel5.add(panel8, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        panel8.setBorder(BorderFactory.createTitledBorder(ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("pagekeys.cers.title")));
        contCertText = new JTextPane();
        contCertText.setEditable(false);
        contCertText.setText(ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("panel.PageKeys.contTab.cert.text"));
        panel8.add(contCertText, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_WANT_GROW,
                GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(150, -1), null, 0, false));
        final JPanel panel9 = new JPanel();
        panel9.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        panel8.add(panel9, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        addCertButton = new JButton();
        setButtonText(addCertButton, ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("panel.PageKeys.addCert.text"));
        addCertButton.setToolTipText(ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("panel.PageKeys.addCert.toolTip"));
        panel9.add(addCertButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        certStoreGenReqText = new JTextPane();
        certStoreGenReqText.setEditable(false);
        certStoreGenReqText.setText(ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("panel.PageKeys.certStoreTab.text.txpGenReqText"));
        panel8.add(certStoreGenReqText, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_WANT_GROW,
                GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(150, -1), null, 0, false));
        final JPanel panel10 = new JPanel();
        panel10.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        panel8.add(panel10, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        genRequestButton = new JButton();
        setButtonText(genRequestButton, ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("panel.PageKeys.certStoreTab.btnGenReq"));
        panel10.add(genRequestButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        panel5.add(new Spacer(), new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        final JPanel panel11 = new JPanel();
        panel11.setLayout(new GridLayoutManager(2, 1, new Insets(6, 6, 6, 6), -1, -1));
        // Tab 3, for a selected key. keyText is filled in by updateTabs.
        tabs.addTab(ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("panel.PageKeys.keyTab.name"), panel11);
        keyText = new JTextPane();
        keyText.setEditable(false);
        panel11.add(keyText, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_WANT_GROW,
                GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(150, -1), null, 0, false));
        panel11.add(new Spacer(), new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        final JPanel panel12 = new JPanel();
        panel12.setLayout(new GridLayoutManager(2, 1, new Insets(6, 6, 6, 6), -1, -1));
        // Tab 4, for a selected certificate, with view, delete, copy and chain buttons.
        tabs.addTab(ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("panel.PageKeys.certTab.name"), panel12);
        final JPanel panel13 = new JPanel();
        panel13.setLayout(new GridLayoutManager(6, 1, new Insets(0, 3, 3, 3), -1, -1));
        panel12.add(panel13, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        panel13.setBorder(BorderFactory.createTitledBorder(ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("pagekeys.cers.title")));
        final JPanel panel14 = new JPanel();
        panel14.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        panel13.add(panel14, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        viewCertButton = new JButton();
        setButtonText(viewCertButton, ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("viewCertButton"));
        panel14.add(viewCertButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        deleteCertButton = new JButton();
        setButtonText(deleteCertButton, ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("delete"));
        deleteCertButton.setToolTipText(ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("panel.PageKeys.certTab.delete.tooltip"));
        panel14.add(deleteCertButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        certTabText = new JTextPane();
        certTabText.setEditable(false);
        certTabText.setEnabled(true);
        certTabText.setText(ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("panel.PageKeys.certTab.text"));
        panel13.add(certTabText, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_WANT_GROW,
                GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(150, -1), null, 0, false));
        certTabText1 = new JTextPane();
        certTabText1.setEditable(false);
        certTabText1.setText(ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("panel.PageKeys.certTab.text1"));
        panel13.add(certTabText1, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_WANT_GROW,
                GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(150, -1), null, 0, false));
        copyCertButton = new JButton();
        setButtonText(copyCertButton, ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("panel.PageKeys.copy.text"));
        copyCertButton.setToolTipText(ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("panel.PageKeys.certTab.copy.tooltip"));
        panel13.add(copyCertButton, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        certChainText = new JTextPane();
        certChainText.setEditable(false);
        certChainText.setText(ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("panel.PageKeys.certTab.chain.text"));
        panel13.add(certChainText, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_WANT_GROW,
                GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(150, -1), null, 0, false));
        buildChainButton = new JButton();
        setButtonText(buildChainButton, ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("panel.PageKeys.certTab.chain.build"));
        panel13.add(buildChainButton, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        panel12.add(new Spacer(), new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        final JPanel panel15 = new JPanel();
        panel15.setLayout(new GridLayoutManager(2, 1, new Insets(6, 6, 6, 6), -1, -1));
        // Tab 5, for the certificate-store root. browseStoreButton adds a store file.
        tabs.addTab(ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("panel.PageKeys.certStTab.name"), panel15);
        panel15.add(new Spacer(), new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        final JPanel panel16 = new JPanel();
        panel16.setLayout(new GridLayoutManager(2, 1, new Insets(3, 3, 3, 3), -1, -1));
        panel15.add(panel16, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        panel16.setBorder(BorderFactory.createTitledBorder(ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("pagekeys.truststore.title")));
        trustStoreText = new JTextPane();
        trustStoreText.setEditable(false);
        trustStoreText.setText(ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("panel.PageKeys.certStTab.text.open"));
        panel16.add(trustStoreText, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_WANT_GROW,
                GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(150, -1), null, 0, false));
        browseStoreButton = new JButton();
        setButtonText(browseStoreButton, ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("browseTrustStoreButton"));
        panel16.add(browseStoreButton, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel17 = new JPanel();
        panel17.setLayout(new GridLayoutManager(3, 1, new Insets(6, 6, 6, 6), -1, -1));
        // Tab 6, for a selected certificate store: import, password change and removal from the
        // list.
        tabs.addTab(ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("panel.PageKeys.certStoreTab.name"), panel17);
        storeCertPanel = new JPanel();
        storeCertPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 3, 3, 3), -1, -1));
        panel17.add(storeCertPanel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        storeCertPanel.setBorder(BorderFactory.createTitledBorder(ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("pagekeys.cers.title")));
        storeCertText = new JTextPane();
        storeCertText.setEditable(false);
        storeCertText.setEnabled(true);
        storeCertText.setText(ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("panel.PageKeys.storeTab.cert.text"));
        storeCertPanel.add(storeCertText, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_WANT_GROW,
                GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(150, -1), null, 0, false));
        openCertButton = new JButton();
        setButtonText(openCertButton, ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("panel.PageKeys.addCert.text"));
        openCertButton.setToolTipText(ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("panel.PageKeys.addCert.toolTip"));
        storeCertPanel.add(openCertButton, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        panel17.add(new Spacer(), new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        certStorePanel = new JPanel();
        certStorePanel.setLayout(new GridLayoutManager(4, 1, new Insets(0, 3, 3, 3), -1, -1));
        panel17.add(certStorePanel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        certStorePanel.setBorder(BorderFactory.createTitledBorder(ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("panel.PageKeys.certStoreTab.title")));
        certStorePassText = new JTextPane();
        certStorePassText.setEditable(false);
        certStorePassText.setText(ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("panel.PageKeys.certStoreTab.pass.text"));
        certStorePanel.add(certStorePassText, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_WANT_GROW,
                GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(150, -1), null, 0, false));
        changeStorePassButton = new JButton();
        setButtonText(changeStorePassButton, ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("panel.PageKeys.changePass.text"));
        changeStorePassButton.setToolTipText(ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("panel.PageKeys.changePass.toolTip"));
        certStorePanel.add(changeStorePassButton, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        certStoreRemText = new JTextPane();
        certStoreRemText.setEditable(false);
        certStoreRemText.setText(ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("panel.PageKeys.certStoreTab.text.rem"));
        certStorePanel.add(certStoreRemText, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_WANT_GROW,
                GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(150, -1), null, 0, false));
        // No listener is added here or in the constructor. certRepView's constructor registers its
        // own listener on this button.
        removeStoreCertButton = new JButton();
        setButtonText(removeStoreCertButton, ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("panel.PageKeys.certStoreTab.remBut"));
        certStorePanel.add(removeStoreCertButton, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final com.intellij.uiDesigner.core.Spacer spacer1 = new com.intellij.uiDesigner.core.Spacer();
        // Gives the right-hand column a preferred width of 250 through a spacer in the bottom row.
        panel.add(spacer1, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, 1, 1, null, new Dimension(250, -1), null, 0, false));
    }

    /**
     * Turns an ampersand-marked label into text plus a mnemonic. The first single ampersand marks
     * the mnemonic character, a doubled one yields a literal ampersand, and a trailing one is
     * dropped. Worked example: "Save && &Exit" becomes "Save & Exit" with mnemonic 'E' shown at
     * index 7.
     */
    private void setButtonText(AbstractButton button, String text) {
        StringBuffer buff = new StringBuffer();
        int mnemPos = 0;
        char mnemonic = 0;
        int mnemStart = -1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '&') {
                // Skips the ampersand so that the character after it is the one examined and
                // appended.
                i++;
                if (i == text.length()) {
                    // & в конце строки
                    break;
                }
                // Only the first marker counts. A second ampersand right after the first is
                // treated as literal text and never as a mnemonic.
                if ( (mnemPos == 0) && (text.charAt(i) != '&')) {
                    // первый амперсант - мнемоника
                    mnemPos = 1;
                    mnemonic = text.charAt(i);
                    // The current length of the output is the position the marked character will
                    // occupy once it is appended below.
                    mnemStart = buff.length();
                }
            }
            buff.append(text.charAt(i));
        }
        button.setText(buff.toString());
        // setDisplayedMnemonicIndex underlines the marked character itself rather than the first
        // matching letter. With "A&a" the underline falls on index 1, not 0.
        if (mnemPos != 0) {
            button.setMnemonic(mnemonic);
            button.setDisplayedMnemonicIndex(mnemStart);
        }
    }

    /**
     * Gets the component.
     *
     * @return the main panel
     */
    public JComponent getComponent() {
        return panel;
    }

    /**
     * Checks whether a file exists.
     *
     * @param fileName file name
     * @return true if the name denotes an existing regular file
     */
    boolean isExistingFile(String fileName) {
        // A null name counts as not existing. File.isFile is false for directories and for missing
        // paths.
        if (fileName == null) return false;
        File file = new File(fileName);
        return file.isFile();
    }

    final RepView getRepView() {
        // The root user object is always the RepView installed by initRepModel.
        return (RepView) ((DefaultMutableTreeNode) keyTreeModel.getRoot()).
                getUserObject();
    }

    final certRepView getCertRepView() {
        return (certRepView) ((DefaultMutableTreeNode) certTreeModel.getRoot()).
                getUserObject();
    }

    protected void initRepModel() {
        // setNode comes before loadStores because loadStores does nothing while the view has no
        // node.
        final RepView repView = new RepView(this);
        DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode(repView);
        repView.setNode(rootNode);

        if (keyTreeModel == null) {
            keyTreeModel = new DefaultTreeModel(rootNode);
        } else {
            // Reusing the model keeps keyTree attached to it. Only the first call, made from
            // initTrees before keyTree exists, creates the model.
            keyTreeModel.setRoot(rootNode);
        }

        // loadStores is called after the node is set and the model holds the root, so anything it
        // adds goes under the node that is displayed.
        repView.loadStores();
    }

    private PageKeys.certRepView certReport;


    /**
     * Releases the previous certificate root view and builds a new certificate tree model.
     */
    protected void initCertRepModel() {
        // The previous root view is finalized so that its listener comes off browseStoreButton and
        // removeStoreCertButton. Otherwise every rebuild would add one more listener, and a single
        // click would run the action once per listener.
        if (certReport != null) {
            try {
                certReport.finalize();
            } catch (Throwable throwable) {
                JCPLogger.ignoredException(throwable);
            }
        }
        certReport = new PageKeys.certRepView(this);
        DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode(certReport);
        certReport.setNode(rootNode);

        if (certTreeModel == null) {
            certTreeModel = new DefaultTreeModel(rootNode);
        } else {
            certTreeModel.setRoot(rootNode);
        }

        // certRepView.markLoaded reads the stored file list and attaches one node per store. It
        // runs after setRoot so that the nodes go under the root that is displayed.
        certReport.markLoaded();
    }

    private void initTrees() {
        // The model is built before the JTree so the tree starts with the loaded root.
        // SINGLE_TREE_SELECTION is needed because every action reads only
        // getLastSelectedPathComponent.
        initRepModel();
        keyTree = new JTree(keyTreeModel);
        keyTree.setCellRenderer(new OutNamesView());
        keyTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        // Each tree gets its own will-expand listener, which loads a node's children just before
        // Swing shows them.
        keyTreeExpandListener = new PageKeys.MyWillExpandListener(this, keyTree);
        keyTree.addTreeWillExpandListener(keyTreeExpandListener);

        initCertRepModel();
        certTree = new JTree(certTreeModel);
        certTree.setCellRenderer(new OutNamesView());
        certTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        certTreeExpandListener = new PageKeys.MyWillExpandListener(this, certTree);
        certTree.addTreeWillExpandListener(certTreeExpandListener);
    }

    /**
     * @param tree
     * @return whether the node selected in the tree can be expanded
     */
    private boolean canExpand(final JTree tree) {
        boolean expandable = false;
        final DefaultMutableTreeNode lastSelectedPathComponent =
                (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();
        if (lastSelectedPathComponent != null) {
            if (lastSelectedPathComponent.getUserObject() instanceof IsAbleToExpand) {
                // The result is what expand returns. Every implementation here returns true, so
                // false only means the node is not an IsAbleToExpand and the callers try canShow
                // next.
                expandable = ((IsAbleToExpand) lastSelectedPathComponent.getUserObject()).expand();
            }
        }
        return expandable;
    }

    /**
     * @param tree
     * @return whether the node selected in the tree can be shown
     */
    private boolean canShow(final JTree tree) {
        boolean showable = false;
        final DefaultMutableTreeNode lastSelectedPathComponent =
                (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();
        if (lastSelectedPathComponent != null) {
            if (lastSelectedPathComponent.getUserObject() instanceof IsAbleToShow) {
                // Only CerView implements IsAbleToShow here, so this opens the viewer for a
                // selected certificate and returns false for other nodes.
                showable = ((IsAbleToShow) lastSelectedPathComponent.getUserObject()).showCertificate();
            }
        }
        return showable;
    }

    /**
     * Switches to the tab that matches the node selected in either tree.
     */
    final void updateTabs() {
        final DefaultMutableTreeNode lastSelectedPathComponent1 =
                (DefaultMutableTreeNode) keyTree.getLastSelectedPathComponent();

        final DefaultMutableTreeNode lastSelectedPathComponent2 =
                (DefaultMutableTreeNode) certTree.getLastSelectedPathComponent();

        // The key tree is checked first, so a stale key-tree selection would win over the
        // certificate tree. Mouse clicks clear the other tree's selection to keep this from
        // happening.
        if (lastSelectedPathComponent1 != null) {
            if ((lastSelectedPathComponent1.getUserObject() instanceof PageKeys.RepView) ||
                    (lastSelectedPathComponent1.getUserObject() instanceof PageKeys.DefaultView)) {
                selectTab(0, START_TAB_NAME);
            } else if (lastSelectedPathComponent1.getUserObject()
                    instanceof PageKeys.StoreView) {
                selectTab(1, STORE_TAB_NAME);
            } else if (lastSelectedPathComponent1.getUserObject()
                    instanceof PageKeys.ContView) {
                selectTab(2, CONT_TAB_NAME);
            } else if (lastSelectedPathComponent1.getUserObject()
                    instanceof PageKeys.KeyView) {
                selectTab(3, KEY_TAB_NAME);
                PageKeys.KeyView keyView =
                        (PageKeys.KeyView) lastSelectedPathComponent1.getUserObject();

                // A KeyView exists only after its container's addChildViews loaded the reader, so
                // reader is set here. Algorithms other than the two named ones leave the previous
                // keyText content in place.
                if (keyView.getContView().reader.getKey().getAlgorithm().equalsIgnoreCase("GOST3410")) {
                    keyText.setText(KEY_SIGN + "\n" + keyView.getContView().reader.getKey().getAlgorithm());
                }

                if (keyView.getContView().reader.getKey().getAlgorithm().equalsIgnoreCase("GOST3410DH")) {
                    keyText.setText(KEY_DH + "\n" + keyView.getContView().reader.getKey().getAlgorithm());
                }
            } else if (lastSelectedPathComponent1.getUserObject()
                    instanceof PageKeys.CerView) {
                selectTab(4, CERT_TAB_NAME);
                // Certificates inside a container cannot be deleted (CerView.delete refuses them),
                // so the delete button is disabled for them.
                deleteCertButton.setEnabled(false);

                final PageKeys.CerView certView =
                        (PageKeys.CerView) lastSelectedPathComponent1.getUserObject();

                final X509Certificate[] certificates = certView.getCertificates();
                // Chain building is offered only for a single certificate. A container whose chain
                // already holds two or more certificates gets the button disabled.
                if (certificates.length > 1) {
                    buildChainButton.setEnabled(false);
                } else {
                    buildChainButton.setEnabled(true);
                }
            } else {
                selectTab(0, START_TAB_NAME);
            }
        } else if (lastSelectedPathComponent2 != null) {
            if (lastSelectedPathComponent2.getUserObject()
                    instanceof PageKeys.DefaultView) {
                selectTab(0, START_TAB_NAME);
            } else if (lastSelectedPathComponent2.getUserObject()
                    instanceof PageKeys.CerView) {
                selectTab(4, CERT_TAB_NAME);
                // Certificates in a certificate store can be deleted, so the button is enabled
                // here.
                deleteCertButton.setEnabled(true);
                buildChainButton.setEnabled(true);
            } else if (lastSelectedPathComponent2.getUserObject()
                    instanceof PageKeys.certRepView) {
                selectTab(5, CERT_ST_TAB_NAME);
            } else if (lastSelectedPathComponent2.getUserObject()
                    instanceof PageKeys.CertStoreView) {
                // A certificate-store node opens tab 6, its own tab with the password and removal
                // buttons.
                selectTab(6, STORE_TAB_NAME);
            }
        }

    }

    /**
     * Selects the tab with the given index and disables all other tabs;
     * the title is not used.
     *
     * @param i              tab index
     * @param selectTabTitle tab title
     */
    private void selectTab(final int i, final String selectTabTitle) {
        // The target tab is enabled before the others are disabled, so at no point are all tabs
        // disabled.
        tabs.setSelectedIndex(i);
        tabs.setEnabledAt(i, true);

        for (int tabsCount = 0; tabsCount < tabs.getTabCount(); tabsCount++) {
            if (tabsCount != i) {
                tabs.setEnabledAt(tabsCount, false);
            }
        }

    }

    @Override
    public void finalize() throws Throwable {
        // The getters create any dialog that was never opened just so it can be disposed.
        // newContDialog always builds a new dialog for this.
        getStoreDialog().dispose();
        getCertDialog().dispose();
        getKeyDialog().dispose();
        newContDialog().dispose();
        viewCertButton.removeActionListener(actionListener);
        openCertButton.removeActionListener(actionListener);
        addCertButton.removeActionListener(actionListener);
        deleteKeyButton.removeActionListener(actionListener);
        copyKeyButton.removeActionListener(actionListener);
        changeStorePassButton.removeActionListener(actionListener);
        changeContPassButton.removeActionListener(actionListener);
        renewButton.removeActionListener(actionListener);

        // Detaches the will-expand listeners and the remaining button listeners that the
        // constructor registered.
        keyTree.removeTreeWillExpandListener(keyTreeExpandListener);
        certTree.removeTreeWillExpandListener(certTreeExpandListener);
        addStoreButton.removeActionListener(actionListener);
        deleteCertButton.removeActionListener(actionListener);
        copyCertButton.removeActionListener(actionListener);
        buildChainButton.removeActionListener(actionListener);
        genRequestButton.removeActionListener(actionListener);
        super.finalize();
    }

    /**
     * Shows a yes/no confirmation under the removal title.
     *
     * @param message message
     * @return the chosen option
     */
    private int confirmRemove(final String[] message) {
        // Returns the JOptionPane option. createRepository compares it with YES_OPTION, which is
        // 0.
        return JOptionPane.showConfirmDialog(panel, message, REMOVING,
                JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, IconsChooser.QUEST_LARGE_ICON);
    }

    private boolean confirmCreation(final String[] message) {
        // Maps the answer to a boolean: only YES_OPTION counts, and NO or closing the dialog mean
        // false.
        switch (JOptionPane.showConfirmDialog(panel, message, CREATION_STRING,
                JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, IconsChooser.QUEST_LARGE_ICON)) {
            case JOptionPane.YES_OPTION:
                return true;
            case JOptionPane.NO_OPTION:
            default:
                return false;
        }
    }

    /**
     * Shows a yes/no confirmation with a warning icon.
     *
     * @param message message
     * @return the chosen option
     */
    final int showRemoveWarning(final String[] message) {
        // Callers compare the result with 0, which is both YES_OPTION and OK_OPTION.
        return JOptionPane.showConfirmDialog(panel, message, REMOVING,
                JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, IconsChooser.WARN_LARGE_ICON);
    }

    /**
     * Shows a yes/no confirmation with a warning icon.
     *
     * @param message message
     * @return the chosen option
     */
    final int showReplaceWarning(final String[] message) {
        // Shows the same dialog as showRemoveWarning, with the same removal title and warning
        // icon.
        return JOptionPane.showConfirmDialog(panel, message, REMOVING,
                JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, IconsChooser.WARN_LARGE_ICON);
    }

    /**
     * Shows an error message.
     *
     * @param message message
     */
    private void showErrorDialog(final String title, final String[] message) {
        // Each element of the message array is shown by JOptionPane on its own line, so callers
        // pass a heading followed by details.
        JOptionPane.showMessageDialog(panel, message, title,
                JOptionPane.ERROR_MESSAGE, IconsChooser.ERROR_LARGE_ICON);
    }

    /**
     * Shows an information message.
     *
     * @param message message
     */
    final void showInfoDialog(final String title, final String[] message) {
        JOptionPane.showMessageDialog(panel, message, title,
                JOptionPane.INFORMATION_MESSAGE, IconsChooser.INFO_LARGE_ICON);
    }

    final void showOkDialog(final String title, final String[] message) {
        // Same as showInfoDialog, but with the success icon.
        JOptionPane.showMessageDialog(panel, message, title,
                JOptionPane.INFORMATION_MESSAGE, IconsChooser.OK_LARGE_ICON);
    }

/**
 * Tree view for one certificate entry or for a container's certificate chain. When isContainer is
 * true, the certificates belong to a ContView and cannot be deleted here. Other views and the page
 * read its certificates through getCertificates, for viewing, copying and chain building.
 */
static class CerView extends OutView implements IsAbleToCopy, IsAbleToDelete, IsAbleToShow {

   private boolean isContainer;
   private X509Certificate[] certificates;
   private ContView contView;
   
   final PageKeys keys;

   CerView(PageKeys keys, String name, X509Certificate[] certificates, ContView contView) {
      // One certificate gets the good-certificate icon; two or more get the certificates icon.
      super(keys, name, certificates.length <= 1?PageKeys.goodCertIcon:IconsChooser.CERTIFICATES_ICON, null);
      this.contView = null;
      this.keys = keys;
      this.contView = contView;
      // The container constructor marks the view so that delete refuses it and getParentStoreView
      // returns null.
      this.isContainer = true;
      this.certificates = certificates;
   }

   CerView(PageKeys keys, String name, X509Certificate[] certificates) {
      super(keys, name, certificates.length > 1?IconsChooser.CERTIFICATES_ICON:PageKeys.goodCertIcon, null);
      this.contView = null;
      this.keys = keys;
      // This constructor is used for store entries, which may be deleted from their parent store.
      this.isContainer = false;
      this.certificates = certificates;
   }

   boolean isContainer() {
      return this.isContainer;
   }

   private CertStoreView getParentStoreView() {
      // For non-container views the parent node's user object is cast to CertStoreView. For
      // container certificates it returns null.
      CertStoreView storeView = null;
      if(!this.isContainer()) {
         storeView = (CertStoreView)((DefaultMutableTreeNode)this.getNode().getParent()).getUserObject();
      }

      return storeView;
   }

   ContView getContView() {
      return this.contView;
   }

   @Override
   public boolean showCertificate() {
      // Always returns true, so canShow treats any CerView as shown.
      CertificateViewDialog dialog = new CertificateViewDialog(this.getCertificates(), this.keys.frame);
      dialog.pack();
      dialog.show();
      return true;
   }

   X509Certificate[] getCertificates() {
      return this.certificates;
   }

   @Override
   public boolean delete() {
      boolean deleted = false;
      // Container certificates are only reported, never removed.
      if(this.isContainer()) {
         this.keys.showInfoDialog(PageKeys.ERROR_DOING_TITLE, new String[]{PageKeys.CANT_REMOVE_CONTAINER_CERT});
      } else {
         String[] question = new String[2];
         question[0] = PageKeys.DO_YO_WANT_TO_REMOVE_CERT_FROM_STORE_1;
         // The second line of the question is built as "<name> <suffix>".
         StringBuffer text = new StringBuffer(this.getName2());
         text.append(" ");
         text.append(PageKeys.DO_YO_WANT_TO_REMOVE_CERT_FROM_STORE_2);
         question[1] = text.toString();
         switch(this.keys.showRemoveWarning(question)) {
         // YES (0) deletes the entry without a password suffix and falls through to default. Both
         // paths therefore return deleted, which stays false on NO.
         case 0:
            deleted = CertStoreView.deleteEntryOf(this.getParentStoreView(), this.getNode(), (char[])null);
         default:
            return deleted;
         }
      }

      return deleted;
   }

   /**
    * Picks which certificate of the view to write when it holds several, then writes it to a
    * CertStoreView (toCertStore true) or to a StoreView. ok turns false on a cancelled prompt or a
    * bad index, and the && below then skips the write.
    */
   final boolean storeCertificate(OutView target, String alias, boolean confirmReplace, boolean toCertStore, char[] password) {
      boolean ok = true;
      int index = 0;
      if(this.getCertificates().length > 1) {
         StringBuffer prompt = new StringBuffer(PageKeys.ENTER_CER_NUMBER);
         // The prompt ends with the highest valid index. With three certificates it reads
         // ENTER_CER_NUMBER followed by "2]:", and the default answer is "0".
         prompt.append(Integer.toString(this.getCertificates().length - 1));
         prompt.append("]:");
         String answer = this.keys.getKeyDialog().askText(prompt.toString(), "0");
         if(answer == null) {
            ok = false;
         } else {
            try {
               index = Integer.parseInt(answer);
            } catch (NumberFormatException e) {
               // Non-numeric input becomes -1, so the range check below rejects it just like "5"
               // would for three certificates.
               index = -1;
            }
            if(index >= this.getCertificates().length || index < 0) {
               this.keys.showErrorDialog(PageKeys.ERROR_TITLE, new String[]{PageKeys.NUMBER_OF_CERTIFICATE_IS_INCORRECT});
               ok = false;
            }
         }
      }

      if(toCertStore) {
         // The write is reached only when ok is true, so the rejected index -1 is never used to
         // read the array.
         return ok && ((CertStoreView)target).addCertificate(alias, this.getCertificates()[index], confirmReplace);
      } else {
         // The StoreView path passes the password on; saveCertificateEntry appends it to the entry
         // name as "::::password".
         return ok && ((StoreView)target).saveCertificateEntry(alias, this.getCertificates()[index], confirmReplace, password);
      }
   }

   /**
    * Copies a certificate of this view into target. With a null alias the user is asked for a
    * name, defaulting to this view's name, and is asked to confirm before an existing entry is
    * overwritten. With a given alias no confirmation is asked and the password is passed on.
    */
   public boolean copyTo(OutView target, String alias, boolean toCertStore, char[] password) {
      boolean copied = false;
      if(target != null) {
         String name;
         if(alias != null) {
            name = alias;
         } else {
            name = this.keys.getKeyDialog().askText(PageKeys.ENTER_CERTIFICATE_NAME, this.getName2());
         }

         // askText returns null on cancel, which is reported as an incorrect certificate name.
         if(name == null) {
            this.keys.showErrorDialog(PageKeys.ERROR_TITLE, new String[]{PageKeys.CERTIFICATE_NAME_IS_INCORRECT});
         } else {
            if(alias == null) {
               copied = this.storeCertificate(target, name, true, toCertStore, (char[])null);
            } else {
               copied = this.storeCertificate(target, name, false, toCertStore, password);
            }

            // The success message is shown only when the store accepted the write.
            if(copied) {
               this.keys.showOkDialog(PageKeys.DONE_DOING_MESSAGE, new String[]{PageKeys.CERTIFICATE_COPIED_SUCCESSFULLY});
            }
         }
      }

      return copied;
   }

   @Override
   public boolean copy() {
      // Lets the user choose among the certificate stores under the certificate-tree root, then
      // copies this certificate there with a prompted name.
      CertChooser chooser = new CertChooser(new Vector(Arrays.asList(this.keys.getCertRepView().getViews())), this.keys.frame);
      chooser.pack();
      chooser.show();
      CertStoreView storeView = (CertStoreView)chooser.getSelectedView();
      boolean copied = false;
      if(storeView != null) {
         copied = this.copyTo(storeView, (String)null, true, (char[])null);
      } else if(!chooser.isCancelled()) {
         this.keys.showInfoDialog(PageKeys.CANT_DO_THIS, new String[]{PageKeys.STORE_WASNT_CHOSSE});
      }

      return copied;
   }
}

/**
 * Certificate store backed by a file of type "CertStore" from the "JCP" provider. The file path is
 * also the node's name. The password is cached in OutViewWithPassword after the first successful
 * load, and the file is rewritten after each change. The node shows a STORE_HASNT_BEEN_OPENED
 * placeholder until it is loaded.
 */
static class CertStoreView extends OutViewWithPassword implements IsAbleToExpand {

   private KeyStore keyStore;
   private String storePath;
   
   final PageKeys keys;

   CertStoreView(PageKeys keys, String storePath) throws NoSuchProviderException, KeyStoreException {
      super(keys, storePath, PageKeys.certificatesIcon, PageKeys.STORE_HASNT_BEEN_OPENED);
      this.keys = keys;
      // An empty instance that has not been loaded. loadStore replaces it with one filled from the
      // file.
      this.setKeyStore(KeyStore.getInstance("CertStore", "JCP"));
      this.storePath = storePath;
   }

   final KeyStore getKeyStore() {
      return this.keyStore;
   }

   /**
    * Loads the file into a new KeyStore. It uses the cached password, or asks for one when none is
    * set. Only on success does it replace keyStore and cache the password. Failures are shown in a
    * dialog and return false.
    */
   boolean loadStore(String path, char[] password) {
      boolean loaded = false;
      char[] storePassword = password;
      
      try {
         InputStream stream = null;
         KeyStore store = KeyStore.getInstance("CertStore", "JCP");
         // Loading happens only when path names an existing regular file. Otherwise the method
         // returns false without a message.
         if((path == null || this.keys.isExistingFile(path)) && this.keys.isExistingFile(path)) {
            try {
               stream = new FileInputStream(path);
               boolean passwordKnown = this.isPasswordSet();
               if(!passwordKnown) {
                  // A cancelled dialog leaves passwordKnown false, so nothing is loaded and the
                  // current state stays.
                  PasswordResult result = this.keys.getStoreDialog().askPassword(PageKeys.ENTER_PASSWORD_FOR_STORE, true);
                  passwordKnown = result.confirmed;
                  storePassword = result.password;
               } else {
                  storePassword = this.getPassword();
               }
	       
               if(passwordKnown) {
                  // KeyStore.load throws IOException on a wrong password. The replacement below is
                  // then skipped, so the old KeyStore and password remain.
                  store.load(stream, storePassword);
                  loaded = true;
                  this.setKeyStore(store);
                  // setPassword keeps the current array when the contents match, so passing the
                  // cached array back in does not wipe it.
                  this.setPassword(storePassword);
                  this.setPasswordSet(true);
               }
            } finally {
               if(stream != null) {
                  // The stream is closed in finally whether or not loading succeeded.
                  stream.close();
               }

            }
         }
      } catch (IOException e) {
         this.keys.showErrorDialog(PageKeys.ERROR_TITLE, new String[]{PageKeys.CANT_READ_STORE, PageKeys.INPUT_OUTPUT_ERROR, e.getMessage()});
      } catch (NoSuchAlgorithmException e) {
         this.keys.showErrorDialog(PageKeys.ERROR_TITLE, new String[]{PageKeys.CANT_OPEN_STORE, e.getMessage()});
      } catch (CertificateException e) {
         this.keys.showErrorDialog(PageKeys.ERROR_TITLE, new String[]{PageKeys.CANT_OPEN_STORE, e.getMessage()});
      } catch (KeyStoreException e) {
         this.keys.showErrorDialog(PageKeys.ERROR_TITLE, new String[]{PageKeys.CANT_OPEN_STORE, e.getMessage()});
      } catch (NoSuchProviderException e) {
         this.keys.showErrorDialog(PageKeys.ERROR_TITLE, new String[]{PageKeys.CANT_OPEN_STORE, e.getMessage()});
      }

      return loaded;
   }

   /**
    * Imports certificate files chosen by the user into this store, opening the store first if its
    * password is unknown. .cer and .crt files are read as single X.509 certificates. .p7b files go
    * through the optional chain loader, and each certificate becomes its own entry. Returns the
    * result of the last write.
    */
   final boolean importFromFiles() {
	   
      boolean imported = false;
      CerView problem = null;
      Certificate[] chain = null; 
      
      if(!this.isPasswordSet()) {
         // The store is opened first so that a password is cached. The check below tells whether
         // that worked.
         this.loadStore(this.storePath, (char[])null);
      }

      // A null cached password means the store could not be opened or the prompt was cancelled.
      if(this.getPassword() != null) {
         JFileChooser chooser = new JFileChooser();
         CertificateFileFilter filter;
         if (this.keys.certChainLoaderClass != null) {
           filter = new CertificateFileFilter(true);
         } else {
           filter = new CertificateFileFilter(false);
         }      
         
         chooser.setFileFilter(filter);
         FileFilter[] filters = chooser.getChoosableFileFilters();
         // Removes every other filter, such as the default all-files one, so that only certificate
         // files can be chosen.
         for(int i = 0; i < filters.length; ++i) {
            if(!filters[i].equals(filter)) {
               chooser.removeChoosableFileFilter(filters[i]);
            }
         }

         // 0 is JFileChooser.FILES_ONLY, and in showOpenDialog below 0 is APPROVE_OPTION.
         chooser.setFileSelectionMode(0);
         chooser.setMultiSelectionEnabled(true);
         if(chooser.showOpenDialog(this.keys.panel) == 0) {
            File[] files = chooser.getSelectedFiles();
            try {
              
              for(int i = 0; i < files.length; ++i) {
                // Extensions are compared case-insensitively, so "CA.CER" is accepted.
                if("cer".equalsIgnoreCase(CertificateFileFilter.getExtension(files[i])) 
                   || "crt".equalsIgnoreCase(CertificateFileFilter.getExtension(files[i]))) {
                  FileInputStream stream = new FileInputStream(files[i]);
                  X509Certificate certificate;
                  try {
                    CertificateFactory factory = CertificateFactory.getInstance("X.509");
                    certificate = (X509Certificate)factory.generateCertificate(stream);
                  } finally {
                    stream.close();
                  }
                  // The new view is named after the file. copyTo with a null alias asks the user
                  // for an entry name, defaulting to the file name, and confirms before
                  // overwriting.
                  problem = new CerView(this.keys, files[i].getName(), new X509Certificate[]{certificate});
                  imported = problem.copyTo(this, (String)null, true, (char[])null);
                } else  if("p7b".equalsIgnoreCase(CertificateFileFilter.getExtension(files[i]))
                && (this.keys.certChainLoaderClass != null)) {
                  // Finds a public method named loadChain, ignoring case. If several match, the
                  // last one wins. It is invoked as a static method with the file's absolute path
                  // and must return a Certificate array.
                  Method loadMethod = null;
                  Method[] chainMethods = this.keys.certChainLoaderClass.getMethods();
                  for( int m = 0; m < chainMethods.length; m++ ) {
                    if( "loadChain".equalsIgnoreCase( chainMethods[m].getName() ) ) {
                      loadMethod = chainMethods[m];
                    }                    
                  }
                  if( loadMethod != null ) {
                    // The suggested name is the file name with its .p7b ending cut off.
                    String chainName = this.keys.getKeyDialog().askText( PageKeys.ENTER_CERTS_NAME, files[i].getName().split( ".p7b" )[0] );
                    chain = (Certificate[])loadMethod.invoke( null, files[i].getAbsolutePath() );                  
                    for( int cn = 0; cn < chain.length; cn++ ) {
                      // Each certificate of the chain gets the name plus its index, so "ca" yields
                      // "ca0", "ca1" and so on. The cast to X509Certificate is why
                      // ClassCastException is caught below.
                      problem = new CerView( this.keys, chainName + cn, new X509Certificate[]{ (X509Certificate)chain[cn] } );
                      imported = problem.storeCertificate(this, problem.getName2(), true, true, null);
                    }                  
                  }
                  // Pauses one second after each .p7b file, on the thread that called this method.
                  Thread.sleep( 1000 );
                }
              }
            } catch (FileNotFoundException e) {
               // Any of these errors stops the loop, so the remaining selected files are not
               // imported.
               this.keys.showErrorDialog(PageKeys.ERROR_TITLE, new String[]{PageKeys.CANT_READ_CERTIFICATE_ERROR, PageKeys.FILE_NOT_FOUND});
            } catch (IOException e) {
               this.keys.showErrorDialog(PageKeys.ERROR_TITLE, new String[]{PageKeys.CANT_READ_CERTIFICATE_ERROR, PageKeys.INPUT_OUTPUT_ERROR, e.getMessage()});
            } catch (CertificateException e) {
               this.keys.showErrorDialog(PageKeys.ERROR_TITLE, new String[]{PageKeys.CANT_READ_CERTIFICATE_ERROR, PageKeys.WRONG_FORMAT, e.getMessage()});
            } catch (ClassCastException e) {
               this.keys.showErrorDialog(PageKeys.ERROR_TITLE, new String[]{PageKeys.CANT_READ_CERTIFICATE_ERROR, PageKeys.THIS_CERTIFICATE_ISNOT_X509});
            } catch (IllegalAccessException e ) {
               this.keys.showErrorDialog(PageKeys.ERROR_TITLE, new String[]{ e.toString() });
            } catch( InterruptedException e ){
               this.keys.showErrorDialog(PageKeys.ERROR_TITLE, new String[]{ e.toString() });
            } catch( InvocationTargetException e ){
               this.keys.showErrorDialog(PageKeys.ERROR_TITLE, new String[]{ PageKeys.CANT_READ_CHAIN_ERROR });
            }
         }
      } else {
         this.keys.showInfoDialog(PageKeys.ERROR_DOING_TITLE, new String[]{PageKeys.CANT_WRITE_CERTIFICATE_TO_STORE, PageKeys.STORE_HASNT_BEEN_OPENED});
      }

      return imported;
   }

   private Enumeration getAliases() {
      // Returns null when the store cannot be read, after showing the error. refresh tests for
      // null.
      Enumeration aliases = null;

      try {
         aliases = this.getKeyStore().aliases();
      } catch (KeyStoreException e) {
         this.keys.showErrorDialog(PageKeys.ERROR_TITLE, new String[]{PageKeys.CANT_READ_STORE, e.getMessage()});
      }

      return aliases;
   }

   /**
    * Builds the view for one alias. Certificate entries become a CerView; key entries, and any
    * other kind, become a ContView. Returns null when the certificate is not X.509 or the store
    * cannot be read.
    */
   private OutView createView(String alias) {
    OutView view = null;
    boolean correct = true;
    
    try {
      if( this.getKeyStore().isCertificateEntry(alias)) {
        // The stored chain is used when present. Otherwise a one-element array is built from the
        // entry's single certificate.
        X509Certificate[] chain = (X509Certificate[])(X509Certificate[])this.getKeyStore().getCertificateChain(alias);
        if(chain == null) {
          chain = new X509Certificate[1];
          try {
            chain[0] = (X509Certificate)this.getKeyStore().getCertificate(alias);
          } catch (ClassCastException e) {
            this.keys.showErrorDialog(PageKeys.ERROR_TITLE, new String[]{PageKeys.THIS_CERTIFICATE_ISNOT_X509});
            correct = false;
           }
        }
        if(correct) {
          view = new CerView(this.keys, alias, chain);
        }
      } else if(this.getKeyStore().isKeyEntry(alias)) {
        view = new ContView(this.keys, alias);
      } else {
        view = new ContView(this.keys, alias);
      }
    } catch (KeyStoreException e) {
      this.keys.showErrorDialog(PageKeys.ERROR_TITLE, new String[]{PageKeys.CANT_READ_STORE, e.getMessage()});
    }
    return view;
   }

   /**
    * Writes the whole store to storePath under the given password, which may be new (see
    * changePassword). A cached password is required as proof that the store was opened.
    */
   private boolean saveStore(char[] password) {
      boolean saved = false;
      if(this.getPassword() != null) {
         File file = new File(this.storePath);
         FileOutputStream stream = null;

         try {
            try {
               if(file != null) {
                  stream = new FileOutputStream(file);
               }

               // A KeyStore implementation may throw IOException, NoSuchAlgorithmException or
               // CertificateException while storing; each one is reported below.
               this.getKeyStore().store(stream, password);
               saved = true;
            } finally {
               if(stream != null) {
                  stream.close();
               }

            }
         } catch (IOException e) {
            this.keys.showErrorDialog(PageKeys.ERROR_TITLE, new String[]{PageKeys.CANT_WRITE_STORE, PageKeys.INPUT_OUTPUT_ERROR, e.getMessage()});
         } catch (NoSuchAlgorithmException e) {
            this.keys.showErrorDialog(PageKeys.ERROR_TITLE, new String[]{PageKeys.CANT_WRITE_STORE, e.getMessage()});
         } catch (CertificateException e) {
            this.keys.showErrorDialog(PageKeys.ERROR_TITLE, new String[]{PageKeys.CANT_WRITE_STORE, e.getMessage()});
         } catch (KeyStoreException e) {
            this.keys.showErrorDialog(PageKeys.ERROR_TITLE, new String[]{PageKeys.CANT_WRITE_STORE, e.getMessage()});
         }
      } else {
         this.keys.showInfoDialog(PageKeys.ERROR_DOING_TITLE, new String[]{PageKeys.CANT_WRITE_CERTIFICATE_TO_STORE, PageKeys.STORE_HASNT_BEEN_OPENED});
      }

      return saved;
   }

   boolean markLoaded() {
      // Writes the current contents back under the cached password. Every change to the store is
      // followed by this call.
      return this.saveStore(this.getPassword());
   }

   boolean reloadStore(String path, char[] password) {
      // Reloads the store and rebuilds its children, scrolling to the first one.
      return this.refresh(path, true, password);
   }

   void addChildView(String alias) {
    // attachTo inserts the new node at the end and, on the first insertion, also removes this
    // node's placeholder.
    OutView view = this.createView(alias);
    view.attachTo(this.getNode(), this.keys.certTreeModel);
   }

   /**
    * Reloads from path and rebuilds the child nodes. On the first load the placeholder is still
    * present, so no children are cleared and the first attach removes it. On later loads the
    * children are cleared first, which avoids duplicates. Returns false if the node is missing or
    * the store cannot be opened or read.
    */
   boolean refresh(String path, boolean scroll, char[] password) {
      boolean refreshed = false;
      if(this.getNode() != null) {
         if(this.loadStore(path, password)) {
           Enumeration aliases = this.getAliases();
           if(aliases != null) {
             // For an empty store the placeholder is forgotten, so the clearing below also removes
             // it from view.
             if(!aliases.hasMoreElements()) {
               this.defaultNode = null;
             }

             if(this.hasNoDefaultNode()) {
               this.getNode().removeAllChildren();
               this.keys.certTreeModel.nodeStructureChanged(this.getNode());
             }

             while(aliases.hasMoreElements()) {
               this.addChildView((String)aliases.nextElement());
             } 

             // Scrolls only when asked, when the store has entries, and once the placeholder is
             // gone.
             if(scroll && this.keys.certTreeModel.getChildCount(this.getNode()) > 0) {
               if(this.hasNoDefaultNode()) {
                  this.keys.certTree.scrollPathToVisible(new TreePath(((DefaultMutableTreeNode)this.keys.certTreeModel.getChild(this.getNode(), 0)).getPath()));
               }
             }
            refreshed =  true;
           }
         }
      }

      return refreshed;
   }

   /**
    * While the placeholder is still present, the contents have never been read, so they are read
    * now without scrolling. Once loaded it returns true without touching the file.
    */
   boolean ensureLoaded() {
      boolean loaded = true;
      if(!this.hasNoDefaultNode()) {
         loaded = this.refresh(this.storePath, false, (char[])null);
      }

      return loaded;
   }

   @Override
   public boolean expand() {
      // Reads the file again when the node was never loaded or no password is known. It always
      // returns true, so expansion is never refused and canExpand treats the store as expandable.
      if(!this.hasNoDefaultNode() || !this.isPasswordSet()) {
         this.reloadStore(this.storePath, (char[])null);
      }

      return true;
   }

   /**
    * Writes one certificate under alias, asking first when confirmReplace is set and the alias
    * already exists. After the write it saves the file and replaces the alias's node. Returns the
    * result of the save.
    */
   boolean addCertificate(String alias, Certificate certificate, boolean confirmReplace) {
      boolean added = false;
      if(!this.isPasswordSet()) {
         this.loadStore(this.storePath, (char[])null);
      }

      if(this.ensureLoaded()) {
         if(this.getPassword() != null) {
            try {
               boolean replace = true;
               if(confirmReplace && this.getKeyStore().containsAlias(alias)) {
                  String[] question = new String[2];
                  StringBuffer text = new StringBuffer(PageKeys.OBJECT_ALREADY_EXIST_1);
                  text.append(" ");
                  text.append(alias);
                  text.append(" ");
                  text.append(PageKeys.OBJECT_ALREADY_EXIST_2);
                  question[0] = text.toString();
                  question[1] = PageKeys.DO_YOU_WANT_TO_REWRITE_IT_1;
                  // NO or a closed dialog hits default, which clears replace and falls through the
                  // empty case. YES (0) leaves replace true.
                  switch(this.keys.showRemoveWarning(question)) {
                  default:
                    replace = false;
                  case 0:
                  }
               }

               if(replace) {
                  this.getKeyStore().setCertificateEntry(alias, certificate);
                  added = this.markLoaded();
                  // The old node for the alias is removed before the new one is attached, so a
                  // replaced entry does not appear twice.
                  this.removeChildView(alias);
                  this.addChildView(alias);
               }
            } catch (KeyStoreException e) {
              this.keys.showErrorDialog(PageKeys.ERROR_TITLE, new String[]{PageKeys.CANT_WRITE_CERTIFICATE_TO_STORE, e.getMessage()});
            } catch (IllegalArgumentException e) {
              this.keys.showErrorDialog(PageKeys.ERROR_TITLE, new String[]{PageKeys.CANT_WRITE_CERTIFICATE_TO_STORE, e.getMessage()});
            }
         } else {
            this.keys.showInfoDialog(PageKeys.ERROR_DOING_TITLE, new String[]{PageKeys.CANT_WRITE_CERTIFICATE_TO_STORE, PageKeys.STORE_HASNT_BEEN_OPENED});
         }
      }

      return added;
   }

   void removeChildView(String alias) {
      // If several children carry the alias, the last one found is detached.
      OutView view = null;
      for(int i = 0; i < this.getNode().getChildCount(); ++i) {
         if(((OutView)((DefaultMutableTreeNode)this.getNode().getChildAt(i)).getUserObject()).getName2().equals(alias)) {
            view = (OutView)((DefaultMutableTreeNode)this.getNode().getChildAt(i)).getUserObject();
         }
      }

      if(alias != null && view != null) {
         view.detach(this.getNode(), this.keys.certTreeModel);
      }

   }

   private void setKeyStore(KeyStore keyStore) {
      this.keyStore = keyStore;
   }

   /**
    * Opens the store if it is unloaded or has no password, asks for a new password, and rewrites
    * the file with it. The cached password changes only after the file was written.
    */
   @Override
   boolean changePassword() {
      boolean changed = false;
      boolean loaded = true;
      if(!this.hasNoDefaultNode() || !this.isPasswordSet()) {
         loaded = this.loadStore(this.storePath, (char[])null);
      }

      if(loaded ) { 
    	 if (this.getPassword() != null) {
    		 InputPasswordDialog dialog = this.keys.getCertDialog();
    		 
    		 char[] newPassword = dialog.askPassword(PageKeys.ENTER_NEW_PASSWROD_ON_STORE, true);
    		 // A null answer is reported as an empty password unless the user cancelled, in which
    		 // case nothing is shown.
    		 if(newPassword == null) {
    			 if(!dialog.isCancelled()) {
    				 this.keys.showInfoDialog(PageKeys.ERROR_DOING_TITLE, new String[]{PageKeys.CANT_CHANGE_PASSWORD, PageKeys.CANT_SET_EMPTY_PASS});
    			 }
    		 } else if(this.saveStore(newPassword)) {
    			 this.setPassword(newPassword);
    			 this.setPasswordSet(true);
    			 this.keys.showOkDialog(PageKeys.DONE_DOING_MESSAGE, new String[]{PageKeys.PASSWORD_CHANGED});
    			 changed = true;
    		 }
    	 } else {
    		 this.keys.showInfoDialog(PageKeys.ERROR_DOING_TITLE, new String[]{PageKeys.CANT_CHANGE_PASSWORD, PageKeys.STORE_HASNT_BEEN_OPENED});
    	 }
      }

      return changed;
   }

   @Override
   public void finalize() throws Throwable {
      super.finalize();
   }

   /**
    * Deletes the entry shown by node, saves the file and then drops the node. With a password the
    * entry name is "alias::::password", so "ca" and "p1" give "ca::::p1"; without one it is just
    * the alias.
    */
   private boolean deleteEntry(DefaultMutableTreeNode node, char[] password) {
      boolean deleted = false;

      try {
         String alias = ((OutView)node.getUserObject()).getName2();
         if(password != null) {
            alias = alias + "::::" + String.valueOf(password);
         }

         this.getKeyStore().deleteEntry(alias);
         if(this.markLoaded()) {
            // The node is removed only when the save succeeded, so the tree does not lose an entry
            // that is still in the file.
            this.getNode().remove(node);
            this.keys.certTreeModel.nodeStructureChanged(this.getNode());
            deleted = true;
         }
      } catch (KeyStoreException e) {
      this.keys.showErrorDialog(PageKeys.ERROR_TITLE, new String[]{PageKeys.CANT_REMOVE_CERT_FROM_STORE, e.getMessage()});
      }

      return deleted;
   }

   // Lets other views remove an entry from the given store.
   static boolean deleteEntryOf(CertStoreView view, DefaultMutableTreeNode node, char[] password) {
      return view.deleteEntry(node, password);
   }
}

/**
 * Key container entry inside a StoreView. reader caches the key and chain read with the container
 * password, so later actions do not ask for it again. Expanding the node adds a KeyView and a
 * CerView for what was read.
 */
static class ContView extends OutViewWithPassword implements IsAbleToCopy, IsAbleToDelete, IsAbleToExpand
{
    /**
     * Stays null until loadKeys succeeds. Several methods call loadKeys first when it is null.
     */
    ContView.ContRead reader = null;
    final PageKeys pageKeys;

    ContView(PageKeys keys, String s)
    {
        super(keys , s, PageKeys.containerIcon, PageKeys.CONTAINER_HASNT_BEEN_OPENED);
        pageKeys = keys;
    }

    protected StoreView getStoreView()
    {
        // The parent node's user object is cast to StoreView; this is the store the container's
        // entry lives in.
        return (StoreView)((DefaultMutableTreeNode)getNode().getParent()).getUserObject();
    }

    /**
     * Loads the keys if needed, then attaches a key child and a certificate child for whatever was
     * found. When flag is true it scrolls to the first child. Returns early when the password
     * prompt was cancelled or reading failed.
     */
    void addChildViews(boolean flag)
    {
        boolean loaded = true;
        if(reader == null)
            loaded = loadKeys();
        if(!loaded)
            return;
        Key key = reader.getKey();
        X509Certificate certificates[] = reader.getChain();
        if(key != null)
            (new KeyView(pageKeys, PageKeys.KEY_KEY, this)).attachTo(getNode(), pageKeys.keyTreeModel);
        if(certificates != null)
        {
            CerView cerView;
            // The certificate child is labeled in the plural for a chain of two or more and in the
            // singular otherwise.
            if(certificates.length > 1)
                cerView = new CerView(pageKeys, PageKeys.CERTIFICATES, certificates, this);
            else
                cerView = new CerView(pageKeys, PageKeys.CERTIFICATE, certificates, this);
            cerView.attachTo(getNode(), pageKeys.keyTreeModel);
        }
        // By now the first attachTo has removed the placeholder, so the scroll runs whenever
        // children exist.
        if(flag && pageKeys.keyTreeModel.getChildCount(getNode()) > 0 && hasNoDefaultNode())
        {
            DefaultMutableTreeNode firstChild = (DefaultMutableTreeNode)pageKeys.keyTreeModel.getChild(getNode(), 0);
            pageKeys.keyTree.scrollPathToVisible(new TreePath(firstChild.getPath()));
        }
    }

    /**
     * With flag false, or once a password is cached, the cached password is returned as confirmed.
     * Otherwise the store dialog asks for it.
     */
    PasswordResult askPassword(boolean flag)
    {
        if(!flag)
            return new PasswordResult(true, getPassword());
        if(!isPasswordSet())
            return pageKeys.getStoreDialog().askPassword(PageKeys.ENTER_PASSWORD_FOR_CONTAINER, flag);
        else
            return new PasswordResult(true, getPassword());
    }

    /**
     * Asks for the password, reads the key and chain through a new ContRead, and only then caches
     * the password and installs the reader. On any failure the reader stays null, so the next
     * action asks again.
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
                ContView.ContRead contRead = new ContView.ContRead(this);
                contRead.load(password);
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
                PageKeys.CANT_READ_CONTAINER, e.getMessage()
            });
        }
        catch(NoSuchAlgorithmException e)
        {
            flag = false;
            pageKeys.showErrorDialog(PageKeys.ERROR_TITLE, new String[] {
                PageKeys.CANT_READ_CONTAINER, e.getMessage()
            });
        }
        catch(OldKeyException e)
        {
            // OldKeyException is reported with the dedicated KEY_OLD text instead of the exception
            // message.
            flag = false;
            pageKeys.showErrorDialog(PageKeys.ERROR_TITLE, new String[] {
                PageKeys.CANT_READ_CONTAINER, PageKeys.KEY_OLD
            });
        }
        catch(UnrecoverableKeyException e)
        {
            flag = false;
            pageKeys.showErrorDialog(PageKeys.ERROR_TITLE, new String[] {
                PageKeys.CANT_READ_CONTAINER, e.getMessage()
            });
        }
        return flag;
    }

    /**
     * After confirmation it deletes the container's entry from its StoreView. The password, cached
     * or asked for, is appended to the entry name by deleteEntry3.
     */
    public boolean delete()
    {
        boolean flag = false;
        String s = PageKeys.DO_YOU_WANT_TO_REMOVE_CONT;
        StringBuffer buffer = new StringBuffer(getName2());
        // The question has two lines: the prompt, then "<name>?".
        switch(pageKeys.showRemoveWarning(new String[] {
            s, buffer.append("?").toString()
        }))
        {
        case 0:
            PasswordResult result = askPassword(true);
            char password[] = result.password;
            if(result.confirmed)
                flag = getStoreView().deleteEntry3(getNode(), password);
            break;
        }
        return flag;
    }

    /**
     * Children are added only while the placeholder is present. After the first expansion the
     * placeholder is gone, so later expansions do not add duplicates.
     */
    public boolean expand()
    {
        if(!hasNoDefaultNode())
            addChildViews(true);
        return true;
    }

    /**
     * Changes the password by writing the loaded key and chain back under the same name with the
     * new password, without asking about replacement. Returns true whenever the keys were loaded,
     * even if the dialog was cancelled or the write failed.
     */
    boolean changePassword()
    {
        boolean flag = true;
        boolean done = false;
        if(reader == null)
            flag = loadKeys();
        if(flag)
        {
            InputPasswordDialog dialog = pageKeys.getCertDialog();
            char password[] = dialog.askPassword(PageKeys.ENTER_NEW_PASSWORD_ON_CONTAINER, true);
            // The write is skipped on cancel. addTo refuses while the reader is not ready.
            if(!dialog.isCancelled() && reader.addTo(getStoreView(), getName2(), password, false))
            {
                pageKeys.showOkDialog(PageKeys.DONE_DOING_MESSAGE, new String[] {
                    PageKeys.PASSWORD_WAS_CHANGE_SUCCESSFULLY
                });
            }
            done = true;
        }
        return done;
    }

    /**
     * Copies the loaded key and chain into a store chosen by the user, under a new name and
     * password. Only a successful write is reported; the return value tells whether it happened.
     */
    public boolean copy()
    {
        boolean flag = false;
        boolean loaded = true;
        if(reader == null)
            loaded = loadKeys();
        if(loaded)
        {
            StoreChooser chooser = new StoreChooser(pageKeys.frame, pageKeys.getRepView());
            chooser.pack();
            chooser.show();
            StoreView storeView = (StoreView)chooser.getSelectedView();
            if(storeView != null)
            {
                // The suggested name is the current one. A null answer means the user cancelled,
                // and it is reported as an incorrect name.
                String alias = pageKeys.getKeyDialog().askText(PageKeys.ENTER_NEW_CONTAINER_NAME, getName2());
                if(alias == null)
                    pageKeys.showErrorDialog(PageKeys.ERROR_TITLE, new String[] {
                        PageKeys.NEW_NAME_IS_INCORRECT
                    });
                else
                {
                    InputPasswordDialog dialog = pageKeys.getCertDialog();
                    String prompt = PageKeys.ENTER_PASSWORD_FOR_NEW_CONTAINER;
                    char password[] = dialog.askPassword(prompt, true);
                    // As in changePassword, a cancelled dialog copies nothing.
                    if(!dialog.isCancelled())
                        flag = reader.addTo(storeView, alias, password, true);
                    if(flag)
                    {
                        pageKeys.showOkDialog(PageKeys.DONE_DOING_MESSAGE, new String[] {
                            PageKeys.CONTAINER_WAS_COPYING_SUCCESSFULLY
                        });
                    }
                }
            } else
            if(!chooser.isCancelled())
            {
                pageKeys.showInfoDialog(PageKeys.CANT_DO_THIS, new String[] {
                    PageKeys.STORE_WASNT_CHOSSE
                });
            }
        }
        return flag;
    }

/**
 * Reads a container's key and certificate chain from its parent StoreView's KeyStore, using the
 * container's name as the alias. ready is set only after both reads succeed, and addTo refuses to
 * write before that.
 */
static class ContRead {

   X509Certificate[] chain;
   Key key;
   private boolean ready;
   
   final ContView owner;

   ContRead(ContView owner) {
      this.owner = owner;
      this.chain = null;
      this.key = null;
      this.setReady(false);
   }

   /**
    * The key is read first because it needs the password; the chain comes second. A zero-length
    * chain is stored as null, so callers test null for "no certificates".
    */
   void load(char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException, KeyStoreException {
      Key loadedKey = this.loadKey(password);
      X509Certificate[] loadedChain = this.loadChain();
      if(loadedChain.length == 0) {
         loadedChain = null;
      }
      
      this.key = loadedKey;
      this.chain = loadedChain;
      this.setReady(true);
   }

   /**
    * Writes this key and chain into store under alias with the given password. A null message
    * array selects saveKeyEntry's default replacement question.
    */
   boolean addTo(StoreView store, String alias, char[] password, boolean confirmReplace) {
      boolean added = false;
      if(this.isReady()) {
         added = store.saveKeyEntry(alias, this.getKey(), password, this.getChain(),  confirmReplace, null);
      }

      return added;
   }

   private boolean isReady() {
      return this.ready;
   }

   private void setReady(boolean ready) {
      this.ready = ready;
   }

   Key getKey() {
      return this.key;
   }

   X509Certificate[] getChain() {
      return this.chain;
   }

   private Key loadKey(char[] password) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
    Key result;
    // Locks ActiveWindowHolder so the panel is registered as the active window only for this
    // getKey call; the window is cleared even when getKey throws.
    synchronized(ActiveWindowHolder.INSTANCE){
      ActiveWindowHolder.setWindow(this.owner.pageKeys.panel);
      try {
        result = this.owner.getStoreView().getKeyStore().getKey(this.owner.getName2(), password);
      } finally {
        ActiveWindowHolder.clear();
      }
    }
    return result;
   }

   /**
    * Copies the entry's chain into an X509Certificate array. If any element is not X.509, an error
    * is shown and an empty array is returned, which load turns into null. A missing chain also
    * gives an empty array.
    */
   private X509Certificate[] loadChain() throws KeyStoreException {
      boolean valid = true;
      Certificate[] chain = this.owner.getStoreView().getKeyStore().getCertificateChain(this.owner.getName2());
      X509Certificate[] certificates = new X509Certificate[0];
      if(chain != null) {
         certificates = new X509Certificate[chain.length];
         int i = 0;
         while(i < certificates.length) {
            try {
               // i advances only after a successful cast, so on failure the loop leaves at the bad
               // element.
               certificates[i] = (X509Certificate)chain[i];
               ++i;
            } catch (ClassCastException e) {
               this.owner.pageKeys.showErrorDialog(PageKeys.ERROR_TITLE, new String[]{PageKeys.THIS_CERTIFICATE_ISNOT_X509});
               valid = false;
               break;
            }
         }
      }

      return valid?certificates:new X509Certificate[0];
   }
}
}

/**
 * Placeholder leaf shown under an unopened node, with the error icon. Its description is null, so
 * attachTo never gives it a placeholder of its own, and updateTabs shows the start tab for it.
 */
static class DefaultView extends OutView
{
    final PageKeys pageKeys;

    protected DefaultView(PageKeys keys, String s)
    {
        super(keys, s, IconsChooser.ERROR_ICON ,null);
        pageKeys = keys;
    }
}

/**
 * Views that support the copy command. copy returns whether something was written.
 */
interface IsAbleToCopy
{

    public abstract boolean copy();
}

/**
 * Tree views that support the delete command; returns whether the entry was deleted.
 */
interface IsAbleToDelete
{

    public abstract boolean delete();
}

/**
 * Tree views whose children are read when the node is expanded; returns whether it may expand.
 */
interface IsAbleToExpand
{

    public abstract boolean expand();
}

/**
 * Tree views that open a viewer; returns whether something was shown.
 */
interface IsAbleToShow
{

    public abstract boolean showCertificate();
}

/**
 * Leaf for a container's private key. updateTabs reads the key's algorithm through contView to
 * fill keyText.
 */
static class KeyView extends OutView
{

    private ContView contView;
    final PageKeys pageKeys;

    KeyView(PageKeys keys, String s, ContView contView)
    {
        super(keys, s, IconsChooser.KEY_ICON,null);
        pageKeys = keys;
        this.contView = contView;
    }

    ContView getContView()
    {
        return contView;
    }
}

/**
 * Routes the page's button, key and mouse events to PageKeys methods. Before acting on keys and
 * clicks it updates the tabs for the current selection.
 */
static class MyActionListener
    implements ActionListener, KeyListener, MouseListener
{

    public void actionPerformed(ActionEvent event)
    {
        // Several buttons lead to methods with other names: deleteCertButton runs viewCert (which
        // deletes in the certificate tree), genRequestButton runs removeContainer (the certificate
        // request), addStoreButton runs key generation, and addCertButton imports a certificate
        // into a container.
        Object obj = event.getSource();
        if(obj.equals(pageKeys.viewCertButton))
            pageKeys.viewCertificate();
        else
        if(obj.equals(pageKeys.deleteKeyButton))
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
        if(obj.equals(pageKeys.deleteCertButton))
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
        // Tabs are updated on every key release, so arrow-key navigation switches tabs just as
        // clicking does.
        pageKeys.updateTabs();

        if (event.getKeyCode() == KeyEvent.VK_F5) {
            pageKeys.copySelected();
        }
        else if (event.getKeyCode() == KeyEvent.VK_F6) {
            pageKeys.createRepository();
        }
        else if(event.getKeyCode() == KeyEvent.VK_F8) {
            // F8 calls both deleters. Each acts only when its own tree holds a matching selection.
            pageKeys.deleteSelected();
            pageKeys.viewCert();
        }
        else if(event.getKeyCode() == KeyEvent.VK_F2) {
            // F2 depends on the focused tree: in the key tree it imports a certificate into the
            // container, and in the certificate tree it imports files into the store.
            if(event.getSource().equals(pageKeys.keyTree))
               pageKeys.addContainerToStore();
            if(event.getSource().equals(pageKeys.certTree))
               pageKeys.openCertStore();
        }
        else if(event.getKeyCode() == KeyEvent.VK_F4)
            pageKeys.changePassword();
        else if(event.getKeyCode() == KeyEvent.VK_ENTER)
        {
            // Enter first tries to expand the node. When the node is not expandable, such as a
            // certificate, it opens the viewer instead.
            if(event.getSource().equals(pageKeys.keyTree) && !pageKeys.canExpand(pageKeys.keyTree))
                pageKeys.canShow(pageKeys.keyTree);
            if(event.getSource().equals(pageKeys.certTree) && !pageKeys.canExpand(pageKeys.certTree))
                pageKeys.canShow(pageKeys.certTree);
        }
    }

    public void mouseClicked(MouseEvent event)
    {
        if(event.getSource().equals(pageKeys.keyTree))
        {
            // Clearing the other tree's selection keeps only one tree selected, which updateTabs
            // and the copy, password and view actions depend on.
            pageKeys.certTree.clearSelection();
            pageKeys.updateTabs();
        }
        if(event.getSource().equals(pageKeys.certTree))
        {
            pageKeys.keyTree.clearSelection();
            pageKeys.updateTabs();
        }
        // A double click does the same as Enter.
        if(event.getClickCount() == 2)
        {
            if(event.getSource().equals(pageKeys.keyTree) && !pageKeys.canExpand(pageKeys.keyTree))
                pageKeys.canShow(pageKeys.keyTree);
            if(event.getSource().equals(pageKeys.certTree) && !pageKeys.canExpand(pageKeys.certTree))
                pageKeys.canShow(pageKeys.certTree);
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
        // Tabs also switch on press, before the click is complete.
        pageKeys.updateTabs();
    }

    public void mouseReleased(MouseEvent event)
    {
    }

    final PageKeys pageKeys;

    MyActionListener(PageKeys keys)
    {
        super();
        pageKeys = keys;
    }
}

/**
 * Loads a node's children just before Swing expands it, by calling expand on views that implement
 * IsAbleToExpand. It never throws ExpandVetoException, so expansion always goes ahead.
 */
static class MyWillExpandListener
    implements TreeWillExpandListener
{

    public void treeWillCollapse(TreeExpansionEvent event)
        throws ExpandVetoException
    {
    }

    public void treeWillExpand(TreeExpansionEvent event)
        throws ExpandVetoException
    {
        // The node being expanded comes from the event path, not from the selection, so the arrow
        // handle also triggers loading.
        Object userObject = ((DefaultMutableTreeNode)event.getPath().getLastPathComponent()).getUserObject();
        if(userObject instanceof IsAbleToExpand)
            ((IsAbleToExpand)userObject).expand();
    }

    private JTree tree;
    final PageKeys pageKeys;

    MyWillExpandListener(PageKeys keys, JTree tree)
    {
        super();
        pageKeys = keys;
        this.tree = tree;
    }
}

/**
 * Renderer that draws each node with its view's own icon after the default rendering. Nodes whose
 * user object is not an OutView keep the default icon.
 */
static class OutNamesView extends DefaultTreeCellRenderer
{
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,boolean expanded, boolean leaf, int row, boolean hasFocus)
    {
        super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
        Object userObject = ((DefaultMutableTreeNode)value).getUserObject();
        if(userObject instanceof OutView)
            setIcon(((OutView)userObject).getIcon());
        return this;
    }

    OutNamesView()
    {
    }
}

/**
 * Base of all tree views: a name, an icon, the view's tree node, and an optional placeholder
 * child. A non-null description makes attachTo add a placeholder child labeled with it, which
 * keeps the node expandable until its contents are read.
 */
public static class OutView
{

    protected OutView(PageKeys keys, String s, Icon icon, String description)
    {
        pageKeys = keys;
        node = null;
        defaultNode = null;

        loaded = false;
        name = s;
        this.icon = icon;
        this.description = description;


    }

    public void setNode(DefaultMutableTreeNode treeNode)
    {
        // Only a node whose user object is this view is accepted. Any other node throws
        // IllegalArgumentException, which keeps node and view paired.
        if(treeNode.getUserObject().equals(this))
            node = treeNode;
        else
            throw new IllegalArgumentException(PageKeys.WRONG_TREE_CONSTRUCTION_EXCEPTION);
    }

    public DefaultMutableTreeNode getNode()
    {
        return node;
    }

    public String getName2()
    {
        return name;
    }

    public String toString()
    {
        return getName2();
    }

    public Icon getIcon()
    {
        return icon;
    }

    public final void setIcon(Icon newIcon)
    {
        icon = newIcon;
    }

    public final void setName(String s)
    {
        name = s;
    }

    /**
     * True either when the view never had a placeholder or when its first child already replaced
     * it. Subclasses read this as "contents already loaded".
     */
    boolean hasNoDefaultNode()
    {
     return defaultNode == null;
    }

    private void removeDefaultNode(DefaultTreeModel model)
    {
        // Runs at most once: after the placeholder is removed the field is null, and later calls
        // return at once.
        if(hasNoDefaultNode())
            return;
        if(defaultNode.getParent ()!= null)
            model.removeNodeFromParent(defaultNode);
        model.nodeStructureChanged(getNode());
        defaultNode = null;
    }

    /**
     * Creates this view's node. A view with a description gets its placeholder first, so the node
     * arrives as a non-leaf with an expand handle. The node is then appended to parent, and the
     * parent's own placeholder is removed. The markLoaded call here is OutView's private method,
     * because private methods are not overridden, so it only sets the loaded flag.
     */
    void attachTo(DefaultMutableTreeNode parent, DefaultTreeModel model)
    {
        setNode(new DefaultMutableTreeNode(this));
        if(hasNoDefaultNode() && getDescription() != null)
        {
            defaultNode = new DefaultMutableTreeNode(new DefaultView(pageKeys, getDescription()));
            model.insertNodeInto(defaultNode, getNode(), 0);
        }
        model.insertNodeInto(getNode(), parent, model.getChildCount(parent));
        ((OutView)parent.getUserObject()).removeDefaultNode(model);
        markLoaded();
    }

    void detach(DefaultMutableTreeNode parent, DefaultTreeModel model)
    {
        model.removeNodeFromParent(getNode());
        // nodeStructureChanged makes the tree redraw the parent after the removal.
        model.nodeStructureChanged(parent);
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String s)
    {
        description = s;
    }

    boolean isLoaded()
    {
        return loaded;
    }

    private void markLoaded()
    {
        loaded = true;
    }

    private String name;
    private Icon icon;
    private DefaultMutableTreeNode node;
    private String description;
    final PageKeys pageKeys;

    protected DefaultMutableTreeNode defaultNode;
    private boolean loaded;
}

/**
 * Adds a cached password to a view. passwordSet is tracked apart from the array and tells whether
 * the user has already supplied one. Subclasses implement changePassword for their kind of store
 * or container.
 */
abstract static class OutViewWithPassword extends OutView
{

    protected OutViewWithPassword(PageKeys keys, String s, Icon icon,
      String description)
    {
        super(keys, s, icon, description);
        pageKeys = keys;
        password = null;
        passwordSet = false;
    }

    void clearPassword()
    {
        // The old array is passed to Array.clear; the reference itself stays.
        if(password != null)
            Array.clear(password);
    }

    abstract boolean changePassword();

    char[] getPassword()
    {
        return password;
    }

    /**
     * Replaces the cached password only when the contents differ. Worked examples: cached {a,b}
     * and new {a,b} keep the cached array, so passing the same array back never wipes the array
     * being set. New {c} clears {a,b} and stores {c}. A null new value clears the old one and
     * stores null.
     */
    void setPassword(char newPassword[])
    {
        boolean flag = true;
        if(password != null && newPassword != null)
            flag = !Arrays.equals(password, newPassword);
        if(flag)
        {
            clearPassword();
            password = newPassword;
        }
    }

    boolean isPasswordSet()
    {
        return passwordSet;
    }

    void setPasswordSet(boolean flag)
    {
        passwordSet = flag;
    }

    public void finalize()
        throws Throwable
    {
        // The cached password is passed to clearPassword before the view is released.
        clearPassword();
        super.finalize();
    }

    private char password[];
    private boolean passwordSet;
    final PageKeys pageKeys;
}

/**
 * Root of the key tree, labeled TOP_KS_LEAF_NAME, with one StoreView child for each configured
 * key-store name.
 */
static class RepView extends OutView
{
    final PageKeys pageKeys;

    RepView(PageKeys keys)
    {
        super(keys, PageKeys.TOP_KS_LEAF_NAME, PageKeys.rootIcon, null);
        pageKeys = keys;
    }

    private StoreView createStore(String s)
    {
        StoreView storeView = null;
        try
        {
            storeView = new StoreView(pageKeys, s);
        }
        catch(NoSuchProviderException e)
        {
            pageKeys.showErrorDialog(PageKeys.ERROR_TITLE, new String[] {
                PageKeys.CANT_OPEN_STORE, e.getMessage()
            });
        }
        catch(KeyStoreException e)
        {
            pageKeys.showErrorDialog(PageKeys.ERROR_TITLE, new String[] {
                PageKeys.CANT_OPEN_STORE, e.getMessage()
            });
        }
        return storeView;
    }

    void loadStores()
    {
        StoreView storeView = null;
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
        if(storeView != null)
            pageKeys.keyTree.scrollPathToVisible(new TreePath(storeView.getNode().getPath()));
    }

    StoreView[] getStoreViews()
    {
        // Every child of this root is cast to StoreView.
        StoreView views[] = new StoreView[getNode().getChildCount()];
        for(int i = 0; i < views.length; i++)
            views[i] = (StoreView)((DefaultMutableTreeNode)getNode().getChildAt(i)).getUserObject();

        return views;
    }
}

/**
 * Key store of the "JCP" provider whose KeyStore type is the view's name. It lives in the key tree
 * with container and certificate children. It also handles certificate import into a container,
 * key generation, and certificate requests for an existing key.
 */
public static class StoreView extends OutView implements IsAbleToExpand {

  private KeyStore keyStore = null;

  /**
   * Set by generateKeys before the worker thread starts. createKeyAndCertificate reads it on that
   * thread and generates only when it is true.
   */
  private boolean generateNew;
  /**
   * Loaded by name in saveKey and generateKeys before use. Its public Certgen method is called by
   * reflection.
   */
  private Class certGenClass;

  final PageKeys owner;

  //
  // Инициализация
  //

  StoreView(PageKeys target, String name)
    throws NoSuchProviderException, KeyStoreException
  {
    super(target,
        name,
        PageKeys.storeIcon,
        PageKeys.STORE_HASNT_BEEN_OPENED);
    owner = target;
    // The store type is the view's own name. Provider or type errors propagate to
    // RepView.createStore, which reports them.
    setKeyStore(KeyStore.getInstance(name, PROVIDER_NAME));

    // The names FloppyStore and HDImageStore get their own icons; other stores keep the generic
    // one.
    if (name.equals("FloppyStore") == true)
      setIcon(PageKeys.fat12StoreIcon);
    else if (name.equals("HDImageStore") == true)
      setIcon(PageKeys.hdStoreIcon);
  }

  final KeyStore getKeyStore() {
    return keyStore;
  }

  //
  // Частные методы
  //

  boolean markLoaded() {
    // Re-reads the store from the provider into a new instance and replaces keyStore only on
    // success. On failure the old instance stays and an error is shown. refreshTree calls this
    // before listing aliases.
    boolean result = false;
    try {
      KeyStore store = KeyStore.getInstance(getName2(), PROVIDER_NAME);
      store.load(null, null);
      result = true;
      setKeyStore(store);
    } catch (IOException ioe) {
      this.owner.showErrorDialog(PageKeys.ERROR_TITLE,
          new String[] {PageKeys.CANT_READ_STORE, PageKeys.INPUT_OUTPUT_ERROR,
              ioe.getMessage()});
    } catch (NoSuchAlgorithmException nsae) {
      this.owner.showErrorDialog(PageKeys.ERROR_TITLE,
          new String[] {PageKeys.CANT_OPEN_STORE_1,
              nsae.getMessage()});
    } catch (CertificateException ce) {
      this.owner.showErrorDialog(PageKeys.ERROR_TITLE,
           new String[] {PageKeys.CANT_OPEN_STORE_1,
              ce.getMessage()});
    } catch (KeyStoreException kse) {
      this.owner.showErrorDialog(PageKeys.ERROR_TITLE,
          new String[] {PageKeys.CANT_OPEN_STORE_1,
              kse.getMessage()});
    } catch (NoSuchProviderException npe) {
      this.owner.showErrorDialog(PageKeys.ERROR_TITLE,
          new String[] {PageKeys.CANT_OPEN_STORE_1,
              npe.getMessage()});
    }
    return result;
  }

  /**
   * Lets the user choose one certificate file and writes it into container cont of this store. A
   * .cer or .crt file either replaces the single existing certificate or becomes the key entry's
   * new chain. A .p7b file is turned into a chain and written with the key. Returns true only on
   * the single-certificate replacement path.
   */
  private boolean importCertificate(ContView cont) {
    boolean result = false;
    JFileChooser fileChooser = new JFileChooser();

    CertificateFileFilter filter;

    if(owner.certChainLoaderClass != null) {
      filter = new CertificateFileFilter(true);
    }
    else {
      filter = new CertificateFileFilter(false);
    }
    fileChooser.setFileFilter(filter);

    // Оставить в диалоге только фильтр сертификатов
    FileFilter [] filters = fileChooser.getChoosableFileFilters();
    // Keeps only the certificate filter in the dialog, as the existing comment says, by removing
    // every other filter.
    for (int i = 0; i < filters.length; i++) {
      if (!filters[i].equals(filter)) {
        fileChooser.removeChoosableFileFilter(filters[i]);
      }
    }
    // A null container does nothing after the chooser is prepared.
    if (cont != null) {
      boolean accord = true;
      if (cont.reader == null) {
        // The container's key is needed for every path below, so it is loaded first if necessary.
        accord = cont.loadKeys();
      }
      if (accord) {
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fileChooser.setMultiSelectionEnabled(false);
        if (fileChooser.showOpenDialog(owner.panel) == JFileChooser.APPROVE_OPTION) {
          File file = fileChooser.getSelectedFile();
          try {
            if("cer".equalsIgnoreCase(CertificateFileFilter.getExtension(file)) ||
               "crt".equalsIgnoreCase(CertificateFileFilter.getExtension(file))) {
                // Одиночный сертификат
                InputStream inStream = new FileInputStream(file);
                X509Certificate cert;
                try {
                  CertificateFactory cf = CertificateFactory.getInstance("X.509");
                  cert = (X509Certificate) cf.generateCertificate(inStream);
                } finally {
                  inStream.close();
                }

                CerView cv = new CerView(owner,
                    file.getName(),
                    new X509Certificate[] {cert});

                // A container with exactly one certificate is asked about replacing it. OK_OPTION
                // and YES_OPTION are both 0, so YES continues.
                if ((cont.reader.chain != null) && (cont.reader.chain.length == 1)) {
                  // Спросить, нужно ли заменить имеющийся сертификат
                  int extraResult = 1;
                  switch (owner.showRemoveWarning(new String[]{PageKeys.REPLACE_CERT_EXIST, PageKeys.REPLACE_CERT_CERT})) {
                    case JOptionPane.OK_OPTION:
                      extraResult = 1;
                      break;
                    default:
                      extraResult = 0;
                      break;
                  }
                  if (extraResult != 0) {
                    // Writes the certificate under the container's name and password without
                    // asking again. saveCertificateEntry stores it as "name::::password" when a
                    // password is cached.
                    result = cv.copyTo(this, cont.getName2(), false, cont.getPassword());
                  }
                }
                else {
                  // Otherwise the container has no certificate or a chain of two or more, and the
                  // key entry is rewritten with the same key and password and the new
                  // single-certificate chain. The replacement question uses the chain messages.
                  saveKeyEntry(cont.getName2(),
                      cont.reader.getKey(),
                      cont.getPassword(),
                      new Certificate[] {cert},
                      true,
                      new String[] {PageKeys.REPLACE_CHAIN_EXIST, PageKeys.REPLACE_CHAIN_CERT});
                }

            } else if("p7b".equalsIgnoreCase(CertificateFileFilter.getExtension(file)) &&
                      owner.certChainLoaderClass != null) {
              Method [] methods = owner.certChainLoaderClass.getMethods();
              Method m = null;
              for(int i = 0; i < methods.length; i++) {
                if("loadChain".equalsIgnoreCase(methods[i].getName())) {
                  m = methods[i];
                }
              }
              if(m != null) {
                // The chain loader is called as a static method with the file's absolute path, and
                // its Certificate array result is cast.
                Certificate [] cc = (Certificate[])m.invoke(null, new Object[] {file.getAbsolutePath()});

                // CertChainBuilder turns the loaded certificates into a chain. If it cannot build
                // one, the ChainParserException handler below reports CHAIN_NOT_FOUND.
                ru.ZalteVio.JCP.tools.CertChainBuilder cpChainBuilder = new ru.ZalteVio.JCP.tools.CertChainBuilder(cc);
                cpChainBuilder.build();
                cc = cpChainBuilder.getChain();

                String mess1;
                String mess2;
                // A container that has no certificate yet gets the single-certificate question.
                if(cont.reader.chain != null && cont.reader.chain.length > 1) {
                  mess1 = PageKeys.REPLACE_CHAIN_EXIST;
                  mess2 = PageKeys.REPLACE_CHAIN_CHAIN;
                }
                else {
                  mess1 = PageKeys.REPLACE_CERT_EXIST;
                  mess2 = PageKeys.REPLACE_CERT_CHAIN;
                }
                saveKeyEntry(cont.getName2(),
                             cont.reader.getKey(), cont.getPassword(),
                             cc, true,
                             new String[] {mess1, mess2});
              }
                 // Pauses one second on the calling thread after a .p7b file.
                 Thread.currentThread().sleep(1000);
              }

              else {
                // Any other extension, or .p7b without the loader class, is reported with the
                // file-not-found text.
                this.owner.showErrorDialog(PageKeys.ERROR_TITLE,
                    new String[] {PageKeys.CANT_READ_CERTIFICATE_ERROR,
                        PageKeys.FILE_NOT_FOUND});
              }

          } catch (FileNotFoundException fnfe) {
            this.owner.showErrorDialog(PageKeys.ERROR_TITLE,
                new String[] {PageKeys.CANT_READ_CERTIFICATE_ERROR,
                    PageKeys.FILE_NOT_FOUND});
          } catch (IOException ioe) {
            this.owner.showErrorDialog(PageKeys.ERROR_TITLE,
                new String[] {PageKeys.CANT_READ_CERTIFICATE_ERROR,
                    PageKeys.INPUT_OUTPUT_ERROR,
                    ioe.getMessage()});
          } catch (CertificateException ce) {
            this.owner.showErrorDialog(PageKeys.ERROR_TITLE,
                new String[] {PageKeys.CANT_READ_CERTIFICATE_ERROR,
                    PageKeys.WRONG_FORMAT,
                    ce.getMessage()});
          }
          catch (ClassCastException ce) {
            this.owner.showErrorDialog(PageKeys.ERROR_TITLE,
                new String[] {PageKeys.CANT_READ_CERTIFICATE_ERROR,
                    PageKeys.THIS_CERTIFICATE_ISNOT_X509});
          }
          catch (IllegalAccessException ce) {
            this.owner.showErrorDialog(PageKeys.ERROR_TITLE,
                new String[] {ce.toString()});

          }
          catch (InterruptedException ce) {
            this.owner.showErrorDialog(PageKeys.ERROR_TITLE,
                new String[] {ce.toString()});

          }
          catch (InvocationTargetException ce) {
            this.owner.showErrorDialog(PageKeys.ERROR_TITLE,
                new String[] {PageKeys.CANT_READ_CHAIN_ERROR}
                );

          }
          catch (ChainParserException ce) {
            this.owner.showErrorDialog(PageKeys.ERROR_TITLE,
                new String[] {PageKeys.CHAIN_NOT_FOUND}
                );

          }
        }
      }
    }


    return result;
  }


  /**
   * Builds a certificate for a container's existing private key through CertGen. If the container
   * already has certificates, the user confirms replacement first. The key-generation dialog is
   * pre-filled with the alias, password and algorithm. The public key is derived from the private
   * key, Certgen is invoked by reflection, and the container's node is rebuilt with the result.
   */
  public void saveKey(ContView cont) {
    if(cont != null) {
     Key privateKey;
     X509Certificate[] certs;

     // If loadKeys fails, nothing is done.
     if(cont.reader == null){
       if(!cont.loadKeys())
         return;
     }
     // By this point reader is set, either from before or by the loadKeys call just above.
     privateKey = cont.reader.getKey();
     certs = cont.reader.getChain();

      JCPLogger.trace("Private key found: "           + (privateKey != null));
     JCPLogger.trace("Certificates found: "            + (certs != null));

     // Without a private key only an info dialog is shown and nothing is done.
     if (privateKey == null) {
       owner.showInfoDialog(PageKeys.CANT_DO_THIS,
                            new String[] {PageKeys.KEY_NO_KEY});
       return;
     }

     int extraResult = 0;

     // Without certificates nothing is asked and extraResult stays 0. With certificates, only
     // answer 0 (YES) continues.
     if (certs != null)
       extraResult = owner.showReplaceWarning(new String[] {PageKeys.REPLACE_CERT_EXIST, PageKeys.REPLACE_CERT_REQUEST});
     boolean go = (extraResult == 0);

     char[] val = cont.getPassword();

     if(go) {
       // The dialog checks aliases against this store through a static field, so it must be set
       // before the dialog opens.
       KeyGenDialog.keyStore = getKeyStore();
       Properties props = new Properties();
       // A missing password is passed to the dialog as an empty string.
       props.setProperty("pass", val == null ? "" : new String(val));
       props.setProperty("Alias", cont.getName2());
       props.setProperty("algorithm", cont.reader.key.getAlgorithm()  );

           boolean alg_gost_ds_found = true;

           KeyGenDialog contDialog = owner.newContDialog(props);
           props = contDialog.showDialog(val);

           // If any of the four properties is missing, nothing further happens.
           if(props.getProperty("Alias") == null ||
              props.getProperty("pass") == null ||
              props.getProperty("isServer") == null ||
              props.getProperty("dname") == null) {
           }
           else {
              // GOST3410DH needs a provider registered under the name "Crypto". Without it the
              // user is told, but the steps below still run.
              if(props.getProperty("algorithm").equals("GOST3410DH")) {
                alg_gost_ds_found = false;
                Provider [] providers = Security.getProviders();
                for(int i = 0; i < providers.length; i++) {
                  if("Crypto".equals(providers[i].getName())) {
                    alg_gost_ds_found = true;
                  }
                }
                if(alg_gost_ds_found == false)
                  owner.showInfoDialog(PageKeys.CANT_DO_THIS,
                      new String[] {PageKeys.KEY_NO_CRYPTO});
              }
              boolean certgen_found;
                try {
                  certGenClass = Class.forName("ru.ZalteVio.JCPRequest.CertGen");
                  certgen_found = true;
                } catch(Exception e) {
                  certgen_found = false;
                }
                if(certgen_found == false)
                  owner.showInfoDialog(PageKeys.CANT_DO_THIS,
                                 new String[] {PageKeys.KEY_NO_REQUEST});

                        try {

                    String algorithm = props.getProperty("algorithm");
                    String alias = props.getProperty("Alias");
                    String dname = props.getProperty("dname");
                    String isServer = props.getProperty("isServer");
                    String pass = props.getProperty("pass");
                    // An empty password string is treated as no password, which changes the final
                    // message.
                    String password = ((pass != null) && (pass.length() != 0)) ? pass : null;

                        // The key must be a GostPrivateKey. Any other class throws
                        // ClassCastException, which the catch below reports.
                        GostPrivateKey gostPrivateKey = (GostPrivateKey)privateKey;
                        PrivateKeyInterface privantKeyInterface  = (PrivateKeyInterface)gostPrivateKey.getSpec();
                        String keyAlgorithm = cont.reader.key.getAlgorithm();
                        JCPLogger.trace("Private key algorithm: " + keyAlgorithm      );
                        // The public key is derived from the private key's spec. If checkPublic
                        // rejects it, an exception is thrown and reported below.
                        PublicKeyInterface publicKeyInterface = privantKeyInterface.generatePublic();
                        if(publicKeyInterface.checkPublic() == false) {
                          throw new Exception("Error occured when public key was checked.");

                        }
                        GostPublicKey publicKey = new GostPublicKey(publicKeyInterface);
                        KeyPair keypair = new KeyPair(publicKey, gostPrivateKey);

                        Method [] methods = certGenClass.getMethods();
                        Method m = null;
                        // The public method named Certgen, ignoring case, is used. If several
                        // match, the last one found wins.
                        for(int i = 0; i < methods.length; i++) {
                          if("Certgen".equalsIgnoreCase(methods[i].getName())) {
                            m = methods[i];
                          }
                        }


                          CertRequestDialog certreq = new CertRequestDialog(owner.frame);
                          certreq.pack();
                          certreq.show();
                          // The argument order is fixed by Certgen: algorithm, server flag, key
                          // pair, subject name, null, "self", and the request dialog's two
                          // outputs.
                          Object [] params = new Object[] {algorithm, isServer, keypair, dname, null, "self",
                                                                              certreq.base64Output, certreq.derOutput};
                          Certificate [] cert = new Certificate[1];

                          if(m != null)
                            cert = (Certificate[])m.invoke(null, params);

                          // The serial number is logged in hexadecimal, so 255 appears as "ff".
                          JCPLogger.trace("Certificate request subject: " + ((X509Certificate)cert[0]).getSubjectDN()
                              + " (" + ((X509Certificate)cert[0]).getSerialNumber().toString(16) + ")");

                        JCPLogger.trace("Remove current container leaf: " + alias);

                        // The container's node is removed before the certificate entry is set
                        // under the same alias, and addView then creates the node again from the
                        // store.
                        cont.detach(getNode(), owner.keyTreeModel);
                        Thread.currentThread().sleep(1000);
                        JCPLogger.trace("Set new container leaf info: " + alias);
                        getKeyStore().setCertificateEntry(alias, cert[0]);
                        addView(alias);
                        // Without a password a second line, KEY_NO_PASSWORD, follows KEY_GEN_OK.
                        String[] ok_pass = new String[(password != null) ? 1 : 2];
                        ok_pass[0] = PageKeys.KEY_GEN_OK;
                        if(password == null) {
                          ok_pass[1] = PageKeys.KEY_NO_PASSWORD;
                        }
                        JOptionPane.showConfirmDialog(owner.frame, ok_pass,
                                                      PageKeys.DONE_DOING_MESSAGE,
                                                      JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE, IconsChooser.OK_LARGE_ICON);
                      }
                      catch (Exception ioe1) {
                        Throwable e_next = ioe1.getCause();
                        // A LicenseException found as the cause, or as the cause's cause, is shown
                        // with its own message. Any other failure is shown through toString.
                        if((e_next != null) && ( (e_next instanceof LicenseException) ||
                                                (   (e_next.getCause() != null) &&
                                                    (e_next.getCause() instanceof LicenseException))))
                          JOptionPane.showConfirmDialog(owner.frame,
                              new String[] {ioe1.getCause().getMessage()},
                              PageKeys.ERROR_TITLE,
                              JOptionPane.OK_CANCEL_OPTION,
                              JOptionPane.INFORMATION_MESSAGE, IconsChooser.ERROR_LARGE_ICON);
                        else
                          owner.showErrorDialog(PageKeys.ERROR_TITLE,
                              new String[] {ioe1.toString()});

                      }

            }
          }
        }
      }


  private Enumeration listAliases() {
    Enumeration result = null;
    try {
      // The store's aliases; null when they cannot be read.
      result = getKeyStore().aliases();
    } catch (KeyStoreException kse) {
      owner.showErrorDialog(PageKeys.ERROR_TITLE,
          new String[] {PageKeys.CANT_READ_STORE,
              kse.getMessage()});
    } catch (NullPointerException npe) {
      // не нужно сообщать об отсутствии ряда
      // значений
    }
    return result;
  }


  /**
   * Same mapping as in the certificate-store view: certificate entries become a CerView, and key
   * entries or anything else become a ContView. Returns null when the certificate is not X.509 or
   * the store cannot be read.
   */
  private OutView createView(String alias) {
    OutView newView = null;
    boolean find = true;
    try {
      if (getKeyStore().isCertificateEntry(alias)) {
        X509Certificate[] chain = (X509Certificate[]) getKeyStore().getCertificateChain(alias);
        if (chain == null) {
          chain = new X509Certificate[1];
          try {
            chain[0] = (X509Certificate) getKeyStore().getCertificate(alias);
          } catch (ClassCastException cce) {
            owner.showErrorDialog(PageKeys.ERROR_TITLE,
                new String[] {
                    PageKeys.THIS_CERTIFICATE_ISNOT_X509});
            find = false;
          }
        }
        if(find == true)
          newView = new CerView(owner, alias, chain);
      } else if (getKeyStore().isKeyEntry(alias)) {
        newView = new ContView(owner, alias);
      } else {
        newView = new ContView(owner, alias);
      }
    } catch (KeyStoreException kse) {
      owner.showErrorDialog(PageKeys.ERROR_TITLE,
          new String[] {PageKeys.CANT_READ_STORE, kse.getMessage()});
    }
    return newView;
  }

  private boolean storeKeyStore() {
    boolean result = false;
    try {
      // store(null, null) is called without a stream or password. Any failure is shown in a dialog
      // and returns false.
      getKeyStore().store(null, null);
      result = true;
    } catch (IOException ioe) {
      owner.showErrorDialog(PageKeys.ERROR_TITLE,
          new String[] {PageKeys.CANT_WRITE_STORE,
              PageKeys.INPUT_OUTPUT_ERROR, ioe.getMessage()});
    } catch (NoSuchAlgorithmException nsae) {
      owner.showErrorDialog(PageKeys.ERROR_TITLE,
          new String[] {PageKeys.CANT_WRITE_STORE,
              nsae.getMessage()});
    } catch (CertificateException ce) {
      owner.showErrorDialog(PageKeys.ERROR_TITLE,
          new String[] {PageKeys.CANT_WRITE_STORE,
              ce.getMessage()});
    } catch (KeyStoreException kse) {
      owner.showErrorDialog(PageKeys.ERROR_TITLE,
          new String[] {PageKeys.CANT_WRITE_STORE,
              kse.getMessage()});
    }
    return result;
  }

  boolean reloadTree() {
    // Reloads and rebuilds the children, scrolling to the first one.
    return refreshTree(true);
  }

  void addView(String alias) {
    DefaultMutableTreeNode group = getNode();
    // createView reads the alias from the current KeyStore, and attachTo appends the new node
    // after the existing children.
    createView(alias).attachTo(group, owner.keyTreeModel);
  }

  /**
   * Загружает список сущностей из хранилища и выполняет его обновление.
   *
   * @return true - если список сущностей загружен
   */
  boolean refreshTree(boolean expand) {
    // Reloads the store through markLoaded and rebuilds the child nodes from its aliases. The
    // placeholder handling is the same as in the certificate-store view: children are cleared only
    // once the placeholder is gone, so a refresh never doubles them.
    boolean result = false;

    if (getNode() != null) {
      if (markLoaded()) {
        Enumeration vector = listAliases();
        if (vector != null) {
          // An empty store forgets its placeholder, so the clearing below also removes it from
          // view.
          if (!(vector.hasMoreElements())) {
            defaultNode = null;
          }
          if (hasNoDefaultNode()) {
            // Дерево требует перестройки
            getNode().removeAllChildren();
              owner.keyTreeModel.nodeStructureChanged(getNode());
          }
          while (vector.hasMoreElements()) {
            String alias = (String) vector.nextElement();
            addView(alias);
          }
          // Scrolls only when asked, when children exist, and once the placeholder is gone.
          if ((expand) && (owner.keyTreeModel.getChildCount(getNode()) > 0)) {
            if (hasNoDefaultNode()) {
              owner.keyTree.scrollPathToVisible(new
                  TreePath(((DefaultMutableTreeNode) owner.keyTreeModel.getChild(getNode(), 0)).getPath()));
            }
          }
          result = true;
        }
      }
    }
    return result;
  }

  /**
   * Загружает содержимое хранилища, если оно ещё не загружено.
   *
   * @return true - если содержимое хранилища доступно
   */
  boolean ensureLoaded() {
    // Reads the store only while the placeholder is still present. After the first load it returns
    // true without touching the store.
    boolean result = true;
    if (hasNoDefaultNode()) {
      // Загрузка сущностей не требуется
    } else {
      result = refreshTree(false);
    }
    return result;
  }

  //
  // Реализация методов IsAbleToExpand
  //

  @Override
  public boolean expand() {
    // A loaded store is left alone, and an unloaded one is read. Returning true lets the expansion
    // go ahead.
    if (hasNoDefaultNode()) {
      // Загрузка сущностей не требуется
    } else {
      reloadTree();
    }
    return true;
  }

  /**
   * Сохраняет контейнер ключей в хранилище.
   *
   * @param alias Новое имя контейнера.
   * @param key Новый закрытый ключ.
   * @param password Новый пароль на закрытый ключ.
   * @param chain Новая цепочка сертификатов.
   * @param has_answer При значении false будет выполнена замена
   *                   ключа без запроса подтверждения;
   *                   При значении true будет выдано сообщение о
   *                   замене контейнера.
   *
   * @return true - если ключ записан в хранилище
   */
  boolean saveKeyEntry(String alias,
                       Key         key,
                       char[]         password,
                       Certificate[]  chain,
                       boolean        has_answer,
                       String[] aMessages) {
    // The store is loaded first so that containsAlias sees its current entries. If it cannot be
    // loaded, nothing is written and false is returned.
    boolean result = false;
    boolean go = false;
    if (ensureLoaded()) {

      try {
        go = true;
        if (has_answer == true && getKeyStore().containsAlias(alias)) {
          int extraResult = 1;
          String[] aMessages1;
          // When the caller gives no messages, the default question names the alias and asks about
          // overwriting.
          if(aMessages == null) {
            StringBuffer sb = new StringBuffer(PageKeys.OBJECT_ALREADY_EXIST_1);
            sb.append(" ");
            sb.append(alias);
            sb.append(" ");
            sb.append(PageKeys.OBJECT_ALREADY_EXIST_2);
            aMessages1 = new String[] {sb.toString(), PageKeys.DO_YOU_WANT_TO_REWRITE_IT_1};
          }
          else
            aMessages1 = aMessages;

          // 0 (OK or YES) keeps go true; NO or a closed dialog cancels the write.
          switch(owner.showRemoveWarning(aMessages1)) {
            case JOptionPane.OK_OPTION: extraResult = 1; break;
            default: extraResult = 0; break;
          }

                  go = (extraResult != 0);
                }
         if (go == true) {
          // After the entry is written the store is saved, any node for the alias is removed, and
          // a new node is built from the store. The result is the save result.
          getKeyStore().setKeyEntry(alias, key, password, chain);
          result = storeKeyStore();
          refreshView(alias);
          addView(alias);
        }
      } catch (KeyStoreException kse) {
        owner.showErrorDialog(PageKeys.ERROR_TITLE,
            new String[] {PageKeys.CANT_WRITE_STORE, kse.getMessage()});
      } catch (IllegalArgumentException iae) {
        // Ошибка при записи ключа
        owner.showErrorDialog(PageKeys.ERROR_TITLE,
            new String[] {PageKeys.CANT_WRITE_STORE, iae.getMessage()});
      }
    }

    return result;
  }

  /**
   * Диалог генерации ключей.
   */
  public void generateKeys() {
    // Opens the key-generation dialog for this store and checks the optional providers and
    // classes. Replacing an existing alias is allowed only after its current key opens with the
    // user's password. Generation is then started on a separate thread. Failures before that point
    // are shown in an error dialog.
    try  {
      // Загрузить хранилище целиком
      ensureLoaded();
      // Передать ссылку на хранилище для проверки псевдонима
      KeyGenDialog.keyStore = getKeyStore();
      // Создать диалог генерации ключей
      KeyGenDialog  contDialog = owner.newContDialog();
      // Passing null means the dialog starts without a current password.
      Properties props1 = contDialog.showDialog(null);
      boolean alg_gost_dh_found = true;
      boolean certgen_found = true;
      if(props1.getProperty("Alias") == null ||
         props1.getProperty("pass") == null ||
         props1.getProperty("isServer") == null ||
         props1.getProperty("dname") == null) {
      }
      else
         {
          if(props1.getProperty("algorithm").equals("GOST3410DH")) {
            alg_gost_dh_found = false;
            Provider [] providers = Security.getProviders();
            for(int i = 0; i < providers.length; i++) {
              if("Crypto".equals(providers[i].getName())) {
                alg_gost_dh_found = true;
              }
            }
            if(alg_gost_dh_found == false)
              owner.showInfoDialog(PageKeys.CANT_DO_THIS,
                                   new String[] {PageKeys.KEY_NO_CRYPTO});
          }
          try {
            certGenClass = Class.forName("ru.ZalteVio.JCPRequest.CertGen");
          } catch(Exception e) {
            certgen_found = false;
          }
          if(certgen_found == false)
            owner.showInfoDialog(PageKeys.CANT_DO_THIS,
                                 new String[] {PageKeys.KEY_NO_REQUEST});
          // Generation needs both the Crypto provider (for GOST3410DH) and the CertGen class. If
          // either is missing, the user has already been told and nothing is started.
          if(alg_gost_dh_found == true && certgen_found == true) {
            String alias = props1.getProperty("Alias");
            // keyStore is the same field that getKeyStore returns.
            if (keyStore.containsAlias(alias)) {
              // Контейнер с таким именем уже есть: спросить о замене
              StringBuffer sb = new StringBuffer(PageKeys.OBJECT_ALREADY_EXIST_1);
              sb.append(" ");
              sb.append(alias);
              sb.append(" ");
              sb.append(PageKeys.OBJECT_ALREADY_EXIST_2);
              switch (owner.showRemoveWarning(new String[] {sb.toString(), PageKeys.DO_YOU_WANT_TO_REWRITE_IT_1})) {
                case JOptionPane.OK_OPTION:
                  {
                    // Заменить можно лишь контейнер, ключ которого удалось открыть
                    boolean keyOpened = false;
                    try {
                      // A new, unloaded ContView has no cached password, so this always shows the
                      // password dialog.
                      PasswordResult answer = new ContView(owner, props1.getProperty("Alias")).askPassword(true);
                      if (answer.confirmed) {
                        char[] password = answer.password;
                        // Only a key that opens with the given password allows replacement. An
                        // OldKeyException also leaves keyOpened false, so generation does not
                        // start.
                        if (getKeyStore().getKey(props1.getProperty("Alias"), password) != null) {
                          keyOpened = true;
                        }
                      }
                    } catch (KeyStoreException kse) {
                      keyOpened = false;
                      owner.showErrorDialog(PageKeys.ERROR_TITLE,
                          new String[] {PageKeys.CANT_READ_CONTAINER, kse.getMessage()});
                    } catch (NoSuchAlgorithmException nsae) {
                      keyOpened = false;
                      owner.showErrorDialog(PageKeys.ERROR_TITLE,
                          new String[] {PageKeys.CANT_READ_CONTAINER, nsae.getMessage()});
                    } catch (OldKeyException oke) {
                      owner.showErrorDialog(PageKeys.ERROR_TITLE,
                          new String[] {PageKeys.CANT_READ_CONTAINER, PageKeys.KEY_OLD});
                    } catch (UnrecoverableKeyException uke) {
                      keyOpened = false;
                      owner.showErrorDialog(PageKeys.ERROR_TITLE,
                          new String[] {PageKeys.CANT_READ_CONTAINER, PageKeys.KEY_PASSWORD_WRONG});
                    }
                    if (keyOpened) {
                      generateNew = true;
                      // The old container's node is removed before the new key is generated under
                      // the same alias.
                      refreshView(props1.getProperty("Alias"));
                      startKeyGeneration(props1);
                    }
                    break;
                  }
                default:
                  generateNew = false;
                  break;
              }
            } else {
              // A new alias needs no check and goes straight to generation.
              generateNew = true;
              startKeyGeneration(props1);
            }
          }
        }
    } catch (Exception ioe) {
      owner.showErrorDialog(PageKeys.ERROR_TITLE,
          new String[] {ioe.toString()});
    }
  }

  private void startKeyGeneration(final Properties props1) throws NoSuchAlgorithmException {
    // The task runs on a thread named "genKey", and this method returns at once. Errors are
    // reported from createKeyAndCertificate.
    Runnable keyGenTask = new GenerationStart(this, props1);
    Thread myThread = new Thread(keyGenTask, "genKey");
    myThread.start();
  }

  /**
   * Runs on the background thread. It generates the pair with the JCP provider, or with "Crypto"
   * for GOST3410DH, self-certifies it, and sets the key entry. The store is changed only in
   * memory; the request dialog, tree update and success message run on the event thread.
   */
  private void createKeyAndCertificate(Properties props) {
    try {
            String algorithm = props.getProperty("algorithm");
            String name = props.getProperty("Alias");
            String dname = props.getProperty("dname");
            String isServer =  props.getProperty("isServer");
            String pass = props.getProperty("pass");
            // An empty password field means the key entry is written without a password.
            char[] password = ((pass != null) && (pass.length() != 0)) ? pass.toCharArray() : null;
            boolean go = false;
            // Nothing is generated unless generateKeys set generateNew. In that case no message is
            // shown either.
            if(generateNew) {
                // Генерация ключей согласно диалогу
                String provider = "JCP";
                // GOST3410DH pairs come from the "Crypto" provider, and all other algorithms from
                // "JCP".
                if(algorithm.equalsIgnoreCase("GOST3410DH") == true)
                   provider = "Crypto";
                KeyPairGenerator kpg = KeyPairGenerator.getInstance(algorithm, provider);

                KeyPair keyPair = kpg.generateKeyPair();
                Method [] methods = certGenClass.getMethods();
                Method m = null;
                for(int i = 0; i < methods.length; i++) {
                  if("Certgen".equalsIgnoreCase(methods[i].getName())) {
                    m = methods[i];
                  }
                }

                  // The anonymous Runnable can only assign through an element of a final array.
                  // invokeAndWait blocks this thread until the request dialog on the event thread
                  // returns.
                  final CertRequestDialog[] certreqHolder = new CertRequestDialog[1];
                  SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                      certreqHolder[0] = new CertRequestDialog(owner.frame);
                      certreqHolder[0].pack();
                      certreqHolder[0].show();
                    }
                  });
                  CertRequestDialog certreq = certreqHolder[0];
                  Object [] params = new Object[] {algorithm, isServer, keyPair, dname, null, "self",
                                                                      certreq.base64Output, certreq.derOutput};
                  Certificate [] cert = new Certificate[1];

                  if(m != null)
                    cert = (Certificate[])m.invoke(null, params);
                  // Pauses this worker thread for one second after the certificate is built.
                  Thread.currentThread().sleep(1000);
                  // The new private key is stored under the alias with the built certificate as
                  // its chain.
                  getKeyStore().setKeyEntry(name, keyPair.getPrivate(), password, cert);
                  go = true;
            }
            if(go == true) {
              // Worked example: without a password count is 2, so KEY_NO_PASSWORD follows
              // KEY_GEN_OK; with one it is 1.
              int count = 1;
              if(password == null)
                count++;
              final String[] ok_pass = new String[count];
              ok_pass[0] = PageKeys.KEY_GEN_OK;
              if(password == null)
                ok_pass[1] = PageKeys.KEY_NO_PASSWORD;
              final String addedName = name;
              // The tree update and the result dialog run on the event thread, and the worker
              // waits until they finish.
              SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                  addView(addedName);
                  JOptionPane.showConfirmDialog(owner.frame, ok_pass, PageKeys.DONE_DOING_MESSAGE, JOptionPane.OK_CANCEL_OPTION,
                                JOptionPane.INFORMATION_MESSAGE, IconsChooser.OK_LARGE_ICON);
                }
              });
            }
      } catch (Exception ioe) {
        // A LicenseException as the cause or the cause's cause is shown with its own message;
        // anything else through toString.
        Throwable e_next = ioe.getCause();
        if((e_next != null) && ( (e_next instanceof LicenseException) ||
                                ((e_next.getCause() != null) &&
                                 (e_next.getCause() instanceof LicenseException))))
          JOptionPane.showConfirmDialog(owner.frame,
              new String[] {ioe.getCause().getMessage()},
              PageKeys.ERROR_TITLE,
              JOptionPane.OK_CANCEL_OPTION,
              JOptionPane.INFORMATION_MESSAGE, IconsChooser.ERROR_LARGE_ICON);
        else
          owner.showErrorDialog(PageKeys.ERROR_TITLE,
            new String[] {ioe.toString()});
      }
  }

  /**
   * Записывает сертификат в данное хранилище.
   *
   * @param alias Имя для сертификата.
   * @param cert Сертификат.
   * @param has_answer При значении false будет выполнена замена
   *                   без запроса подтверждения;
   *                   При значении true будет выдано сообщение о
   *                   замене.
   * @param pass Пароль, добавляемый к имени записи.
   *
   * @return true - если сертификат записан в хранилище
   */
  boolean saveCertificateEntry(String    alias,
                               Certificate cert,
                               boolean    has_answer,
                               char[]        pass) {
    // Writes one certificate entry and rebuilds its node. When a password is given, the entry name
    // becomes "alias::::password", so "cont" with "p1" is stored as "cont::::p1". The node is
    // still looked up and added under the plain alias.
    boolean write = false;
    boolean go = false;

    // If the store cannot be loaded, nothing is written and false is returned.
    if (ensureLoaded())
      try {
        go = true;
        if (has_answer == true && getKeyStore().containsAlias(alias)) {
          int extraResult = 1;
          StringBuffer sb = new StringBuffer(PageKeys.OBJECT_ALREADY_EXIST_1);
          sb.append(" ");
          sb.append(alias);
          sb.append(" ");
          sb.append(PageKeys.OBJECT_ALREADY_EXIST_2);
          // 0 (OK or YES) allows overwriting; any other answer leaves the entry untouched.
          switch(owner.showRemoveWarning(new String[] {sb.toString(), PageKeys.DO_YOU_WANT_TO_REPLACE_IT_WITH_ALIAS_CER})) {
            case JOptionPane.OK_OPTION: extraResult = 1; break;
            default: extraResult = 0; break;
          }
          go = (extraResult != 0);
                  }
        if (go == true) {
          String entryName = (pass == null) ? alias : alias + "::::" + String.valueOf(pass);

          getKeyStore().setCertificateEntry(entryName, cert);
          // The result is the result of saving the store after the entry is set.
          write = storeKeyStore();

          refreshView(alias);
          addView(alias);
        }
      } catch (KeyStoreException kse) {
        owner.showErrorDialog(PageKeys.ERROR_TITLE,
          new String[] {PageKeys.CANT_WRITE_CERTIFICATE_TOSTORE,
              kse.getMessage()});
      } catch (IllegalArgumentException iae) {
        // Ошибка при записи сертификата
        owner.showErrorDialog(PageKeys.ERROR_TITLE,
            new String[] {PageKeys.CANT_WRITE_CERTIFICATE_TOSTORE,
              iae.getMessage()});
      }

    return write;
  } // saveCertificateEntry

  /**
   * Удаляет из дерева представление с указанным именем.
   */
  void refreshView(String alias) {
    // If several children carry the alias, the last one found is detached.
    OutView childView = null;

    for (int i = 0; i < getNode().getChildCount(); i++) {
      if (((OutView) ((DefaultMutableTreeNode) getNode().getChildAt(i)).getUserObject()).getName2().equals(alias))
        childView = (OutView) ((DefaultMutableTreeNode) getNode().getChildAt(i)).getUserObject();
    }
    if((alias != null) && (childView != null))
      childView.detach(getNode(), owner.keyTreeModel);
  }

  //
  // Закрытые методы
  //

  private void setKeyStore(KeyStore store) {
    keyStore = store;
  }

  /**
   * Удаляет запись из хранилища и её узел из дерева.
   *
   * @param node Узел удаляемой записи.
   * @param pass Пароль, добавляемый к имени записи.
   */
  private boolean deleteEntry3(DefaultMutableTreeNode node, char[] pass) {
    // Deletes the entry shown by node and, once the store is saved, its node. With a password the
    // entry name is "name::::password", as ContView.delete passes it.
    boolean success = false;
    try {
      String name = ((OutView) node.getUserObject()).getName2();
      name = (pass == null) ? name : name + "::::" + String.valueOf(pass);

      getKeyStore().deleteEntry(name);
      success = storeKeyStore();
      // The node is removed only after a successful save, so the tree matches what was stored.
      if (success) {
        getNode().remove(node);
        owner.keyTreeModel.nodeStructureChanged(getNode());
      }
    } catch (KeyStoreException kse) {
      owner.showErrorDialog(PageKeys.ERROR_TITLE,
          new String[] {PageKeys.CANT_REMOVE_OBJECT_FROM_STORE,
              kse.getMessage()});
    }
    return success;
  }


  /**
   * Provider name used for every store instance of this view.
   */
  private static final String PROVIDER_NAME = "JCP";

  @Override
  public void finalize() throws Throwable {
    super.finalize();
  } // finalize

/**
 * Runnable of the "genKey" thread: generates the key and certificate for one store with the given
 * settings.
 */
static class GenerationStart
    implements Runnable
{

    /**
     * Runs on the "genKey" thread and passes the dialog's settings to the owning store view.
     */
    public void run()
    {
        storeView.createKeyAndCertificate(properties);
    }

    final Properties properties;

    final StoreView storeView;
    
    GenerationStart(StoreView view, Properties properties)
    {
        super();
        storeView = view;
        this.properties = properties;

    }
}
}

/**
 * Root of the certificate tree. It keeps the list of certificate-store files under the preferences
 * key "trusts" as a semicolon-separated string, and shows one CertStoreView per listed file that
 * still exists. Its listener on the browse and remove buttons is added in the constructor and
 * taken off in finalize.
 */
static class certRepView extends OutView {

    /**
     * A preferences node for the user, obtained through JCPPref with CertStoreView's class, so the
     * store list is kept per user.
     */
    private JCPPref prefs = JCPPref.getUser(CertStoreView.class);

    private certRepView.StoreActionListener storeListener = new certRepView.StoreActionListener(this);
    final PageKeys keys;

    certRepView(PageKeys keys){
        // The description makes attachTo and markLoaded give this root a placeholder labeled
        // TRUST_LOAD_WITH_NULL.
        super(keys, PageKeys.TOP_CS_LEAF_NAME, PageKeys.csIcon, PageKeys.TRUST_LOAD_WITH_NULL);
        this.keys = keys;
        keys.browseStoreButton.addActionListener(storeListener);
        keys.removeStoreCertButton.addActionListener(storeListener);
    }

    private CertStoreView createView(String fileName) {
        CertStoreView outView = null;
        try {
            outView = new CertStoreView(this.keys, fileName);
        } catch (NoSuchProviderException e) {
            this.keys.showErrorDialog(PageKeys.ERROR_TITLE, new String[] {
                PageKeys.CANT_OPEN_STORE, e.getMessage()
            });
        } catch (KeyStoreException e) {
            this.keys.showErrorDialog(PageKeys.ERROR_TITLE, new String[] {
                PageKeys.CANT_OPEN_STORE, e.getMessage()
            });
        }
        return outView;
    }

    /**
     * Reads the stored list, attaches a CertStoreView for each file, and scrolls to the last one.
     * If nothing was attached and no placeholder exists yet, a placeholder is created from the
     * description.
     */
    void markLoaded() {
        CertStoreView tmpView = null;
        String stores[];
        if(getNode() != null && (stores = loadTrusts()) != null) {
            for(int i = 0; i < stores.length; i++) {
                tmpView = createView(stores[i]);
                tmpView.attachTo(getNode(), this.keys.certTreeModel);
            }
        }
        if(tmpView == null && hasNoDefaultNode() && getDescription() != null)
            defaultNode = new DefaultMutableTreeNode(new DefaultView(this.keys, getDescription()));
        if(tmpView != null)
            this.keys.certTree.scrollPathToVisible(new TreePath(tmpView.getNode().getPath()));
    }

    /**
     * Expects every child of this node to hold a CertStoreView. Any other user object
     * makes the cast fail.
     */
    CertStoreView[] getViews() {
        // Every child of this root is cast to CertStoreView. Callers use the result in the store
        // choosers and in isListed.
        CertStoreView views[] = new CertStoreView[getNode().getChildCount()];
        for(int i = 0; i < views.length; i++)
            views[i] = (CertStoreView)((DefaultMutableTreeNode)getNode().getChildAt(i)).getUserObject();

        return views;
    }

    /**
     * Takes the selected store out of the preferences list and the tree. The store file itself is
     * not touched.
     */
    final void removeSelected() {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)this.keys.certTree.getLastSelectedPathComponent();
        if(node != null && (node.getUserObject() instanceof CertStoreView)) {
            removeTrust(((CertStoreView)node.getUserObject()).getName2());
            activate(((CertStoreView)node.getUserObject()).getName2());
        }
    }

    /**
     * Detaches the child whose name matches name; if several match, the last one found is
     * detached.
     */
    void activate(String name) {
        OutView obj = null;
        for(int i = 0; i < getNode().getChildCount(); i++)
            if(((OutView)((DefaultMutableTreeNode)getNode().getChildAt(i)).getUserObject()).getName2().equals(name))
                obj = (OutView)((DefaultMutableTreeNode)getNode().getChildAt(i)).getUserObject();

        if(name != null && obj != null)
            obj.detach(getNode(), this.keys.certTreeModel);
    }

    /**
     * Lets the user pick one file and adds it as a certificate store. 0 is FILES_ONLY and
     * APPROVE_OPTION, the same values used in importFromFiles.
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

    private boolean isListed(String fileName) {
        // Names are compared case-insensitively, so "C:\a.store" and "c:\A.STORE" count as the
        // same store.
        CertStoreView views[] = getViews();
        for(int i = 0; i < views.length; i++)
            if(views[i].getName2().equalsIgnoreCase(fileName))
                return true;
        return false;
    }

    /**
     * A path that does not exist yet is offered for creation. An existing file is added to the
     * preferences list and, unless it is listed already, attached to the tree. Returns true for
     * existing or already listed files.
     */
    private boolean addStore(String fileName) {
        boolean result = false;
        // A null name goes to the branch for existing files.
        if(fileName != null && !(new File(fileName)).exists()) {
            if(this.keys.confirmCreation(new String[] {
                    PageKeys.KEY_STORE_NOT_EXIST_1, PageKeys.KEY_STORE_NOT_EXIST_2
                }))
                result = createStore(fileName);
        } else {
            addTrust(fileName);
            // A store that is shown already is not attached again. The tree scrolls only when the
            // root has no children yet. Otherwise the new node is just attached.
            if(isListed(fileName)) {
                result = true;
            } else if(getNode().getRoot().getChildCount() != 0) {
                createView(fileName).attachTo(getNode(), this.keys.certTreeModel);
            } else {
                CertStoreView view = createView(fileName);
                view.attachTo(getNode(), this.keys.certTreeModel);
                this.keys.certTree.scrollPathToVisible(new TreePath(view.getNode().getPath()));
            }
            result = true;
        }
        return result;
    }

    /**
     * Creates an empty certificate store at path under a password the user enters, then lists and
     * attaches it. createNewFile fails for an existing file, which is reported without touching
     * that file.
     */
    private boolean createStore(String path) {
        boolean result = false;
        char[] password = null;
        File nf = null;
        FileOutputStream fos = null;
        try {
            try {
                KeyStore store = KeyStore.getInstance("CertStore", "JCP");
                nf = new File(path);
                if(nf.createNewFile()) {
                    fos = new FileOutputStream(nf);
                    // load(null, null) starts an empty store, which is then written to the new
                    // file.
                    store.load(null, null);
                    PasswordResult pwRet = this.keys.getStoreDialog().askPassword(PageKeys.ENTER_PASSWORD_FOR_STORE, true);
                    password = pwRet.password;
                    // A cancelled or empty password is reported, and the finally block below
                    // removes the new file.
                    if(pwRet.confirmed && password != null) {
                        store.store(fos, password);
                        addTrust(path);
                        if(getNode().getRoot().getChildCount() != 0) {
                            createView(path).attachTo(getNode(), this.keys.certTreeModel);
                        } else {
                            CertStoreView view = createView(path);
                            view.attachTo(getNode(), this.keys.certTreeModel);
                            this.keys.certTree.scrollPathToVisible(new TreePath(view.getNode().getPath()));
                        }
                        result = true;
                    } else {
                        this.keys.showErrorDialog(PageKeys.ERROR_TITLE, new String[] {
                            PageKeys.CANT_WRITE_STORE, PageKeys.PASSWORD_CANT_BE_NULL
                        });
                    }
                } else {
                    this.keys.showInfoDialog(PageKeys.CANT_DO_THIS, new String[] {
                        PageKeys.CANT_WRITE_STORE
                    });
                }
            } finally {
                if(fos != null) {
                    fos.close();
                }
                // a store file left without a password is removed again
                if(password == null && nf != null) {
                    nf.delete();
                }
            }
        } catch(IOException e) {
            this.keys.showErrorDialog(PageKeys.ERROR_TITLE, new String[] {
                PageKeys.CANT_WRITE_STORE, PageKeys.INPUT_OUTPUT_ERROR, e.getMessage()
            });
        } catch(NoSuchAlgorithmException e) {
            this.keys.showErrorDialog(PageKeys.ERROR_TITLE, new String[] {
                PageKeys.CANT_WRITE_STORE, e.getMessage()
            });
        } catch(CertificateException e) {
            this.keys.showErrorDialog(PageKeys.ERROR_TITLE, new String[] {
                PageKeys.CANT_WRITE_STORE, e.getMessage()
            });
        } catch(KeyStoreException e) {
            this.keys.showErrorDialog(PageKeys.ERROR_TITLE, new String[] {
                PageKeys.CANT_WRITE_STORE, e.getMessage()
            });
        } catch(NoSuchProviderException e) {
            this.keys.showErrorDialog(PageKeys.ERROR_TITLE, new String[] {
                PageKeys.CANT_WRITE_STORE, e.getMessage()
            });
        }
        return result;
    }

    @Override
    public void finalize()
        throws Throwable
    {
        this.keys.browseStoreButton.removeActionListener(storeListener);
        this.keys.removeStoreCertButton.removeActionListener(storeListener);
        super.finalize();
    }

    String[] loadTrusts() {
        // Worked example: stored "a;b;" where only a exists becomes "a;", is written back, and
        // ["a"] is returned. When no listed file exists, an empty string is stored and null is
        // returned.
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
        // split drops trailing empty strings, so "a;" yields one element.
        if(!trusts.equals(""))
            return trusts.split(";");
        else
            return null;
    }

    void saveTrusts(String trusts) {
        prefs.put("trusts", trusts);
    }

    void addTrust(String trust) {
        // Adds an existing file to the list unless it is already there, comparing names
        // case-insensitively. The raw stored string is read before loadTrusts cleans it. Worked
        // example: raw "a;" plus "c" is saved as "a;;c", and the next loadTrusts turns that into
        // "a;c;".
        int i = 0;
        if(this.keys.isExistingFile(trust)) {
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

    void removeTrust(String trust) {
        // Rebuilds the list without every entry equal to trust, ignoring case. Each kept entry is
        // followed by ";".
        String tmp[] = loadTrusts();
        String trusts = "";
        if(tmp != null) {
            for(int i = 0; i < tmp.length; i++)
                if(!trust.equalsIgnoreCase(tmp[i]))
                    trusts = (new StringBuilder()).append(trusts).append(tmp[i]).append(";").toString();
        }

        saveTrusts(trusts);
    }

/**
 * Handles browseStoreButton (add a store file) and removeStoreCertButton (remove the selected
 * store from the list) for one certRepView.
 */
static class StoreActionListener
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

    /**
     * The root view whose buttons this listener serves, and on which it calls chooseCertStore or
     * removeSelected.
     */
    final certRepView view;

    StoreActionListener(certRepView certRepView)
    {
        super();
        view = certRepView;
    }
}
}
}
