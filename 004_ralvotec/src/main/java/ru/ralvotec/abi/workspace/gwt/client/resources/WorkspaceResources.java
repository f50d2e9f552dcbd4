/*
 * Declares the workspace's GWT resource bundle: a CSS resource with class-name accessors, and
 * images for the logo button, home, down arrow, folder states and refresh.
 */
package ru.ralvotec.abi.workspace.gwt.client.resources;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.resources.client.ImageResource;

import ru.ralvotec.abi.ui.gwt.theme.abi.client.common.AbiCommonResources;

/**
 * Набор ресурсов
 */
public interface WorkspaceResources extends ClientBundle, AbiCommonResources {
  public static final WorkspaceResources INSTANCE = GWT.create(WorkspaceResources.class);
  public static final WorkspaceCss CSS = INSTANCE.css();
  /**
   * Storing the call in a field makes ensureInjected run when the interface's static fields are
   * initialized, so the stylesheet is in the page once INSTANCE or CSS is first read.
   */
  public static final boolean[] _injected = {INSTANCE.css().ensureInjected()};

  interface WorkspaceCss extends CssResource {
    String horizontalLayoutSpacer();
    String logoButton();
    String logoButtonOver();
    String contentPanelPathContainer();
    String contentPanelPathSeparator();
    String contentPanelPathIcon();
    String contentPanelPathLabel();
    String componentMenu();
  }

  
  @Source("workspace.css")
  WorkspaceCss css();
  
  ImageResource logoButtonIcon();
  ImageResource logoButtonIconOver();
  
  ImageResource home();
  ImageResource downIcon();
  ImageResource folderClosed();
  ImageResource folderOpened();
  ImageResource refresh();
}
