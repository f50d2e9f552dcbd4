/*
 * Supplies the staff view for workspace sections. A section is claimed only when its class
 * identifier equals one fixed GUID string, and for such a section a new StaffView is built from
 * the section and the site item id.
 */
package ru.ralvotec.abi.modules.stimate.salary.staff.gwt.client.services.impl;

import com.google.gwt.user.client.ui.Widget;

import ru.ralvotec.abi.gateway.core.model.Section;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.services.SectionViewProvider;
import ru.ralvotec.abi.modules.stimate.salary.staff.gwt.client.views.StaffView;
import ru.ralvotec.abi.workspace.gwt.client.ioc.annotations.Service;

@Service
public class StaffSectionViewProvider implements SectionViewProvider {

    @Override
    public boolean accepts(Section section) {
        // The constant is on the left, so a null clsid yields false instead of throwing.
        return "{8A973980-247F-11D4-B977-9F6E89353703}".equals(section.getClsid());
    }

    @Override
    public Widget getView(Section section, final String siteItemId) {
        return new StaffView(siteItemId, section);
    }

}
