/*
 * Supplies the registries screen for the section with the class id below, once the base class
 * accepts it. Each call builds a new RegistriesView, and both arguments are ignored.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.client.services.impl;

import com.google.gwt.user.client.ui.Widget;

import ru.ralvotec.abi.gateway.core.model.Section;
import ru.ralvotec.abi.workspace.gwt.client.ioc.annotations.Service;

@Service
public class RegistrySectionProvider extends BaseConfiguratorSectionViewProvider {

    @Override
    public Widget getView(Section section, String siteItemId) {
        return new RegistriesView();
    }

    @Override
    protected String getSectionClsid() {
        return "{BF011912-27D9-11D4-A493-0000E8D9CBDB}";
    }

}
