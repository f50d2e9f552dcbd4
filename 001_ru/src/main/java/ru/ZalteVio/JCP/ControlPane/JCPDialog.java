package ru.ZalteVio.JCP.ControlPane;

import java.awt.Frame;
import java.util.ResourceBundle;

import javax.swing.JDialog;

import ru.ZalteVio.JCP.pref.BundleLoader;

/**
 * Base of the control panel dialogs: a named dialog with the panel resources.
 */
public class JCPDialog extends JDialog {

    /** Panel resources (also available as <code>b</code>). */
    protected static final ResourceBundle resources =
        BundleLoader.getBundle("ru.ZalteVio.JCP.pref.resources.panelres");
    protected static final ResourceBundle b = resources;

    public JCPDialog() {
        super((Frame) null);
    }

    public JCPDialog(Frame owner) {
        super(owner);
    }

    /**
     * @param name  component name of the dialog
     * @param owner owner frame, may be null
     * @param title title of the dialog
     */
    public JCPDialog(String name, Frame owner, String title) {
        super(owner, title);
        setName(name);
    }
}
