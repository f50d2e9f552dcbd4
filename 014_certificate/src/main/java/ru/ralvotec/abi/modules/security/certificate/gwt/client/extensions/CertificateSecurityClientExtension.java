/*
 * Security UI extension for users of type "certificate", with a caption passed to the super
 * constructor. It builds a new CertificateUserDetailsEditor on each call, uses the module's
 * certificate icon and shows a user by name alone. It returns null for the group editor, the group
 * form and the account confirmation view, and supportsUnlink returns false.
 */
package ru.ralvotec.abi.modules.security.certificate.gwt.client.extensions;

import com.google.gwt.resources.client.ImageResource;

import ru.ralvotec.abi.modules.security.certificate.gwt.client.resources.CertificateClientResources;
import ru.ralvotec.abi.modules.security.certificate.gwt.client.views.CertificateUserDetailsEditor;
import ru.ralvotec.abi.modules.security.gwt.client.extensions.AbstractSecurityClientExtension;
import ru.ralvotec.abi.modules.security.gwt.client.views.GroupDetailsEditor;
import ru.ralvotec.abi.modules.security.gwt.client.views.GroupDetailsForm;
import ru.ralvotec.abi.modules.security.gwt.client.views.UserDetailsEditor;
import ru.ralvotec.abi.modules.security.gwt.client.views.account.assign.UserAccountConfirmationView;
import ru.ralvotec.abi.modules.security.model.UserInfo;

public class CertificateSecurityClientExtension extends AbstractSecurityClientExtension {

    public CertificateSecurityClientExtension() {
        super("Ключ ЭП", "certificate");
    }

    @Override
    public UserDetailsEditor getUserDetailsEditor() {
        // Unlike the provider in CertificateClientModule, which reuses one cached editor, this
        // creates a new editor on every call.
        return new CertificateUserDetailsEditor();
    }

    @Override
    public GroupDetailsEditor getGroupDetailsEditor() {
        return null;
    }

    @Override
    public GroupDetailsForm getGroupDetailsForm() {
        return null;
    }

    @Override
    public ImageResource getIcon() {
        return CertificateClientResources.$.certificate();
    }

    @Override
    public String formatUserName(UserInfo value) {
        // Only the name is used. A null value throws NullPointerException here.
        return value.getName();
    }

    @Override
    public UserAccountConfirmationView getUserAccountConfirmationView() {
        return null;
    }

    @Override
    public boolean supportsUnlink() {
        return false;
    }
}
