package ru.ralvotec.abi.ui.gwt.theme.abi.client.tools;

import com.google.gwt.resources.client.ImageResource;
import com.sencha.gxt.widget.core.client.button.Tools;

/**
 * Tool icons of the Abi theme: the GXT set plus a small refresh icon for tab tools.
 */
public interface AbiToolResources extends Tools.ToolResources {

  ImageResource refreshSmall();

}
