/*
 * Supplies the documents configuration view for the section with the class id below, once the base
 * class accepts it. Each call builds a new view bound to the given section, and siteItemId is
 * unused.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.client.services.impl;

import com.google.gwt.user.client.ui.Widget;

import ru.ralvotec.abi.gateway.core.model.Section;
import ru.ralvotec.abi.modules.stimate.config.gwt.client.views.DocumentsConfigView;
import ru.ralvotec.abi.workspace.gwt.client.ioc.annotations.Service;

@Service
public class DocumentsConfigSectionViewProvider extends BaseConfiguratorSectionViewProvider {

    @Override
    public Widget getView(Section section, String siteItemId) {
        return new DocumentsConfigView(section);
    }

    @Override
    protected String getSectionClsid() {
        return "{28310E52-82FA-11D4-A51F-0000E8D9CBDB}";
    }

}
