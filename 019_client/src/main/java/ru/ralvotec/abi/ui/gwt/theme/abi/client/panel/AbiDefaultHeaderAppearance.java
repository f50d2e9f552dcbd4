/*
 * Default header appearance of the theme, implementing the AbiHeader appearance contract. It keeps
 * GXT's default header template and rendering, and swaps in a resource bundle whose style layers
 * AbiHeaderStyle.css over the stock Header.css. The bundle also declares a background image for
 * the header.
 */
package ru.ralvotec.abi.ui.gwt.theme.abi.client.panel;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ImageResource;
import com.sencha.gxt.theme.base.client.widget.HeaderDefaultAppearance;

import ru.ralvotec.abi.common.gwt.client.widgets.AbiHeader;
import ru.ralvotec.abi.ui.gwt.theme.abi.client.common.AbiCommonResources;

public class AbiDefaultHeaderAppearance extends HeaderDefaultAppearance implements AbiHeader.AbiHeaderAppearance {

    public interface AbiHeaderResources extends HeaderDefaultAppearance.HeaderResources, AbiCommonResources {
        @Override
        @Source({"com/sencha/gxt/theme/base/client/widget/Header.css", "AbiHeaderStyle.css"})
        AbiHeader.AbiHeaderAppearance.AbiHeaderStyle style();

        /**
         * Marked horizontal so the image is bundled in a way that lets CSS tile it along the
         * header's width.
         */
        @ImageResource.ImageOptions(repeatStyle = ImageResource.RepeatStyle.Horizontal)
        ImageResource headerBackground();
    }

    /**
     * Subclasses use the two-argument constructor below to pass their own bundle and template in
     * place of these defaults.
     */
    public AbiDefaultHeaderAppearance() {
        this(GWT.<AbiHeaderResources>create(AbiHeaderResources.class),
            GWT.<HeaderDefaultAppearance.Template>create(HeaderDefaultAppearance.Template.class));
    }

    /**
     * Create a new appearance.
     * 
     * @param resources the resources
     * @param template the template used to render the header
     */
    public AbiDefaultHeaderAppearance(HeaderResources resources, Template template) {
        super(resources, template);
    }

}
