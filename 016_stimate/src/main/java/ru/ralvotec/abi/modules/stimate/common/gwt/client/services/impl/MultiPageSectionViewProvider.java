/*
 * Supplies a MultiPageView for sections whose class id equals one fixed GUID string. accepts makes
 * that check, and getView passes the whole Section to a new view, ignoring siteItemId.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.services.impl;

import com.google.gwt.user.client.ui.Widget;

import ru.ralvotec.abi.gateway.core.model.Section;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.services.SectionViewProvider;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.MultiPageView;
import ru.ralvotec.abi.workspace.gwt.client.ioc.annotations.Service;

/**
 * Provides a view for section type multi page
 */
@Service
public class MultiPageSectionViewProvider implements SectionViewProvider {

  public MultiPageSectionViewProvider() {
    }

  @Override
  public boolean accepts(Section section) {
      return "{353FD9D7-651E-4840-9319-A8578806C496}".equals(section.getClsid());
  }

  @Override
  public Widget getView(Section section, String siteItemId) {
    // Each call builds a new widget, so no view instance is shared between sections.
    return new MultiPageView(section);
  }
}
