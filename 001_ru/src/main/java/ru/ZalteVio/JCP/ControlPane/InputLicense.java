/*
 * Collects a user name, an organization and a serial number for a licence in a three-row form, and
 * records whether OK closed it. Subclasses supply the licence objects through newLicense and
 * getLicense. OK sets the flag and disposes the window. Cancel and the window's close button go to
 * listener objects that receive this dialog, and the default close operation is disabled so that
 * closing the window is left to that listener.
 */
package ru.ZalteVio.JCP.ControlPane;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import ru.ZalteVio.JCP.tools.AbstractLicense;

/**
 * Licence entry dialog: user, organization and serial number. The entered licence is checked
 * when it is stored.
 */
public abstract class InputLicense extends JCPDialog {

    private final JTextField userField = new JTextField(30);
    private final JTextField orgField = new JTextField(30);
    private final JTextField idField = new JTextField(30);
    /**
     * Only the OK button's action sets this to true; every other way out leaves it false.
     */
    private boolean ok = false;

    public InputLicense() {
        this(null);
    }

    public InputLicense(Frame owner) {
        super("InputLicense", owner, resources.getString("license.input.title"));
        // GridLayout fills row by row, so adding a label and then its field puts each pair on one
        // row of the 3 x 2 grid.
        JPanel fields = new JPanel(new GridLayout(3, 2, 4, 4));
        fields.add(new JLabel(resources.getString("OwnerLabel")));
        fields.add(userField);
        fields.add(new JLabel(resources.getString("OrganLabel")));
        fields.add(orgField);
        fields.add(new JLabel(resources.getString("SerialLabel")));
        fields.add(idField);

        JButton okButton = new JButton(resources.getString("button.ok"));
        // The lambda does not look at the fields. It only marks the dialog as accepted before
        // closing it.
        okButton.addActionListener(e -> {
            ok = true;
            dispose();
        });
        JButton cancelButton = new JButton(resources.getString("button.cancel"));
        cancelButton.addActionListener(new LicenseCloseListener(this));
        JPanel buttons = new JPanel();
        buttons.add(okButton);
        buttons.add(cancelButton);

        JPanel main = new JPanel(new BorderLayout(4, 4));
        main.add(fields, BorderLayout.CENTER);
        main.add(buttons, BorderLayout.SOUTH);
        setContentPane(main);
        getRootPane().setDefaultButton(okButton);
        // DO_NOTHING_ON_CLOSE stops Swing from hiding or disposing the window by itself, so the
        // window listener added next decides what closing does.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new LicenseWindowCloser(this));
    }

    /** A licence made from the given values. */
    protected abstract AbstractLicense newLicense(String userName, String organization, String id);

    /** The licence the dialog fields describe. */
    public abstract AbstractLicense getLicense();

    /** Whether the dialog was closed with OK. */
    public boolean isOk() {
        return ok;
    }

    public String getUserName() {
        // Values are trimmed on read, so leading or trailing spaces never reach callers. The
        // setters store text exactly as given.
        return userField.getText().trim();
    }

    public void setUserName(String userName) {
        userField.setText(userName);
    }

    public String getOrgName() {
        return orgField.getText().trim();
    }

    public void setOrgName(String orgName) {
        orgField.setText(orgName);
    }

    public String getID() {
        return idField.getText().trim();
    }
}
