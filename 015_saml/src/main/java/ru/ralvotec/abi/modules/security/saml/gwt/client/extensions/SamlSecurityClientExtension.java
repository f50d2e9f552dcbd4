/*
 * Describes the SAML authenticator to the security client, using a fixed display label, the "saml"
 * type id and the bundle's SAML icon. The same fixed label is shown as the user name for every
 * user. It provides no user, group or account-confirmation views, returning null from each of
 * those getters, and it reports that unlinking is supported.
 */
package ru.ralvotec.abi.modules.security.saml.gwt.client.extensions;

import com.google.gwt.resources.client.ImageResource;

import ru.ralvotec.abi.modules.security.gwt.client.extensions.AbstractSecurityClientExtension;
import ru.ralvotec.abi.modules.security.gwt.client.views.GroupDetailsEditor;
import ru.ralvotec.abi.modules.security.gwt.client.views.GroupDetailsForm;
import ru.ralvotec.abi.modules.security.gwt.client.views.UserDetailsEditor;
import ru.ralvotec.abi.modules.security.gwt.client.views.account.assign.UserAccountConfirmationView;
import ru.ralvotec.abi.modules.security.model.UserInfo;
import ru.ralvotec.abi.modules.security.saml.gwt.client.resources.SamlClientResources;
import ru.ralvotec.abi.modules.security.saml.model.SamlConfigModel;

public class SamlSecurityClientExtension extends AbstractSecurityClientExtension {
    public SamlSecurityClientExtension() {
        // The second argument, "saml", is the authenticator type that the logout handler and the
        // menu extender compare against.
        super("SAML: Единая точка входа", SamlConfigModel.ID);
    }

    @Override
    public UserDetailsEditor getUserDetailsEditor() {
        return null;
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
        return SamlClientResources.$.saml();
    }

    @Override
    public String formatUserName(UserInfo value) {
        return "SAML: Единая точка входа";
    }

    @Override
    public UserAccountConfirmationView getUserAccountConfirmationView() {
        return null;
    }

    @Override
    public boolean supportsUnlink() {
        return true;
    }
}
