/*
 * Declares the Abi theme's border layout appearance and its style type; both extend the GXT border
 * layout types and add no members.
 */
package ru.ralvotec.abi.ui.gwt.theme.abi.client.container;

import com.sencha.gxt.widget.core.client.container.BorderLayoutContainer.BorderLayoutAppearance;
import com.sencha.gxt.theme.base.client.container.BorderLayoutBaseAppearance.BorderLayoutStyle;

/**
 * Border layout appearance of the Abi theme.
 */
public interface AbiBorderLayoutAppearance extends BorderLayoutAppearance {

  public interface AbiBorderLayoutStyle extends BorderLayoutStyle {
  }

}
