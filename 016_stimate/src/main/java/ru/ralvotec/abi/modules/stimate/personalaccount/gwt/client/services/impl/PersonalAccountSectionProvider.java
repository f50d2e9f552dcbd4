/*
 * Supplies the personal-account view for sections whose class id matches the string in accepts;
 * the view is keyed by the section's id.
 */
package ru.ralvotec.abi.modules.stimate.personalaccount.gwt.client.services.impl;

import com.google.gwt.user.client.ui.Widget;

import ru.ralvotec.abi.gateway.core.model.Section;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.services.SectionViewProvider;
import ru.ralvotec.abi.modules.stimate.personalaccount.gwt.client.PersonalAccountView;
import ru.ralvotec.abi.workspace.gwt.client.ioc.annotations.Service;

@Service
public class PersonalAccountSectionProvider implements SectionViewProvider {
    @Override
    public boolean accepts(Section section) {
        return "{55D200F8-A5EE-4BB8-B9AD-762B6FB815D1}".equals(section.getClsid());
    }

    @Override
    public Widget getView(Section section, String siteItemId) {
        // Each call builds a new view, and that view fetches its own content when it is attached.
        return new PersonalAccountView(section.getId());
    }
}
