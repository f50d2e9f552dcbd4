/*
 * Base for refbook detail views: it keeps the detail metadata given at construction and returns it
 * from getDetailMetadata, leaving the DetailView methods to subclasses.
 */
package ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.views;

import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.gateway.refbook.model.RefBookDetailMetadata;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.DetailView;

public abstract class BaseRefBookDetailView extends CompositeLayout implements DetailView {
  private final RefBookDetailMetadata detailMetadata;

  public BaseRefBookDetailView(RefBookDetailMetadata metadata) {
    detailMetadata = metadata;
  }

  public RefBookDetailMetadata getDetailMetadata() {
    return detailMetadata;
  }
}
