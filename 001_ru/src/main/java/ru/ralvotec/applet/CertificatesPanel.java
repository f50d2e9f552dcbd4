/*
 * Lets the user pick a signing key. The combo box lists the key store names from KeyStoreConfig.
 * Each change of selection, and each press of the refresh button, refills the list with those
 * aliases of the chosen store that are key entries with an X.509 certificate. The list model is
 * the state that reload and sign share. Pressing the sign button bundles the chosen store name,
 * alias and certificate into a SignEvent for the handler given to the constructor; no signing
 * happens in this class.
 */
package ru.ralvotec.applet;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import ru.ZalteVio.JCP.JCP;
import ru.ZalteVio.JCP.KeyStore.KeyStoreConfig;
import ru.ralvotec.crypto.Util;

/**
 * Панель выбора сертификата для подписи: хранилище ключей JCP и список его ключей
 * с сертификатами. Кнопка "Подписать" передаёт выбранные хранилище, псевдоним
 * и сертификат обработчику {@link SignHandler}.
 */
public class CertificatesPanel extends JPanel {
    private static final long serialVersionUID = 1L;

    /**
     * Used only as the parent component of the error and prompt dialogs.
     */
    private final Component owner;
    private final SignHandler handler;
    private final JComboBox<String> stores;
    private final DefaultListModel<Entry> certificates = new DefaultListModel<Entry>();
    private final JList<Entry> list = new JList<Entry>(certificates);

    /** Ключ хранилища: псевдоним и его сертификат. */
    private static class Entry {
        final String alias;
        final X509Certificate certificate;

        Entry(String alias, X509Certificate certificate) {
            this.alias = alias;
            this.certificate = certificate;
        }

        @Override
        public String toString() {
            // Uses the full subject DN whenever Util.getSubjectCommonName throws for any reason.
            // The expiry date is printed with the pattern dd.MM.yyyy.
            String name;
            try {
                name = Util.getSubjectCommonName(certificate);
            } catch (Exception e) {
                name = certificate.getSubjectX500Principal().getName();
            }
            return name + " (" + alias + "), действителен до "
                    + new SimpleDateFormat("dd.MM.yyyy").format(certificate.getNotAfter());
        }
    }

    public CertificatesPanel(Component owner, SignHandler handler) {
        super(new BorderLayout());
        this.owner = owner;
        this.handler = handler;

        // getNames returns plain objects, so each is turned into text with String.valueOf. reload
        // later passes these strings directly to KeyStore.getInstance as store types.
        Vector<String> names = new Vector<String>();
        for (Object name : KeyStoreConfig.getNames()) {
            names.add(String.valueOf(name));
        }
        stores = new JComboBox<String>(names);
        // The listener is added only after the combo box is built with its first name already
        // selected, so the reload call at the end of the constructor is what fills the list at
        // startup.
        stores.addActionListener(e -> reload());

        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
        top.add(new JLabel("Хранилище:"));
        top.add(stores);
        JButton refresh = new JButton("Обновить");
        refresh.addActionListener(e -> reload());
        top.add(refresh);
        add(top, BorderLayout.NORTH);

        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The plain renderer shows each Entry through its toString.
        list.setCellRenderer(new DefaultListCellRenderer());
        add(new JScrollPane(list), BorderLayout.CENTER);

        JPanel bottom = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton sign = new JButton("Подписать");
        sign.addActionListener(e -> sign());
        bottom.add(sign);
        add(bottom, BorderLayout.SOUTH);

        reload();
    }

    /** Перечитывает ключи выбранного хранилища. */
    private void reload() {
        // The list is cleared first, so a failing or empty store never shows the previous store's
        // keys. A null selection, which happens when no store names are configured, also ends with
        // an empty list.
        certificates.clear();
        String store = (String) stores.getSelectedItem();
        if (store == null) {
            return;
        }
        try {
            KeyStore keyStore = KeyStore.getInstance(store, JCP.PROVIDER_NAME);
            // No stream and no password are passed; what load(null, null) opens is decided by the
            // provider's KeyStore of that type.
            keyStore.load(null, null);
            for (Enumeration<String> aliases = keyStore.aliases(); aliases.hasMoreElements(); ) {
                String alias = aliases.nextElement();
                Certificate cert = keyStore.getCertificate(alias);
                // Trusted-certificate entries and certificates that are not X.509 are skipped, so
                // every Entry has a key-entry alias and a non-null X509Certificate.
                if (keyStore.isKeyEntry(alias) && cert instanceof X509Certificate) {
                    certificates.addElement(new Entry(alias, (X509Certificate) cert));
                }
            }
        } catch (Exception e) {
            System.out.println("Не удалось прочитать хранилище [" + store + "]: " + e.getMessage());
            // Entries added before the failure stay in the list, because the loop adds them one at
            // a time.
            JOptionPane.showMessageDialog(owner, new String[]{"Не удалось прочитать хранилище " + store, String.valueOf(e.getMessage())},
                    "Ошибка", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void sign() {
        Entry entry = list.getSelectedValue();
        if (entry == null) {
            JOptionPane.showMessageDialog(owner, "Выберите сертификат для подписи.", "Подпись",
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // The store name is read again from the combo box when the button is pressed. It belongs
        // with the listed entries because any change of selection reloads the list.
        handler.onSignEvent(new SignEvent((String) stores.getSelectedItem(), entry.alias, entry.certificate));
    }
}
