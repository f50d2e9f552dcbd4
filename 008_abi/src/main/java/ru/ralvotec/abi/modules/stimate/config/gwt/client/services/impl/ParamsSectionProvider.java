/*
 * Supplies the parameters view for the section with the class id below, once the base class
 * accepts it. Each call builds a new ParamsView, and both arguments are ignored.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.client.services.impl;

import com.google.gwt.user.client.ui.Widget;

import ru.ralvotec.abi.gateway.core.model.Section;
import ru.ralvotec.abi.modules.stimate.config.gwt.client.views.params.ParamsView;
import ru.ralvotec.abi.workspace.gwt.client.ioc.annotations.Service;

@Service
public class ParamsSectionProvider extends BaseConfiguratorSectionViewProvider {

    @Override
    public Widget getView(Section section, String siteItemId) {
        return new ParamsView();
    }

    @Override
    protected String getSectionClsid() {
        return "{003ADE80-8149-4CA2-B028-35ADF600D183}";
    }

}
