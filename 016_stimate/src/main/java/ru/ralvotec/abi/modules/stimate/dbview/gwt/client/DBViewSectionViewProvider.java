/*
 * Lets the section view lookup open the database view: accepts matches one fixed class id, and
 * getView then builds a new DBView for that section and site item.
 */
package ru.ralvotec.abi.modules.stimate.dbview.gwt.client;

import com.google.gwt.user.client.ui.Widget;

import ru.ralvotec.abi.gateway.core.model.Section;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.services.SectionViewProvider;
import ru.ralvotec.abi.modules.stimate.dbview.gwt.client.view.DBView;
import ru.ralvotec.abi.workspace.gwt.client.ioc.annotations.Service;

/**
 * Провайдер представлений раздела просмотра базы данных.
 *
 */
@Service
public class DBViewSectionViewProvider implements SectionViewProvider {
    @Override
    public Widget getView(Section section, String siteItemId) {
        return new DBView(section, siteItemId);
    }

    @Override
    public boolean accepts(Section section) {
        // The constant comes first, so a section with a null class id gets false instead of an
        // exception.
        return "{A759DBA0-9FA2-11D5-B97A-C2A4095B2C3B}".equals(section.getClsid());
    }
}
