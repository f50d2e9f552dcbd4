/*
 * Client bundle for the color box stylesheet, whose style imports the GXT grid state styles. The
 * interface fields cache the style and call ensureInjected once, when the interface is
 * initialized.
 */
package ru.ralvotec.abi.common.gwt.client.resources;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.sencha.gxt.widget.core.client.grid.GridView;

public interface ColorBoxResources extends ClientBundle {
    ColorBoxResources INSTANCE = GWT.create(ColorBoxResources.class);

    @Source("ColorBox.css")
    @CssResource.Import(GridView.GridStateStyles.class)
    ColorBoxStyle colorBoxStyle();

    ColorBoxStyle colorBoxStyle = ColorBoxResources.INSTANCE.colorBoxStyle();
    /**
     * The array exists only so that the ensureInjected call runs during initialization.
     */
    boolean[] _injected = { ColorBoxResources.INSTANCE.colorBoxStyle().ensureInjected() };
}
