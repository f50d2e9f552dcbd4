/*
 * Client entry-point module that connects the stimate security features to the workspace through
 * its contribution hooks. contributeExtensions registers editors and extensions with the security,
 * workspace defaults and certificate authentication extension points. contributeNavigation and
 * contributeSiteItems add a navigation item and the help toolbar item, and initialize then moves
 * the security navigation node under the administration item when one exists. The user details
 * editor is the only state, created lazily and shared across calls.
 */
package ru.ralvotec.abi.modules.stimate.security.gwt.client;

import com.sencha.gxt.core.client.Style;

import org.jboss.errai.ioc.client.api.EntryPoint;

import ru.ralvotec.abi.modules.defaults.gwt.client.extensions.WorkspaceDefaultsExtensionPoints;
import ru.ralvotec.abi.modules.security.certificate.gwt.client.extensions.CertificateAuthnExtensionPoints;
import ru.ralvotec.abi.modules.security.gwt.client.extensions.SecurityClientExtensionPoints;
import ru.ralvotec.abi.modules.security.gwt.client.views.GroupDetailsEditor;
import ru.ralvotec.abi.modules.security.gwt.client.views.UserDetailsEditor;
import ru.ralvotec.abi.modules.security.gwt.client.views.UserPermissionsEditor;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.StimateNavigationUtils;
import ru.ralvotec.abi.modules.stimate.security.gwt.client.extensions.StimateCertificateAuthnClientExtension;
import ru.ralvotec.abi.modules.stimate.security.gwt.client.extensions.StimateSecurityClientExtension;
import ru.ralvotec.abi.modules.stimate.security.gwt.client.extensions.StimateSecurityUserMenuExtender;
import ru.ralvotec.abi.modules.stimate.security.gwt.client.views.StimateUserDetailsEditor;
import ru.ralvotec.abi.modules.stimate.security.gwt.client.views.StimateUserPermissionsEditor;
import ru.ralvotec.abi.modules.stimate.security.gwt.client.views.StimateUsersGroupEditor;
import ru.ralvotec.abi.workspace.extensions.ExtensionsManager;
import ru.ralvotec.abi.workspace.extensions.HasExtensions;
import ru.ralvotec.abi.workspace.gwt.client.BaseModule;
import ru.ralvotec.abi.workspace.gwt.client.MappedContribution;
import ru.ralvotec.abi.workspace.gwt.client.SiteItem;
import ru.ralvotec.abi.workspace.gwt.client.SiteItemLayoutData;
import ru.ralvotec.abi.workspace.gwt.client.Workspace;
import ru.ralvotec.abi.workspace.gwt.client.navigation.Navigation;
import ru.ralvotec.abi.workspace.gwt.client.navigation.NavigationItem;

@EntryPoint
public class StimateSecurityClientModule extends BaseModule implements HasExtensions
{
    /**
     * Filled by getUserDetailsEditor on the first request for stimate user details and null until
     * then.
     */
    private UserDetailsEditor userDetailsEditor;

    @Override
    public String getId()
    {
        return "stimate.security";
    }

    @Override
    public void contributeExtensions(ExtensionsManager extensions)
    {
        extensions
                .pointsGroup(SecurityClientExtensionPoints.class)
                .registerUserDetailsEditorProvider(details ->
                {
                    // Returning null for details not of type stimate means this provider supplies
                    // no editor for those users.
                    if (!details.hasType("stimate"))
                        return null;

                    return getUserDetailsEditor();
                })
                .registerUserpermissionsEditorProvider(details ->
                {
                    if (!details.hasType("stimate"))
                        return null;
                    // Unlike the details editor, a new permissions editor is built on every call.
                    return new StimateUserPermissionsEditor();
                })
                .registerGroupDetailsEditorProvider( summary -> {
                    // Group editors use the same stimate type test, checked on the summary's type,
                    // and are also built fresh on each call.
                    return summary.getType().equals("stimate") ? new StimateUsersGroupEditor()  : null;
                } )
                .registerSecurityExtension(StimateSecurityClientExtension::new);

        extensions
                .pointsGroup(WorkspaceDefaultsExtensionPoints.class)
                .registerUserMenuExtender(new StimateSecurityUserMenuExtender());

        extensions
                .pointsGroup(CertificateAuthnExtensionPoints.class)
                .registerCertificateAuthnExtension(StimateCertificateAuthnClientExtension::new);
    }

    @Override
    public void contributeNavigation(MappedContribution<String, NavigationItem> contribution)
    {
        NavigationItem ni = new NavigationItem(getId(), "Смета");
        // The item goes under the security key and is flagged to hide itself when empty.
        ni.setHideIfEmty(true);
        contribution.add("security", ni);
    }

    @Override
    public void contributeSiteItems(MappedContribution<String, SiteItem> contribution)
    {
        HelpContextSiteItem item = new HelpContextSiteItem();

        SiteItemLayoutData layoutData = new SiteItemLayoutData();
        // Right alignment in the layout data puts the help item on the right side of the main menu
        // site.
        layoutData.setHorizontalAlignment(Style.HorizontalAlignment.RIGHT);

        item.setSiteItemLayoutData(layoutData);

        contribution.add(Workspace.Sites.MainMenu.name(), item);
    }

    @Override
    public void initialize()
    {
        // The security node is reparented only when an administration item is found. findById's
        // result is used without a null check, so a node with id security must already be in the
        // model by this point.
        NavigationItem parent = StimateNavigationUtils.findAdministrationNavigationItem();
        if ( parent != null )
        {
            Navigation.getModel().findById("security").setParent(parent);
        }
    }

    private UserDetailsEditor getUserDetailsEditor()
    {
        // Because of this lazy creation, one StimateUserDetailsEditor instance serves every
        // stimate user details request for the life of this module.
        if ( userDetailsEditor == null )
        {
            userDetailsEditor = new StimateUserDetailsEditor();
        }
        return userDetailsEditor;
    }
}
