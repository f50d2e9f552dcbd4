/*
 * Supplies the timesheet view for sections whose class id matches one fixed identifier. getView
 * returns a fresh TimesheetView each time it is called.
 */
package ru.ralvotec.abi.modules.stimate.salary.timesheet.gwt.client.services.impl;

import com.google.gwt.user.client.ui.Widget;

import ru.ralvotec.abi.gateway.core.model.Section;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.services.SectionViewProvider;
import ru.ralvotec.abi.modules.stimate.salary.timesheet.gwt.client.views.TimesheetView;
import ru.ralvotec.abi.workspace.gwt.client.ioc.annotations.Service;

@Service
public class TimesheetSectionViewProvider implements SectionViewProvider {

    @Override
    public boolean accepts(Section section) {
        // Calling equals on the literal makes a null class id give false instead of throwing.
        return "{59E41F61-ABF6-11D4-A558-0000E8D9CBDB}".equals(section.getClsid());
    }

    @Override
    public Widget getView(Section section, String siteItemId) {
        return new TimesheetView(siteItemId, section);
    }

}
