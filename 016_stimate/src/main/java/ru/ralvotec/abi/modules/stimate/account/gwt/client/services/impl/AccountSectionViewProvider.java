/*
 * Registered as a service, this provider claims a workspace section only when the section's class
 * identifier equals one fixed constant. It then builds an AccountView for that section; getView
 * does not use the site item id.
 */
package ru.ralvotec.abi.modules.stimate.account.gwt.client.services.impl;

import com.google.gwt.user.client.ui.Widget;

import ru.ralvotec.abi.gateway.core.model.Section;
import ru.ralvotec.abi.modules.stimate.account.gwt.client.views.AccountView;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.services.SectionViewProvider;
import ru.ralvotec.abi.workspace.gwt.client.ioc.annotations.Service;

@Service
public class AccountSectionViewProvider implements SectionViewProvider {
    private static final String ACCOUNTS_SECTION_CLSID = "{A958A9C0-92D0-11D4-91A4-000021670179}";

    @Override
    public boolean accepts(Section section) {
        return ACCOUNTS_SECTION_CLSID.equals(section.getClsid());
    }

    @Override
    public Widget getView(Section section, String siteItemId) {
        return new AccountView(section);
    }
}
