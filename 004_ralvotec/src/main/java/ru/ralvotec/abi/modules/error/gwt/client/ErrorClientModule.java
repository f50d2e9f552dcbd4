/*
 * Registers the error module with the workspace. It puts the injected error notification item into
 * the status site, registers the error extension point group, and plugs the default
 * unhandled-exception extender into that group. The workspace calls these contribution methods.
 * contributeExtensions looks the group up by class, so it depends on the group that
 * contributeExtensionPoints registers under the same class.
 */
package ru.ralvotec.abi.modules.error.gwt.client;

import com.sencha.gxt.core.client.util.Margins;

import javax.inject.Inject;

import org.jboss.errai.ioc.client.api.EntryPoint;

import ru.ralvotec.abi.modules.error.ErrorConstants;
import ru.ralvotec.abi.modules.error.gwt.client.extensions.DefaultUnhandledExceptionExtender;
import ru.ralvotec.abi.modules.error.gwt.client.extensions.ErrorExtensions;
import ru.ralvotec.abi.modules.error.gwt.client.extensions.points.ErrorExtensionPoints;
import ru.ralvotec.abi.workspace.extensions.ExtensionPointsManager;
import ru.ralvotec.abi.workspace.extensions.ExtensionsManager;
import ru.ralvotec.abi.workspace.extensions.HasExtensionPoints;
import ru.ralvotec.abi.workspace.extensions.HasExtensions;
import ru.ralvotec.abi.workspace.gwt.client.BaseModule;
import ru.ralvotec.abi.workspace.gwt.client.MappedContribution;
import ru.ralvotec.abi.workspace.gwt.client.SiteItem;
import ru.ralvotec.abi.workspace.gwt.client.SiteItemLayoutData;
import ru.ralvotec.abi.workspace.gwt.client.Workspace;

@EntryPoint
public class ErrorClientModule extends BaseModule implements HasExtensionPoints, HasExtensions {
    @Inject
    private ErrorsNotificationSiteItem notificationsSiteItem;

    @Override
    public String getId() {
        return ErrorConstants.MODULE_ID;
    }

    @Override
    public void contributeSiteItems(MappedContribution<String, SiteItem> contribution)
    {
        // Fixes the notification item at 24 by 30 with a 3-pixel top margin; GXT margins run top,
        // right, bottom, left, so top is the only non-zero side.
        SiteItemLayoutData siteItemLayoutData = new SiteItemLayoutData();
        siteItemLayoutData.setWidth(24);
        siteItemLayoutData.setHeight(30);
    	siteItemLayoutData.setMargins(new Margins(3,0,0,0));
        notificationsSiteItem.setSiteItemLayoutData(siteItemLayoutData);
        // Keyed by the Status site name; the details dialog looks the item up under this same site
        // to clear it.
        contribution.add(Workspace.Sites.Status.name(), notificationsSiteItem);
    }

    @Override
    public void contributeExtensionPoints(ExtensionPointsManager extensionPointsManager)
    {
        extensionPointsManager.registerExtesionPointsGroup(new ErrorExtensionPoints(), new ErrorExtensions());
    }

    @Override
    public void contributeExtensions(ExtensionsManager extensions)
    {
        // Uses the group registered in contributeExtensionPoints, found through the same
        // ErrorExtensionPoints class.
        extensions.pointsGroup(ErrorExtensionPoints.class).registerUnhandledExceptionExtender(new DefaultUnhandledExceptionExtender());
    }
}
