package ru.ralvotec.abi.common.gwt.client.resources;

import com.google.gwt.resources.client.CssResource;

/**
 * CSS class name accessor for the color box.
 */
public interface ColorBoxStyle extends CssResource {

    /**
     * define the style color-box
     * @return style
     */
    String colorBox();

}
