package ru.ralvotec.abi.ui.gwt.theme.abi.client.tools;

import com.google.gwt.core.client.GWT;
import com.sencha.gxt.widget.core.client.button.Tools;

/**
 * Tools of the Abi theme; the concrete class is chosen by deferred binding.
 */
public abstract class AbiTools extends Tools {

  /**
   * Icons of the bound tools, for widgets that show a tool icon outside a tool button.
   */
  public static final AbiToolResources RESOURCES = GWT.<AbiTools>create(AbiTools.class).resources();

  private final AbiToolResources resources;

  public AbiTools(AbiToolResources resources) {
    super(resources);
    this.resources = resources;
  }

  @Override
  public AbiToolResources resources() {
    return resources;
  }
}
