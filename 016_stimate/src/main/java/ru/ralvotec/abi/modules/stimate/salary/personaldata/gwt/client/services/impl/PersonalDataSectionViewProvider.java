/*
 * Offers PersonalDataView as the view for one section type: the service claims only sections whose
 * clsid equals the fixed identifier below, and it builds the view from the section alone, ignoring
 * the site item id.
 */
package ru.ralvotec.abi.modules.stimate.salary.personaldata.gwt.client.services.impl;

import com.google.gwt.user.client.ui.Widget;

import ru.ralvotec.abi.gateway.core.model.Section;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.services.SectionViewProvider;
import ru.ralvotec.abi.modules.stimate.salary.personaldata.gwt.client.views.PersonalDataView;
import ru.ralvotec.abi.workspace.gwt.client.ioc.annotations.Service;

@Service
public class PersonalDataSectionViewProvider implements SectionViewProvider {


    @Override
    public boolean accepts(Section section) {
        // Calling equals on the literal means a null clsid returns false instead of throwing; the
        // match is exact and case-sensitive.
        return "{D9958041-524D-11D4-91A4-000021670179}".equals(section.getClsid());
    }

    @Override
    public Widget getView(Section section, String siteItemId) {
        return new PersonalDataView(section);
    }
}
