/*
 * Supplies the reports configuration view for the section with the class id below, once the base
 * class accepts it. Each call builds a new view bound to the given section, and siteItemId is
 * unused.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.client.services.impl;

import com.google.gwt.user.client.ui.Widget;

import ru.ralvotec.abi.gateway.core.model.Section;
import ru.ralvotec.abi.modules.stimate.config.gwt.client.views.reports.ReportsConfigView;
import ru.ralvotec.abi.workspace.gwt.client.ioc.annotations.Service;

@Service
public class ReportsConfigSectionViewProvider extends BaseConfiguratorSectionViewProvider {

    @Override
    public Widget getView(Section section, String siteItemId) {
        return new ReportsConfigView(section);
    }

    @Override
    protected String getSectionClsid() {
        return "{DD36FCC6-7F05-4792-84CE-D53738D35A9B}";
    }

}
