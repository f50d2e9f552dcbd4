package ru.ZalteVio.JCP.ControlPane;

import java.awt.BorderLayout;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import ru.ZalteVio.Crypto.CryptoProvider;
import ru.ZalteVio.JCP.JCP;
import ru.ZalteVio.JCP.ControlPane.images.IconsChooser;
import ru.ZalteVio.JCP.pref.BundleLoader;
import ru.ZalteVio.JCP.tools.JCPLogger;

/**
 * The JCP control panel: a frame with one tab per page (the classes of MainControlPaneConfig) and
 * OK / Cancel / Apply buttons that store the pages' changes.
 */
public class MainControlPane {

    private static final ResourceBundle resources =
        BundleLoader.getBundle("ru.ZalteVio.JCP.pref.resources.panelres");

    private static JFrame frame;

    private final JTabbedPane tabs = new JTabbedPane();
    private final List<PageInterface> pages = new ArrayList<PageInterface>();
    private final JButton applyButton = new JButton(resources.getString("button.apply"));

    public MainControlPane(JFrame owner) {
        frame = owner;
        ActiveWindowHolder.setWindow(owner);
    }

    /** The frame of the panel. */
    public static JFrame getFrame() {
        return frame;
    }

    /** Sets the system look and feel (kept when it cannot be set). */
    public static void setStyle() {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            JCPLogger.ignoredException(e);
        }
    }

    /**
     * Sets the mnemonic of a button or label from the first character of a resource.
     * A missing resource leaves the component without one.
     */
    public static void setMnemonic(ResourceBundle bundle, String key, JComponent component) {
        String value;
        try {
            value = bundle.getString(key);
        } catch (java.util.MissingResourceException e) {
            return;
        }
        if (value.length() == 0) {
            return;
        }
        int code = KeyEvent.getExtendedKeyCodeForChar(value.charAt(0));
        if (component instanceof AbstractButton) {
            ((AbstractButton) component).setMnemonic(code);
        } else if (component instanceof JLabel) {
            ((JLabel) component).setDisplayedMnemonic(code);
        }
    }

    /** A page reports a change: Apply becomes available. */
    public void setModification() {
        applyButton.setEnabled(true);
    }

    private boolean applyAll() {
        boolean ok = true;
        for (PageInterface page : pages) {
            if (page.isModified()) {
                ok &= page.apply();
            }
        }
        applyButton.setEnabled(!ok);
        return ok;
    }

    /** Shows the panel with the given pages. */
    public void start(PageInterface... newPages) {
        for (PageInterface page : newPages) {
            page.setMaster(this);
            pages.add(page);
            tabs.addTab(page.getPage().getName(), page.getPage());
        }
        JButton ok = new JButton(resources.getString("button.ok"));
        ok.addActionListener(e -> {
            if (applyAll()) {
                frame.dispose();
            }
        });
        JButton cancel = new JButton(resources.getString("button.cancel"));
        cancel.addActionListener(e -> frame.dispose());
        applyButton.setEnabled(false);
        applyButton.addActionListener(e -> applyAll());
        JPanel buttons = new JPanel();
        buttons.add(ok);
        buttons.add(cancel);
        buttons.add(applyButton);

        frame.setTitle(resources.getString("panel.title"));
        frame.setIconImage(IconsChooser.LOGOTIP_SMALL_ICON.getImage());
        frame.getContentPane().add(tabs, BorderLayout.CENTER);
        frame.getContentPane().add(buttons, BorderLayout.SOUTH);
        frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                ActiveWindowHolder.setWindow((JFrame) null);
            }
        });
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    /**
     * Registers the JCP and Crypto providers and opens the panel with the configured pages; a page
     * that cannot be loaded is reported and skipped.
     */
    public static void main(String[] args) {
        // the pages open key stores and generate keys through the toolkit's providers
        Security.addProvider(new JCP());
        Security.addProvider(new CryptoProvider());
        setStyle();
        MainControlPane pane = new MainControlPane(new JFrame());
        List<PageInterface> loaded = new ArrayList<PageInterface>();
        for (String className : MainControlPaneConfig.getConfig().getClasses()) {
            try {
                loaded.add((PageInterface) Class.forName(className).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
                JCPLogger.error(className + ": " + e, e);
                JOptionPane.showMessageDialog(null, className + ": " + e,
                    resources.getString("error.doing.title"), JOptionPane.ERROR_MESSAGE);
            }
        }
        pane.start(loaded.toArray(new PageInterface[0]));
    }
}
