/*
 * Supplies the departments view for sections whose class id equals one fixed GUID string. accepts
 * makes that check, and getView builds a new DepartmentsView from the section id, leaving
 * siteItemId unused.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.services.impl;

import com.google.gwt.user.client.ui.Widget;

import ru.ralvotec.abi.gateway.core.model.Section;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.services.SectionViewProvider;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.views.DepartmentsView;
import ru.ralvotec.abi.workspace.gwt.client.ioc.annotations.Service;

@Service
public class DepartmentsSectionProvider implements SectionViewProvider {

  public DepartmentsSectionProvider() {
    }

  @Override
  public Widget getView(Section section, String siteItemId) {
    return new DepartmentsView(section.getId());
  }

  @Override
  public boolean accepts(Section section) {
    // The constant is compared against the class id, so a null class id gives false, not an
    // exception.
    return "{C79B4449-B9CE-41C2-A28F-FB40EBA7E9DA}".equals(section.getClsid());
  }
}
