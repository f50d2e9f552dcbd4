/*
 * Bundles the documents stylesheet as a CssResource whose methods return the class names for the
 * filter icons and descriptions.
 */
package ru.ralvotec.abi.modules.stimate.documents.gwt.client.resources;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;

public interface DocumentsResources extends ClientBundle {

  DocumentsResources $ = GWT.create(DocumentsResources.class);

  static interface Css extends CssResource {

    String filterOperationsListIcon();

    String filterOperationsListDescription();

    String filterToolIcon();

    String filterOperationIcon();

  }

  @Source("documents.css")
  Css css();

  /**
   * Initializing this constant injects the stylesheet into the page, so the classes apply without
   * a separate injection call.
   */
  boolean[] _injected = {DocumentsResources.$.css().ensureInjected()};
}
