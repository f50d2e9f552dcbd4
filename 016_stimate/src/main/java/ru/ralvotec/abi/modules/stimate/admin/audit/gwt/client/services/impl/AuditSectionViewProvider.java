/*
 * Supplies the audit view to the workspace: accepts claims a section when its class id equals one
 * fixed id string, and getView builds a new AuditView for that section and site item.
 */
package ru.ralvotec.abi.modules.stimate.admin.audit.gwt.client.services.impl;

import com.google.gwt.user.client.ui.Widget;

import ru.ralvotec.abi.gateway.core.model.Section;
import ru.ralvotec.abi.modules.stimate.admin.audit.gwt.client.views.AuditView;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.services.SectionViewProvider;
import ru.ralvotec.abi.workspace.gwt.client.ioc.annotations.Service;

@Service
public class AuditSectionViewProvider implements SectionViewProvider {

    @Override
    public boolean accepts(Section section) {
        // The constant is the receiver, so a section whose class id is null is simply not
        // accepted.
        return "{B467C12A-3650-4161-AE58-CC54161596CA}".equals(section.getClsid());
    }

    @Override
    public Widget getView(Section section, String siteItemId) {
        return new AuditView(section, siteItemId);
    }
}
