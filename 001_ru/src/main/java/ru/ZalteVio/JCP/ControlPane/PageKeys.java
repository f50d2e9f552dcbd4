package ru.ZalteVio.JCP.ControlPane;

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
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeSelectionModel;

import ru.ZalteVio.JCP.ControlPane.images.IconsChooser;
import ru.ZalteVio.JCP.pref.BundleLoader;
import ru.ZalteVio.JCP.tools.ChainBuilder;
import ru.ZalteVio.JCP.tools.ChainParserException;
import ru.ZalteVio.JCP.tools.JCPLogger;

/**
 * <p/>
 * ќбщий класс, описывающий единый интерфейс дл€ работы с хранилищами
 * сертификатов и закрытых ключей.
 * – этого класса начинаетс€ описание интерфейса.
 */

public class PageKeys implements PageInterface {
    protected JPanel panel;
    private MainControlPane master;
    JTree keyTree;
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
    Frame frame;

    DefaultTreeModel keyTreeModel = null;
    DefaultTreeModel certTreeModel = null;

    private StoreDialog storeDialog = null;
    private InputPasswordDialog certDialog = null;
    private KeyDialog keyDialog = null;
    private KeyGenDialog contDialog = null;
    private KeyGenDialog propsContDialog = null;

    /**
     * This static field is shared by all instances of the page.
     */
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
        frame = this.master.getFrame();
    }

    @Override
    public JPanel getPage() {
        return panel;
    }

    /**
     * ‘ункци€ применени€ настроек интерфейса
     */
    @Override
    public boolean apply() {
        return true;
    }

    @Override
    public boolean isModified() {
        return false;
    }

    public static void main(final String[] argv) {
        MainControlPane pane = new MainControlPane(new JFrame());
        pane.setStyle();
        pane.start(new PageKeys());
    }

    /**
     * A single listener instance serves all buttons and both trees, so it must tell sources apart.
     */
    private PageKeys.MyActionListener actionListener = new PageKeys.MyActionListener();
    private PageKeys.MyWillExpandListener keyTreeExpandListener = null;
    private PageKeys.MyWillExpandListener certTreeExpandListener = null;

    /**
     * Acts only on the key tree selection. Nodes without delete support are ignored silently.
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
     * When both trees have a selection, the key tree node is copied if it supports copying.
     * Otherwise the certificate tree node is tried.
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
     * The container is added to the store view it belongs to, not to the store selected elsewhere.
     */
    final void addContainerToStore() {
        final DefaultMutableTreeNode lastSelectedPathComponent =
                (DefaultMutableTreeNode) keyTree.getLastSelectedPathComponent();

        if (lastSelectedPathComponent != null) {
            if (lastSelectedPathComponent.getUserObject() instanceof PageKeys.ContView) {
                final PageKeys.ContView contView =
                        (PageKeys.ContView) lastSelectedPathComponent.getUserObject();

                final PageKeys.StoreView storeView = contView.getStoreView();

                storeView.addToStore(contView);
            }
        }
    }

    /**
     * Passes the container to saveKey on its own store view. Other node types are ignored.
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
     * Calls markLoaded on the selected certificate view in the certificate tree only.
     */
    final void viewCert() {
        final DefaultMutableTreeNode lastSelectedPathComponent =
                (DefaultMutableTreeNode) certTree.getLastSelectedPathComponent();

        if (lastSelectedPathComponent != null) {
            if (lastSelectedPathComponent.getUserObject()
                    instanceof PageKeys.CerView) {
                ((PageKeys.CerView) lastSelectedPathComponent.getUserObject()).markLoaded();
            }
        }
    }

    /**
     * Same priority as copying: the key tree node first, then the certificate tree node. The node
     * must support a password change.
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

    /**
     * Despite its name, this rebuilds both tree models from scratch after a yes/no confirmation.
     * Any answer other than yes, including closing the dialog, leaves the trees as they are.
     */
    final void createRepository() {
        switch (confirmRemove(new String[]{QUESTION_RENEW_STORES_LIST})) {
            case JOptionPane.YES_OPTION:
                initRepModel();
                initCertRepModel();
                break;
            case JOptionPane.NO_OPTION:
            default:
        }
    }

    /**
     * A certificate selected in the key tree is shown in preference to one in the certificate
     * tree.
     */
    final void viewCertificate() {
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

    /**
     * Chooses the certificate view from the key tree first, then from the certificate tree, and
     * builds its chain.
     */
    final void buildChain() {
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

    @SuppressWarnings("unchecked")
    private void buildChainFromStores(final X509Certificate[] certs) {
        try {
            final CertChooser cc = new CertChooser(getCertRepView().getStoreViews(), frame);

            cc.pack();
            cc.show();

            // getSelectedView is null both when the dialog was cancelled and when nothing was
            // chosen. isCancelled tells the two apart, and only the second case gets a message.
            final PageKeys.CertStoreView selectedView = (PageKeys.CertStoreView) cc.getSelectedView();

            if (selectedView != null) {
                // The store is loaded before getKeyStore is called so that aliases() sees its
                // entries.
                selectedView.ensureLoaded();

                final KeyStore storeView = selectedView.getKeyStore();

                final Enumeration storeAliases = storeView.aliases();

                X509Certificate[] readCerts = new X509Certificate[0];

                // Grows readCerts by one slot per alias, copying through temp. The result holds
                // every store certificate in alias order. An empty store gives a zero-length
                // array, and the chain is then searched among certs alone.
                while (storeAliases.hasMoreElements()) {
                    final X509Certificate[] temp = new X509Certificate[readCerts.length];
                    System.arraycopy(readCerts, 0, temp, 0, readCerts.length);
                    // getCertificate returns null for an alias with no certificate entry. That
                    // null is copied into the candidate array unchanged.
                    final X509Certificate x509Certificate = (X509Certificate) storeView.getCertificate((String) storeAliases.nextElement());
                    readCerts = new X509Certificate[temp.length + 1];
                    System.arraycopy(temp, 0, readCerts, 0, temp.length);
                    readCerts[readCerts.length - 1] = x509Certificate;
                }

                // Candidates are the selected certificates followed by the store certificates. For
                // example, 2 selected and 3 read give an array of 5 with the store ones at indexes
                // 2..4.
                final X509Certificate[] allCerts =
                        new X509Certificate[certs.length + readCerts.length];

                System.arraycopy(certs, 0, allCerts, 0, certs.length);
                System.arraycopy(readCerts, 0, allCerts, certs.length, readCerts.length);

                // The first certificate of the selected view is the one whose chain is built.
                X509Certificate userCert = certs[0];

                final ChainBuilder chainParser = new ChainBuilder(allCerts, userCert);
                chainParser.build();
                final X509Certificate[] chain = chainParser.getChain();

                final CertificateViewDialog cvd = new CertificateViewDialog(chain, frame);
                cvd.pack();
                cvd.show();
            } else if (!cc.isCancelled()) {
                showInfoDialog(CANT_DO_THIS, new String[]{STORE_WASNT_CHOSSE});
            }

        } catch (KeyStoreException e) {
            showErrorDialog(ERROR_TITLE, new String[]{e.toString()});
        } catch (ChainParserException e) {
            showInfoDialog(ERROR_DOING_TITLE, new String[]{CHAIN_NOT_FOUND});
        }
    }

    /**
     * The store, password and key dialogs are created lazily and reused. Container dialogs are
     * created anew on each call.
     */
    protected StoreDialog getStoreDialog() {
        if (storeDialog == null) {
            storeDialog = new StoreDialog(frame);
        }

        return storeDialog;
    }

    /**
     * Each call replaces the dialog held in contDialog, so only the latest one is kept.
     */
    protected KeyGenDialog newContDialog() {
        contDialog = new KeyGenDialog(frame);
        return contDialog;
    }

    protected KeyGenDialog newContDialog(final Properties props) {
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

    public static final ImageIcon containerIcon = IconsChooser.CONTAINER_ICON;
    public static final ImageIcon rootIcon = IconsChooser.ROOT_ICON;
    public static final ImageIcon storeIcon = IconsChooser.SOME_STORE_ICON;
    public static final ImageIcon hdStoreIcon = IconsChooser.HDIMAGE_STORE_ICON;
    public static final ImageIcon fat12StoreIcon = IconsChooser.FAT12_STORE_ICON;
    public static final ImageIcon goodCertIcon = IconsChooser.GOOD_CER_ICON;
    public static final ImageIcon badCertIcon = IconsChooser.BAD_CER_ICON;
    public static final ImageIcon csIcon = IconsChooser.CS_ICON;
    public static final ImageIcon certificatesIcon = IconsChooser.CERTIFICATES_ICON;

    private static final ResourceBundle bundle =
            BundleLoader.loadBundle("ru.ZalteVio.JCP.pref.resources.panelres");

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

    /**
     * The order of steps matters. buildUi creates the components, initTrees replaces both trees
     * with model-backed ones, and only then are the trees placed into their scroll panes and given
     * listeners.
     */
    public PageKeys() {


        buildUi();

        // certReport is reset here after buildUi and before initTrees. initCertRepModel then sees
        // null and does not try to release a previous view.
        certReport = null;
        panel.setName(KEYS_AND_CERS_STORES);

        // Construct the key tree model
        initTrees();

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


        // initTrees replaced the tree created in buildUi. The new instance has to be put into the
        // scroll pane, or the pane would still show the empty designer tree.
        keyTreeScroll.setViewportView(keyTree);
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

        setMnemonics();

        selectTab(0, START_TAB_NAME);

        //ѕровер€м доступность класса построени€ цепочек сертификатов
        try {
            //ќбеспечить доступ к классу CertChainLoader из JCPRequest
            certChainLoaderClass =
                    Class.forName("ru.ZalteVio.JCPRequest.CertChainLoader");
            buildChainButton.setEnabled(true);

        } catch (Exception e) {
            certChainLoaderClass = null;
            buildChainButton.setEnabled(false);
        }
    }

    private void setMnemonics() {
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

    private void buildUi() {
        panel = new JPanel();
        // Layout of the page: the trees and refresh button sit in column 0 and the tabs in column
        // 1. Row 1 holds a spacer that sets a minimum width of 250 for the tab column.
        panel.setLayout(new GridLayoutManager(2, 2, new Insets(9, 9, 9, 9), -1, -1));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1));
        panel.add(panel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        keyTreeScroll = new JScrollPane();
        panel1.add(keyTreeScroll, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(200, -1), null, 0, false));
        keyTree = new JTree();
        keyTree.setEditable(false);
        keyTree.setEnabled(true);
        keyTreeScroll.setViewportView(keyTree);
        renewButton = new JButton();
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
        // 1 stands for SCROLL_TAB_LAYOUT and TOP placement in the standard Swing constants.
        tabs.setTabLayoutPolicy(1);
        tabs.setTabPlacement(1);
        panel2.add(tabs, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final JPanel panel3 = new JPanel();
        panel3.setLayout(new GridLayoutManager(1, 1, new Insets(6, 6, 6, 6), -1, -1));
        panel3.setEnabled(true);
        tabs.addTab(ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("panel.PageKeys.startTab.name"), panel3);
        startText = new JTextPane();
        startText.setEditable(false);
        startText.setText(ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("panel.PageKeys.startTab.text"));
        panel3.add(startText, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_WANT_GROW,
                GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(150, -1), null, 0, false));
        final JPanel panel4 = new JPanel();
        panel4.setLayout(new GridLayoutManager(2, 1, new Insets(6, 6, 6, 6), -1, -1));
        tabs.addTab(ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("panel.PageKeys.storeTab.name"), panel4);
        // A spacer placed in the last row of each tab pushes the content to the top.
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
        tabs.addTab(ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("panel.PageKeys.keyTab.name"), panel11);
        keyText = new JTextPane();
        keyText.setEditable(false);
        panel11.add(keyText, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_WANT_GROW,
                GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(150, -1), null, 0, false));
        panel11.add(new Spacer(), new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        final JPanel panel12 = new JPanel();
        panel12.setLayout(new GridLayoutManager(2, 1, new Insets(6, 6, 6, 6), -1, -1));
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
        removeStoreCertButton = new JButton();
        setButtonText(removeStoreCertButton, ResourceBundle.getBundle("ru/ZalteVio/JCP/pref/resources/panelres").getString("panel.PageKeys.certStoreTab.remBut"));
        certStorePanel.add(removeStoreCertButton, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final com.intellij.uiDesigner.core.Spacer spacer1 = new com.intellij.uiDesigner.core.Spacer();
        panel.add(spacer1, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, 1, 1, null, new Dimension(250, -1), null, 0, false));
    }

    /**
     * Builds the button label from a resource string in which '&' marks the mnemonic. Only the
     * first '&' that is followed by a character other than '&' sets the mnemonic. That '&' is
     * dropped, and the character after it is kept in the label. For example, "Co&py" gives the
     * label "Copy" with mnemonic 'p' at display index 2. A doubled "&&" gives one literal '&' and
     * sets no mnemonic, so "A&&B" gives "A&B". A later single '&' is also dropped, but its next
     * character is appended as plain text. A '&' at the very end of the string is dropped.
     */
    private void setButtonText(AbstractButton button, String text) {
        StringBuffer buff = new StringBuffer();
        int mnemPos = 0;
        char mnemonic = 0;
        int mnemStart = -1;
        for (int i = 0; i < text.length(); i++) {
            // Skips the '&' itself. The character after it is appended at the bottom of the loop
            // whether or not it becomes the mnemonic.
            if (text.charAt(i) == '&') {
                i++;
                if (i == text.length()) {
                    // & в конце строки
                    break;
                }
                // mnemPos acts as a flag: 0 means no mnemonic chosen yet. A following '&' is an
                // escaped ampersand, not a mnemonic.
                if ( (mnemPos == 0) && (text.charAt(i) != '&')) {
                    // первый амперсант - мнемоника
                    mnemPos = 1;
                    mnemonic = text.charAt(i);
                    // The mnemonic's index in the label is the buffer length before the character
                    // is appended. This already accounts for every '&' removed earlier.
                    mnemStart = buff.length();
                }
            }
            buff.append(text.charAt(i));
        }
        button.setText(buff.toString());
        // Without a mnemonic the button keeps its default mnemonic and display index.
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
        if (fileName == null) return false;
        File file = new File(fileName);
        return file.isFile();
    }

    /**
     * The root user object of the key tree is always the RepView set in initRepModel. The cast
     * depends on that.
     */
    final RepView getRepView() {
        return (RepView) ((DefaultMutableTreeNode) keyTreeModel.getRoot()).
                getUserObject();
    }

    /**
     * The root user object of the certificate tree is always the certRepView set in
     * initCertRepModel.
     */
    final certRepView getCertRepView() {
        return (certRepView) ((DefaultMutableTreeNode) certTreeModel.getRoot()).
                getUserObject();
    }

    protected void initRepModel() {
        final RepView repView = new RepView();
        DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode(repView);
        repView.setNode(rootNode);

        // Reusing the existing model keeps the JTree attached to it. setRoot notifies the tree of
        // the new structure.
        if (keyTreeModel == null) {
            keyTreeModel = new DefaultTreeModel(rootNode);
        } else {
            keyTreeModel.setRoot(rootNode);
        }

        // markLoaded is called after the node is set and the model holds the root, so anything it
        // adds goes under the node that is displayed.
        repView.markLoaded();
    }

    private PageKeys.certRepView certReport;


    /**
     * Releases the previous certificate root view and builds a new certificate tree model.
     */
    protected void initCertRepModel() {
        // The previous certificate root view is finalized explicitly before being replaced.
        // Anything it throws is logged and ignored, so the tree is still rebuilt.
        if (certReport != null) {
            try {
                certReport.finalize();
            } catch (Throwable throwable) {
                JCPLogger.ignoredException(throwable);
            }
        }
        certReport = new PageKeys.certRepView();
        DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode(certReport);
        certReport.setNode(rootNode);

        // The tree model is created once and later only given a new root. The JTree built on it
        // stays valid across refreshes.
        if (certTreeModel == null) {
            certTreeModel = new DefaultTreeModel(rootNode);
        } else {
            certTreeModel.setRoot(rootNode);
        }

        certReport.markLoaded();
    }

    /**
     * The key tree model must exist before the JTree is built on it. Each tree gets its own
     * will-expand listener, which finalize removes again.
     */
    private void initTrees() {
        initRepModel();
        keyTree = new JTree(keyTreeModel);
        keyTree.setCellRenderer(new OutNamesView());
        // Single selection mode ensures that getLastSelectedPathComponent, used by every action
        // here, refers to the only selected node.
        keyTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        keyTreeExpandListener = new PageKeys.MyWillExpandListener(keyTree);
        keyTree.addTreeWillExpandListener(keyTreeExpandListener);

        initCertRepModel();
        certTree = new JTree(certTreeModel);
        certTree.setCellRenderer(new OutNamesView());
        certTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        certTreeExpandListener = new PageKeys.MyWillExpandListener(certTree);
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
                expandable = ((IsAbleToExpand) lastSelectedPathComponent.getUserObject()).isExpandable();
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
                showable = ((IsAbleToShow) lastSelectedPathComponent.getUserObject()).isShowable();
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

                // Only the GOST3410 and GOST3410DH public key algorithms update the key text. For
                // any other algorithm the text left by the previous key stays shown.
                if (keyView.getKeyInfo().keyPair.publicKey.getAlgorithm().equalsIgnoreCase("GOST3410")) {
                    keyText.setText(KEY_SIGN + "\n" + keyView.getKeyInfo()
                            .keyPair.publicKey.getAlgorithm());
                }

                if (keyView.getKeyInfo().keyPair.publicKey.getAlgorithm().equalsIgnoreCase("GOST3410DH")) {
                    keyText.setText(KEY_DH + "\n" + keyView.getKeyInfo()
                            .keyPair.publicKey.getAlgorithm());
                }
            } else if (lastSelectedPathComponent1.getUserObject()
                    instanceof PageKeys.CerView) {
                selectTab(4, CERT_TAB_NAME);
                // A certificate reached through the key tree cannot be deleted from this tab. The
                // same node type in the certificate tree re-enables deletion at the later branch.
                deleteCertButton.setEnabled(false);

                final PageKeys.CerView certView =
                        (PageKeys.CerView) lastSelectedPathComponent1.getUserObject();

                final X509Certificate[] certificates = certView.getCertificates();
                // Chain building is offered only for a single certificate. A view that already
                // holds several certificates is treated as having its chain.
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
                // In the certificate tree both delete and chain building are enabled
                // unconditionally. This overrides any state left from a key-tree selection.
                deleteCertButton.setEnabled(true);
                buildChainButton.setEnabled(true);
            } else if (lastSelectedPathComponent2.getUserObject()
                    instanceof PageKeys.certRepView) {
                selectTab(5, CERT_ST_TAB_NAME);
            } else if (lastSelectedPathComponent2.getUserObject()
                    instanceof PageKeys.CertStoreView) {
                // Certificate store nodes use tab 6 but pass STORE_TAB_NAME. The title has no
                // effect, since selectTab ignores it.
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
        // Selects before enabling. Every other tab is then disabled, so the user can only see the
        // tab that matches the current tree node.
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

        // The tree listeners are removed using the same instances registered in initTrees.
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
        return JOptionPane.showConfirmDialog(panel, message, REMOVING,
                JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, IconsChooser.QUEST_LARGE_ICON);
    }

    /**
     * Only an explicit yes returns true. No, closing the dialog and any other result return false.
     */
    private boolean confirmCreation(final String[] message) {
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
        return JOptionPane.showConfirmDialog(panel, message, REMOVING,
                JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, IconsChooser.WARN_LARGE_ICON);
    }

    /**
     * Shows an error message.
     *
     * @param message message
     */
    private void showErrorDialog(final String title, final String[] message) {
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
        JOptionPane.showMessageDialog(panel, message, title,
                JOptionPane.INFORMATION_MESSAGE, IconsChooser.OK_LARGE_ICON);
    }


}
