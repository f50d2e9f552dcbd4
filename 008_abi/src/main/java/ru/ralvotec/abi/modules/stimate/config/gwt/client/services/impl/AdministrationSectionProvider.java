/*
 * Supplies the administration view for the configurator section whose class id is returned below,
 * while the base class decides acceptance.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.client.services.impl;

import com.google.gwt.user.client.ui.Widget;

import ru.ralvotec.abi.gateway.core.model.Section;
import ru.ralvotec.abi.modules.stimate.config.gwt.client.views.admin.AdministrationView;
import ru.ralvotec.abi.workspace.gwt.client.ioc.annotations.Service;

@Service
public class AdministrationSectionProvider extends BaseConfiguratorSectionViewProvider {

    @Override
    public Widget getView(Section section, String siteItemId) {
        // A new view is built on every call; neither section nor siteItemId is used.
        return new AdministrationView();
    }

    @Override
    protected String getSectionClsid() {
        return "{D8C2A6A0-8FA8-11D4-A4C6-008048DEC2B9}";
    }

}
