/*
 * Specialises the license input dialog so that both the factory method and getLicense build a
 * License from the entered user name, organization and ID.
 */
package ru.ZalteVio.JCP.ControlPane;

import java.awt.Frame;

import ru.ZalteVio.JCP.tools.AbstractLicense;
import ru.ZalteVio.JCP.tools.License;

public class LicenseInputDialog extends InputLicense {
    public LicenseInputDialog() {
    }

    public LicenseInputDialog(Frame owner) {
        super(owner);
    }

    protected AbstractLicense newLicense(
        String userName,
        String organization,
        String id) {
        return new License(userName, organization, id);
    }

    /**
     * Builds a new License from the current field values on each call, without going through
     * newLicense.
     */
    public AbstractLicense getLicense() {
        return new License(
            getUserName(),
            getOrgName(),
            getID());

    }

    public static void main(String[] args) {
        InputLicense dialog = new LicenseInputDialog(null);
        dialog.pack();
        dialog.setVisible(true);
        System.exit(0);
    }
}
